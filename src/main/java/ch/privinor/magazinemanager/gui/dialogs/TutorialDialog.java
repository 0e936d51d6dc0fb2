/*
 * Shows a paged tutorial in an alert dialog whose text comes from seven HTML string resources.
 * Previous and Next step through the pages, and Close ends the tutorial. onCreateDialog builds the
 * view and buttons. onStart then replaces the Previous and Next handlers so that paging does not
 * dismiss the dialog. setTutorialText keeps the text and button states in step with _pageIndex.
 * Close stores the check box state in the default shared preferences and reports to the listener
 * given to setButtonListener.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;

public class TutorialDialog extends DialogFragment {
    /**
     * Pages in display order; _pageIndex picks one and is valid from 0 to 6.
     */
    private int[] _pageIds = {R.string.page_1, R.string.page_2, R.string.page_3, R.string.page_4, R.string.page_5, R.string.page_6, R.string.page_7};
    private int _pageIndex = 0;

    private TextView  _textView;
    private CheckBox  _dontShowAgainCheckBox;
    private Button    _prevButton;
    private Button    _nextButton;

    private DialogButtonListener<TutorialDialog> _listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.tutorial_dialog, null);

        _textView = (TextView) v.findViewById(R.id.textView);
        // Long pages scroll inside the text view instead of growing the dialog.
        _textView.setMovementMethod(new ScrollingMovementMethod());
        _textView.setText(Html.fromHtml(getString(R.string.page_1)));

        _dontShowAgainCheckBox = (CheckBox) v.findViewById(R.id.checkBox);
        // The box starts from the stored preference, or false when nothing is stored yet.
        _dontShowAgainCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("settings_show_tutorial_again", false));

        builder.setTitle(R.string.title_tutorial);

        // A null listener here only creates the button; the real handler is attached in onStart.
        builder.setNegativeButton(R.string.button_previous, null);

        builder.setPositiveButton(R.string.button_next, null);

        builder.setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // apply() writes the preference in the background, so the dialog can close at
                // once.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("settings_show_tutorial_again", getDontShowAgain());
                editor.apply();

                dialog.dismiss();

                // The listener must be set through setButtonListener before Close is pressed.
                _listener.onOkClicked(TutorialDialog.this);
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only once the dialog has been built, so they are wired here and not in
        // onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();

        // Check if it is different null
        if (dialog != null) {
            _prevButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            // A handler set directly on the button replaces the builder's default, which would
            // dismiss the dialog after each page change.
            _prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prev();
                }
            });

            _nextButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            _nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });

            // On the first page there is nothing to go back to; on return the page is kept.
            _prevButton.setEnabled(_pageIndex > 0);
        }
    }

    public void setButtonListener(DialogButtonListener<TutorialDialog> listener) {
        _listener = listener;
    }

    private boolean getDontShowAgain() {
        return _dontShowAgainCheckBox.isChecked();
    }

    /**
     * The index stays in range because setTutorialText disables Next on the last page and Previous
     * on the first.
     */
    private void next() {
        _pageIndex++;
        setTutorialText();
    }

    private void prev() {
        _pageIndex--;
        setTutorialText();
    }

    private void setTutorialText() {
        _prevButton.setEnabled(_pageIndex > 0);
        // With seven pages, index 6 gives 6 < 6, which is false, so Next is disabled; index 0
        // likewise disables Previous.
        _nextButton.setEnabled(_pageIndex < _pageIds.length - 1);

        _textView.setText(Html.fromHtml(getString(_pageIds[_pageIndex])));
        // Resets the scroll so that each new page starts at its top.
        _textView.scrollTo(0, 0);
    }
}

/*
 * Collects a publisher's first name and name in an alert dialog that runs in add or edit mode,
 * chosen by whether setPublisher was given a non-null publisher before the dialog is built. The
 * caller sets the button listener and optionally the publisher, then shows the fragment. The
 * positive button passes the fragment itself to the listener, which reads the entries through
 * getFirstName and getName. Both text fields report edits back to this fragment, which enables OK
 * only while both are non-empty. onStart fetches the positive button and sets the window width.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.PublisherDBO;

public class PublisherDialog extends DialogFragment implements TextWatcher {

    /**
     * Receives the fragment when the positive button is pressed, so it must be set before the user
     * can confirm.
     */
    private DialogButtonListener<PublisherDialog> _listener;

    private EditText _editTextFirstName;
    private EditText _editTextName;
    private Button _okButton;

    private View _view;

    /**
     * A non-null value means edit mode. onCreateDialog reads it once to choose the title and
     * button text and to prefill the fields.
     */
    private PublisherDBO _publisher;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated without a parent because setView hands it to the AlertDialog, which provides
        // the container.
        _view = inflater.inflate(R.layout.publisher_dialog, null);

        _editTextFirstName = (EditText) _view.findViewById(R.id.editTextFirstName);
        _editTextName = (EditText) _view.findViewById(R.id.editTextName);

        if(isEditMode()) {
            builder.setTitle(R.string.title_editPublisher);

            builder.setPositiveButton(R.string.button_edit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    _listener.onOkClicked(PublisherDialog.this);
                    dialog.dismiss();
                }
            });

            // Prefilling happens before the text listeners are added below, so these setText calls
            // do not reach afterTextChanged while _okButton is still null.
            _editTextFirstName.setText(_publisher.getFirstName());
            _editTextName.setText(_publisher.getName());

        } else {
            builder.setTitle(R.string.title_addPublisher);

            builder.setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    _listener.onOkClicked(PublisherDialog.this);
                    dialog.dismiss();
                }
            });

            // The focus and keyboard request is posted with a 50 ms delay, so it runs after
            // onCreateDialog has returned and the dialog exists on screen.
            _editTextFirstName.postDelayed(new Runnable() {
                public void run() {
                    _editTextFirstName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(_editTextFirstName, 0);
                }
            }, 50);
        }


        // Edits can only come from the user once the dialog is shown, and by then onStart has set
        // _okButton, which afterTextChanged needs.
        _editTextFirstName.addTextChangedListener(this);
        _editTextName.addTextChangedListener(this);

        // Cancel only closes the dialog and does not notify _listener.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        builder.setView(_view);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null) {
            // The buttons exist only once the dialog is shown, which super.onStart does, so this
            // lookup has to follow it. OK starts disabled, in edit mode too, until a field
            // changes; on a return it follows the fields again.
            boolean returning = _okButton != null;
            _okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            _okButton.setEnabled(returning && _editTextFirstName.getText().length() > 0 && _editTextName.getText().length() > 0);
        }

        // The width comes from a dimension resource and the height wraps the content. This runs
        // after super.onStart, so it applies to the window that is already shown.
        Resources resources = getResources();

        getDialog().getWindow().setLayout((int) resources.getDimension(R.dimen.dialog_publisher), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches this fragment from both fields when the dialog's view is torn down.
        _editTextFirstName.removeTextChangedListener(this);
        _editTextName.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Whichever field changed, both are checked again. For example, first name "A" with an empty
     * name disables OK, and typing one character into the name enables it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        _okButton.setEnabled( _editTextFirstName.getText().length() > 0 && _editTextName.getText().length() > 0);
    }

    /**
     * Read by the listener inside onOkClicked, while the fields from onCreateDialog are still
     * present.
     */
    public String getFirstName() {
        return _editTextFirstName.getText().toString();
    }

    public String getName() {
        return _editTextName.getText().toString();
    }

    /**
     * True exactly when setPublisher received a non-null publisher.
     */
    public boolean isEditMode() {
        return _publisher != null;
    }

    /**
     * Must be called before the dialog is created, because the mode and prefill are decided only
     * in onCreateDialog.
     */
    public void setPublisher(PublisherDBO publisher) {
        _publisher = publisher;
    }

    public void setButtonListener(DialogButtonListener<PublisherDialog> listener) {
        _listener = listener;
    }

}

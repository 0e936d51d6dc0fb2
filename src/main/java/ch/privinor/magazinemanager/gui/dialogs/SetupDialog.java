/*
 * Collects setup values in an alert dialog that offers only a positive button: congregation,
 * language, an acronym and a checkbox that starts checked. The caller registers a listener, and
 * pressing OK passes the fragment to it so it can read the values through the getters.
 * Congregation and language report their edits to this fragment, which keeps OK enabled only while
 * both are non-empty, so the acronym is optional. onStart fetches the OK button and sets its first
 * state.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;

public class SetupDialog extends DialogFragment implements TextWatcher {

    /**
     * Called with this fragment when OK is pressed, so it must be set before the dialog is shown.
     */
    private DialogButtonListener<SetupDialog> _listener;

    private View _view;

    private EditText _editTextCongregation;
    private EditText _editTextLanguage;
    /**
     * No text listener is attached to this field, so its content never affects whether OK is
     * enabled.
     */
    private EditText _editTextAcronym;
    /**
     * Its state is read through hasAwake.
     */
    private CheckBox _checkBoxHasAwake;

    private Button _okButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        _view = inflater.inflate(R.layout.setup_dialog, null);

        _editTextCongregation = (EditText) _view.findViewById(R.id.editTextCongregation);
        _editTextLanguage = (EditText) _view.findViewById(R.id.editTextLanguage);
        _editTextAcronym = (EditText) _view.findViewById(R.id.editTextAcronym);
        _checkBoxHasAwake = (CheckBox) _view.findViewById(R.id.checkBoxHasAwake);

        builder.setTitle(R.string.title_setup);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _listener.onOkClicked(SetupDialog.this);
                dialog.dismiss();
            }
        });

        // Checked by default, so hasAwake returns true unless the user clears the box.
        _checkBoxHasAwake.setChecked(true);

        // The focus and keyboard request is delayed by 50 ms, so it runs after the dialog has been
        // built rather than during onCreateDialog.
        _editTextCongregation.postDelayed(new Runnable () {
            public void run() {
                _editTextCongregation.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(_editTextCongregation, 0);
            }
        }, 50);

        // Only the two required fields are watched. User edits arrive only after the dialog is
        // shown, by which point onStart has set _okButton for afterTextChanged.
        _editTextCongregation.addTextChangedListener(this);
        _editTextLanguage.addTextChangedListener(this);

        builder.setView(_view);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null) {
            // The button exists only after super.onStart has shown the dialog. OK follows the two
            // required fields, so it starts disabled and is enabled again on return when both are
            // filled.
            _okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            _okButton.setEnabled(_editTextCongregation.getText().length() > 0 && _editTextLanguage.getText().length() > 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches this fragment from the fields when the view is destroyed, so later text changes
        // no longer reach it.
        _editTextCongregation.removeTextChangedListener(this);
        _editTextLanguage.removeTextChangedListener(this);
        _editTextAcronym.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Uses the same rule as onStart, so the button state stays consistent. For example,
        // congregation "X" with an empty language gives disabled.
        _okButton.setEnabled(_editTextCongregation.getText().length() > 0 && _editTextLanguage.getText().length() > 0);
    }

    /**
     * Returns the raw field text, which OK guarantees is non-empty when the listener reads it.
     */
    public String getCongregation() {
        return _editTextCongregation.getText().toString();
    }

    public String getLanguage() {
        return _editTextLanguage.getText().toString();
    }

    /**
     * Returns the acronym field's text, which may be empty because the field is not required.
     */
    public String getLanguageShort() {
        return _editTextAcronym.getText().toString();
    }

    /**
     * Reflects the checkbox at the moment of the call, true unless the user cleared it.
     */
    public boolean hasAwake() {
        return _checkBoxHasAwake.isChecked();
    }

    public void setButtonListener(DialogButtonListener<SetupDialog> listener) {
        _listener = listener;
    }

}

/*
 * Base for dialogs whose OK button follows text input. Once the dialog is shown, onStart takes its
 * positive button and enables it only in edit mode. It reacts to text only when registered as a
 * TextWatcher; then each edit calls the subclass's enableOkButton to decide again.
 */
package ch.privinor.android.gui;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public abstract class BaseDialog extends DialogFragment implements TextWatcher {

	protected Button _okButton;
	
	@Override
    public void onStart()
    {
        super.onStart();
        
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null)
        {
            _okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            // A new entry starts with OK disabled, while edit mode starts it enabled.
            _okButton.setEnabled(isEditMode());
        }
    }
	
	public abstract boolean isEditMode();
	protected abstract void enableOkButton();
	
	@Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override
    public void afterTextChanged(Editable s) {
        enableOkButton();
    }	
}

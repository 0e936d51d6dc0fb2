/*
 * Robolectric test of BaseDialog through a small subclass whose OK button depends on a single name
 * field. The dialog is shown in a fresh activity, then typing into the field and clearing it must
 * switch the positive button on and off. A second dialog shown in edit mode must start with the
 * button enabled even though its field is empty.
 */
package ch.privinor.android.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 17: a subclass's OK button follows its text input, and starts enabled in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    /** A library caller's dialog: one name field, OK only with a name. */
    public static class NameDialog extends BaseDialog {
        boolean editMode;
        EditText name;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            name = new EditText(getActivity());
            // The dialog itself watches the field, so each text change reaches BaseDialog, which
            // the test expects to call enableOkButton.
            name.addTextChangedListener(this);
            return new AlertDialog.Builder(getActivity()).setView(name).setPositiveButton("OK", null).create();
        }

        @Override
        public boolean isEditMode() {
            return editMode;
        }

        @Override
        protected void enableOkButton() {
            // _okButton is filled by BaseDialog; the button is enabled only for non-empty text.
            _okButton.setEnabled(name.getText().length() > 0);
        }
    }

    private NameDialog show(boolean editMode) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NameDialog dialog = new NameDialog();
        dialog.editMode = editMode;
        dialog.show(activity.getFragmentManager(), "name");
        // Runs the posted fragment transaction, so getDialog and its buttons exist when the caller
        // asks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void okFollowsTextInput() {
        NameDialog dialog = show(false);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.name.setText("Anna");
        assertTrue(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.name.setText("");
        assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // The field of this new dialog is empty, so the enabled button can only come from edit
        // mode.
        assertTrue(((AlertDialog) show(true).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}

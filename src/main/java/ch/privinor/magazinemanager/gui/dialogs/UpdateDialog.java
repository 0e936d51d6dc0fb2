/*
 * Shows the HTML text of R.string.update in a scrollable view under an update title, with a single
 * OK button.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.privinor.magazinemanager.R;

public class UpdateDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.update_dialog, null);

        TextView textView = (TextView) v.findViewById(R.id.textView);
        // Lets long text scroll inside the dialog.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(Html.fromHtml(getString(R.string.update)));

        builder.setTitle(R.string.title_update);

        // With a null listener the OK button only dismisses the dialog.
        builder.setPositiveButton(R.string.button_ok, null);

        builder.setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}

/*
 * Builds and at once shows an alert dialog with a title, a message and Yes and No buttons, passing
 * each click and the dialog to the listener.
 */
package ch.privinor.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ch.privinor.android.R;
import ch.privinor.android.gui.events.YesNoMessageBoxListener;

public class YesNoMessageBox {
	public static void show(String title, String message, final YesNoMessageBoxListener listener, Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each click calls the listener without a null check, so it must not be null.
				listener.onNoClicked(dialog);				
			}
		});
		
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onYesClicked(dialog);			
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}

package ch.privinor.android.gui;

import android.app.AlertDialog;
import android.content.Context;

import ch.privinor.android.R;

/**
 * Builds and shows a message with a title and an OK button at once.
 */
public class MessageBox {
	public static void show(String title, String message, Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}

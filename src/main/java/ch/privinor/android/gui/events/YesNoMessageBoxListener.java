/*
 * Callbacks for a yes/no message box, each passed the dialog that raised it.
 */
package ch.privinor.android.gui.events;

import android.content.DialogInterface;

public interface YesNoMessageBoxListener 
{
    public void onYesClicked(DialogInterface dialog);
    public void onNoClicked(DialogInterface dialog);
}

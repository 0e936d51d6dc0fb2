/*
 * Callbacks for a dialog's OK, Cancel and Delete buttons, each passed the item.
 */
package ch.privinor.android.gui.events;

public interface DialogButtonListener<T> 
{
	public void onOkClicked(T item);
	public void onCancelClicked(T item);
	public void onDeleteClicked(T item);
}

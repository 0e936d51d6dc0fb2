/*
 * Robolectric tests of FilePickerDialog, MessageBox and YesNoMessageBox. Every listener call
 * appends to one shared StringBuilder, so a single string comparison checks which callbacks ran
 * and in what order. The picker tests use a folder inside a temporary directory. They cover a
 * missing folder that the picker then creates, the filter by extension, a selection made by a list
 * click, an activity recreate, and a folder path that cannot be made.
 */
package ch.privinor.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.android.R;
import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.android.gui.events.YesNoMessageBoxListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	/**
	 * Not final: the recreate test replaces it, so later dialogs attach to the live activity.
	 */
	private Activity activity = controller.get();
	private final StringBuilder calls = new StringBuilder();

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	private AlertDialog pick(FilePickerDialog picker, File dir) {
		// OK records the picked file's name, while cancel and delete record fixed words, so calls
		// shows which button was handled.
		picker.setParameter("Load", "Pick a backup", dir, ".mmx", new DialogButtonListener<FilePickerDialog>() {
			public void onOkClicked(FilePickerDialog item) { calls.append(item.getSelectedFile().getName()); }
			public void onCancelClicked(FilePickerDialog item) { calls.append("cancel"); }
			public void onDeleteClicked(FilePickerDialog item) { calls.append("delete"); }
		});
		picker.show(activity.getFragmentManager(), "picker");
		idle();
		return (AlertDialog)picker.getDialog();
	}

	@Test
	public void filePickerListsTheFolderAndLoadsThePickedFile() throws Exception {
		File dir = new File(tmp.getRoot(), "Download");
		AlertDialog d = pick(new FilePickerDialog(), dir);
		// The folder did not exist before the dialog was shown, so the picker itself has made it.
		assertTrue(dir.isDirectory());
		assertEquals(0, ((ListView)d.findViewById(R.id.fileListView)).getCount());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// OK with nothing listed and nothing picked records nothing, not even a cancel.
		assertEquals("", calls.toString());

		new File(dir, "a.mmx").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		FilePickerDialog picker = new FilePickerDialog();
		d = pick(picker, dir);
		assertEquals("Pick a backup", ((TextView)d.findViewById(R.id.messageTextView)).getText().toString());
		ListView list = d.findViewById(R.id.fileListView);
		// notes.txt is left out by the ".mmx" filter, so only one row remains.
		assertEquals(1, list.getCount());
		assertEquals("a.mmx", list.getItemAtPosition(0));
		// The click checks row 0; OK then reports its name, and getSelectedFile joins that name to
		// the picked folder.
		list.performItemClick(null, 0, 0);
		assertEquals(0, list.getCheckedItemPosition());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("a.mmx", calls.toString());
		assertEquals(new File(dir, "a.mmx"), picker.getSelectedFile());
	}

	@Test
	public void filePickerSurvivesARotationAndAFolderThatCannotBeMade() throws Exception {
		File dir = new File(tmp.getRoot(), "Download");
		dir.mkdirs();
		new File(dir, "a.mmx").createNewFile();
		FilePickerDialog picker = new FilePickerDialog();
		pick(picker, dir);
		// recreate destroys and rebuilds the activity; the picker is found again by its tag and
		// still records into calls with its earlier listener.
		activity = controller.recreate().get();
		idle();
		AlertDialog d = (AlertDialog)((FilePickerDialog)activity.getFragmentManager().findFragmentByTag("picker")).getDialog();
		ListView list = d.findViewById(R.id.fileListView);
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("a.mmx", calls.toString());

		// A folder below a plain file can't be made: nothing to list.
		d = pick(new FilePickerDialog(), new File(new File(dir, "a.mmx"), "Download"));
		// The parent of that path is the file a.mmx, so the folder cannot be created, and the
		// picker shows with no rows instead of failing.
		assertEquals(0, ((ListView)d.findViewById(R.id.fileListView)).getCount());
	}

	@Test
	public void messageBoxesShowTheirTextsAndAnswerTheButtons() {
		MessageBox.show("Info", "Saved.", activity);
		// MessageBox.show returns nothing, so the shown dialog is fetched as the latest alert.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(d).getTitle().toString());
		assertEquals("Saved.", shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The OK button has no listener, yet the click still closes the dialog.
		assertFalse(d.isShowing());

		YesNoMessageBoxListener listener = new YesNoMessageBoxListener() {
			public void onYesClicked(DialogInterface dialog) { calls.append("yes "); }
			public void onNoClicked(DialogInterface dialog) { calls.append("no "); }
		};
		// One box is answered yes and the next no, so in this order calls must read "yes no ".
		for(int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
		{
			YesNoMessageBox.show("Delete", "Delete it?", listener, activity);
			d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Delete", shadowOf(d).getTitle().toString());
			assertEquals("Delete it?", shadowOf(d).getMessage().toString());
			click(d, button);
		}
		assertEquals("yes no ", calls.toString());
	}
}

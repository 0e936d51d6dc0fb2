/*
 * Shows a preference dialog listing import candidates from the download directory. Load is enabled
 * only after a file is tapped, and it passes that file to SettingsActivity.importData. Each time
 * the view is bound, the file list is read again from disk. showDialog fetches the positive button
 * once the dialog exists and disables it. The list's click handler then enables it again through
 * the shared _okButton field.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.android.helper.StorageHelper;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.gui.SettingsActivity;

import java.io.File;
import java.io.FilenameFilter;

public class ImportDialog extends DialogPreference
{
	/**
	 * Bare file name relative to _dir. It stays null until an entry is tapped, and the Load
	 * handler checks it before importing.
	 */
	private String _selectedFile;
	private Button _okButton;
	/**
	 * The directory is fetched once, when the preference object is built. The listing and the File
	 * handed to import both resolve against it.
	 */
	private File _dir = StorageHelper.getDownloadDir();

	public ImportDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(false);
		setDialogLayoutResource(R.layout.filepicker_dialog);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		// The same array backs the adapter and the click handler, so a list position indexes
		// straight into it.
		final String[] files = this.getFiles();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_activated_1, files);

		((TextView) view.findViewById(R.id.messageTextView)).setText(R.string.message_chooseFileToImport);

		ListView listView = (ListView) view.findViewById(R.id.fileListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Entries come from File.list and are non-null, so any tap enables Load.
				_selectedFile = files[position];
				_okButton.setEnabled(_selectedFile != null);
			}
		});
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setTitle(R.string.title_loadFile);
		builder.setPositiveButton(R.string.button_load, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Without a selection, Load neither dismisses nor imports.
				if (_selectedFile != null)
				{
					dialog.dismiss();

					if (getContext() instanceof SettingsActivity)
						((SettingsActivity) getContext()).importData(new File(_dir, _selectedFile));
				}
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
	}

	@Override
	protected void showDialog(Bundle state)
	{
		// getDialog returns the dialog only after super.showDialog has created and shown it. The
		// positive button can only be looked up at that point.
		super.showDialog(state);

		// Get the button:
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			_okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			_okButton.setEnabled(false);
		}
	}

	private String[] getFiles()
	{
		FilenameFilter filenameFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				// contains is used rather than endsWith. "data.mmx" passes, "MagMan_list.xml" and
				// "autoBackup1.xml" pass, but "notes.xml" fails because it has neither marker.
				return filename.contains(".mmx") || ((filename.contains("MagMan") || filename.contains("autoBackup")) && filename.contains(".xml"));
			}
		};

		final String[] files = _dir.list(filenameFilter);

		// File.list returns null when the directory is missing or cannot be read. An empty array
		// then gives an empty list instead of a crash in the adapter.
		return files == null ? new String[0] : files;
	}
}

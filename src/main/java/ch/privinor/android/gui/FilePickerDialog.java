package ch.privinor.android.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.android.R;
import ch.privinor.android.gui.events.DialogButtonListener;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists the names in a directory that contain a given extension. setParameter must run before the
 * dialog is shown, since onCreateDialog and getFiles read every field it sets.
 */
public class FilePickerDialog extends DialogFragment {
	
	private String _selectedFile;
	private String _title;
	private String _message;
	private File _dir;
	private String _extension;
	private DialogButtonListener<FilePickerDialog> _listener;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View outerView = inflater.inflate(R.layout.filepicker_dialog, null);
        
        final String[] files = getFiles();
                
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, files);	
        
        TextView messageTextView = (TextView)outerView.findViewById(R.id.messageTextView);
        messageTextView.setText(_message);
        
        ListView listView = (ListView)outerView.findViewById(R.id.fileListView);
		listView.setAdapter(adapter);
		
		// A click only records the name; OK reads it later through getSelectedFile.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// A item from the file list has been clicked. We store the selected filename.
				_selectedFile = files[position];
			}
		});
		
        builder.setTitle(_title);
        builder.setPositiveButton(R.string.button_load, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Only if the user has selected a file, we'll accept the operation. Otherwise, only the
                // cancel button will function.
                if(_selectedFile != null)
                {
                	// The listener runs before dismiss and may call getSelectedFile; _listener
                	// must have been set through setParameter.
                	_listener.onOkClicked(FilePickerDialog.this);
                	dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        
        builder.setView(outerView);
            
        return builder.create();
    }
	
	@Override
	public void onDestroyView() {
		// The retained fragment outlives its dialog: the old dialog's dismiss must not remove it.
		if(getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	public void setParameter(String title, String message, File directory, String extension, DialogButtonListener<FilePickerDialog> listener)
	{
		_title = title;
		_message = message;
		_dir = directory;
		_extension = extension;
		_listener = listener;
		// Kept across a rotation, since these fields are not saved in a Bundle.
		setRetainInstance(true);
	}
	
	/**
	 * Call only after a selection: File rejects a null child name with a NullPointerException.
	 */
	public File getSelectedFile()
	{
		return new File(_dir, _selectedFile);
	}
	
	private String[] getFiles()
	{
		// Create the directory if it does not yet exist
		_dir.mkdirs();
		
		// Create a filename filter. It will filter files according to the given extension.
		FilenameFilter filter = new FilenameFilter()
		{
		    @Override
		    public boolean accept(File dir, String name)
		    {
		        // Matches the extension anywhere in the name, not only at its end: with "txt",
		        // both "notes.txt.bak" and "txtfile" are listed.
		        return name.contains(_extension);
		    }
		};
		
		// list gives null when the directory can't be created or read: then nothing is listed.
		String[] files = _dir.list(filter);
		return files != null ? files : new String[0];
	}
}

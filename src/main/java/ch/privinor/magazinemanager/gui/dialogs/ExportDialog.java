/*
 * Shows a preference dialog where the user picks an export format and, only while the CSV option
 * is checked, two extra options. On the Export button, it reads the three choices from the views
 * and passes them to SettingsActivity.exportData. That call happens only when the preference is
 * hosted by a SettingsActivity.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.gui.SettingsActivity;

public class ExportDialog extends DialogPreference
{
	/**
	 * View references for the current dialog. They are assigned in onBindDialogView and read when
	 * Export is clicked.
	 */
	private RadioButton _xmlRB;
	private CheckBox _mainLanguageCB, _publisherGroupedCB;
	
	public ExportDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Nothing is written to shared preferences. The choices exist only in the views and are
		// handed straight to the export call.
		setPersistent(false);
		setDialogLayoutResource(R.layout.export_dialog);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		
		_xmlRB = (RadioButton) view.findViewById(R.id.radioXml);
		_mainLanguageCB = (CheckBox) view.findViewById(R.id.checkBoxMainLanguage);
		_publisherGroupedCB = (CheckBox) view.findViewById(R.id.checkBoxPublisherGrouped);
		
		((RadioGroup) view.findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// En- / Disable Checkboxes:
				_mainLanguageCB.setEnabled(checkedId == R.id.radioCsv);
				_publisherGroupedCB.setEnabled(checkedId == R.id.radioCsv);
			}
		});
		
		// The change listener is registered first, so checking XML here runs it whenever XML was
		// not already checked. The explicit setEnabled calls below cover the case where no change
		// event fires.
		_xmlRB.setChecked(true);
		_mainLanguageCB.setEnabled(false);
		_publisherGroupedCB.setEnabled(false);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setTitle(R.string.title_exportData);
		builder.setPositiveButton(R.string.button_export, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The checkbox states are read after dismiss but before the views go away, so
					// the export call gets the values shown at click time.
					dialog.dismiss();
					
					// Under any other host context, the click only closes the dialog and nothing
					// is exported.
					if (getContext() instanceof SettingsActivity)
						((SettingsActivity) getContext()).exportData(_xmlRB.isChecked(), _mainLanguageCB.isChecked(), _publisherGroupedCB.isChecked());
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
}

/*
 * A dialog fragment that adds a new language or edits an existing one: a name, an acronym, and
 * whether it has Awake. Before showing it, callers pass the language to edit (which selects edit
 * mode) and a button listener. OK hands the dialog itself to onOkClicked, and the listener reads
 * the entered values through the getters. This dialog watches the name field so that OK stays
 * enabled only while a name is entered.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.LanguageDBO;

public class LanguageDialog extends DialogFragment implements TextWatcher
{
	/**
	 * Assigned in onStart and updated by afterTextChanged. It is null before the dialog has
	 * started.
	 */
	private Button _okButton;
	private EditText _editTextLanguage;
	private EditText _editTextAcronym;
	private CheckBox _checkBoxHasAwake;
	/**
	 * Must be set before the user can press OK, because both positive handlers call it without a
	 * null check.
	 */
	private DialogButtonListener<LanguageDialog> _listener;
	/**
	 * Only read to choose edit mode and prefill the fields. Entered values are never written back
	 * into it.
	 */
	private LanguageDBO _language;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final View view = getActivity().getLayoutInflater().inflate(R.layout.language_dialog, null);

		_editTextLanguage = (EditText) view.findViewById(R.id.editTextLanguage);
		_editTextAcronym = (EditText) view.findViewById(R.id.editTextAcronym);
		_checkBoxHasAwake = (CheckBox) view.findViewById(R.id.checkBoxHasAwake);

		// setLanguage must be called before the dialog is created, or it opens in add mode.
		if (this.isEditMode())
		{
			builder.setTitle(R.string.title_editLanguage);
			builder.setPositiveButton(R.string.button_edit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The listener is called before dismiss, so it can still read the field values
					// through the getters.
					_listener.onOkClicked(LanguageDialog.this);
					dialog.dismiss();
				}
			});

			_editTextLanguage.setText(_language.getName());
			_editTextAcronym.setText(_language.getShortName());
			// The prefill runs before the text watcher is attached below, so these setText calls
			// do not reach afterTextChanged while _okButton is still null.
			_checkBoxHasAwake.setChecked(_language.hasAwake());
		}
		else
		{
			builder.setTitle(R.string.title_addLanguage);
			builder.setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					_listener.onOkClicked(LanguageDialog.this);
					dialog.dismiss();
				}
			});

			// Default:
			_checkBoxHasAwake.setChecked(true);

			// Show Keyboard:
			_editTextLanguage.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// This runs 50 ms after posting, not during onCreateDialog, so focus and the
					// soft keyboard are requested once the field is in the shown window.
					_editTextLanguage.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(_editTextLanguage, 0);
				}
			}, 50);
		}

		// Only the name field is watched. An empty acronym never disables OK.
		_editTextLanguage.addTextChangedListener(this);

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.setView(view);

		return builder.create();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			_okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// The button exists only once the dialog is shown, hence this is done in onStart. Edit
			// mode starts enabled because the name is prefilled. Add mode waits for typing, and a
			// typed name keeps OK enabled on return.
			_okButton.setEnabled(_editTextLanguage.getText().length() > 0);
		}

		// Set Width:
		Resources res = getResources();
		// Width comes from a dimension resource converted to whole pixels, and height wraps the
		// content.
		getDialog().getWindow().setLayout((int) res.getDimension(R.dimen.dialog_language), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The watcher is detached when the views are torn down, so stale EditTexts no longer call
		// back into this fragment.
		_editTextLanguage.removeTextChangedListener(this);
		_editTextAcronym.removeTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// An edit that clears the name disables OK, and typing one character enables it again.
		_okButton.setEnabled(_editTextLanguage.getText().length() > 0);
	}

	public String getLanguage()
	{
		// The getters read the live views, so they are only valid between onCreateDialog and
		// onDestroyView.
		return _editTextLanguage.getText().toString();
	}

	public String getLanguageShort()
	{
		return _editTextAcronym.getText().toString();
	}

	public boolean hasAwake()
	{
		return _checkBoxHasAwake.isChecked();
	}

	public boolean isEditMode()
	{
		// Decided only by whether setLanguage received a non-null language.
		return _language != null;
	}

	public void setLanguage(LanguageDBO language)
	{
		_language = language;
	}

	public void setButtonListener(DialogButtonListener<LanguageDialog> listener)
	{
		_listener = listener;
	}
}

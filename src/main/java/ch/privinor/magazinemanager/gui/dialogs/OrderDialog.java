/*
 * A dialog fragment that adds or edits a magazine order: a language from a spinner and counts for
 * five magazine types, each with minus and plus buttons. Callers supply the language adapter, a
 * default language, the order to edit (which selects edit mode) and a button listener before
 * showing it. Choosing a language loads the stored order totals for that language from DBHelper.
 * Increments and language changes then compare each count plus that total against the single-step
 * limit and show a warning. OK reports through onOkClicked. Delete first asks for confirmation and
 * then reports through onDeleteClicked.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.privinor.android.gui.MessageBox;
import ch.privinor.android.gui.YesNoMessageBox;
import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.android.gui.events.YesNoMessageBoxListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineOrderDBO;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.MagazineType;

public class OrderDialog extends DialogFragment implements YesNoMessageBoxListener, Constants
{
	private View _view;
	private TextView _textViewWt;
	private EditText _editTextWt;
	private EditText _editTextAwake;
	private EditText _editTextStudy;
	private EditText _editTextLarge;
	private EditText _editTextKm;
	private LinearLayout _layoutAwake, _layoutKm;
	/**
	 * _order is non-null only in edit mode. _orderSum holds totals read for the selected language.
	 * It stays null until a language is selected, and while it is null no warning is shown.
	 */
	private MagazineOrderDBO _order, _orderSum;
	private DialogButtonListener<OrderDialog> _listener;
	/**
	 * If no adapter is set, the spinner is left unwired, _selectedLanguage stays null, and no
	 * warning is ever checked.
	 */
	private ArrayAdapter<LanguageDBO> _languages;
	private LanguageDBO _selectedLanguage;
	private LanguageDBO _defaultLanguage;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		_view = inflater.inflate(R.layout.order_dialog, null);

		// Settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The boolean setting "settings_manage_km" shows the Km row and, when adding with a
		// default language, presets its count to 1.
		boolean manageKm = settings.getBoolean("settings_manage_km", false);

		Spinner spinner = null;

		if (_languages != null)
		{
			spinner = (Spinner) _view.findViewById(R.id.spinnerLanguage);
			spinner.setAdapter(_languages);
			// With only one language there is nothing to choose, so the spinner is shown but
			// disabled.
			spinner.setEnabled(_languages.getCount() > 1);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Each selection goes through languageSelected, which switches the Awake row,
					// reloads the totals and rechecks the counts.
					languageSelected((LanguageDBO) parent.getItemAtPosition(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}

		// Other Views:
		_textViewWt = (TextView) _view.findViewById(R.id.textViewWt);
		_editTextWt = (EditText) _view.findViewById(R.id.editTextWt);
		_editTextAwake = (EditText) _view.findViewById(R.id.editTextA);
		_editTextStudy = (EditText) _view.findViewById(R.id.editTextStudy);
		_editTextLarge = (EditText) _view.findViewById(R.id.editTextLarge);
		_editTextKm = (EditText) _view.findViewById(R.id.editTextKm);
		_layoutAwake = (LinearLayout) _view.findViewById(R.id.layoutAwake);
		_layoutKm = (LinearLayout) _view.findViewById(R.id.layoutKm);

		// Buttons:
		((Button) _view.findViewById(R.id.buttonDecWt)).setOnClickListener(new DecButtonListener(_editTextWt));
		((Button) _view.findViewById(R.id.buttonDecA)).setOnClickListener(new DecButtonListener(_editTextAwake));
		((Button) _view.findViewById(R.id.buttonDecStudy)).setOnClickListener(new DecButtonListener(_editTextStudy));
		((Button) _view.findViewById(R.id.buttonDecLarge)).setOnClickListener(new DecButtonListener(_editTextLarge));
		((Button) _view.findViewById(R.id.buttonDecKm)).setOnClickListener(new DecButtonListener(_editTextKm));

		((Button) _view.findViewById(R.id.buttonIncWt)).setOnClickListener(new IncButtonListener(_editTextWt, MagazineType.WATCHTOWER));
		((Button) _view.findViewById(R.id.buttonIncA)).setOnClickListener(new IncButtonListener(_editTextAwake, MagazineType.AWAKE));
		((Button) _view.findViewById(R.id.buttonIncStudy)).setOnClickListener(new IncButtonListener(_editTextStudy, MagazineType.STUDY));
		((Button) _view.findViewById(R.id.buttonIncLarge)).setOnClickListener(new IncButtonListener(_editTextLarge, MagazineType.LARGE));
		((Button) _view.findViewById(R.id.buttonIncKm)).setOnClickListener(new IncButtonListener(_editTextKm, MagazineType.KM));

		// Set the right title:
		if (this.isEditMode())
		{
			builder.setTitle(R.string.title_editOrder);
			builder.setPositiveButton(R.string.button_edit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					_listener.onOkClicked(OrderDialog.this);
					dialog.dismiss();
				}
			});

			// An AlertDialog button dismisses its dialog after running a listener set through the
			// builder. onStart therefore gives this button its own View listener, so the dialog
			// stays open behind the confirmation box.
			builder.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The actual click handling is replaced in onStart
				}
			});

			// Concatenating with "" turns each stored count into decimal text, for example 12 into
			// "12".
			_editTextWt.setText("" + _order.getNoWt());
			_editTextAwake.setText("" + _order.getNoAwake());
			_editTextStudy.setText("" + _order.getNoStudy());
			_editTextLarge.setText("" + _order.getNoLarge());
			_editTextKm.setText("" + _order.getNoKm());
			// In edit mode, the Awake row keeps its inflated visibility until a language is
			// selected.
			_layoutKm.setVisibility(manageKm ? View.VISIBLE : View.GONE);
		}
		else
		{
			builder.setTitle(R.string.title_addOrder);
			builder.setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					_listener.onOkClicked(OrderDialog.this);
					dialog.dismiss();
				}
			});

			// Default:
			if (spinner != null)
				spinner.setSelection(((ArrayAdapter<LanguageDBO>) spinner.getAdapter()).getPosition(_defaultLanguage));

			// New orders start at 1 for Watchtower and Awake and at 0 for Large and Km. The branch
			// below adjusts Study, Km and the Awake row.
			_editTextWt.setText("1");
			_editTextAwake.setText("1");
			_editTextLarge.setText("0");
			_editTextKm.setText("0");
			// With a default language, Study becomes 1 and Km becomes 1 only when Km is managed,
			// and the Awake row follows that language. Without one, Study stays 0 and the Awake
			// row is shown.
			if (_defaultLanguage != null)
			{
				_editTextStudy.setText("1");
				_editTextKm.setText(manageKm ? "1" : "0");
				_layoutAwake.setVisibility(_defaultLanguage.hasAwake() ? View.VISIBLE : View.GONE);
			}
			else
			{
				_editTextStudy.setText("0");
				_layoutAwake.setVisibility(View.VISIBLE);
			}
			_layoutKm.setVisibility(manageKm ? View.VISIBLE : View.GONE);
		}

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.setView(_view);

		return builder.create();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			// Override onClick-Listener on Neutral Button:
			Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// The replacement listener means a Delete click no longer triggers the automatic
			// dismiss. The dialog is closed later, in onYesClicked, after the user confirms.
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onDeleteButtonPressed();
				}
			});
		}

		// Set width:
		Resources res = getResources();
		// Width comes from a dimension resource, and height wraps the content.
		this.getDialog().getWindow().setLayout((int) res.getDimension(R.dimen.dialog_order), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setLanguages(ArrayAdapter<LanguageDBO> languages)
	{
		_languages = languages;
	}

	public void setDefaultLanguage(LanguageDBO language)
	{
		_defaultLanguage = language;
	}

	public void setButtonListener(DialogButtonListener<OrderDialog> listener)
	{
		_listener = listener;
	}

	public void setMagazineOrder(MagazineOrderDBO order)
	{
		_order = order;
	}

	/**
	 * @return the _selectedLanguage
	 */
	public LanguageDBO getSelectedLanguage()
	{
		return _selectedLanguage;
	}

	/**
	 * The field text must be digits; an empty field counts as 0 (the leading "0" below).
	 */
	public int getNoWt()
	{
		// For example, "7" becomes "07" and parses to 7. A field holding "12" becomes "012" and
		// parses to 12.
		return Integer.parseInt("0" + _editTextWt.getText().toString());
	}

	public int getNoAwake()
	{
		return Integer.parseInt("0" + _editTextAwake.getText().toString());
	}

	public int getNoStudy()
	{
		return Integer.parseInt("0" + _editTextStudy.getText().toString());
	}

	public int getNoLarge()
	{
		return Integer.parseInt("0" + _editTextLarge.getText().toString());
	}

	public int getNoKm()
	{
		return Integer.parseInt("0" + _editTextKm.getText().toString());
	}

	public boolean isEditMode()
	{
		return _order != null;
	}

	private void languageSelected(LanguageDBO language)
	{
		_selectedLanguage = language;

		_layoutAwake.setVisibility(language.hasAwake() ? View.VISIBLE : View.GONE);

		// In add mode, -1 is passed as the publisher id, while edit mode passes the publisher of
		// the order being edited.
		_orderSum = DBHelper.getInstance(getActivity()).readMagOrderSum(_selectedLanguage.getId(), _order != null ? _order.getPublisherId() : -1);

		// All counts except Km are rechecked against the newly loaded totals, so switching
		// language can warn without any button press.
		testExceedsSingleStep(getNoWt(), MagazineType.WATCHTOWER);
		testExceedsSingleStep(getNoAwake(), MagazineType.AWAKE);
		testExceedsSingleStep(getNoStudy(), MagazineType.STUDY);
		testExceedsSingleStep(getNoLarge(), MagazineType.LARGE);
	}

	/**
	 * This method manages if delete button was pressed by user. It fires a
	 * YesNoMessage-Box to check
	 */
	private void onDeleteButtonPressed()
	{
		// This fragment is passed as the listener, so the answer comes back through onYesClicked
		// or onNoClicked.
		YesNoMessageBox.show(getResources().getString(R.string.title_deleteOrder),
				getResources().getString(R.string.message_deleteOrder), this, getActivity());
	}

	private void testExceedsSingleStep(int newValue, MagazineType magType)
	{
		// Warn once the total reaches 31, i.e. just exceeds 30:
		if (_orderSum != null && newValue > 0 && (newValue + _orderSum.getCount(magType)) == MAX_ORDER_SINGLE_STEP + 1)
			MessageBox.show(getResources().getString(R.string.title_warning), getResources().getString(R.string.message_30OrderExceeded), getActivity());
	}

	@Override
	public void onYesClicked(DialogInterface dialog)
	{
		// The listener is told first, while this dialog and its order are still reachable, and
		// only then is the dialog closed.
		_listener.onDeleteClicked(this);
		this.getDialog().dismiss();
	}

	@Override
	public void onNoClicked(DialogInterface dialog)
	{
		// Don't need to do anything
	}

	/**
	 * There is one listener per count field. Each carries the magazine type whose stored total the
	 * new value is checked against.
	 */
	private class IncButtonListener implements View.OnClickListener
	{
		private final EditText _editText;
		private final MagazineType _magType;

		public IncButtonListener(EditText editText, MagazineType magType)
		{
			_editText = editText;
			_magType = magType;
		}

		@Override
		public void onClick(View v)
		{
			// An empty field counts as 0, as in the getters.
			int newValue = Integer.parseInt("0" + _editText.getText().toString()) + 1;
			_editText.setText("" + newValue);
			// The check runs after the field shows the new value. It also runs for Km, unlike the
			// language-change recheck.
			testExceedsSingleStep(newValue, _magType);
		}
	}

	/**
	 * Lowers its field by one per click, using the same empty-means-zero parsing as the getters.
	 */
	private class DecButtonListener implements View.OnClickListener
	{
		private final EditText _editText;

		public DecButtonListener(EditText editText)
		{
			_editText = editText;
		}

		@Override
		public void onClick(View v)
		{
			int oldValue = Integer.parseInt("0" + _editText.getText().toString());
			// Counts never go below zero, so an empty field stays as it is. Decrementing does not
			// check the warning.
			if (oldValue > 0)
			{
				oldValue--;
				_editText.setText("" + oldValue);
			}
		}
	}
}

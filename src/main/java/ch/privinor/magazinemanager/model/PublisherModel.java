/*
 * Backs an expandable list with one group row per publisher and one child row per magazine order
 * of that publisher, and opens the setup, update, tutorial, publisher and order dialogs. Group
 * rows come from a single publisher cursor that is moved to each group position. Child rows and
 * counts are re-queried from DBHelper on every call and closed right after. One shared instance is
 * created on the first getInstance call, and each later call rebinds it to the given activity and
 * list view. Opening an order dialog stores the publisher, and for edits the order, in fields that
 * the dialog's OK and delete callbacks read later.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.privinor.android.gui.MessageBox;
import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineOrderDBO;
import ch.privinor.magazinemanager.db.PublisherDBO;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.db.cursors.PublisherCursor;
import ch.privinor.magazinemanager.gui.PublisherDetailActivity;
import ch.privinor.magazinemanager.gui.dialogs.OrderDialog;
import ch.privinor.magazinemanager.gui.dialogs.PublisherDialog;
import ch.privinor.magazinemanager.gui.dialogs.SetupDialog;
import ch.privinor.magazinemanager.gui.dialogs.TutorialDialog;
import ch.privinor.magazinemanager.gui.dialogs.UpdateDialog;

public class PublisherModel extends BaseExpandableListAdapter implements
		Constants, DialogButtonListener<SetupDialog> {
	/**
	 * Created once by getInstance and reused afterwards, so the DBHelper and publisher cursor
	 * opened by the first activity stay in use.
	 */
	private static PublisherModel _instance;
	/**
	 * Mirrors the "settings_manage_km" preference and is reread by init, reloadKm and reload. It
	 * also picks the column width divisor in both row views.
	 */
	private boolean _showKm = false;
	private DBHelper _dbHelper;
	private PublisherCursor _publisherCursor;
	private Activity _activity;
	private LanguageSpinnerAdapter _languageAdapter;
	/**
	 * Set by addOrder, editOrder and a successful new publisher before an order dialog opens. An
	 * OK in add mode writes the new order to this publisher.
	 */
	private int _selectedPublisherId;
	/**
	 * Stops the tutorial from showing a second time for this instance unless showTutorial is
	 * forced.
	 */
	private boolean _showTutorial = true;
	/**
	 * Set only by editOrder. The update and delete callbacks act on this order, so it must be set
	 * before either can run.
	 */
	private MagazineOrderDBO _order;

	/**
	 * The publisher cursor is opened only here. Later activities passed to getInstance reuse it
	 * until reload or a new publisher replaces it.
	 */
	private PublisherModel(Activity activity) {
		_dbHelper = DBHelper.getInstance(activity);
		_publisherCursor = _dbHelper.readAllPublisher(false);
	}

	/**
	 * Runs on every getInstance call. The activity must be stored before reloadKm, which reads
	 * preferences through it, and a fresh language adapter is built for the new activity.
	 */
	private void init(Activity activity, ExpandableListView listView) {
		_activity = activity;

		_languageAdapter = new LanguageSpinnerAdapter(_activity);

		listView.setAdapter(this);
		reloadKm();
	}

	public static PublisherModel getInstance(Activity activity,
			ExpandableListView listView) {
		if (_instance == null)
			_instance = new PublisherModel(activity);

		_instance.init(activity, listView);
		return _instance;
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		View view = convertView;

		// Widths are set only when a row is inflated. A recycled row keeps the widths computed
		// from the _showKm value at that time.
		if (view == null) {
			int width = parent.getWidth();
			// The language column takes half the width. With a width of 800 and km off, each count
			// column gets 100, so four visible columns fill the other 400. With km on, five
			// columns of 80 fill it.
			int controlWith = width / (_showKm ? 10 : 8);

			inflater = LayoutInflater.from(_activity);
			view = inflater.inflate(R.layout.language_panel, parent, false);

			((TextView)view.findViewById(R.id.textViewLanguage))
				.setWidth(width / 2);
			
			((TextView)view.findViewById(R.id.textViewWt))
				.setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewAwake))
				.setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewStudy))
				.setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewLarge))
				.setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewKm))
				.setWidth(controlWith);
			
			view.setLongClickable(true);
		}

		// The shared cursor must sit on the group so getId returns that publisher. A new order
		// cursor is opened for each child row and moved to the child position.
		_publisherCursor.moveToPosition(groupPosition);
		MagazineOrderCursor magazineOrders = _dbHelper.readOrdersForPublisher(
				_publisherCursor.getId(), true);
		magazineOrders.moveToPosition(childPosition);

		// The listener gets a MagazineOrderDBO built from the current row before the order cursor
		// is closed further down. A long press therefore edits that order.
		view.setOnLongClickListener(new OrderLongClickListener(new MagazineOrderDBO(magazineOrders)));

		LanguageDBO language = _dbHelper.getLanguage(magazineOrders.getLanguageId());
		
		TextView textLanguage = (TextView)view.findViewById(R.id.textViewLanguage);
		textLanguage.setText(language.getName());
		
		// highlight languages whose last shipment differs from the order
		textLanguage.setTextColor(_dbHelper.hasLastShipmentDiffs(_publisherCursor.getId(), magazineOrders.getLanguageId()) ? Color.RED : Color.BLACK);
		
		// Languages without the awake option show "-" instead of a count.
		if (language.hasAwake())
			((TextView)view.findViewById(R.id.textViewAwake)).setText(""
					+ magazineOrders.getNoAwake());
		else
			((TextView)view.findViewById(R.id.textViewAwake)).setText("-");

		((TextView)view.findViewById(R.id.textViewWt)).setText(""
				+ magazineOrders.getNoWt());
		((TextView)view.findViewById(R.id.textViewStudy)).setText(""
				+ magazineOrders.getNoStudy());
		((TextView)view.findViewById(R.id.textViewLarge)).setText(""
				+ magazineOrders.getNoLarge());
		((TextView)view.findViewById(R.id.textViewKm)).setText(""
				+ magazineOrders.getNoKm());
		// The order cursor is closed only after every getter above has read from it.
		magazineOrders.close();
		
		// Km visibility is reapplied on each bind because a recycled row may come from a time with
		// a different setting.
		view.findViewById(R.id.textViewKm).setVisibility(_showKm ? View.VISIBLE : View.GONE);

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Runs a full order query per call and closes it, so a new or deleted order appears after
		// notifyDataSetChanged without reopening any cursor.
		_publisherCursor.moveToPosition(groupPosition);
		MagazineOrderCursor orders = _dbHelper.readOrdersForPublisher(_publisherCursor.getId(), true);
		int count = orders.getCount();
		orders.close();
		return count;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Child data is read directly from the database in getChildView, so no child object is
		// provided.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {			
			LayoutInflater inflater = LayoutInflater.from(_activity);
			
			int width = parent.getWidth();
			int controlWith = width / (_showKm ? 10 : 8);

			view = inflater.inflate(R.layout.publisher_panel, parent, false);
			
			((TextView)view.findViewById(R.id.textViewLanguage)).setWidth(width / 2);
			
			((TextView)view.findViewById(R.id.textViewWt)).setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewAwake)).setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewStudy)).setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewLarge)).setWidth(controlWith);
			
			((TextView)view.findViewById(R.id.textViewKm)).setWidth(controlWith);
		}

		// The cursor is positioned before the PublisherDBO and the name are read from it.
		_publisherCursor.moveToPosition(groupPosition);

		// Listeners are replaced on every bind because rows are recycled. The add listener keeps
		// the group position, which addOrder turns into a publisher id when clicked.
		view.findViewById(R.id.imageAddLanguage).setOnClickListener(new AddLanguageClickListener(groupPosition));

		view.findViewById(R.id.imageEditProclaimer).setOnClickListener(
				new EditPublisherClickListener(
						new PublisherDBO(_publisherCursor)));

		// Adding an order is disabled while no language exists.
		view.findViewById(R.id.imageAddLanguage).setEnabled(_dbHelper.getAllLanguages().size() > 0);

		TextView name = (TextView)view.findViewById(R.id.textView);
		if (name != null) {
			name.setText(_publisherCursor.getName() + ", "
					+ _publisherCursor.getFirstName());
		}

		// A collapsed group shows only the name. An expanded group also shows the buttons and
		// column headers, with km shown only when enabled.
		if (isExpanded) {
			view.findViewById(R.id.imageAddLanguage).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.imageEditProclaimer).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.textViewLanguage).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.textViewWt).setVisibility(View.VISIBLE);
			view.findViewById(R.id.textViewAwake).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.textViewStudy).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.textViewLarge).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.textViewKm).setVisibility(
					_showKm ? View.VISIBLE : View.GONE);
		} else {
			view.findViewById(R.id.imageAddLanguage).setVisibility(
					View.GONE);
			view.findViewById(R.id.imageEditProclaimer).setVisibility(
					View.GONE);
			view.findViewById(R.id.textViewLanguage).setVisibility(
					View.GONE);
			view.findViewById(R.id.textViewWt).setVisibility(View.GONE);
			view.findViewById(R.id.textViewAwake)
					.setVisibility(View.GONE);
			view.findViewById(R.id.textViewStudy)
					.setVisibility(View.GONE);
			view.findViewById(R.id.textViewLarge)
					.setVisibility(View.GONE);
			view.findViewById(R.id.textViewKm).setVisibility(
					View.GONE);
		}

		return view;
	}

	@Override
	public int getGroupCount() {
		return _publisherCursor.getCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the publisher's database id, and addOrder relies on this.
		_publisherCursor.moveToPosition(groupPosition);
		return _publisherCursor.getId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private class EditPublisherClickListener implements View.OnClickListener {
		private PublisherDBO _publisher;

		public EditPublisherClickListener(PublisherDBO publisher) {
			_publisher = publisher;
		}

		/**
		 * Opens the publisher detail screen for this publisher and expects a result under
		 * REQUEST_PUBLISHER_HISTORY.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(_activity, PublisherDetailActivity.class);
			intent.putExtra(PUBLISHER_ID, _publisher.getId());
			_activity
					.startActivityForResult(intent, REQUEST_PUBLISHER_HISTORY);
		}
	}

	private class AddLanguageClickListener implements View.OnClickListener {
		private int _groupPosition;

		public AddLanguageClickListener(int groupPosition) {
			_groupPosition = groupPosition;
		}

		public void onClick(View v) {
			addOrder(_groupPosition);
		}
	}
	
	private class OrderLongClickListener implements View.OnLongClickListener {
		private MagazineOrderDBO _order;
		
		public OrderLongClickListener(MagazineOrderDBO order) {
			_order = order;
		}

		public boolean onLongClick(View v) {
			editOrder(_order);
			// Returning true consumes the long press, so no further long-click handling runs.
			return true;
		}
		
	}

	/**
	 * The old cursor is closed before it is replaced. The km flag is reread here because
	 * notifyDataSetChanged redraws the rows with it.
	 */
	public void reload() {
		_publisherCursor.close();
		_publisherCursor = _dbHelper.readAllPublisher(false);
		_showKm = PreferenceManager
				.getDefaultSharedPreferences(_activity).getBoolean(
						"settings_manage_km", false);
		notifyDataSetChanged();
	}

	/**
	 * Only updates the flag and does not notify the list, so rows change on their next redraw.
	 */
	public void reloadKm() {
		_showKm = PreferenceManager
				.getDefaultSharedPreferences(_activity).getBoolean(
						"settings_manage_km", false);
	}

	/**
	 * Falls back to version code 1 if the package lookup throws. With no congregation the setup
	 * dialog shows. Otherwise the update dialog shows when the stored version differs. The current
	 * version is stored in both cases, so a first run never shows the update dialog, and a later
	 * install with a new code shows it once.
	 */
	public void testSetup() {
		int versioncode = 1;
		try {
			versioncode = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		
		if (_dbHelper.getCongregation() == null) {
			SetupDialog dialog = new SetupDialog();
			dialog.setButtonListener(this);
			dialog.show(_activity.getFragmentManager(), "setup");
		} else {
			int oldVersion = PreferenceManager.getDefaultSharedPreferences(_activity)
					.getInt("settings_old_version", 0);
			if (oldVersion != versioncode) {
				UpdateDialog dialog = new UpdateDialog();
				dialog.show(_activity.getFragmentManager(), "update");
			}
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
		editor.putInt("settings_old_version", versioncode);
		editor.apply();
	}
	
	public boolean showTutorial(boolean force) {
		
		// Shows the dialog when forced, or once per instance while "settings_show_tutorial_again"
		// is false.
		if (force || (_showTutorial && !PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("settings_show_tutorial_again", false))) {
			TutorialDialog dialog = new TutorialDialog();
			dialog.setButtonListener(new DialogButtonListener<TutorialDialog>() {
				
				@Override
				public void onOkClicked(TutorialDialog dialog) {
					// The setup or update check runs only after the tutorial is confirmed with OK.
					testSetup();
					
				}
				
				@Override
				public void onDeleteClicked(TutorialDialog dialog) { }
				
				@Override
				public void onCancelClicked(TutorialDialog dialog) { }
			});
			dialog.show(_activity.getFragmentManager(), "tutorial");
			_showTutorial = false;
			return true;
		}
		
		return false;
	}

	public void onOkClicked(SetupDialog dialog) {
		// The language is created first because the congregation is stored with that language's
		// id.
		int languageId = _dbHelper.addLanguage(dialog.getLanguage(), dialog.getLanguageShort(), dialog.hasAwake());
		_dbHelper.addCongregation(dialog.getCongregation(), languageId);
	}

	public void onDeleteClicked(SetupDialog dialog) { }
	public void onCancelClicked(SetupDialog dialog) { }
	
	private void addOrder(int groupPosition) {
		_selectedPublisherId = (int) getGroupId(groupPosition);
		
		// The adapter is set to the chosen publisher before its count decides between the order
		// dialog and the hint to add a language first.
		_languageAdapter.setPublisher(_selectedPublisherId);
		
		if (_languageAdapter.getCount() > 0) {
			OrderDialog dialog = new OrderDialog();
			dialog.setLanguages(_languageAdapter);
			dialog.setButtonListener(new OrderDialogButtonListener());
			dialog.show(_activity.getFragmentManager(), "addOrder");
		} else {
			MessageBox.show(_activity.getResources().getString(R.string.title_info), _activity.getResources().getString(R.string.message_addLanguageFirst), _activity);
		}
	}
	
	private void editOrder(MagazineOrderDBO order) {
		_selectedPublisherId = order.getPublisherId();
		_order = order;
		
		OrderDialog dialog = new OrderDialog();
		// The adapter returned by setLanguage is the one given to the dialog. Because an order is
		// passed in, the dialog reports edit mode.
		dialog.setLanguages(_languageAdapter.setLanguage(order.getLanguageId()));
		dialog.setMagazineOrder(order);
		dialog.setButtonListener(new OrderDialogButtonListener());
		dialog.show(_activity.getFragmentManager(), "editOrder");
	}
	
	/**
	 * Edit mode updates _order. Otherwise a new order is added to _selectedPublisherId. Only a
	 * notify follows, because child rows are re-queried anyway.
	 */
	public void onOkClicked(OrderDialog dialog) {
		if (dialog.isEditMode())
			_dbHelper.updateMagOrder(_order, dialog.getSelectedLanguage(), dialog.getNoWt(), dialog.getNoAwake(), dialog.getNoStudy(), dialog.getNoLarge(), dialog.getNoKm());
		else
			_dbHelper.addMagOrder(_selectedPublisherId, dialog.getSelectedLanguage(), dialog.getNoWt(), dialog.getNoAwake(), dialog.getNoStudy(), dialog.getNoLarge(), dialog.getNoKm());
		notifyDataSetChanged();
	}
	
	public void onDeleteClicked(OrderDialog dialog) {
		// Deletes the order stored by editOrder, so only orders opened through a long press can be
		// deleted here.
		_dbHelper.deleteMagOrder(_order, dialog.getSelectedLanguage());
		notifyDataSetChanged();
	}
	
	/**
	 * Forwards dialog buttons to the outer overloads, which are chosen by the OrderDialog
	 * parameter type. Cancel does nothing.
	 */
	private class OrderDialogButtonListener implements DialogButtonListener<OrderDialog>{

		public void onOkClicked(OrderDialog dialog) {
			PublisherModel.this.onOkClicked(dialog);			
		}

		public void onDeleteClicked(OrderDialog dialog) {
			PublisherModel.this.onDeleteClicked(dialog);
		}

		public void onCancelClicked(OrderDialog dialog) { }
		
	}

	public void addPublisher() {
		PublisherDialog dialog = new PublisherDialog();
		dialog.setButtonListener(new PublisherDialogButtonListener());
		dialog.show(_activity.getFragmentManager(), "addPublisher");
	}
	
	public void onOkClicked(PublisherDialog dialog) {
		// A returned id above zero is treated as success. Only then is the publisher selected and,
		// if any language exists, an order dialog opened with the default language preset.
		long publisherId = _dbHelper.addPublisher(dialog.getFirstName(), dialog.getName(), 1);
		if (publisherId > 0) {
			_selectedPublisherId = (int) publisherId;
			if (_dbHelper.getAllLanguages().size() > 0) {
				OrderDialog orderDialog = new OrderDialog();
				orderDialog.setLanguages(_languageAdapter.setPublisher(_selectedPublisherId));
				orderDialog.setDefaultLanguage(_dbHelper.getDefaultLanguage());
				orderDialog.setButtonListener(new OrderDialogButtonListener());
				orderDialog.show(_activity.getFragmentManager(), "addOrder");
			}
		}
		// The publisher cursor is reopened even when adding failed, so the group list always
		// reflects the database.
		_publisherCursor.close();
		_publisherCursor = _dbHelper.readAllPublisher(false);
		notifyDataSetChanged();
	}
	
	/**
	 * Only OK is handled. Delete and cancel leave the database unchanged.
	 */
	private class PublisherDialogButtonListener implements DialogButtonListener<PublisherDialog> {

		public void onOkClicked(PublisherDialog dialog) {
			PublisherModel.this.onOkClicked(dialog);			
		}

		public void onDeleteClicked(PublisherDialog dialog) { }
		public void onCancelClicked(PublisherDialog dialog) { }
		
	}
}

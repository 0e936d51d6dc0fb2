/*
 * Backs a publisher detail screen: it loads one publisher by id, shows the name as the activity
 * title, and supplies two list adapters for that publisher's shipment history and order-change
 * history. Editing goes through PublisherDialog, whose OK handler writes the new names to the
 * database and refreshes the title. Deleting first asks for confirmation with YesNoMessageBox,
 * using this model as the listener. The _publisher field is shared state: both adapters read its
 * id when they are built and when they bind rows. Preference flags decide whether kilometer
 * columns are shown and whether each history includes the main language.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import ch.privinor.android.gui.YesNoMessageBox;
import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.android.gui.events.YesNoMessageBoxListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineOrderChangeData;
import ch.privinor.magazinemanager.db.PublisherDBO;
import ch.privinor.magazinemanager.db.ShipmentDBO;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderChangeCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentUnitCursor;
import ch.privinor.magazinemanager.gui.dialogs.PublisherDialog;

/**
 * Implements the yes/no listener so deletePublisher can pass itself as the callback target for the
 * confirmation box.
 */
public class PublisherDetailModel 
	implements YesNoMessageBoxListener, Constants {

	/**
	 * Read once in the constructor and fixed for the model's lifetime; it sets the count-column
	 * divisor and the visibility of both km columns in the order history.
	 */
	private boolean _showKm;
	private Activity _activity;
	/**
	 * Replaced by the object returned from updatePublisher after an edit, so adapters created
	 * later use the updated publisher.
	 */
	private PublisherDBO _publisher;
	private DBHelper _dbHelper;
	
	public PublisherDetailModel(Activity activity, int publisherId) {
		// Generating variables
		_activity = activity;
		_dbHelper = DBHelper.getInstance(activity);

		/*
		 * 		Loading preference settings
		 */
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(_activity);
		
		_showKm = settings.getBoolean("settings_manage_km", false);		
		_publisher = _dbHelper.getPublisher(publisherId);
		// The title is the first name and the name joined by a single space; the edit handler
		// rebuilds it the same way.
		_activity.setTitle(_publisher.getFirstName() + " " + _publisher.getName());
	}
	
	/**
	 * The dialog is prefilled from the current publisher, and its button results arrive in
	 * PublisherDialogButtonListener rather than here.
	 */
	public void editPublisher() {
		/*
		 * 		Starting editDialog
		 */
		PublisherDialog pDialog = new PublisherDialog();
		pDialog.setPublisher(_publisher);
		pDialog.setButtonListener(new PublisherDialogButtonListener());
		pDialog.show(_activity.getFragmentManager(), "editPublisher");
	}
	
	/**
	 * Nothing is deleted at this point; the actual delete happens only in onYesClicked once the
	 * user confirms.
	 */
	public void deletePublisher() {
		YesNoMessageBox.show(
				_activity.getResources().getString(R.string.title_deletePublisher),
				_activity.getResources().getString(R.string.message_deletePulisher),
				this,
				_activity
			);
	}
	
	/**
	 * Each call builds a new adapter, which opens a fresh cursor and rereads its preference flag,
	 * so callers get current data and settings.
	 */
	public ShipmentHistoryAdapter getShipmentHistoryAdapter() {
		return new ShipmentHistoryAdapter();
	}
	
	public OrderHistoryAdapter getOrderHistoryAdapter() {
		return new OrderHistoryAdapter();
	}
	
	
	@Override
	public void onYesClicked(DialogInterface dialog) {
		// Deletes the row, then sets the result before finish() so the calling activity learns
		// that the publisher is gone.
		_dbHelper.deletePublisher(_publisher.getId());
		_activity.setResult(PUBLISHER_DELETED);
		_activity.finish();
	}
	
	/**
	 * Declining leaves the publisher and the screen unchanged.
	 */
	@Override
	public void onNoClicked(DialogInterface dialog) {
	}
	
	/*
	 * 		Inner-classes
	 */
	private class PublisherDialogButtonListener implements DialogButtonListener<PublisherDialog> {

		@Override
		public void onOkClicked(PublisherDialog source) {
			// The id is saved first because the next line overwrites _publisher with the update's
			// return value. If that value is null, the publisher is reloaded by this id so the
			// title line still has an object.
			int id = _publisher.getId();
			
			_publisher = _dbHelper.updatePublisher(_publisher.getId(), source.getFirstName(), source.getName());
			if (_publisher == null) {
				_publisher = _dbHelper.getPublisher(id);
			}
			_activity.setTitle(_publisher.getFirstName() + " " + _publisher.getName());
			// Marks the result as edited but keeps the activity open; the caller sees the result
			// only when this screen finishes.
			_activity.setResult(PUBLISHER_EDITED);
		}

		@Override
		public void onCancelClicked(PublisherDialog source) {}

		/**
		 * The dialog's delete button has no effect from the edit path; deletion is reached only
		 * through deletePublisher.
		 */
		@Override
		public void onDeleteClicked(PublisherDialog source) {}
	}
	
	/**
	 * Groups are shipments from one cursor opened in the constructor. Children are that shipment's
	 * units, queried again through readShipmentUnits on every child-count and child-view call and
	 * closed right afterwards.
	 */
	public class ShipmentHistoryAdapter extends BaseExpandableListAdapter {
		
		private ShipmentCursor _shipmentCursor;
		/**
		 * The same flag is passed to both the shipment query and the unit query, so groups and
		 * children filter the main language in the same way.
		 */
		private boolean includeMainLanguage;
		
		public ShipmentHistoryAdapter() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
			includeMainLanguage = prefs.getBoolean("settings_show_main_lang_shipment_history", true);
			
			_shipmentCursor = _dbHelper.readAllShipments(_publisher.getId(), includeMainLanguage);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row width is split into five shares: two for language and one each for type,
				// issue and count. For example, a parent 500 wide gives 100 per share and 200 for
				// language. Widths are set only on inflation, so recycled views keep the widths
				// they got when first created.
				int elementWidth = parent.getWidth() / 5;
				
				convertView = LayoutInflater.from(_activity).inflate(R.layout.shipment_unit_panel, parent, false);
				((TextView)convertView.findViewById(R.id.textViewLanguage)).setWidth(elementWidth * 2);
				((TextView)convertView.findViewById(R.id.textViewMagType)).setWidth(elementWidth);
				((TextView)convertView.findViewById(R.id.textViewIssue)).setWidth(elementWidth);
				((TextView)convertView.findViewById(R.id.textViewCount)).setWidth(elementWidth);
				
				convertView.setLongClickable(true);
			}
			
			// The shipment cursor must sit on the group first, because its id selects the units to
			// read.
			_shipmentCursor.moveToPosition(groupPosition);
			ShipmentUnitCursor unitCursor = 
					_dbHelper.readShipmentUnits(_shipmentCursor.getId(), _publisher.getId(), includeMainLanguage);
			unitCursor.moveToPosition(childPosition);
			
			TextView textView = (TextView)convertView.findViewById(R.id.textViewLanguage);
			textView.setText(_dbHelper.getLanguage(unitCursor.getLanguageId()).getName());
			// Units with a nonzero difference are marked in red.
			textView.setTextColor((unitCursor.getDifference() != 0) ? Color.RED : Color.BLACK);

			textView = (TextView)convertView.findViewById(R.id.textViewCount);
			// With count 10 and difference 2 this shows "10/8", meaning count over count minus
			// difference. With difference 0 it shows just "10".
			textView.setText((unitCursor.getDifference() != 0) ?
					unitCursor.getCountValue() + "/" + (unitCursor.getCountValue() - unitCursor.getDifference()) :
						"" + unitCursor.getCountValue());

			
			textView = (TextView)convertView.findViewById(R.id.textViewMagType);
			textView.setText(Issue.getMagazineTypeString(unitCursor.getMagType(), _activity));

			
			textView = (TextView)convertView.findViewById(R.id.textViewIssue);
			textView.setText(new Issue(unitCursor.getIssue()).toString());
			// Each call opens its own unit cursor, so it is closed here once the row is filled.
			unitCursor.close();
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			_shipmentCursor.moveToPosition(groupPosition);
			// Runs the same query as getChildView so the reported count matches the rows that view
			// can position to.
			ShipmentUnitCursor unitCursor = 
					_dbHelper.readShipmentUnits(_shipmentCursor.getId(), _publisher.getId(), includeMainLanguage);
			int count = unitCursor.getCount();
			unitCursor.close();

			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			_shipmentCursor.moveToPosition(groupPosition);
			return new ShipmentDBO(_shipmentCursor);
		}

		@Override
		public int getGroupCount() {
			return _shipmentCursor.getCount();
		}

		@Override
		public long getGroupId(int groupPosition) {
			_shipmentCursor.moveToPosition(groupPosition);
			// The group id is the shipment's database id.
			return _shipmentCursor.getId();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater.from(_activity).inflate(R.layout.simple_expandable_group, parent, false);
			}
			
			_shipmentCursor.moveToPosition(groupPosition);
			TextView textView = (TextView)convertView.findViewById(R.id.textView);
			
			java.text.DateFormat df = DateFormat.getDateFormat(_activity);
			// Formats the shipment date with the platform's date format for the user's locale and
			// settings.
			textView.setText(df.format(_shipmentCursor.getDate()));
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		
	}
	
	/**
	 * Produces one row per order change for this publisher, showing new and old counts for each
	 * magazine type plus request, order and ship dates. The rows are read from a cursor opened
	 * once in the constructor.
	 */
	public class OrderHistoryAdapter extends BaseAdapter {
		
		private MagazineOrderChangeCursor _changeCursor;
		
		public OrderHistoryAdapter() {
			/*
			 * 		Loading data from database
			 */
			SharedPreferences prefs = 
					PreferenceManager.getDefaultSharedPreferences(_activity);

			// The main-language filter for this list comes from its own preference, which is
			// separate from the shipment history setting.
			_changeCursor = 
					_dbHelper.readOrderChangesForPublisher(_publisher.getId(), 
							prefs.getBoolean("settings_show_main_lang_order_history", true));
		}

		@Override
		public int getCount() {
			return _changeCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflator = LayoutInflater.from(_activity);
			
			if (convertView == null) {
				// Calculating column-width
				int tableWidth = parent.getWidth() ;
				// Label and date columns get half the width. Count columns get a tenth with km
				// shown or an eighth without. For 800 wide that is 400 for labels, and counts of
				// 80 times five or 100 times four, so each count group fills the other 400.
				int resultColWidth = tableWidth / 2;
				int countColWidth = tableWidth / ((_showKm) ? 10 : 8);
				
				/*
				 * 		Creating row-view
				 */
				convertView = inflator.inflate(R.layout.order_history_view, parent, false);
				TextView countText;
				TextView resultText;
				
				resultText = (TextView)convertView.findViewById(R.id.textViewLanguage);
				resultText.setWidth(resultColWidth);
				
				countText = (TextView)convertView.findViewById(R.id.textViewWt);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewAwake);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewStudy);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewLarge);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewKm);
				countText.setWidth(countColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textViewOld);
				resultText.setWidth(resultColWidth);

				countText = (TextView)convertView.findViewById(R.id.textViewWtOld);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewAwakeOld);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewStudyOld);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewLargeOld);
				countText.setWidth(countColWidth);
				countText = (TextView)convertView.findViewById(R.id.textViewKmOld);
				countText.setWidth(countColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textView1);
				resultText.setWidth(resultColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textView2);
				resultText.setWidth(resultColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textView3);
				resultText.setWidth(resultColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textViewRequested);
				resultText.setWidth(resultColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textViewOrdered);
				resultText.setWidth(resultColWidth);

				resultText = (TextView)convertView.findViewById(R.id.textViewShipped);
				resultText.setWidth(resultColWidth);
				
				/*
				 * 		Hiding KM, if setting disables it
				 */
				convertView.findViewById(R.id.textViewKm).setVisibility(
						(_showKm) ? View.VISIBLE : View.GONE);
				
				convertView.findViewById(R.id.textViewKmOld).setVisibility(
						(_showKm) ? View.VISIBLE : View.GONE);
				
				convertView.setLongClickable(true);
			}		
				
			// The cursor must be moved before MagazineOrderChangeData reads the current row.
			_changeCursor.moveToPosition(position);
			MagazineOrderChangeData changeData = new MagazineOrderChangeData(_changeCursor);
			// The language is looked up so the row can decide whether the awake column applies.
			LanguageDBO language = _dbHelper.getLanguage(changeData.getLanguageId());
				
			TextView textView = (TextView)convertView.findViewById(R.id.textViewLanguage);
			textView.setText(_dbHelper.getLanguage(changeData.getLanguageId()).getName());
			
			// For languages without awake, both the new and the old awake cells show "-" instead
			// of a count.
			if (language.hasAwake()) {
				textView = (TextView)convertView.findViewById(R.id.textViewAwake);
				textView.setText("" + changeData.getNoAwake());
			} else {
				textView = (TextView)convertView.findViewById(R.id.textViewAwake);
				textView.setText("-");
			}
			
			textView = (TextView)convertView.findViewById(R.id.textViewWt);
			textView.setText("" + changeData.getNoWt());
			
			textView = (TextView)convertView.findViewById(R.id.textViewStudy);
			textView.setText("" + changeData.getNoStudy());
			
			textView = (TextView)convertView.findViewById(R.id.textViewLarge);
			textView.setText("" + changeData.getNoLarge());
			
			textView = (TextView)convertView.findViewById(R.id.textViewKm);
			// The km text is filled in even when the column is hidden, so the binding stays the
			// same whatever the setting.
			textView.setText("" + changeData.getNoKm());
				
			if (language.hasAwake()) {
				textView = (TextView)convertView.findViewById(R.id.textViewAwakeOld);
				textView.setText("" + changeData.getNoAwakeOld());
			} else {
				textView = (TextView)convertView.findViewById(R.id.textViewAwakeOld);
				textView.setText("-");
			}
			
			textView = (TextView)convertView.findViewById(R.id.textViewWtOld);
			textView.setText("" + changeData.getNoWtOld());
			
			textView = (TextView)convertView.findViewById(R.id.textViewStudyOld);
			textView.setText("" + changeData.getNoStudyOld());
			
			textView = (TextView)convertView.findViewById(R.id.textViewLargeOld);
			textView.setText("" + changeData.getNoLargeOld());
			
			textView = (TextView)convertView.findViewById(R.id.textViewKmOld);
			textView.setText("" + changeData.getNoKmOld());

			/*
			 * 		Populating dates
			 */
			textView = (TextView)convertView.findViewById(R.id.textViewRequested);
			// Each date falls back to "-" when it is null, for example a change that has been
			// requested but not yet ordered or shipped.
			textView.setText((changeData.getRequestDate() != null) ?
						DateFormat.getDateFormat(_activity).format(
								changeData.getRequestDate()) : "-");
				
	
			textView = (TextView)convertView.findViewById(R.id.textViewOrdered);
			textView.setText((changeData.getOrderDate() != null) ?
						DateFormat.getDateFormat(_activity).format(
								changeData.getOrderDate()) : "-");
				
			textView = (TextView)convertView.findViewById(R.id.textViewShipped);
			textView.setText((changeData.getShippedDate() != null) ?
						DateFormat.getDateFormat(_activity).format(
								changeData.getShippedDate()) : "-");
				
			
			return convertView;
		}
		
	}
	
}

/*
 * Shows a pending magazine order as list rows by checking each row position against the order list
 * and the shipment-difference list. The constructor reads two settings and fills both lists from
 * DBHelper. It keeps only those order-change entries whose hasChange() is true, then attaches the
 * adapter to the ListView. getView lays rows out in a fixed order: changed orders, then a
 * separator row and the shipment differences (only when there are any), then a closing end-of-list
 * row. Counts are shown in red wherever the new value differs from the old or shipped one.
 * onOrdered hands the "sent" step to the database.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineOrderChangeData;
import ch.privinor.magazinemanager.db.ShipmentDiffData;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderChangeCursor;

import java.util.ArrayList;

public class MagazineOrderModel extends BaseAdapter {

	private DBHelper _dbHelper;
	private Activity _activity;
	/**
	 * Shipment-difference entries. Both getCount and getView treat an empty list as "no separator
	 * and no difference rows".
	 */
	private ArrayList<ShipmentDiffData> _diffData;
	/**
	 * Holds only entries whose hasChange() returned true. It is created up front, so getCount
	 * works even when the cursor yields no rows.
	 */
	private ArrayList<MagazineOrderChangeData> _orders = new ArrayList<MagazineOrderChangeData>();

	/**
	 * Decides whether the count columns are sized in tenths or eighths of the parent width, and
	 * whether the Km fields are visible.
	 */
	private boolean _showKm = false;

	public MagazineOrderModel(Activity activity, ListView listView) {
		// The same flag is passed to both database reads below, so the order section and the
		// difference section are built from the same selection.
		boolean showMainLangOrder = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("settings_show_main_lang_order", true);
		_showKm = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("settings_manage_km", false);
		_activity = activity;
		_dbHelper = DBHelper.getInstance(activity);
		// Each cursor row is paired with the order sum read for that row's language id before the
		// hasChange() filter is applied.
		MagazineOrderChangeCursor cursor = _dbHelper.readSumOrderChanges(showMainLangOrder);
		// An empty cursor skips the loop, so _orders stays empty and only the end-of-list row is
		// shown, unless there are shipment differences.
		if (cursor.moveToFirst()) {
			do {
				MagazineOrderChangeData d = new MagazineOrderChangeData(cursor, _dbHelper.readMagOrderSum(cursor.getLanguageId()));
				if (d.hasChange()) {
					_orders.add(d);
				}
			} while (cursor.moveToNext());
		}
		// Rows are drawn later from _orders, not from this cursor, so it can be closed right after
		// the loop.
		cursor.close();
		_diffData = new ArrayList<ShipmentDiffData>(_dbHelper.readShipmentUnitDiffSum(showMainLangOrder));
		// setAdapter is called last, so both lists are filled before the ListView first asks for
		// getCount or getView.
		listView.setAdapter(this);
	}

	/**
	 * Only the database is told. Both lists stay as loaded, so this adapter keeps showing the same
	 * rows until a new one is built.
	 */
	public void onOrdered() {
		_dbHelper.magOrderSent();
	}

	// Orders, then (if any) a separator row and the shipment diffs, then the end-of-list row
	public int getCount() {
		// Example: 3 orders and 2 differences give 2+3+2=7 rows (0–2 orders, 3 separator, 4–5
		// differences, 6 end). With no differences, 3 orders give 4 rows.
		if (_diffData.size() > 0) {
			return 2 + _orders.size() + _diffData.size();
		} else {
			return 1 + _orders.size();
		}
	}

	/**
	 * getItem and getItemId return fixed values. Rows are built only from their position in
	 * getView.
	 */
	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return 0;
	}

	/**
	 * The branches are tested in order and the end-of-list test comes first. So with no orders and
	 * no differences, the single row 0 is the end row, not a separator.
	 */
	public View getView(int pos, View view, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(_activity);
		View row = null;
		// Always the last position, which is getCount() - 1.
		if (pos == getCount() - 1) {
			row = li.inflate(R.layout.eol_panel, parent, false);
		} else if (pos == _orders.size() && _diffData.size() > 0) {
			// The separator reuses the end-of-list layout with its text replaced. It sits at index
			// _orders.size(), just after the last order row.
			row = li.inflate(R.layout.eol_panel, parent, false);
			((TextView) row.findViewById(R.id.textViewEol)).setText(_activity.getResources().getString(R.string.view_checkOrder));
		} else if (pos < _orders.size()) {
			// Example: a parent 800 wide with Km shown gives a language column of 400 and count
			// columns of 80. Without Km the count columns are 100.
			int totalWidth = parent.getWidth();
			int itemWidth = totalWidth / (_showKm ? 10 : 8);
			// The recycled view is ignored in this branch, and a new order_panel is inflated for
			// every order row.
			row = li.inflate(R.layout.order_panel, parent, false);

			((TextView) row.findViewById(R.id.textViewLanguage)).setWidth(totalWidth / 2);
			((TextView) row.findViewById(R.id.textViewWt)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewAwake)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewStudy)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewLarge)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewKm)).setWidth(itemWidth);

			((TextView) row.findViewById(R.id.textViewOld)).setWidth(totalWidth / 2);
			((TextView) row.findViewById(R.id.textViewWtOld)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewAwakeOld)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewStudyOld)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewLargeOld)).setWidth(itemWidth);
			((TextView) row.findViewById(R.id.textViewKmOld)).setWidth(itemWidth);

			// The pos < _orders.size() test guarantees a valid index here.
			MagazineOrderChangeData d = _orders.get(pos);
			LanguageDBO language = _dbHelper.getLanguage(d.getLanguageId());

			((TextView) row.findViewById(R.id.textViewLanguage)).setText(language.getName());

			TextView textViewWt = (TextView) row.findViewById(R.id.textViewWt);
			TextView textViewAwake = (TextView) row.findViewById(R.id.textViewAwake);
			TextView textViewStudy = (TextView) row.findViewById(R.id.textViewStudy);
			TextView textViewLarge = (TextView) row.findViewById(R.id.textViewLarge);
			TextView textViewKm = (TextView) row.findViewById(R.id.textViewKm);
			// Languages without Awake show "-" in both the new and old columns, in black, so no
			// difference is flagged.
			if (language.hasAwake()) {
				textViewAwake.setText("" + d.getNoAwake());
				// Red when the new count differs from the old one. For example, 5 new against 4
				// old shows 5 in red.
				textViewAwake.setTextColor(d.getNoAwake() != d.getNoAwakeOld() ? Color.RED : Color.BLACK);
				((TextView) row.findViewById(R.id.textViewAwakeOld)).setText("" + d.getNoAwakeOld());
			} else {
				textViewAwake.setText("-");
				textViewAwake.setTextColor(Color.BLACK);
				((TextView) row.findViewById(R.id.textViewAwakeOld)).setText("-");
			}
			textViewWt.setText("" + d.getNoWt());
			textViewWt.setTextColor(d.getNoWt() != d.getNoWtOld() ? Color.RED : Color.BLACK);
			textViewStudy.setText("" + d.getNoStudy());
			textViewStudy.setTextColor(d.getNoStudy() != d.getNoStudyOld() ? Color.RED : Color.BLACK);
			textViewLarge.setText("" + d.getNoLarge());
			textViewLarge.setTextColor(d.getNoLarge() != d.getNoLargeOld() ? Color.RED : Color.BLACK);
			textViewKm.setText("" + d.getNoKm());
			textViewKm.setTextColor(d.getNoKm() != d.getNoKmOld() ? Color.RED : Color.BLACK);

			((TextView) row.findViewById(R.id.textViewWtOld)).setText("" + d.getNoWtOld());
			((TextView) row.findViewById(R.id.textViewStudyOld)).setText("" + d.getNoStudyOld());
			((TextView) row.findViewById(R.id.textViewLargeOld)).setText("" + d.getNoLargeOld());
			((TextView) row.findViewById(R.id.textViewKmOld)).setText("" + d.getNoKmOld());

			// Km fields are set to GONE rather than left empty, so the row drops those columns
			// entirely when the setting is off.
			row.findViewById(R.id.textViewKm).setVisibility(_showKm ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.textViewKmOld).setVisibility(_showKm ? View.VISIBLE : View.GONE);

		} else {
			// A recycled view is reused only when it is non-null and its id is not
			// R.id.textViewEol. Otherwise a fresh order_panel is inflated and sized.
			if (view == null || view.getId() == R.id.textViewEol) {
				int totalWidth = parent.getWidth();
				int itemWidth = totalWidth / (_showKm ? 10 : 8);
				row = li.inflate(R.layout.order_panel, parent, false);

				((TextView) row.findViewById(R.id.textViewLanguage)).setWidth(totalWidth / 2);
				((TextView) row.findViewById(R.id.textViewWt)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewAwake)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewStudy)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewLarge)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewKm)).setWidth(itemWidth);

				((TextView) row.findViewById(R.id.textViewOld)).setWidth(totalWidth / 2);
				((TextView) row.findViewById(R.id.textViewWtOld)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewAwakeOld)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewStudyOld)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewLargeOld)).setWidth(itemWidth);
				((TextView) row.findViewById(R.id.textViewKmOld)).setWidth(itemWidth);
			} else {
				// A reused row keeps the widths it was given when it was first inflated.
				row = view;
			}

			// Subtracts the order rows and the one separator. Example: with 3 orders, position 4
			// maps to difference index 0.
			ShipmentDiffData d = _diffData.get(pos - _orders.size() - 1);
			LanguageDBO language = _dbHelper.getLanguage(d.getLanguageId());
			((TextView) row.findViewById(R.id.textViewLanguage)).setText(language.getName());
			((TextView) row.findViewById(R.id.textViewOld)).setText(_activity.getResources().getString(R.string.view_lastShipment));

			TextView textViewWt = (TextView) row.findViewById(R.id.textViewWt);
			TextView textViewAwake = (TextView) row.findViewById(R.id.textViewAwake);
			TextView textViewStudy = (TextView) row.findViewById(R.id.textViewStudy);
			TextView textViewLarge = (TextView) row.findViewById(R.id.textViewLarge);
			TextView textViewKm = (TextView) row.findViewById(R.id.textViewKm);
			if (language.hasAwake()) {
				textViewAwake.setText("" + d.getNoAwake());
				// Here red marks a count that differs from the shipped amount rather than from the
				// previous order.
				textViewAwake.setTextColor(d.getNoAwake() != d.getNoAwakeShipped() ? Color.RED : Color.BLACK);
				((TextView) row.findViewById(R.id.textViewAwakeOld)).setText("" + d.getNoAwakeShipped());
			} else {
				textViewAwake.setText("-");
				textViewAwake.setTextColor(Color.BLACK);
				((TextView) row.findViewById(R.id.textViewAwakeOld)).setText("-");
			}
			textViewWt.setText("" + d.getNoWt());
			textViewWt.setTextColor(d.getNoWt() != d.getNoWtShipped() ? Color.RED : Color.BLACK);
			textViewStudy.setText("" + d.getNoStudy());
			textViewStudy.setTextColor(d.getNoStudy() != d.getNoStudyShipped() ? Color.RED : Color.BLACK);
			textViewLarge.setText("" + d.getNoLarge());
			textViewLarge.setTextColor(d.getNoLarge() != d.getNoLargeShipped() ? Color.RED : Color.BLACK);
			textViewKm.setText("" + d.getNoKm());
			textViewKm.setTextColor(d.getNoKm() != d.getNoKmShipped() ? Color.RED : Color.BLACK);

			((TextView) row.findViewById(R.id.textViewWtOld)).setText("" + d.getNoWtShipped());
			((TextView) row.findViewById(R.id.textViewStudyOld)).setText("" + d.getNoStudyShipped());
			((TextView) row.findViewById(R.id.textViewLargeOld)).setText("" + d.getNoLargeShipped());
			((TextView) row.findViewById(R.id.textViewKmOld)).setText("" + d.getNoKmShipped());

			row.findViewById(R.id.textViewKm).setVisibility(_showKm ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.textViewKmOld).setVisibility(_showKm ? View.VISIBLE : View.GONE);
		}
		return row;
	}
}

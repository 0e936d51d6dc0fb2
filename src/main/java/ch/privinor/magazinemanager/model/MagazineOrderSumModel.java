/*
 * Expandable list adapter in which each group is one row of a per-language order-sum cursor. The
 * cursor is opened once in the constructor and kept open. Each group's children are read by a
 * fresh readOrdersForLanguage query whenever a child count or child view is needed, and that query
 * is closed at once. All the methods share _cursor's position, so each one moves it to the group
 * it needs before reading. Group and child rows use the same language_panel layout, built and
 * sized by createLanguagePanel.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderSumCursor;

public class MagazineOrderSumModel extends BaseExpandableListAdapter {

	private DBHelper _dbHelper;
	/**
	 * Stays open for the adapter's lifetime. Its current row is changed by getChildView,
	 * getChildrenCount and getGroupView.
	 */
	private MagazineOrderSumCursor _cursor;
	private Activity _activity;

	private boolean _showKm = false;

	public MagazineOrderSumModel(Activity activity, ExpandableListView listView) {
		_activity = activity;
		_dbHelper = DBHelper.getInstance(activity);
		_cursor = _dbHelper.readMagOrderSum(true);
		_showKm = PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("settings_manage_km", false);
		listView.setAdapter(this);
	}

	public Object getChild(int group, int child) {
		return null;
	}

	public long getChildId(int group, int child) {
		return 0;
	}

	/**
	 * A recycled view is reused whenever it is non-null. This works because group and child rows
	 * come from the same layout.
	 */
	public View getChildView(int group, int child, boolean last, View view, ViewGroup parent) {
		if (view == null) {
			view = createLanguagePanel(parent);
		}
		// The group row has to be selected first, because the language id for the child query is
		// read from it.
		_cursor.moveToPosition(group);
		// Runs a new query for every child row drawn. It is closed below, once all the values are
		// read.
		MagazineOrderCursor cursor = _dbHelper.readOrdersForLanguage(_cursor.getLanguageId());
		LanguageDBO language = _dbHelper.getLanguage(_cursor.getLanguageId());
		// The child index selects the publisher's row within that language's orders.
		cursor.moveToPosition(child);

		TextView textViewLanguage = (TextView) view.findViewById(R.id.textViewLanguage);
		// The publisher's full name takes the place of the language name, and the italic style and
		// indent set it apart from the group row.
		textViewLanguage.setText(_dbHelper.getPublisher(cursor.getPublisherId()).getFullName());
		textViewLanguage.setTypeface(textViewLanguage.getTypeface(), Typeface.ITALIC);
		textViewLanguage.setPadding(50, 0, 0, 0);

		TextView textViewAwake = (TextView) view.findViewById(R.id.textViewAwake);
		if (language.hasAwake()) {
			textViewAwake.setText("" + cursor.getNoAwake());
		} else {
			textViewAwake.setText("-");
		}
		textViewAwake.setTypeface(textViewAwake.getTypeface(), Typeface.ITALIC);

		TextView textViewWt = (TextView) view.findViewById(R.id.textViewWt);
		textViewWt.setText("" + cursor.getNoWt());
		textViewWt.setTypeface(textViewWt.getTypeface(), Typeface.ITALIC);
		TextView textViewStudy = (TextView) view.findViewById(R.id.textViewStudy);
		textViewStudy.setText("" + cursor.getNoStudy());
		textViewStudy.setTypeface(textViewStudy.getTypeface(), Typeface.ITALIC);
		TextView textViewLarge = (TextView) view.findViewById(R.id.textViewLarge);
		textViewLarge.setText("" + cursor.getNoLarge());
		textViewLarge.setTypeface(textViewLarge.getTypeface(), Typeface.ITALIC);
		TextView textViewKm = (TextView) view.findViewById(R.id.textViewKm);
		textViewKm.setText("" + cursor.getNoKm());
		textViewKm.setTypeface(textViewKm.getTypeface(), Typeface.ITALIC);
		cursor.close();

		view.findViewById(R.id.textViewKm).setVisibility(_showKm ? View.VISIBLE : View.GONE);

		// Alternates the background by child index: even rows light grey, odd rows white.
		if (child % 2 == 0)
			view.setBackgroundColor(Color.LTGRAY);
		else
			view.setBackgroundColor(Color.WHITE);

		return view;
	}

	/**
	 * Opens a query only to count its rows, then closes it.
	 */
	public int getChildrenCount(int groupPos) {
		_cursor.moveToPosition(groupPos);
		MagazineOrderCursor cursor = _dbHelper.readOrdersForLanguage(_cursor.getLanguageId());
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public Object getGroup(int pos) {
		return null;
	}

	/**
	 * One group for each row of the sum cursor.
	 */
	public int getGroupCount() {
		return _cursor.getCount();
	}

	public long getGroupId(int pos) {
		return 0;
	}

	/**
	 * Group rows show the per-language sums from _cursor itself, with no extra query except the
	 * language lookup.
	 */
	public View getGroupView(int pos, boolean visible, View view, ViewGroup parent) {
		if (view == null) {
			view = createLanguagePanel(parent);
		}
		_cursor.moveToPosition(pos);
		LanguageDBO language = _dbHelper.getLanguage(_cursor.getLanguageId());
		((TextView) view.findViewById(R.id.textViewLanguage)).setText(language.getName());

		if (language.hasAwake()) {
			((TextView) view.findViewById(R.id.textViewAwake)).setText("" + _cursor.getSumAwake());
		} else {
			((TextView) view.findViewById(R.id.textViewAwake)).setText("-");
		}
		((TextView) view.findViewById(R.id.textViewWt)).setText("" + _cursor.getSumWt());
		((TextView) view.findViewById(R.id.textViewStudy)).setText("" + _cursor.getSumStudy());
		((TextView) view.findViewById(R.id.textViewLarge)).setText("" + _cursor.getSumLarge());
		((TextView) view.findViewById(R.id.textViewKm)).setText("" + _cursor.getSumKm());

		view.findViewById(R.id.textViewKm).setVisibility(_showKm ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * getGroupId and getChildId always return 0, so ids are reported as not stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int group, int child) {
		return false;
	}

	/**
	 * Example: a parent 720 wide without Km gives a name column of 360 and count columns of 90.
	 * With Km the count columns are 72.
	 */
	private View createLanguagePanel(ViewGroup parent) {
		int totalWidth = parent.getWidth();
		int itemWidth = totalWidth / (_showKm ? 10 : 8);
		View view = LayoutInflater.from(_activity).inflate(R.layout.language_panel, parent, false);
		((TextView) view.findViewById(R.id.textViewLanguage)).setWidth(totalWidth / 2);
		((TextView) view.findViewById(R.id.textViewWt)).setWidth(itemWidth);
		((TextView) view.findViewById(R.id.textViewAwake)).setWidth(itemWidth);
		((TextView) view.findViewById(R.id.textViewStudy)).setWidth(itemWidth);
		((TextView) view.findViewById(R.id.textViewLarge)).setWidth(itemWidth);
		((TextView) view.findViewById(R.id.textViewKm)).setWidth(itemWidth);
		return view;
	}
}

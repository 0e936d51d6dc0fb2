/*
 * SQLite cursor over order change rows: old counts and differences for five magazine types, plus
 * language, publisher and dates. getNoDiff and getNewCount pick the columns matching a
 * MagazineType, and the new count is old plus difference. The three optional dates return null
 * when the query left the column out or the value is NULL. writeToXml walks every row from the
 * first and appends one element per row under a given root.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.model.MagazineType;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MagazineOrderChangeCursor extends SQLiteCursor implements XmlConstants{

	private MagazineOrderChangeCursor(SQLiteCursorDriver driver, String editTable,
			SQLiteQuery query) {
		super(driver, editTable, query);
	}
	
	public int getId(){
		return getInt(getColumnIndexOrThrow("_id"));
    }
	
	public int getNoWtOld(){
		return getInt(getColumnIndexOrThrow("NoWtOld"));
    }

    public int getNoAwakeOld(){
        return getInt(getColumnIndexOrThrow("NoAwakeOld"));
    }

    public int getNoStudyOld(){
        return getInt(getColumnIndexOrThrow("NoStudyOld"));
    }

    public int getNoLargeOld(){
        return getInt(getColumnIndexOrThrow("NoLargeOld"));
    }

    public int getNoKmOld(){
        return getInt(getColumnIndexOrThrow("NoKmOld"));
    }

    public int getNoWtDiff(){
        return getInt(getColumnIndexOrThrow("NoWtDiff"));
    }

    public int getNoAwakeDiff(){
        return getInt(getColumnIndexOrThrow("NoAwakeDiff"));
    }

    public int getNoStudyDiff(){
        return getInt(getColumnIndexOrThrow("NoStudyDiff"));
    }

    public int getNoLargeDiff(){
        return getInt(getColumnIndexOrThrow("NoLargeDiff"));
    }

    public int getNoKmDiff(){
        return getInt(getColumnIndexOrThrow("NoKmDiff"));
    }

    public int getLanguageId(){
        return getInt(getColumnIndexOrThrow("LanguageID"));
    }

	public int getPublisherId(){
		return getInt(getColumnIndexOrThrow("ProclaimerID"));
	}
	
	/**
	 * Checking getColumnIndex first lets a query omit this column; otherwise getColumnIndexOrThrow
	 * would throw.
	 */
	public Date getRequestDate(){
        if (getColumnIndex("RequestDate") == -1) return null;
		if (isNull(getColumnIndexOrThrow("RequestDate"))) return null;
        return new Date(getLong(getColumnIndexOrThrow("RequestDate")));
    }

    public Date getOrderedDate(){
        if (getColumnIndex("OrderedDate") == -1) return null;
        if (isNull(getColumnIndexOrThrow("OrderedDate"))) return null;
        return new Date(getLong(getColumnIndexOrThrow("OrderedDate")));
    }
	
	public Date getShippedDate(){
        if (getColumnIndex("ShippedDate") == -1) return null;
        if (isNull(getColumnIndexOrThrow("ShippedDate"))) return null;
        return new Date(getLong(getColumnIndexOrThrow("ShippedDate")));
    }

    /**
     * Unlike the three dates above, this column must be present in the query.
     */
    public Date getChangeDate(){
        return new Date(getLong(getColumnIndexOrThrow("ChangeDate")));
    }

    /**
     * The trailing return 0 covers any MagazineType not listed in the switch.
     */
    public int getNoDiff(MagazineType magType){
        switch (magType) {

            case WATCHTOWER:
                return getNoWtDiff();

            case AWAKE:
                return getNoAwakeDiff();

            case STUDY:
                return getNoStudyDiff();

            case LARGE:
                return getNoLargeDiff();

            case KM:
                return getNoKmDiff();
        }
        return 0;
    }

    /**
     * Example: NoWtOld 5 and NoWtDiff -2 give a new Watchtower count of 3.
     */
    public int getNewCount(MagazineType magType){
        switch (magType) {

            case WATCHTOWER:
                return getNoWtOld() + getNoWtDiff();

            case AWAKE:
                return getNoAwakeOld() + getNoAwakeDiff();

            case STUDY:
                return getNoStudyOld() + getNoStudyDiff();

            case LARGE:
                return getNoLargeOld() + getNoLargeDiff();

            case KM:
                return getNoKmOld() + getNoKmDiff();
        }
        return 0;
    }
	
	/**
	 * Moves the cursor, which ends past the last row, so a caller reading afterwards must
	 * reposition it. An empty cursor appends nothing, and the publisher id is not written.
	 */
	public void writeToXml(Document doc, Element rootElement){
		if (moveToFirst()) {
			do{
				Element orderChange = doc.createElement(ORDER_CHANGE);
				
				orderChange.setAttribute(ID, Integer.toString(getId()));
				orderChange.setAttribute(LANGUAGE_ID, Integer.toString(getLanguageId()));
				
				orderChange.setAttribute(NO_WT_OLD, Integer.toString(getNoWtOld()));
                orderChange.setAttribute(NO_AWAKE_OLD, Integer.toString(getNoAwakeOld()));
                orderChange.setAttribute(NO_STUDY_OLD, Integer.toString(getNoStudyOld()));
                orderChange.setAttribute(NO_LARGE_OLD, Integer.toString(getNoLargeOld()));
                orderChange.setAttribute(NO_KM_OLD, Integer.toString(getNoKmOld()));

                orderChange.setAttribute(NO_WT_DIFF, Integer.toString(getNoWtDiff()));
                orderChange.setAttribute(NO_AWAKE_DIFF, Integer.toString(getNoAwakeDiff()));
                orderChange.setAttribute(NO_STUDY_DIFF, Integer.toString(getNoStudyDiff()));
                orderChange.setAttribute(NO_LARGE_DIFF, Integer.toString(getNoLargeDiff()));
                orderChange.setAttribute(NO_KM_DIFF, Integer.toString(getNoKmDiff()));
				
				// Absent or NULL dates reach Exporter.exportDate as null.
				orderChange.setAttribute(REQUEST_DATE, Exporter.exportDate(getRequestDate()));
				orderChange.setAttribute(ORDERED_DATE, Exporter.exportDate(getOrderedDate()));
				orderChange.setAttribute(SHIPPED_DATE, Exporter.exportDate(getShippedDate()));
                orderChange.setAttribute(CHANGE_DATE, Exporter.exportDate(getChangeDate()));
				
				rootElement.appendChild(orderChange);
			} while (moveToNext());
		}
	}

	/**
	 * The constructor is private, so this factory, passed to a query, is the only way to create
	 * this cursor.
	 */
	public static class Factory implements SQLiteDatabase.CursorFactory{

		@Override
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
			return new MagazineOrderChangeCursor(masterQuery, editTable, query);
		}
    }
}

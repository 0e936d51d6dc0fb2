/*
 * SQLite cursor for congregation rows; each getter reads a named column of the current row, and
 * getColumnIndexOrThrow throws IllegalArgumentException if the query did not select that column.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.Date;

public class CongregationCursor extends SQLiteCursor {

	private CongregationCursor(SQLiteCursorDriver driver, String editTable,
			SQLiteQuery query) {
		super(driver, editTable, query);
	}
	
	public int getId(){
		return getInt(getColumnIndexOrThrow("_id"));
    }
	
	public String getName(){
		return getString(getColumnIndexOrThrow("Name"));
    }

    public int getDefaultLanguageId(){
        return getInt(getColumnIndexOrThrow("LanguageID"));
    }

    /**
     * ChangeDate is stored as milliseconds since the epoch.
     */
    public Date getChangeDate(){
        return new Date(getLong(getColumnIndexOrThrow("ChangeDate")));
    }

	/**
	 * The constructor is private, so this factory, passed to a query, is the only way to get this
	 * cursor type.
	 */
	public static class Factory implements SQLiteDatabase.CursorFactory{

		@Override
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
			return new CongregationCursor(masterQuery, editTable, query);
		}
    }
}

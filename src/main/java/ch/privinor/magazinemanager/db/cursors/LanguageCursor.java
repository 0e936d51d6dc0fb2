/*
 * SQLite cursor for language rows, reading the current row's id, names, pair flag and change date
 * by column name; a missing column makes getColumnIndexOrThrow throw.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.Date;

public class LanguageCursor extends SQLiteCursor {

	private LanguageCursor(SQLiteCursorDriver driver, String editTable,
			SQLiteQuery query) {
		super(driver, editTable, query);
	}
	
	public int getId(){
		return getInt(getColumnIndexOrThrow("_id"));
    }
	
	public String getName(){
		return getString(getColumnIndexOrThrow("Name"));
    }

    public String getShortName(){return getString(getColumnIndexOrThrow("ShortName"));}

    /**
     * Only a stored 1 counts as true; 0, 2 or any other value gives false.
     */
    public boolean isPair(){ return getInt(getColumnIndexOrThrow("IsPair")) == 1; }

    public Date getChangeDate(){
        return new Date(getLong(getColumnIndexOrThrow("ChangeDate")));
    }

	/**
	 * The constructor is private, so queries get this cursor type only by being given this
	 * factory.
	 */
	public static class Factory implements SQLiteDatabase.CursorFactory{

		@Override
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
			return new LanguageCursor(masterQuery, editTable, query);
		}
    }
}

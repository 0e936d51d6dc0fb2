/*
 * SQLite cursor over aggregated order rows, each giving per-type sums and a language id for the
 * current row; MagazineShipmentDBO copies one such row into its counts.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class MagazineOrderSumCursor extends SQLiteCursor {

	private MagazineOrderSumCursor(SQLiteCursorDriver driver, String editTable,
			SQLiteQuery query) {
		super(driver, editTable, query);
	}
	
	public int getSumAwake(){
		return getInt(getColumnIndexOrThrow("SumAwake"));
    }

	public int getSumWt(){
		return getInt(getColumnIndexOrThrow("SumWt"));
    }

    public int getSumStudy(){
        return getInt(getColumnIndexOrThrow("SumStudy"));
    }

    public int getSumLarge(){
        return getInt(getColumnIndexOrThrow("SumLarge"));
    }

    public int getSumKm(){
        return getInt(getColumnIndexOrThrow("SumKm"));
    }

    public int getLanguageId(){
        return getInt(getColumnIndexOrThrow("LanguageID"));
    }

	/**
	 * The constructor is private, so this factory, given to a query, is the only way to create
	 * this cursor.
	 */
	public static class Factory implements SQLiteDatabase.CursorFactory{

		@Override
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
			return new MagazineOrderSumCursor(masterQuery, editTable, query);
		}
    }
}

/*
 * Reads aggregated shipment-unit rows, one per combination of language, magazine type and issue,
 * with their count and difference totals. It has no XML export and is only used to read the summed
 * values. Instances come from the nested Factory.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import ch.privinor.magazinemanager.model.MagazineType;
import ch.privinor.magazinemanager.model.XmlConstants;

public class ShipmentUnitDiffSumCursor extends SQLiteCursor implements XmlConstants {
    public static class Factory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor ( SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query ) {
            // Lets the database build this typed cursor for the summing query.
            return new ShipmentUnitDiffSumCursor( masterQuery, editTable, query );
        }
    }

    private ShipmentUnitDiffSumCursor ( SQLiteCursorDriver driver, String editTable, SQLiteQuery query ) {
        super( driver, editTable, query );
    }

    public int getLanguageId ( ) {
        return getInt( getColumnIndexOrThrow( "LanguageID" ) );
    }

    public int getCountSum ( ) {
        // CountSum and DifferenceSum must be column aliases in the query, or getColumnIndexOrThrow
        // throws.
        return getInt( getColumnIndexOrThrow( "CountSum" ) );
    }

    public int getDifferenceSum ( ) {
        return getInt( getColumnIndexOrThrow( "DifferenceSum" ) );
    }

    public MagazineType getMagType ( ) {
        // Throws if the stored type text is not a MagazineType constant or is NULL.
        return MagazineType.valueOf( getString( getColumnIndexOrThrow( "MagType" ) ) );
    }

    public int getIssue ( ) {
        return getInt( getColumnIndexOrThrow( "Issue" ) );
    }
}

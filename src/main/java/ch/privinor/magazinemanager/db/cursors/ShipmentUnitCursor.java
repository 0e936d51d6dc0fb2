/*
 * Gives typed access to shipment-unit rows and writes them as XML elements under a given parent.
 * Each row carries a language, proclaimer, count, difference, magazine type and issue.
 * ShipmentCursor calls writeToXml once per shipment, which nests the units under their shipment
 * element. Instances are created only through the nested Factory.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import ch.privinor.magazinemanager.model.MagazineType;
import ch.privinor.magazinemanager.model.XmlConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShipmentUnitCursor extends SQLiteCursor implements XmlConstants {
    public static class Factory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor ( SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query ) {
            // Used as the CursorFactory so the database returns this typed cursor.
            return new ShipmentUnitCursor( masterQuery, editTable, query );
        }
    }

    private ShipmentUnitCursor ( SQLiteCursorDriver driver, String editTable, SQLiteQuery query ) {
        super( driver, editTable, query );
    }

    public int getId ( ) {
        return getInt( getColumnIndexOrThrow( "_id" ) );
    }

    public int getShipmentID ( ) {
        return getInt( getColumnIndexOrThrow( "ShipmentID" ) );
    }

    public int getLanguageId ( ) {
        return getInt( getColumnIndexOrThrow( "LanguageID" ) );
    }

    public int getProclaimerID ( ) {
        return getInt( getColumnIndexOrThrow( "ProclaimerID" ) );
    }

    public int getCountValue ( ) {
        // Named getCountValue rather than getCount because SQLiteCursor already has getCount,
        // which returns the number of rows.
        return getInt( getColumnIndexOrThrow( "Count" ) );
    }

    public int getDifference ( ) {
        return getInt( getColumnIndexOrThrow( "Difference" ) );
    }

    public MagazineType getMagType ( ) {
        // MagazineType.valueOf throws IllegalArgumentException for text that is not an enum
        // constant name and NullPointerException for a NULL column.
        return MagazineType.valueOf( getString( getColumnIndexOrThrow( "MagType" ) ) );
    }

    public int getIssue ( ) {
        return getInt( getColumnIndexOrThrow( "Issue" ) );
    }

    public boolean isOldPairType ( ) {
        // Compares the raw column text rather than going through valueOf, so it never throws; a
        // NULL column gives false.
        return "PAIR".equals( getString( getColumnIndexOrThrow( "MagType" ) ) );
    }

    /**
     * ShipmentID is not written; the element's position under its shipment carries that link.
     */
    public void writeToXml ( Document doc, Element toNode ) {
        if ( moveToFirst() ) {
            do {
                Element shipmentUnitElem = doc.createElement( SHIPMENT_UNIT );
                shipmentUnitElem.setAttribute( ID, Integer.toString( getId() ) );
                shipmentUnitElem.setAttribute( LANGUAGE_ID, Integer.toString( getLanguageId() ) );
                shipmentUnitElem.setAttribute( PROCLAIMER_ID, Integer.toString( getProclaimerID() ) );
                shipmentUnitElem.setAttribute( COUNT, Integer.toString( getCountValue() ) );
                shipmentUnitElem.setAttribute( DIFFERENCE, Integer.toString( getDifference() ) );
                // getMagType runs for every row, so one unparsable MagType aborts the export
                // partway, after earlier rows were already appended.
                shipmentUnitElem.setAttribute( MAGAZINE_TYPE, getMagType().toString() );
                shipmentUnitElem.setAttribute( ISSUE, Integer.toString( getIssue() ) );

                toNode.appendChild( shipmentUnitElem );

            } while ( moveToNext() );
        }
    }
}

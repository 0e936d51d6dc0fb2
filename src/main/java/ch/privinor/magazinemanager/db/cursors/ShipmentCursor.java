/*
 * Wraps a SQLite result set of shipment rows for typed reading and XML export. Instances come only
 * from the nested Factory. For each row, writeToXml builds a shipment element and fetches that
 * shipment's units through DBHelper. The unit cursor writes the unit elements and is closed before
 * the next row. Iterating leaves this cursor positioned past its last row.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShipmentCursor extends SQLiteCursor implements XmlConstants {
    /**
     * CursorFactory handed to the database so queries yield ShipmentCursor instances.
     */
    public static class Factory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor ( SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query ) {
            return new ShipmentCursor( masterQuery, editTable, query );
        }
    }

    private ShipmentCursor ( SQLiteCursorDriver driver, String editTable, SQLiteQuery query ) {
        super( driver, editTable, query );
    }

    public int getId ( ) {
        return getInt( getColumnIndexOrThrow( "_id" ) );
    }

    public boolean isFinished ( ) {
        // Flags are stored as integers; only 1 means true, so a NULL (read as 0) is false.
        return getInt( getColumnIndexOrThrow( "IsFinished" ) ) == 1;
    }

    public boolean hasDiff ( ) {
        return getInt( getColumnIndexOrThrow( "HasDiff" ) ) == 1;
    }

    public boolean isDiffChecked ( ) {
        return getInt( getColumnIndexOrThrow( "IsDiffChecked" ) ) == 1;
    }

    public Date getDate ( ) {
        // The Date column holds epoch milliseconds.
        return new Date( getLong( getColumnIndexOrThrow( "Date" ) ) );
    }

    public void writeToXml ( Document doc, Element toNode, DBHelper db ) {
        // An empty result writes nothing.
        if ( moveToFirst() ) {
            do {
                Element shipmentElem = doc.createElement( SHIPMENT );
                shipmentElem.setAttribute( ID, Integer.toString( getId() ) );
                shipmentElem.setAttribute( DATE, Exporter.exportDate( getDate() ) );
                shipmentElem.setAttribute( IS_FINISHED, Boolean.toString( isFinished() ) );
                shipmentElem.setAttribute( HAS_DIFF, Boolean.toString( hasDiff() ) );
                shipmentElem.setAttribute( IS_DIFF_CHECKED, Boolean.toString( isDiffChecked() ) );

                Element shipmentUnits = doc.createElement( SHIPMENT_UNITS );
                // The id is read from the current row, so the units always belong to the shipment
                // being written.
                ShipmentUnitCursor unitCursor = db.readShipmentUnits( getId() );
                unitCursor.writeToXml( doc, shipmentUnits );
                // The unit cursor is closed before the next shipment row opens a new one.
                unitCursor.close();
                shipmentElem.appendChild( shipmentUnits );

                toNode.appendChild( shipmentElem );

            } while ( moveToNext() );
        }
    }
}

/*
 * Wraps a SQLite result set of publisher rows so each row can be read through typed getters and
 * written out as XML. The nested Factory is handed to SQLiteDatabase as a CursorFactory, which is
 * the only way to build an instance because the constructor is private. writeToXml walks every row
 * from the first, and for each publisher asks DBHelper for that publisher's order and order-change
 * cursors. It lets those cursors write their own child elements, then closes them before moving
 * on. Walking the rows moves this cursor's position, so callers should not rely on where it stood
 * before.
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

public class PublisherCursor extends SQLiteCursor implements XmlConstants {
    /**
     * Passed to a query so that SQLite returns a PublisherCursor instead of a plain SQLiteCursor;
     * the db argument is not used.
     */
    public static class Factory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor ( SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query ) {
            return new PublisherCursor( masterQuery, editTable, query );
        }
    }

    private PublisherCursor ( SQLiteCursorDriver driver, String editTable, SQLiteQuery query ) {
        super( driver, editTable, query );
    }

    public int getId ( ) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query did not select this
        // column, so every getter requires the matching column in the projection.
        return getInt( getColumnIndexOrThrow( "_id" ) );
    }

    public String getName ( ) {
        return getString( getColumnIndexOrThrow( "Name" ) );
    }

    public String getFirstName ( ) {
        return getString( getColumnIndexOrThrow( "FirstName" ) );
    }

    public boolean isDeleted ( ) {
        // Only the stored integer 1 counts as deleted; 0 or any other value reads as false.
        return getInt( getColumnIndexOrThrow( "Deleted" ) ) == 1;
    }

    public Date getChangeDate ( ) {
        // The column holds epoch milliseconds, so a stored 0 becomes the Date at the Unix epoch.
        return new Date( getLong( getColumnIndexOrThrow( "ChangeDate" ) ) );
    }

    public void writeToXml ( Document doc, Element toNode, DBHelper db ) {
        // On an empty result moveToFirst returns false and nothing is appended to toNode.
        if ( moveToFirst() ) {
            do {
                Element pubElem = doc.createElement( PUBLISHER );
                pubElem.setAttribute( ID, Integer.toString( getId() ) );
                pubElem.setAttribute( NAME, getName() );
                pubElem.setAttribute( FIRST_NAME, getFirstName() );
                pubElem.setAttribute( DELETED, Boolean.toString( isDeleted() ) );
                pubElem.setAttribute( CHANGE_DATE, Exporter.exportDate( getChangeDate() ) );

                Element orders = doc.createElement( ORDERS );
                MagazineOrderCursor orderCursor = db.readOrdersForPublisher( getId(), true );
                orderCursor.writeToXml( doc, orders );
                // Each child cursor is closed inside the loop, so at most one order cursor and one
                // change cursor are open at a time.
                orderCursor.close();
                pubElem.appendChild( orders );

                Element changes = doc.createElement( ORDER_CHANGES );
                MagazineOrderChangeCursor changeCursor = db.readOrderChangesForPublisher( getId(), true );
                changeCursor.writeToXml( doc, changes );
                changeCursor.close();
                pubElem.appendChild( changes );

                toNode.appendChild( pubElem );

            } while ( moveToNext() );
        }
    }
}

/*
 * SQLite cursor over magazine order rows, read column by column for the current row.
 * hasAllreadyLanguageOrdered scans every row once and caches the language ids. writeToXml emits
 * one element per row.
 */
package ch.privinor.magazinemanager.db.cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MagazineOrderCursor extends SQLiteCursor implements XmlConstants{

	/**
	 * Filled lazily on the first hasAllreadyLanguageOrdered call and reused afterwards.
	 */
	private ArrayList<Integer> _languagesOrdered;

	private MagazineOrderCursor(SQLiteCursorDriver driver, String editTable,
			SQLiteQuery query) {
		super(driver, editTable, query);
	}
	
	public int getId(){
		return getInt(getColumnIndexOrThrow("_id"));
    }
	
	public int getNoWt(){
		return getInt(getColumnIndexOrThrow("NoWt"));
    }

    public int getNoAwake(){
        return getInt(getColumnIndexOrThrow("NoAwake"));
    }

    public int getNoStudy(){
        return getInt(getColumnIndexOrThrow("NoStudy"));
    }

    public int getNoLarge(){
        return getInt(getColumnIndexOrThrow("NoLarge"));
    }

    public int getNoKm(){
        return getInt(getColumnIndexOrThrow("NoKm"));
    }

    public int getLanguageId(){
        return getInt(getColumnIndexOrThrow("LanguageID"));
    }

	public int getPublisherId(){
		return getInt(getColumnIndexOrThrow("ProclaimerID"));
	}

    public Date getChangeDate() {return new Date(getLong(getColumnIndexOrThrow("ChangeDate")));}

	/**
	 * The first call moves the cursor through all rows, leaving it past the end, and caches each
	 * language id. Later calls only consult that cache, so they do not reflect a requery. The int
	 * argument is boxed, so contains compares values.
	 */
	public boolean hasAllreadyLanguageOrdered(int languageId){
		if (_languagesOrdered == null) {
			_languagesOrdered = new ArrayList<>();
			if (moveToFirst()) {
				do {
					_languagesOrdered.add(getLanguageId());
				} while (moveToNext());
			}
		}

		return _languagesOrdered.contains(languageId);
	}
	
	/**
	 * Starts from the first row and leaves the cursor past the last. An empty cursor adds nothing,
	 * and the publisher id is not written.
	 */
	public void writeToXml(Document doc, Element rootElement){
		if (moveToFirst()) {
			do{
				Element order = doc.createElement(ORDER);
				
				order.setAttribute(ID, Integer.toString(getId()));
				order.setAttribute(LANGUAGE_ID, Integer.toString(getLanguageId()));
				
				order.setAttribute(NO_WT, Integer.toString(getNoWt()));
				order.setAttribute(NO_AWAKE, Integer.toString(getNoAwake()));
                order.setAttribute(NO_STUDY, Integer.toString(getNoStudy()));
                order.setAttribute(NO_LARGE, Integer.toString(getNoLarge()));
                order.setAttribute(NO_KM, Integer.toString(getNoKm()));

                order.setAttribute(CHANGE_DATE, Exporter.exportDate(getChangeDate()));

				rootElement.appendChild(order);
			} while (moveToNext());
		}
	}

	/**
	 * The constructor is private, so queries obtain this cursor type only through this factory.
	 */
	public static class Factory implements SQLiteDatabase.CursorFactory{

		@Override
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
			return new MagazineOrderCursor(masterQuery, editTable, query);
		}
    }
}

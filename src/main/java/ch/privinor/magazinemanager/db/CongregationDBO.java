/*
 * A read-only copy of one congregation row, taken from a CongregationCursor's current position
 * when it is built, that can write itself as one XML element. The element holds the id, name,
 * default language id and change date as attributes. The date is formatted by Exporter.exportDate
 * and appended under the parent the caller gives.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.CongregationCursor;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CongregationDBO implements XmlConstants {
    private int _id;
    private String _name;
    private int _defaultLanguageId;
    private Date _changeDate;

    public CongregationDBO(CongregationCursor cursor) {
        _id = cursor.getId();
        _name = cursor.getName();
        _defaultLanguageId = cursor.getDefaultLanguageId();
        _changeDate = cursor.getChangeDate();
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public int getDefaultLanguageId() {
        return _defaultLanguageId;
    }

    public Date getChangeDate() {
        return _changeDate;
    }

    public void writeToXml(Document dom, Element parent) {
        Element congr = dom.createElement(CONGREGATION);
        congr.setAttribute(ID, Integer.toString(_id));
        congr.setAttribute(NAME, _name);
        congr.setAttribute(LANGUAGE_ID, Integer.toString(_defaultLanguageId));
        // A null change date is written as "-" rather than leaving the attribute out.
        congr.setAttribute(CHANGE_DATE, Exporter.exportDate(_changeDate));
        parent.appendChild(congr);
    }
}

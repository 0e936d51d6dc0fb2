/*
 * Holds one language row read from a LanguageCursor and writes it back as a LANGUAGE XML element
 * for export. Equality and hashing use only the id, while sorting uses the name.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.LanguageCursor;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LanguageDBO implements XmlConstants, Comparable<LanguageDBO> {
    private int _id;
    private String _name;
    private String _shortName;
    /**
     * Loaded from the cursor's isPair column and exported under the HAS_AWAKE attribute, which the
     * import reads first, so the flag survives an export and re-import.
     */
    private boolean _hasAwake;
    private Date _changeDate;

    public LanguageDBO(LanguageCursor cursor) {
        _id = cursor.getId();
        _name = cursor.getName();
        _shortName = cursor.getShortName();
        _hasAwake = cursor.isPair();
        _changeDate = cursor.getChangeDate();
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getShortName() {
        return _shortName;
    }

    public boolean hasAwake() {
        return _hasAwake;
    }

    public Date getChangeDate() {
        return _changeDate;
    }

    /**
     * The only setter; the short name is the sole field that can change after construction.
     */
    public void setShortName(String shortName) {
        _shortName = shortName;
    }

    public void writeToXml(Document doc, Element node) {
        Element element = doc.createElement(LANGUAGE);
        element.setAttribute(ID, Integer.toString(_id));
        element.setAttribute(NAME, _name);
        element.setAttribute(SHORT_NAME, _shortName);
        element.setAttribute(HAS_AWAKE, Boolean.toString(_hasAwake));
        element.setAttribute(CHANGE_DATE, Exporter.exportDate(_changeDate));
        node.appendChild(element);

    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * A language with short name "E" and name "English" gives "E, English".
     */
    public String toLongString() {
        return getShortName() + ", " + getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LanguageDBO) {
            LanguageDBO langObj = (LanguageDBO) obj;
            return _id == langObj._id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return _id;
    }

    /**
     * Sorts by name only, so two languages with different ids but the same name compare as 0 even
     * though equals returns false; a sorted set would keep only one of them. A null name throws
     * NullPointerException.
     */
    @Override
    public int compareTo(LanguageDBO another) {
        return _name.compareTo(another._name);
    }
}

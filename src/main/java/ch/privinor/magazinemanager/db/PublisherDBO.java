/*
 * Holds a publisher's id and two name parts, filled directly or from the current row of a
 * PublisherCursor; the id has no setter, but both name parts do.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.PublisherCursor;

public class PublisherDBO {
    private int _id;

    private String _firstName;
    private String _name;

    public PublisherDBO(int id, String firstName, String name) {
        _id = id;
        _firstName = firstName;
        _name = name;
    }

    public PublisherDBO(PublisherCursor cursor) {
        _id = cursor.getId();
        _firstName = cursor.getFirstName();
        _name = cursor.getName();
    }

    public int getId() {
        return _id;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getName() {
        return _name;
    }

    /**
     * Family name first: name "X" and first name "Y" give "X, Y"; a null part is concatenated as
     * the text "null".
     */
    public String getFullName() {
        return _name + ", " + _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public void setName(String name) {
        _name = name;
    }
}

/*
 * Holds one shipment's id, date and three status flags. The no-argument constructor starts a new
 * shipment with id -1, today's date at midnight and every flag false. The cursor constructor
 * copies a stored row as it is.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.ShipmentCursor;

import java.util.Calendar;
import java.util.Date;

public class ShipmentDBO {

    private int _id;
    private boolean _isFinished;
    private boolean _hasDiff;
    private boolean _isDiffChecked;
    private Date _date;

	public ShipmentDBO() {
		// Until setId is called, -1 is the id of a shipment built here.
		this._id = -1;
        resetDate();
        _isFinished = false;
        _hasDiff = false;
        _isDiffChecked = false;
	}

    public ShipmentDBO(ShipmentCursor cursor) {
        _id = cursor.getId();
        _date = cursor.getDate();
        _isFinished = cursor.isFinished();
        _hasDiff = cursor.hasDiff();
        _isDiffChecked = cursor.isDiffChecked();
    }

    public int getId() {
        return _id;
    }

    public boolean isFinished() {
        return _isFinished;
    }

    public boolean hasDiff() {
        return _hasDiff;
    }

    public Date getDate() {
        return _date;
    }

    public boolean isDiffChecked() {
        return _isDiffChecked;
    }

    /**
     * Zeroes the time fields of a default-time-zone Calendar, so a call at 15:42:10.123 yields the
     * same day at 00:00:00.000 local time.
     */
    public void resetDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        _date = cal.getTime();
    }

    public void setId(int id) {
        _id = id;
    }

    public void setFinished(boolean finished) {
        _isFinished = finished;
    }

    public void setHasDiff(boolean hasDiff) {
        _hasDiff = hasDiff;
    }
}

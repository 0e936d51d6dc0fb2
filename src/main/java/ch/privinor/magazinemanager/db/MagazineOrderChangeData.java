/*
 * Turns one MagOrderChange row into old and new counts for five magazine kinds, plus its language
 * and three dates. One constructor adds the stored differences to the stored old counts; the other
 * takes the new counts from a current order and subtracts the differences to reconstruct the old
 * ones. toCSVString renders the old counts behind the order or request date.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.MagazineOrderChangeCursor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MagazineOrderChangeData {
    private int _noWtOld;
    private int _noAwakeOld;
    private int _noStudyOld;
    private int _noLargeOld;
    private int _noKmOld;
    private int _noWt;
    private int _noAwake;
    private int _noStudy;
    private int _noLarge;
    private int _noKm;
    private int _languageId;
    private Date _requestDate;
    private Date _orderDate;
    private Date _shippmentDate;
    /**
     * True when at least one of the five differences is non-zero, computed once at construction.
     */
    private boolean _hasChange;

    /**
     * The new counts are the old counts plus the differences; for example, an old count of 5 with
     * a difference of 3 gives 8.
     */
    public MagazineOrderChangeData(MagazineOrderChangeCursor cursor) {
        _noWtOld = cursor.getNoWtOld();
        _noAwakeOld = cursor.getNoAwakeOld();
        _noStudyOld = cursor.getNoStudyOld();
        _noLargeOld = cursor.getNoLargeOld();
        _noKmOld = cursor.getNoKmOld();
        _noWt = _noWtOld + cursor.getNoWtDiff();
        _noAwake = _noAwakeOld + cursor.getNoAwakeDiff();
        _noStudy = _noStudyOld + cursor.getNoStudyDiff();
        _noLarge = _noLargeOld + cursor.getNoLargeDiff();
        _noKm = _noKmOld + cursor.getNoKmDiff();
        _languageId = cursor.getLanguageId();
        _requestDate = cursor.getRequestDate();
        _orderDate = cursor.getOrderedDate();
        _shippmentDate = cursor.getShippedDate();
        _hasChange = testHasChanged(cursor);
    }

    /**
     * The stored old columns are ignored here. With an order holding 10 and a difference of 4, the
     * old count becomes 6. A null order leaves the new counts at 0, so each old count becomes the
     * negated difference.
     */
    public MagazineOrderChangeData(MagazineOrderChangeCursor cursor, MagazineOrderDBO order) {
        if(order != null) {
            _noWt = order.getNoWt();
            _noAwake = order.getNoAwake();
            _noStudy = order.getNoStudy();
            _noLarge = order.getNoLarge();
            _noKm = order.getNoKm();
        }
        _noWtOld = _noWt - cursor.getNoWtDiff();
        _noAwakeOld = _noAwake - cursor.getNoAwakeDiff();
        _noStudyOld = _noStudy - cursor.getNoStudyDiff();
        _noLargeOld = _noLarge - cursor.getNoLargeDiff();
        _noKmOld = _noKm - cursor.getNoKmDiff();
        _languageId = cursor.getLanguageId();
        _requestDate = cursor.getRequestDate();
        _orderDate = cursor.getOrderedDate();
        _shippmentDate = cursor.getShippedDate();
        _hasChange = testHasChanged(cursor);
    }

    /**
     * All five differences must be zero for this to return false.
     */
    private boolean testHasChanged(MagazineOrderChangeCursor cursor) {
        return !(cursor.getNoWtDiff() == 0 &&
            cursor.getNoAwakeDiff() == 0 &&
            cursor.getNoStudyDiff() == 0 &&
            cursor.getNoLargeDiff() == 0 &&
            cursor.getNoKmDiff() == 0);
    }

    public boolean hasChange() {
        return _hasChange;
    }

    public int getNoWt() {
        return _noWt;
    }

    public int getNoAwake() {
        return _noAwake;
    }

    public int getNoStudy() {
        return _noStudy;
    }

    public int getNoLarge() {
        return _noLarge;
    }

    public int getNoKm() {
        return _noKm;
    }

    public int getNoWtOld() {
        return _noWtOld;
    }

    public int getNoAwakeOld() {
        return _noAwakeOld;
    }

    public int getNoStudyOld() {
        return _noStudyOld;
    }

    public int getNoLargeOld() {
        return _noLargeOld;
    }

    public int getNoKmOld() {
        return _noKmOld;
    }

    public int getLanguageId() {
        return _languageId;
    }

    public Date getRequestDate() {
        return _requestDate;
    }

    public Date getOrderDate() {
        return _orderDate;
    }

    public Date getShippedDate() {
        return _shippmentDate;
    }

    /**
     * Prefers the order date, falls back to the request date, and returns an empty string when
     * both are null. It uses the locale's default date format and lists only the old counts, for
     * example the date followed by ":5, 2, 0, 1, 3". The shipped date is never used.
     */
    public String toCSVString() {
        SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        if (getOrderDate() != null) {
            return format.format(getOrderDate()) + ":" + getNoWtOld() + ", " + getNoAwakeOld() + ", " + getNoStudyOld() + ", " + getNoLargeOld() + ", " + getNoKmOld();
        } else if (getRequestDate() != null) {
            return format.format(getRequestDate()) + ":" + getNoWtOld() + ", " + getNoAwakeOld() + ", " + getNoStudyOld() + ", " + getNoLargeOld() + ", " + getNoKmOld();
        } else {
            return "";
        }
    }
}

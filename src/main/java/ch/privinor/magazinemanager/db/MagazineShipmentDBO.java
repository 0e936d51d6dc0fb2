/*
 * Holds one shipment entry's counts for five magazine types in one language, plus a separate
 * running difference total per type. It can be filled from the current row of an order cursor
 * (with id and publisher), from a per-language sum row (id and publisher set to 0), or from ids
 * alone with every count at 0. getNo, setNo and incNoDiff choose the matching field from a
 * MagazineType. The difference totals start at 0 and change only through incNoDiff, and isEmpty
 * looks at the counts alone.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderSumCursor;
import ch.privinor.magazinemanager.model.MagazineType;

public class MagazineShipmentDBO {

    private final int _languageId;
    /**
     * Returned by getPublisherId; stays 0 for the sum and language-only constructors.
     */
    private int _proclaimerId;
    private int _id;

    private int _noWt;
    private int _noAwake;
    private int _noStudy;
    private int _noLarge;
    private int _noKm;

    /**
     * No constructor sets these, so each starts at 0 and moves only by incNoDiff.
     */
    private int _noWtDiff;
    private int _noAwakeDiff;
    private int _noStudyDiff;
    private int _noLargeDiff;
    private int _noKmDiff;

    // Is a special shipment containing the remnants of the orders
    private boolean _isRemnantsShipment;

    /**
     * Reads the row the cursor currently points at, so the caller must position the cursor first.
     */
    public MagazineShipmentDBO(MagazineOrderCursor cursor) {
        _id = cursor.getId();
        _noWt = cursor.getNoWt();
        _noAwake = cursor.getNoAwake();
        _noStudy = cursor.getNoStudy();
        _noLarge = cursor.getNoLarge();
        _noKm = cursor.getNoKm();
        _languageId = cursor.getLanguageId();
        _proclaimerId = cursor.getPublisherId();
    }

    /**
     * A sum row carries no row id or publisher, so both are set to 0 here.
     */
    public MagazineShipmentDBO(MagazineOrderSumCursor cursor) {
        _id = 0;
        _noWt = cursor.getSumWt();
        _noAwake = cursor.getSumAwake();
        _noStudy = cursor.getSumStudy();
        _noLarge = cursor.getSumLarge();
        _noKm = cursor.getSumKm();
        _languageId = cursor.getLanguageId();
        _proclaimerId = 0;
    }

    /**
     * Id, publisher and every count start at 0, so isEmpty is true until a count is set.
     */
    public MagazineShipmentDBO(int languageId) {
        _languageId = languageId;
    }

    public MagazineShipmentDBO(int languageId, int proclaimerId) {
        _languageId = languageId;
        _proclaimerId = proclaimerId;
    }

    public int getId() {
        return _id;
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

    public int getNoWtDiff() {
        return _noWtDiff;
    }

    public int getNoAwakeDiff() {
        return _noAwakeDiff;
    }

    public int getNoStudyDiff() {
        return _noStudyDiff;
    }

    public int getNoLargeDiff() {
        return _noLargeDiff;
    }

    public int getNoKmDiff() {
        return _noKmDiff;
    }

    public int getLanguageId() {
        return _languageId;
    }

	public int getPublisherId() {
		return _proclaimerId;
	}

    /**
     * Difference totals are ignored: counts all 0 with a non-zero Awake difference still reports
     * empty.
     */
    public boolean isEmpty() {
        return (_noWt == 0) && (_noAwake == 0) && (_noStudy == 0) && (_noLarge == 0) && (_noKm == 0);
    }

    public boolean isRemnantsShipment() {
        return _isRemnantsShipment;
    }

    public void setRemnantsShipment(boolean remnantsShipment) {
        _isRemnantsShipment = remnantsShipment;
    }

    public void setNoWt(int noWt) {
        _noWt = noWt;
    }

    public void setNoAwake(int noAwake) {
        _noAwake = noAwake;
    }

    public void setNoStudy(int noStudy) {
        _noStudy = noStudy;
    }

    public void setNoLarge(int noLarge) {
        _noLarge = noLarge;
    }

    public void setNoKm(int noKm) {
        _noKm = noKm;
    }

    /**
     * The trailing return 0 covers any MagazineType not listed in the switch.
     */
    public int getNo(MagazineType type) {
        switch (type) {
            case WATCHTOWER:
                return _noWt;

            case AWAKE:
                return _noAwake;

            case STUDY:
                return _noStudy;

            case LARGE:
                return _noLarge;

            case KM:
                return _noKm;
        }
        return 0;
    }

    /**
     * A type not listed in the switch leaves every count unchanged.
     */
    public void setNo(MagazineType magazineType, int count) {
        switch (magazineType) {
            case WATCHTOWER:
                _noWt = count;
                break;

            case AWAKE:
                _noAwake = count;
                break;

            case STUDY:
                _noStudy = count;
                break;

            case LARGE:
                _noLarge = count;
                break;

            case KM:
                _noKm = count;
                break;
        }
    }

    /**
     * Adds rather than replaces: incNoDiff(AWAKE, 3) followed by incNoDiff(AWAKE, -1) leaves
     * getNoAwakeDiff at 2.
     */
    public void incNoDiff(MagazineType type, int diff) {
        switch (type) {
            case WATCHTOWER:
                _noWtDiff += diff;
                break;
            case AWAKE:
                _noAwakeDiff += diff;
                break;
            case STUDY:
                _noStudyDiff += diff;
                break;
            case LARGE:
                _noLargeDiff += diff;
                break;
            case KM:
                _noKmDiff += diff;
                break;
        }
    }
}

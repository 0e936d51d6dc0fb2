/*
 * Holds the five magazine counts of one order for one language. It is built either from a single
 * order row, from a per-language sum row (with id and publisher 0), or from just a language id
 * with every count at 0. The setters for four kinds round large values through calculateStep,
 * while the km count is stored as given.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderSumCursor;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.MagazineType;

public class MagazineOrderDBO implements Constants {
    private int _id;

    private int _noWt;
    private int _noAwake;
    private int _noStudy;
    private int _noLarge;
    private int _noKm;

    /**
     * Final, so the language is fixed at construction while the counts can be changed through the
     * setters.
     */
    private final int _languageId;

    private int _proclaimerId;

    public MagazineOrderDBO(MagazineOrderCursor cursor) {
        _id = cursor.getId();
        _noWt = cursor.getNoWt();
        _noAwake = cursor.getNoAwake();
        _noStudy = cursor.getNoStudy();
        _noLarge = cursor.getNoLarge();
        _noKm = cursor.getNoKm();
        _languageId = cursor.getLanguageId();
        _proclaimerId = cursor.getPublisherId();
    }

    public MagazineOrderDBO(MagazineOrderSumCursor cursor) {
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
     * Every other field keeps Java's default of 0, which gives an empty order for that language.
     */
    public MagazineOrderDBO(int languageId) {
        _languageId = languageId;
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

    public int getLanguageId() {
        return _languageId;
    }

    public int getPublisherId() {
        return _proclaimerId;
    }

    /**
     * Only four kinds map to a count; any other type returns 0, and the km count cannot be read
     * this way. A null type throws NullPointerException from the enum switch.
     */
    public int getCount(MagazineType type) {
        switch (type) {
            case WATCHTOWER:
                return getNoWt();
            case AWAKE:
                return getNoAwake();
            case LARGE:
                return getNoLarge();
            case STUDY:
                return getNoStudy();
        }
        return 0;
    }

    public void setNoWtConsiderStep(int noWt) {
        _noWt = calculateStep(noWt);
    }

    public void setNoAwakeConsiderStep(int noAwake) {
        _noAwake = calculateStep(noAwake);
    }

    public void setNoStudyConsiderStep(int noStudy) {
        _noStudy = calculateStep(noStudy);
    }

    public void setNoLargeConsiderStep(int noLarge) {
        _noLarge = calculateStep(noLarge);
    }

    /**
     * Unlike the other setters, the km count is stored without rounding.
     */
    public void setNoKmConsiderStep(int noKm) {
        _noKm = noKm;
    }

    // Above 30, counts are rounded up to the next multiple of 10.
    private int calculateStep(int number) {
        // Values at or below MAX_ORDER_SINGLE_STEP pass through unchanged. Above it, 34 has
        // remainder 4, so it becomes 34 + 10 - 4 = 40, while 40 already has remainder 0 and is
        // kept.
        if(number > MAX_ORDER_SINGLE_STEP) {
            int mod = number % 10;
            if(mod != 0) {
                number += 10;
                number -= mod;
            }
        }
        return number;
    }
}

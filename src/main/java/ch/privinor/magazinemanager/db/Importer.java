/*
 * Replaces the whole database with data read from an XML export: it empties seven tables, clears
 * the helper's caches, then walks the document with a pull parser and inserts one row for each
 * recognised start tag. Publisher and shipment tags set a current id, and the order, order-change
 * and shipment-unit tags that follow use it as their foreign key, so the document must list each
 * child after its parent. Both importData overloads do the same walk, but only the File variant
 * closes the stream it reads. Exceptions around each insert are logged and that element is
 * skipped, while a malformed number or date throws out of the import and leaves the tables partly
 * filled.
 */
package ch.privinor.magazinemanager.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.privinor.magazinemanager.model.MagazineType;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Importer implements XmlConstants {
    /**
     * Supplies the writable database and the language and publisher caches, which the import keeps
     * in step with the rows it writes.
     */
    private DBHelper _dbHelper;

    public Importer(DBHelper dbHelper) {
        _dbHelper = dbHelper;
    }

    /**
     * Opens the file itself and closes it through try-with-resources once the walk ends or throws.
     */
    public void importData(File filename) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        // The tables are emptied before the file is opened, so a missing or unreadable file still
        // leaves the database empty. The caches are cleared right after so they stop serving rows
        // that were just deleted.
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        clearDB(db);
        _dbHelper.clearAllCaches();

        try (InputStream inputStream = new FileInputStream(filename)) {
            xpp.setInput(inputStream, "UTF-8");
            int eventType = xpp.getEventType();
            // Both ids start at 0, so an order or shipment unit that appears before any publisher
            // or shipment tag is stored with a foreign key of 0.
            int curPublisherId = 0;
            int shipmentId = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only start tags do any work; each branch reads the attributes of the
                        // current tag, and tag nesting matters only through the two remembered
                        // ids.
                        if (LANGUAGE.equals(xpp.getName())) {
                            addLanguage(xpp);
                        }
                        if (CONGREGATION.equals(xpp.getName())) {
                            addCongregation(xpp);
                        }
                        if (PUBLISHER.equals(xpp.getName())) {
                            // The publisher id is read here, not inside addPublisher, because it
                            // must stay set for the order and order-change tags that follow until
                            // the next publisher tag.
                            curPublisherId = parseInt(xpp.getAttributeValue(null, ID));
                            addPublisher(xpp, curPublisherId);
                        }
                        if (ORDER.equals(xpp.getName())) {
                            addMagOrder(xpp, curPublisherId);
                        }
                        if (ORDER_CHANGE.equals(xpp.getName())) {
                            addMagOrderChange(xpp, curPublisherId);
                        }
                        if (SHIPMENT.equals(xpp.getName())) {
                            // Remembered for the shipment-unit tags that follow, which carry no
                            // shipment id of their own.
                            shipmentId = parseInt(xpp.getAttributeValue(null, ID));
                            addShipment(xpp, shipmentId);
                        }
                        if (SHIPMENT_UNIT.equals(xpp.getName())) {
                            addShipmentUnit(xpp, shipmentId);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // next() moves to the following event; the loop stops at END_DOCUMENT and
                // propagates any parse error from the pull parser.
                eventType = xpp.next();
            }
        }
    }

    /**
     * Same walk as the File overload, but the caller owns the stream and must close it; it stays
     * open after this returns or throws.
     */
    public void importData(InputStream inputStream) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        clearDB(db);
        _dbHelper.clearAllCaches();

        xpp.setInput(inputStream, "UTF-8");
        int eventType = xpp.getEventType();
        int curPublisherId = 0;
        int shipmentId = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (LANGUAGE.equals(xpp.getName())) {
                        addLanguage(xpp);
                    }
                    if (CONGREGATION.equals(xpp.getName())) {
                        addCongregation(xpp);
                    }
                    if (PUBLISHER.equals(xpp.getName())) {
                        curPublisherId = parseInt(xpp.getAttributeValue(null, ID));
                        addPublisher(xpp, curPublisherId);
                    }
                    if (ORDER.equals(xpp.getName())) {
                        addMagOrder(xpp, curPublisherId);
                    }
                    if (ORDER_CHANGE.equals(xpp.getName())) {
                        addMagOrderChange(xpp, curPublisherId);
                    }
                    if (SHIPMENT.equals(xpp.getName())) {
                        shipmentId = parseInt(xpp.getAttributeValue(null, ID));
                        addShipment(xpp, shipmentId);
                    }
                    if (SHIPMENT_UNIT.equals(xpp.getName())) {
                        addShipmentUnit(xpp, shipmentId);
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = xpp.next();
        }

    }


    /**
     * Inserts one Language row and then resets the language cache so that later lookups reload it
     * from the table.
     */
    private void addLanguage(XmlPullParser xpp) throws ParseException {
        ContentValues val = new ContentValues();
        val.put("_id", parseInt(xpp.getAttributeValue(null, ID)));
        val.put("Name", xpp.getAttributeValue(null, NAME));
        val.put("ShortName", xpp.getAttributeValue(null, SHORT_NAME));
        String attHasAwake = xpp.getAttributeValue(null, HAS_AWAKE);
        // The HAS_AWAKE attribute wins when present, and IS_PAIR is the fallback.
        // Boolean.parseBoolean ignores case and yields false for null, so "TRUE" gives true and a
        // tag with neither attribute stores false.
        String strIsPair = attHasAwake != null ? attHasAwake : xpp.getAttributeValue(null, IS_PAIR);
        boolean isPair = Boolean.parseBoolean(strIsPair);
        val.put("IsPair", isPair);
        parseDate(val, "ChangeDate", xpp, CHANGE_DATE);
        try {
            _dbHelper.getWritableDatabase().insert("Language", null, val);
            _dbHelper.resetLanguageCache();
        } catch (Exception e) {
            Log.e("Importer", e.getMessage());
        }
    }

    /**
     * A missing LANGUAGE_ID attribute is stored as 0 through parseInt.
     */
    private void addCongregation(XmlPullParser xpp) throws ParseException {
        ContentValues val = new ContentValues();
        val.put("_id", parseInt(xpp.getAttributeValue(null, ID)));
        val.put("Name", xpp.getAttributeValue(null, NAME));
        val.put("LanguageID", parseInt(xpp.getAttributeValue(null, LANGUAGE_ID)));
        parseDate(val, "ChangeDate", xpp, CHANGE_DATE);
        try {
            _dbHelper.getWritableDatabase().insert("Congregation", null, val);
        } catch (Exception e) {
            Log.e("Importer", e.getMessage());
        }
    }

    /**
     * Inserts one Proclaimer row under the id the caller parsed, then adds it to the publisher
     * cache. The cache is updated only when the insert call did not throw.
     */
    private void addPublisher(XmlPullParser xpp, int curPublisherId) throws ParseException {
        ContentValues val = new ContentValues();
        String name = xpp.getAttributeValue(null, NAME);
        String firstName = xpp.getAttributeValue(null, FIRST_NAME);
        val.put("_id", curPublisherId);
        val.put("FirstName", firstName);
        val.put("Name", name);
        val.put("Deleted", Boolean.parseBoolean(xpp.getAttributeValue(null, DELETED)));
        // The congregation is fixed at 1 for every imported publisher; no attribute is read for
        // it.
        val.put("CongregationID", 1);
        parseDate(val, "ChangeDate", xpp, CHANGE_DATE);
        try {
            _dbHelper.getWritableDatabase().insert("Proclaimer", null, val);
            _dbHelper.addPublisherToCache(new PublisherDBO(curPublisherId, firstName, name));
        } catch (Exception e) {
            Log.e("Importer", e.getMessage());
        }

    }

    /**
     * Each missing count attribute becomes 0 through parseInt, so a tag with only an id and a
     * language id stores an order with all five counts at zero.
     */
    private void addMagOrder(XmlPullParser xpp, int proclaimerId) throws ParseException {
        ContentValues val = new ContentValues();
        val.put("_id", parseInt(xpp.getAttributeValue(null, ID)));
        val.put("LanguageID", parseInt(xpp.getAttributeValue(null, LANGUAGE_ID)));
        val.put("ProclaimerID", proclaimerId);
        val.put("NoWT", parseInt(xpp.getAttributeValue(null, NO_WT)));
        val.put("NoAwake", parseInt(xpp.getAttributeValue(null, NO_AWAKE)));
        val.put("NoStudy", parseInt(xpp.getAttributeValue(null, NO_STUDY)));
        val.put("NoLarge", parseInt(xpp.getAttributeValue(null, NO_LARGE)));
        val.put("NoKm", parseInt(xpp.getAttributeValue(null, NO_KM)));
        parseDate(val, "ChangeDate", xpp, CHANGE_DATE);
        try {
            _dbHelper.getWritableDatabase().insert("MagOrder", null, val);
        } catch (Exception e) {
            Log.e("Importer", e.getMessage());
        }
    }

    /**
     * Stores the old counts and the per-kind differences separately. MagazineOrderChangeData later
     * adds or subtracts the differences to get the other side.
     */
    private void addMagOrderChange(XmlPullParser xpp, int proclaimerId) throws ParseException {
        ContentValues val = new ContentValues();
        val.put("_id", parseInt(xpp.getAttributeValue(null, ID)));
        val.put("LanguageID", parseInt(xpp.getAttributeValue(null, LANGUAGE_ID)));
        val.put("ProclaimerID", proclaimerId);
        val.put("NoWTOld", parseInt(xpp.getAttributeValue(null, NO_WT_OLD)));
        val.put("NoAwakeOld", parseInt(xpp.getAttributeValue(null, NO_AWAKE_OLD)));
        val.put("NoStudyOld", parseInt(xpp.getAttributeValue(null, NO_STUDY_OLD)));
        val.put("NoLargeOld", parseInt(xpp.getAttributeValue(null, NO_LARGE_OLD)));
        val.put("NoKmOld", parseInt(xpp.getAttributeValue(null, NO_KM_OLD)));
        val.put("NoWTDiff", parseInt(xpp.getAttributeValue(null, NO_WT_DIFF)));
        val.put("NoAwakeDiff", parseInt(xpp.getAttributeValue(null, NO_AWAKE_DIFF)));
        val.put("NoStudyDiff", parseInt(xpp.getAttributeValue(null, NO_STUDY_DIFF)));
        val.put("NoLargeDiff", parseInt(xpp.getAttributeValue(null, NO_LARGE_DIFF)));
        val.put("NoKmDiff", parseInt(xpp.getAttributeValue(null, NO_KM_DIFF)));
        // A missing or empty date attribute, or "-", leaves the column unset.
        parseDate(val, "RequestDate", xpp, REQUEST_DATE);
        parseDate(val, "OrderedDate", xpp, ORDERED_DATE);
        parseDate(val, "ShippedDate", xpp, SHIPPED_DATE);

        parseDate(val, "ChangeDate", xpp, CHANGE_DATE);
        try {
            _dbHelper.getWritableDatabase().insert("MagOrderChange", null, val);
        } catch (Exception e) {
            Log.e("Importer", e.getMessage());
        }
    }

    /**
     * The row id comes from the tag's own ID attribute, read a second time here. The three flags
     * default to false when their attribute is missing.
     */
    private void addShipment(XmlPullParser xpp, int shipmentId) throws ParseException {
        ContentValues val = new ContentValues();
        val.put("_id", parseInt(xpp.getAttributeValue(null, ID)));
        parseDate(val, "Date", xpp, DATE);
        val.put("IsFinished", Boolean.parseBoolean(xpp.getAttributeValue(null, IS_FINISHED)));
        val.put("HasDiff", Boolean.parseBoolean(xpp.getAttributeValue(null, HAS_DIFF)));
        val.put("IsDiffChecked", Boolean.parseBoolean(xpp.getAttributeValue(null, IS_DIFF_CHECKED)));
        try {
            _dbHelper.getWritableDatabase().insert("Shipment", null, val);
        } catch (Exception e) {
            Log.e("Importer", e.getMessage());
        }
    }

    /**
     * Skips the CD_W, CD_G and SIMPYFIED types entirely and writes a PAIR unit as two rows, one
     * AWAKE and one WATCHTOWER. Any other value, including a missing attribute, is stored as given
     * in one row.
     */
    private void addShipmentUnit(XmlPullParser xpp, int shipmentId) {
        ContentValues val = new ContentValues();
        String magType = xpp.getAttributeValue(null, MAGAZINE_TYPE);

        if ("CD_W".equals(magType) || "CD_G".equals(magType) || "SIMPYFIED".equals(magType)) {
            //ignore
        } else {
            val.put("ShipmentID", shipmentId);
            val.put("LanguageID", parseInt(xpp.getAttributeValue(null, LANGUAGE_ID)));
            val.put("ProclaimerID", parseInt(xpp.getAttributeValue(null, PROCLAIMER_ID)));
            val.put("Count", parseInt(xpp.getAttributeValue(null, COUNT)));
            val.put("Difference", parseInt(xpp.getAttributeValue(null, DIFFERENCE)));
            // Stores the raw attribute first; only the PAIR branch overwrites it.
            val.put("MagType", xpp.getAttributeValue(null, MAGAZINE_TYPE));
            val.put("Issue", parseInt(xpp.getAttributeValue(null, ISSUE)));
            if ("PAIR".equals(magType)) {
                // The two PAIR rows share the same ContentValues, so they carry identical
                // shipment, language, publisher, count, difference and issue values and differ
                // only in MagType.
                val.put("MagType", MagazineType.AWAKE.toString());
                try {
                    _dbHelper.getWritableDatabase().insert("ShipmentUnit", null, val);
                } catch (Exception e) {
                    Log.e("Importer", e.getMessage());
                }
                // Runs even if the AWAKE insert threw, so one half of a pair can be stored without
                // the other.
                val.put("MagType", MagazineType.WATCHTOWER.toString());
                try {
                    _dbHelper.getWritableDatabase().insert("ShipmentUnit", null, val);
                } catch (Exception e) {
                    Log.e("Importer", e.getMessage());
                }
            } else {
                try {
                    _dbHelper.getWritableDatabase().insert("ShipmentUnit", null, val);
                } catch (Exception e) {
                    Log.e("Importer", e.getMessage());
                }
            }
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    private void parseDate(ContentValues val, String key, XmlPullParser xpp, String attributeName) throws ParseException {
        String dateString = xpp.getAttributeValue(null, attributeName);
        if (dateString != null && !dateString.isEmpty() && !dateString.equals("-")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            long time = simpleDateFormat.parse(dateString).getTime();
            val.put(key, time);
        }
    }


    /**
     * Treats a missing attribute as 0, so "12" gives 12 and null gives 0. An empty or non-numeric
     * string still throws NumberFormatException.
     */
    private int parseInt(String string) {
        if(string == null)
            return 0;
        return Integer.parseInt(string);
    }

    /**
     * A null where-clause deletes every row. Orders, order changes and shipment units are deleted
     * before the shipments, publishers, congregations and languages they point to by id.
     */
    private void clearDB(SQLiteDatabase db) {
        db.delete("MagOrder", null, null);
        db.delete("MagOrderChange", null, null);
        db.delete("ShipmentUnit", null, null);
        db.delete("Shipment", null, null);
        db.delete("Proclaimer", null, null);
        db.delete("Congregation", null, null);
        db.delete("Language", null, null);
    }
}

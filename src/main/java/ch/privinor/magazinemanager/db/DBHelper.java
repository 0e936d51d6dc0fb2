/*
 * Stores and queries the data of a magazine-ordering app in one SQLite database: languages, a
 * congregation, publishers (the Proclaimer table), each publisher's current order per language
 * (MagOrder), a log of order changes (MagOrderChange), and shipments split into per-publisher
 * units (Shipment, ShipmentUnit). One instance is shared through getInstance, and the first
 * database access creates or upgrades the schema. Every order write also inserts a change row
 * holding the old amounts and the differences. magOrderSent later stamps OrderedDate and
 * setOrderChangeShipped stamps ShippedDate, and most queries pick rows by whether these dates are
 * still null. The congregation, default language, languages and publishers are cached in fields
 * that are filled on first read and cleared by the writes that change them.
 */
package ch.privinor.magazinemanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import ch.privinor.magazinemanager.db.cursors.CongregationCursor;
import ch.privinor.magazinemanager.db.cursors.LanguageCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderChangeCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderSumCursor;
import ch.privinor.magazinemanager.db.cursors.PublisherCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentUnitCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentUnitDiffSumCursor;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.MagazineType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Helper class to handle the DB transactions.<br>
 * Implements the Singleton pattern.
 */
public class DBHelper extends SQLiteOpenHelper implements Constants {

    /**
     * File name handed to SQLiteOpenHelper; all tables below live in this one file.
     */
    private static final String DB_NAME = "magManager.db";
    /**
     * Schema version checked on first open: a lower stored version triggers onUpgrade with it as
     * oldVersion, so raising this value needs a matching branch there.
     */
    private static final int DB_VERSION = 11;

    /**
     * Used for the default SharedPreferences in the order methods and for getResourceString.
     */
    private Context _context;

    /**
     * Cached congregation row; null means getCongregation reads it again, which is how
     * updateCongregationName, updateDefaultLanguage and clearAllCaches force a refresh.
     */
    private CongregationDBO _congregation;
    /**
     * Language whose id is the congregation's LanguageID, resolved through getLanguage(int);
     * cleared together with the language caches.
     */
    private LanguageDBO _defaultLanguage;
    /**
     * Languages keyed by _id, built in one pass from readAllLanguages on the first
     * getLanguage(int) call.
     */
    private SparseArray<LanguageDBO> _languages;
    /**
     * Publishers keyed by id, loaded with deleted-flagged rows included; addPublisher,
     * deletePublisher and addPublisherToCache keep it in step only once it is built.
     */
    private SparseArray<PublisherDBO> _publishers;
    /**
     * Languages in Name order, exactly as readAllLanguages returns them; getLanguage(String)
     * searches it and getAllLanguages hands out this list itself, so callers share the cached
     * instance.
     */
    private ArrayList<LanguageDBO> _alphabeticLanguages;

    /**
     * The single shared instance created by getInstance.
     */
    private static DBHelper _instance;

    /**
     * The super call only records name and version; the file is opened, and onCreate or onUpgrade
     * run, on the first database access inside checkOldPairEntries, so the schema is current
     * before old pair units are converted. None of the methods that check calls reads _context,
     * which is why it can be assigned afterwards.
     */
    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        checkOldPairEntries();
        _context = context;
    }

    /**
     * The context from the first call is kept for the life of the instance; contexts passed later
     * are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new DBHelper(context);
        }

        return _instance;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Exactly one branch runs. From a version below 3 the four old tables are dropped and all
     * seven rebuilt; from 9 all seven are dropped and rebuilt, so stored rows are lost; from 10
     * columns are added in place and data is kept. An old version that matches no branch runs no
     * statements here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            removeDBV2(db);
            createTables(db);
        } else if(oldVersion == 9){ // recreate all tables from db version 9
            removeDBV3(db);
            createTables(db);
        } else if(oldVersion == 10) {
            updateDb10to11(db);
        }
    }

    /**
     * Each table named here must exist, since DROP TABLE without IF EXISTS raises an error that
     * leaves onUpgrade.
     */
    private void removeDBV2(SQLiteDatabase db) {
        db.execSQL("DROP TABLE MagOrder");
        db.execSQL("DROP TABLE Proclaimer");
        db.execSQL("DROP TABLE Congregation");
        db.execSQL("DROP TABLE Language");
    }

    /**
     * Drops every table that createTables builds, so the createTables call that follows finds none
     * of them in place.
     */
    private void removeDBV3(SQLiteDatabase db) {
        db.execSQL("DROP TABLE MagOrder");
        db.execSQL("DROP TABLE Proclaimer");
        db.execSQL("DROP TABLE Congregation");
        db.execSQL("DROP TABLE Language");
        db.execSQL("DROP TABLE MagOrderChange");
        db.execSQL("DROP TABLE Shipment");
        db.execSQL("DROP TABLE ShipmentUnit");
    }

    /**
     * switch old pair shipment entries to shipment entries with wt and awake
     *
     */
    private void checkOldPairEntries(){
        // Reads the shipment list first and removes units of retired types, then walks every
        // shipment. Each unit still typed PAIR becomes a WATCHTOWER unit, and a copy with the same
        // shipment, language, publisher, count, difference and issue is added as AWAKE. For
        // example, PAIR with count 3 and difference 1 yields WATCHTOWER 3/1 plus AWAKE 3/1. This
        // runs on every construction; once no PAIR rows are left it only scans.
        ShipmentCursor shipments = readAllShipments();
        deleteOldUnusedShipmentUnits();

        if(shipments.moveToFirst()){
            do{
                ShipmentUnitCursor oldPairShipmentUnits = readShipmentUnitsOldPair(shipments.getId());

                if(oldPairShipmentUnits.moveToFirst()){
                    // switch pairs to wt units / add awake units
                    do{
                        // Retyping the existing row keeps its _id, so only the AWAKE half needs a
                        // new row.
                        updateShipmentUnit(oldPairShipmentUnits.getId(), MagazineType.WATCHTOWER);
                        addShipmentUnit(oldPairShipmentUnits.getShipmentID(), oldPairShipmentUnits.getLanguageId(), oldPairShipmentUnits.getProclaimerID(),
                                oldPairShipmentUnits.getCountValue(), oldPairShipmentUnits.getDifference(), MagazineType.AWAKE, oldPairShipmentUnits.getIssue());
                    } while (oldPairShipmentUnits.moveToNext());
                }

                // Each per-shipment cursor is closed inside the loop, so only one is open at a
                // time.
                oldPairShipmentUnits.close();
            } while(shipments.moveToNext());
        }

        shipments.close();
    }

    /**
     * add a new Language to the database
     *
     * @param name
     * @param shortName
     * @param isPair
     * @return The id of the added language or zero if an error occurred
     */
    public int addLanguage(String name, String shortName, boolean isPair) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("ShortName", shortName);
        values.put("IsPair", isPair);
        // ChangeDate holds milliseconds since the epoch, the same unit every write in this class
        // stores.
        values.put("ChangeDate", (new Date()).getTime());

        int id = 0;

        try {
            // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing; zero
            // is returned only when an exception reaches the catch below. The long row id is
            // narrowed to int.
            id = (int) this.getWritableDatabase().insert("Language", null, values);
            // The language caches are rebuilt lazily from the table on the next read.
            resetLanguageCache();
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the caller sees only the returned id.
            Log.e("DBHelper", ex.getMessage());
        }

        return id;
    }

    /**
     * update the settings of the given Language
     *
     * @param id
     * @param name
     * @param shortName
     * @param isPair
     */
    public void updateLanguage(int id, String name, String shortName, boolean isPair) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("ShortName", shortName);
        values.put("IsPair", isPair);
        values.put("ChangeDate", (new Date()).getTime());

        String[] args = new String[1];
        // The row is matched by _id; an id that matches nothing leaves the table unchanged without
        // an exception.
        args[0] = Integer.toString(id);

        try {
            this.getWritableDatabase().update("Language", values, "_id=?", args);
            // Clearing the language caches also drops _defaultLanguage, so a renamed default
            // language is read again.
            resetLanguageCache();
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * update the settings of the given Language
     *
     * @param language
     * @param shortName
     */
    public void updateLanguage(LanguageDBO language, String shortName) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Only ShortName and ChangeDate are written; Name and IsPair keep their stored values.
        values.put("ShortName", shortName);
        values.put("ChangeDate", (new Date()).getTime());

        String[] args = new String[1];
        args[0] = Integer.toString(language.getId());

        try {
            this.getWritableDatabase().update("Language", values, "_id=?", args);
            resetLanguageCache();
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * add a new Congregation to the database
     *
     * @param name
     * @param defaultLangId
     */
    public void addCongregation(String name, int defaultLangId) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Name is UNIQUE in the schema, so inserting an existing name fails. The cache is left
        // alone because getCongregation stores nothing while the table is empty, so its first call
        // after this insert reads the new row.
        values.put("Name", name);
        values.put("LanguageID", defaultLangId);
        values.put("ChangeDate", (new Date()).getTime());

        try {
            this.getWritableDatabase().insert("Congregation", null, values);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * update the name of the existing Congregation
     */
    public void updateCongregationName(String name) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("ChangeDate", (new Date()).getTime());

        try {
            // Needs an existing congregation: with none, getCongregation returns null and the
            // resulting NullPointerException is caught and logged. Clearing the cache makes the
            // next read pick up the new name.
            this.getWritableDatabase().update("Congregation", values, "_id=?", new String[]{Integer.toString(getCongregation().getId())});
            _congregation = null;
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }


    /**
     * update the default language
     */
    public void updateDefaultLanguage(String defaultLangName) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // The name must equal a stored language Name exactly. An unknown name gives null here,
        // outside the try block, so the exception reaches the caller.
        values.put("LanguageID", getLanguage(defaultLangName).getId());
        values.put("ChangeDate", (new Date()).getTime());

        try {
            this.getWritableDatabase().update("Congregation", values, "_id=?", new String[]{Integer.toString(getCongregation().getId())});

            // The default language is derived from the congregation's LanguageID, so both caches
            // are cleared together.
            _defaultLanguage = null;
            _congregation = null;
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * add a new Publisher to the database
     *
     * @param firstName
     * @param name
     * @param congregationId
     * @return id of the new entry or zero if an error occurred
     */
    public long addPublisher(String firstName, String name, int congregationId) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("FirstName", firstName);
        values.put("Name", name);
        values.put("CongregationID", congregationId);
        // Deleted 0 marks an active publisher; readAllPublisher(false) filters on this flag.
        values.put("Deleted", 0);
        values.put("ChangeDate", (new Date()).getTime());
        long id = 0;

        try {
            // The new row id becomes the publisher id. An unbuilt cache is left as it is because
            // the first getPublisher loads every row, this one included.
            id = this.getWritableDatabase().insert("Proclaimer", null, values);

            if (_publishers != null) {
                // add to cache if cache is initialized
                PublisherDBO publisher = new PublisherDBO((int)id, firstName, name);
                _publishers.put(publisher.getId(), publisher);
            }
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
            // Returns zero on an exception, matching the initial value of id.
            return 0;
        }

        return id;
    }

    /**
     * updates the name settings of the existing Publisher
     *
     * @return Publisher with the updated values
     */
    public PublisherDBO updatePublisher(int publisherId, String firstName, String name) {
        // Create a new Map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Only the two name columns and ChangeDate change; CongregationID and Deleted stay as
        // stored.
        values.put("FirstName", firstName);
        values.put("Name", name);
        values.put("ChangeDate", (new Date()).getTime());

        String[] args = new String[1];
        args[0] = Integer.toString(publisherId);

        try {
            this.getWritableDatabase().update("Proclaimer", values, "_id=?", args);
            // An unbuilt cache is loaded from the table here, which already holds the new names.
            PublisherDBO publisher = getPublisher(publisherId);
            if (publisher != null) {
                // Setting the names on the cached object updates the same instance other holders
                // of it see; the method returns null for an unknown id or on an exception.
                publisher.setName(name);
                publisher.setFirstName(firstName);
                return publisher;
            }
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }

        return null;
    }

    /**
     * deletes the given Publisher
     * <p>
     * If Publisher orders magazines from other languages/congregations than default he will not be deleted from the database to keep data consistency
     * He will just be marked as deleted
     *
     */
    public void deletePublisher(int publisherId) {
        String[] args = new String[1];
        args[0] = Integer.toString(publisherId);

        try {

            // True when the publisher has no MagOrder rows outside the default language; only then
            // are the publisher row, its orders and its whole change history removed.
            if (hasOnlyMainLanguageOrders(publisherId)) {
                // proclaimer only got orders for the default language -> delete proclaimer
                this.getWritableDatabase().delete("MagOrder", "ProclaimerID=?", args);
                this.getWritableDatabase().delete("MagOrderChange", "ProclaimerID=?", args);
                this.getWritableDatabase().delete("Proclaimer", "_id=?", args);
                if (_publishers != null) {
                    // delete entry out of cache if cache is initialized
                    _publishers.delete(publisherId);
                }
            } else {
                // proclaimer with orders in other languages than default -> just set deleted flag

                // Create a new Map of values, where column names are the keys
                ContentValues values = new ContentValues();
                // The flagged row stays so that change and shipment rows of other languages can
                // still name the publisher; readAllPublisher(false) hides it and
                // cleanDeletedPublisher removes it later.
                values.put("Deleted", 1);
                values.put("ChangeDate", (new Date()).getTime());

                this.getWritableDatabase().update("Proclaimer", values, "_id=?", args);

                // update changelist
                MagazineOrderCursor orderCursor = readOrdersForPublisher(publisherId, false);

                do {

                    // Each call deletes that order and logs a change with negated amounts, e.g.
                    // NoWt 4 becomes NoWtDiff -4, so the reduction shows up in the unordered sums.
                    deleteMagOrder(new MagazineOrderDBO(orderCursor), getLanguage(orderCursor.getLanguageId()));

                } while (orderCursor.moveToNext());
                orderCursor.close();
            }

            // In the flag branch this removes what deleteMagOrder left, the default-language
            // orders, and no change rows are written for them.
            this.getWritableDatabase().delete("MagOrder", "ProclaimerID=?", args);

        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }

    }

    /**
     * deletes all entries where Deleted = 1 and no entries in the orderchange table
     */
    public void cleanDeletedPublisher() {
        try {
            // Removes flagged publishers once none of their change rows is still unshipped; the
            // next two statements then delete orders and change rows whose publisher row no longer
            // exists. Their order matters, since the later deletes pick up rows orphaned by the
            // first.
            this.getWritableDatabase().delete("Proclaimer", "Deleted == 1 AND _id NOT IN (SELECT ProclaimerID FROM MagOrderChange WHERE ShippedDate IS NULL)", null);
            this.getWritableDatabase().delete("MagOrder", "ProclaimerID NOT IN (SELECT _id FROM Proclaimer)", null);
            this.getWritableDatabase().delete("MagOrderChange", "ProclaimerID NOT IN (SELECT _id FROM Proclaimer)", null);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * Adds a new MagazineOrder to the database
     *
     * @param publisherId
     * @param language
     * @param noWt
     * @param noAwake
     * @param noStudy
     * @param noLarge
     * @param noKm
     */
    public void addMagOrder(int publisherId, LanguageDBO language, int noWt, int noAwake,
                            int noStudy, int noLarge, int noKm) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        // When the preference has never been set, true is used and the default-language shortcut
        // below does not apply.
        boolean displayDefaultLanguageAlways = preferences.getBoolean("settings_show_main_lang_order", true);

        Date now = new Date();
        ContentValues magOrderValues = new ContentValues();
        ContentValues magOrderChangeValues = new ContentValues();

        magOrderValues.put("LanguageID", language.getId());
        magOrderValues.put("ProclaimerID", publisherId);
        magOrderValues.put("NoWT", noWt);
        // A language without Awake always stores zero Awake, both here and in the change row.
        magOrderValues.put("NoAwake", language.hasAwake() ? noAwake : 0);
        magOrderValues.put("NoStudy", noStudy);
        magOrderValues.put("NoLarge", noLarge);
        magOrderValues.put("NoKm", noKm);
        magOrderValues.put("ChangeDate", now.getTime());

        magOrderChangeValues.put("LanguageID", language.getId());
        magOrderChangeValues.put("ProclaimerID", publisherId);

        // A new order has no previous amounts, so every Old column is 0 and each Diff equals the
        // new amount, e.g. noWt 5 gives NoWtOld 0 and NoWtDiff 5.
        magOrderChangeValues.put("NoWTOld", 0);
        magOrderChangeValues.put("NoAwakeOld", 0);
        magOrderChangeValues.put("NoStudyOld", 0);
        magOrderChangeValues.put("NoLargeOld", 0);
        magOrderChangeValues.put("NoKmOld", 0);
        magOrderChangeValues.put("NoWTDiff", noWt);
        magOrderChangeValues.put("NoAwakeDiff", language.hasAwake() ? noAwake : 0);
        magOrderChangeValues.put("NoStudyDiff", noStudy);
        magOrderChangeValues.put("NoLargeDiff", noLarge);
        magOrderChangeValues.put("NoKmDiff", noKm);
        magOrderChangeValues.put("RequestDate", now.getTime());
        magOrderChangeValues.put("ChangeDate", now.getTime());

        // With both dates set, this change is left out of every OrderedDate IS NULL and
        // ShippedDate IS NULL query and only counts toward the history trim.
        if (!displayDefaultLanguageAlways && getCongregation().getDefaultLanguageId() == language.getId()) {
            // language doesn't appear in the order header
            // it's safe to presume that a new order entry within the default language has already been ordered because this is the only way of adding it

            magOrderChangeValues.put("OrderedDate", now.getTime());
            magOrderChangeValues.put("ShippedDate", now.getTime());
        }

        try {
            // No existing row is checked first, so the caller must make sure no MagOrder exists
            // for this language and publisher; update and delete match on that pair and would act
            // on every such row.
            this.getWritableDatabase().insert("MagOrder", null, magOrderValues);
            this.getWritableDatabase().insert("MagOrderChange", null, magOrderChangeValues);
            // Trims the publisher's history once the new change row is in.
            deleteOldOrderChanges(publisherId);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * Updates a MagazineOrder
     *
     * @param oldMagOrder MagazineOrder as stored in database
     * @param language    Language of the MagazineOrder
     * @param noWT        Watchtower amount
     * @param noAwake     Awake amount
     * @param noStudy     Study Edition amount
     * @param noLarge     Large print amount
     * @param noKm        Km amount
     */
    public void updateMagOrder(MagazineOrderDBO oldMagOrder, LanguageDBO language,
                               int noWT, int noAwake, int noStudy, int noLarge, int noKm) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        boolean displayDefaultLanguageAlways = preferences.getBoolean("settings_show_main_lang_order", true);

        ContentValues magOrderValues = new ContentValues();
        ContentValues magOrderChangeValues = new ContentValues();
        Date now = new Date();

        // Only the amounts and ChangeDate are rewritten; the row keeps its language and publisher.
        magOrderValues.put("NoWT", noWT);
        magOrderValues.put("NoAwake", language.hasAwake() ? noAwake : 0);
        magOrderValues.put("NoStudy", noStudy);
        magOrderValues.put("NoLarge", noLarge);
        magOrderValues.put("NoKm", noKm);
        magOrderValues.put("ChangeDate", now.getTime());

        // Language and publisher of the change come from oldMagOrder while the update below
        // matches on language.getId(), so both must name the same language.
        magOrderChangeValues.put("LanguageID", oldMagOrder.getLanguageId());
        magOrderChangeValues.put("ProclaimerID", oldMagOrder.getPublisherId());
        magOrderChangeValues.put("NoWTOld", oldMagOrder.getNoWt());
        magOrderChangeValues.put("NoAwakeOld", oldMagOrder.getNoAwake());
        magOrderChangeValues.put("NoStudyOld", oldMagOrder.getNoStudy());
        magOrderChangeValues.put("NoLargeOld", oldMagOrder.getNoLarge());
        magOrderChangeValues.put("NoKmOld", oldMagOrder.getNoKm());
        // Diff is new minus stored, e.g. stored 3 and new 5 gives +2, new 1 gives -2.
        magOrderChangeValues.put("NoWTDiff", noWT - oldMagOrder.getNoWt());
        // For a language without Awake the diff is zero, matching the zero NoAwake just written.
        magOrderChangeValues.put("NoAwakeDiff", language.hasAwake() ? (noAwake - oldMagOrder.getNoAwake()) : 0);
        magOrderChangeValues.put("NoStudyDiff", noStudy - oldMagOrder.getNoStudy());
        magOrderChangeValues.put("NoLargeDiff", noLarge - oldMagOrder.getNoLarge());
        magOrderChangeValues.put("NoKmDiff", noKm - oldMagOrder.getNoKm());
        magOrderChangeValues.put("RequestDate", now.getTime());
        magOrderChangeValues.put("ChangeDate", now.getTime());

        if (!displayDefaultLanguageAlways && getCongregation().getDefaultLanguageId() == language.getId()) {
            // language doesn't appear in the order header
            // it's safe to presume that a new order entry within the default language has already been ordered because this is the only way of adding it

            magOrderChangeValues.put("OrderedDate", now.getTime());
            magOrderChangeValues.put("ShippedDate", now.getTime());
        }


        // The WHERE clause matches on language and publisher, so every MagOrder row for that pair
        // is updated.
        String[] args = new String[2];
        args[0] = Integer.toString(language.getId());
        args[1] = Integer.toString(oldMagOrder.getPublisherId());

        try {
            this.getWritableDatabase().update("MagOrder", magOrderValues, "LanguageID=? AND ProclaimerID=?", args);
            this.getWritableDatabase().insert("MagOrderChange", null, magOrderChangeValues);
            deleteOldOrderChanges(oldMagOrder.getPublisherId());
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * Deletes an existing MagazineOrder
     *
     * @param magOrder
     * @param language
     */
    public void deleteMagOrder(MagazineOrderDBO magOrder, LanguageDBO language){
        String[] args = new String[2];
        args[0] = Integer.toString(language.getId());
        args[1] = Integer.toString(magOrder.getPublisherId());

        ContentValues magOrderChangeValues = new ContentValues();
        Date now = new Date();

        // Diffs are the stored amounts negated, so adding a change's Old and Diff values gives
        // zero. Awake is taken as stored, and the order writes keep it at zero for languages
        // without Awake.
        magOrderChangeValues.put("LanguageID", magOrder.getLanguageId());
        magOrderChangeValues.put("ProclaimerID", magOrder.getPublisherId());
        magOrderChangeValues.put("NoWTOld", magOrder.getNoWt());
        magOrderChangeValues.put("NoAwakeOld", magOrder.getNoAwake());
        magOrderChangeValues.put("NoStudyOld", magOrder.getNoStudy());
        magOrderChangeValues.put("NoLargeOld", magOrder.getNoLarge());
        magOrderChangeValues.put("NoKmOld", magOrder.getNoKm());
        magOrderChangeValues.put("NoWTDiff", -magOrder.getNoWt());
        magOrderChangeValues.put("NoAwakeDiff", -magOrder.getNoAwake());
        magOrderChangeValues.put("NoStudyDiff", -magOrder.getNoStudy());
        magOrderChangeValues.put("NoLargeDiff", -magOrder.getNoLarge());
        magOrderChangeValues.put("NoKmDiff", -magOrder.getNoKm());
        // Unlike the add and update paths, no OrderedDate or ShippedDate is preset, so this change
        // waits for magOrderSent whatever the preference says.
        magOrderChangeValues.put("RequestDate", now.getTime());
        magOrderChangeValues.put("ChangeDate", now.getTime());

        try {
            this.getWritableDatabase().delete("MagOrder", "LanguageID=? AND ProclaimerID=?", args);
            this.getWritableDatabase().insert("MagOrderChange", null, magOrderChangeValues);
            deleteOldOrderChanges(magOrder.getPublisherId());
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * Cleans a bit in the database by deleting entries where a Proclaimer has more than 10 entries
     */
    public void cleanOldOrderChanges() {
        // One row per publisher with the size of its change history; each publisher above
        // MAX_ORDER_CHANGES is trimmed through deleteOldOrderChanges.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ProclaimerID, COUNT(*) AS Count FROM MagOrderChange GROUP BY ProclaimerID", null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("Count")) > MAX_ORDER_CHANGES) {
                    int pubId = cursor.getInt(cursor.getColumnIndexOrThrow("ProclaimerID"));
                    deleteOldOrderChanges(pubId);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void magOrderSent() {
        ContentValues changeValues = new ContentValues();
        ContentValues shipmentValues = new ContentValues();
        Date now = new Date();
        // Every change not yet ordered gets the same OrderedDate, so they leave the unordered sums
        // together and setOrderChangeShipped can later match them with OrderedDate<=.
        changeValues.put("OrderedDate", now.getTime());
        changeValues.put("ChangeDate", now.getTime());

        shipmentValues.put("IsDiffChecked", 1);

        try {
            this.getWritableDatabase().update("MagOrderChange", changeValues, "OrderedDate IS NULL", null);
            // Every unchecked shipment is marked checked, so readShipmentUnitDiffSum stops
            // reporting those differences once an order has been sent.
            this.getWritableDatabase().update("Shipment", shipmentValues, "IsDiffChecked == 0", null);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * set the MagazineOrderChanges as shipped
     */
    public void setOrderChangeShipped(MagazineOrderChangeCursor order) {
        ContentValues values = new ContentValues();
        Date now = new Date();

        values.put("ShippedDate", now.getTime());
        values.put("ChangeDate", now.getTime());

        try {
            // Stamps every change of the cursor row's language and publisher whose OrderedDate is
            // at or before the cursor row's own. With rows ordered at t1 and t2 and the cursor on
            // t2, both are marked shipped. Rows with a null OrderedDate never match, and rows
            // already shipped get a new ShippedDate.
            this.getWritableDatabase().update("MagOrderChange", values, "LanguageID=? AND ProclaimerID=? AND OrderedDate<=?",
                    new String[]{Integer.toString(order.getLanguageId()), Integer.toString(order.getPublisherId()), Long.toString(order.getOrderedDate().getTime())});
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * Adds a complete Shipment to the database
     *
     * @param shipment
     */
    public void addShipment(ShipmentDBO shipment) {
        ContentValues shipmentValues = new ContentValues();

        // The Date column holds milliseconds; getShipmentFromToday matches on this exact value.
        shipmentValues.put("Date", shipment.getDate().getTime());
        // ContentValues stores the booleans as 1 and 0, the values the shipment queries test with
        // IsFinished = 1 and IsDiffChecked = 0.
        shipmentValues.put("IsFinished", shipment.isFinished());
        shipmentValues.put("HasDiff", shipment.hasDiff());
        shipmentValues.put("IsDiffChecked", shipment.isDiffChecked());

        try {
            long id = this.getWritableDatabase().insert("Shipment", null, shipmentValues);
            // The row id is written back so that the caller's object can be passed on to
            // addShipments and updateShipment.
            shipment.setId((int)id);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    public void updateShipment(ShipmentDBO shipment) {
        ContentValues shipmentValues = new ContentValues();

        shipmentValues.put("Date", shipment.getDate().getTime());
        shipmentValues.put("IsFinished", shipment.isFinished());
        shipmentValues.put("HasDiff", shipment.hasDiff());
        shipmentValues.put("IsDiffChecked", shipment.isDiffChecked());

        try {
            // All four columns are overwritten from the object, matched by its id.
            this.getWritableDatabase().update("Shipment", shipmentValues, "_id = ?", new String[]{Integer.toString(shipment.getId())});
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    public void deleteOldShipments() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts all shipments; the oldest one is removed only when the count exceeds
        // MAX_SHIPMENTS.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS Count FROM Shipment", null);

        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow("Count")) > MAX_SHIPMENTS) {
                cursor.close();
                // If several shipments share the earliest Date, only the first returned is
                // removed, so one call removes at most one shipment. For example, MAX_SHIPMENTS +
                // 2 rows become MAX_SHIPMENTS + 1.
                cursor = db.rawQuery("SELECT _id FROM Shipment WHERE Date IN (SELECT MIN(Date) FROM Shipment)", null);

                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                    try {
                        // Units go first so that no ShipmentUnit keeps pointing at the removed
                        // shipment.
                        this.getWritableDatabase().delete("ShipmentUnit", "ShipmentID=?", new String[]{Integer.toString(id)});
                        this.getWritableDatabase().delete("Shipment", "_id=?", new String[]{Integer.toString(id)});
                    } catch (Exception ex) {
                        Log.e("DBHelper", ex.getMessage());
                    }
                }
            }
        }
        cursor.close();
    }

    public void deleteOldUnusedShipmentUnits(){
        try {
            // Units of the three retired MagType values are removed; the SQL has no placeholders,
            // so the argument array is empty.
            int rows = this.getWritableDatabase().delete("ShipmentUnit", "MagType='SIMPYFIED' OR MagType='CD_W' OR MagType='CD_G'", new String[]{});
            Log.i(this.getClass().getSimpleName(), "deleteOldUnusedShipmentUnits: "+rows);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * The shipment must already carry its id, which addShipment assigns.
     */
    private void addShipmentUnit(ShipmentDBO shipment, int languageId, int publisherId, int count, int diff, MagazineType type, int issue) {
        addShipmentUnit(shipment.getId(), languageId, publisherId, count, diff, type, issue);
    }

    /**
     * Adds a ShipmentUnit to the database
     */
    private void addShipmentUnit(int shipmentId, int languageId, int publisherId, int count, int diff, MagazineType type, int issue) {
        ContentValues shipmentUnitValues = new ContentValues();

        shipmentUnitValues.put("ShipmentID", shipmentId);
        shipmentUnitValues.put("LanguageID", languageId);
        shipmentUnitValues.put("ProclaimerID", publisherId);
        shipmentUnitValues.put("Count", count);
        shipmentUnitValues.put("Difference", diff);
        // MagType is stored as the enum's toString text; the readers compare with the same text
        // through LIKE, and checkOldPairEntries matches 'PAIR'.
        shipmentUnitValues.put("MagType", type.toString());
        shipmentUnitValues.put("Issue", issue);

        try {
            this.getWritableDatabase().insert("ShipmentUnit", null, shipmentUnitValues);
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }

    /**
     * update the given shipment unit with the given MagazineType
     *
     */
    private void updateShipmentUnit(int shipmentUnit, MagazineType type){
        ContentValues shipmentUnitValues = new ContentValues();

        shipmentUnitValues.put("MagType", type.toString());

        try {
            // Only MagType changes; count, difference and issue are kept.
            this.getWritableDatabase().update("ShipmentUnit", shipmentUnitValues, "_id=?", new String[]{Integer.toString(shipmentUnit)});
        } catch (Exception ex) {
            Log.e("DBHelper", ex.getMessage());
        }
    }


    /**
     * Adds ShipmentUnits for each Proclaimer including the
     * Difference value to the existing order
     *
     * @param shipment
     * @param issue
     * @param list
     */
    public void addShipments(ShipmentDBO shipment, int issue, ArrayList<MagazineShipmentDBO> list) {
        // For each entry, a unit is written for each of the five magazine types whose count is
        // positive or whose difference is nonzero. For example, NoWt 0 with NoWtDiff -2 still
        // records a unit of count 0 and difference -2, while 0 and 0 records nothing. All units
        // share this shipment and issue.
        for (MagazineShipmentDBO magazineShipmentDBO : list) {
            if (magazineShipmentDBO.getNoWt() > 0 || magazineShipmentDBO.getNoWtDiff() != 0) {
                addShipmentUnit(shipment, magazineShipmentDBO.getLanguageId(), magazineShipmentDBO.getPublisherId(), magazineShipmentDBO.getNoWt(), magazineShipmentDBO.getNoWtDiff(), MagazineType.WATCHTOWER, issue);
            }
            if (magazineShipmentDBO.getNoAwake() > 0 || magazineShipmentDBO.getNoAwakeDiff() != 0) {
                addShipmentUnit(shipment, magazineShipmentDBO.getLanguageId(), magazineShipmentDBO.getPublisherId(), magazineShipmentDBO.getNoAwake(), magazineShipmentDBO.getNoAwakeDiff(), MagazineType.AWAKE, issue);
            }
            if (magazineShipmentDBO.getNoStudy() > 0 || magazineShipmentDBO.getNoStudyDiff() != 0) {
                addShipmentUnit(shipment, magazineShipmentDBO.getLanguageId(), magazineShipmentDBO.getPublisherId(), magazineShipmentDBO.getNoStudy(), magazineShipmentDBO.getNoStudyDiff(), MagazineType.STUDY, issue);
            }
            if (magazineShipmentDBO.getNoLarge() > 0 || magazineShipmentDBO.getNoLargeDiff() != 0) {
                addShipmentUnit(shipment, magazineShipmentDBO.getLanguageId(), magazineShipmentDBO.getPublisherId(), magazineShipmentDBO.getNoLarge(), magazineShipmentDBO.getNoLargeDiff(), MagazineType.LARGE, issue);
            }
            if (magazineShipmentDBO.getNoKm() > 0 || magazineShipmentDBO.getNoKmDiff() != 0) {
                addShipmentUnit(shipment, magazineShipmentDBO.getLanguageId(), magazineShipmentDBO.getPublisherId(), magazineShipmentDBO.getNoKm(), magazineShipmentDBO.getNoKmDiff(), MagazineType.KM, issue);
            }
        }
    }

    /**
     * Deletes the shipmentId if no ShipmentUnites with current shipmentId exist
     *
     * @param shipmentId
     * @return true if the shipment was deleted else false
     */
    public boolean clearShipmentIfEmpty(int shipmentId) {
        // The cursor is already on its first row; moving to the first row again fails only when
        // the shipment has no units.
        ShipmentUnitCursor shipmentCursor = readShipmentUnits(shipmentId);
        boolean isEmpty = !shipmentCursor.moveToFirst();
        shipmentCursor.close();

        if (isEmpty) {
            // if shipment empty delete from shipment table
            try {
                this.getWritableDatabase().delete("Shipment", "_id=?", new String[]{Integer.toString(shipmentId)});
                return true;
            } catch (Exception ex) {
                Log.e("DBHelper", ex.getMessage());
            }
        }

        return false;
    }

    public ArrayList<LanguageDBO> getAllLanguages() {
        // Built once from the Name-ordered cursor and kept until a language cache reset; the list
        // returned is the cache itself.
        if (_alphabeticLanguages == null) {
            LanguageCursor langCursor = readAllLanguages();

            _alphabeticLanguages = new ArrayList<>(langCursor.getCount());

            if (langCursor.moveToFirst()) {
                do {
                    _alphabeticLanguages.add(new LanguageDBO(langCursor));
                } while (langCursor.moveToNext());
            }
            langCursor.close();

        }

        return _alphabeticLanguages;
    }

    public String[] getAllLanguagesAsStringArray() {
        ArrayList<LanguageDBO> languages = getAllLanguages();
        // Names come in the same order as getAllLanguages, so position i in both refers to the
        // same language.
        String[] langArray = new String[languages.size()];

        int i = 0;
        for (LanguageDBO languageDBO : languages) {
            langArray[i] = languageDBO.getName();
            i++;
        }

        return langArray;
    }

    /**
     * retrieve the Language object from the cache<br>
     * initialize cache if not done
     *
     * @param languageId
     * @return Language object or null if language with the given id is not in the cache
     */
    public LanguageDBO getLanguage(int languageId) {
        if (_languages == null) {
            // The cursor from readAllLanguages is already on its first row, which is why the loop
            // reads before advancing.
            LanguageCursor langCursor = readAllLanguages();

            _languages = new SparseArray<>(langCursor.getCount());

            do {
                _languages.put(langCursor.getId(), new LanguageDBO(langCursor));
            } while (langCursor.moveToNext());
            langCursor.close();
        }

        // SparseArray.get returns null for an id that is not cached.
        return _languages.get(languageId);
    }

    /**
     * retrieve the Language object from the cache by using the language name<br>
     * initialize cache if not done
     *
     * @param languageName
     * @return Language object
     */
    public LanguageDBO getLanguage(String languageName) {
        if (_alphabeticLanguages == null) {
            getAllLanguages();
        }

        // Exact, case-sensitive match on Name; the schema makes Name UNIQUE, so there is at most
        // one hit.
        for (LanguageDBO langDBO : _alphabeticLanguages) {
            if (langDBO.getName().equals(languageName)) {
                return langDBO;
            }
        }

        return null;
    }

    /**
     * retrieve the Publisher object with the given publisher id<br>
     * will be cached for further use
     *
     * @param publisherId
     * @return PublisherDBO object
     */
    public PublisherDBO getPublisher(int publisherId) {
        if (_publishers == null) {
            // retrieve the publisher from db and cache them
            PublisherCursor publisherCursor = readAllPublisher(true);
            _publishers = new SparseArray<>(publisherCursor.getCount());

            do {
                PublisherDBO publisher = new PublisherDBO(publisherCursor);
                _publishers.put(publisher.getId(),publisher);
            } while (publisherCursor.moveToNext());
            publisherCursor.close();
        }

        // retrieve the publisher from cache
        return _publishers.get(publisherId);
    }

    /**
     * retrieve the default language object from the cache<br>
     * initialize cache if not done
     *
     * @return Language object or null on failure
     */
    public LanguageDBO getDefaultLanguage() {
        // Stays null while no congregation exists, and is looked up again on each call while the
        // language id cannot be resolved.
        if (_defaultLanguage == null && getCongregation() != null) {
            _defaultLanguage = getLanguage(getCongregation().getDefaultLanguageId());
        }
        return _defaultLanguage;
    }

    /**
     * retrieve the congregation object from the cache<br>
     * initialize cache if not done
     *
     * @return Congregation object or null on failure
     */
    public CongregationDBO getCongregation() {
        if (_congregation == null) {
            // readCongregation returns null for an empty table, and in that case nothing is
            // cached.
            CongregationCursor congCursor = readCongregation();

            if (congCursor == null) {
                return null;
            }

            // The DBO is built before the cursor is closed, so it must hold its own copies of the
            // row values.
            _congregation = new CongregationDBO(congCursor);
            congCursor.close();
        }

        return _congregation;
    }

    public PublisherCursor readAllPublisher(boolean includeDeleted) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;
        // The factory makes the query return a PublisherCursor, which is what allows the cast
        // below; the returned cursor is on its first row and the caller closes it.
        if(includeDeleted){
            cursor = db.rawQueryWithFactory(new PublisherCursor.Factory(), "SELECT * FROM Proclaimer ORDER BY Name, FirstName", null, "Proclaimer");
        } else {
            cursor = db.rawQueryWithFactory(new PublisherCursor.Factory(), "SELECT * FROM Proclaimer WHERE Deleted != 1 ORDER BY Name, FirstName", null, "Proclaimer");
        }

        cursor.moveToFirst();
        return (PublisherCursor) cursor;
    }

    public MagazineOrderCursor readOrdersForPublisher(int publisherId, boolean includeDefaultLanguage) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        if(includeDefaultLanguage){
            // Joined with Language only to sort by language name; an order whose language row is
            // gone is left out.
            cursor = db.rawQueryWithFactory(new MagazineOrderCursor.Factory(), "SELECT MagOrder.* FROM MagOrder, Language WHERE MagOrder.ProclaimerId = ? AND MagOrder.LanguageId = Language._id ORDER BY Language.Name", new String[]{Integer.toString(publisherId)}, "MagOrder");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            // Excluding the default language requires a congregation to exist.
            cursor = db.rawQueryWithFactory(new MagazineOrderCursor.Factory(), "SELECT MagOrder.* FROM MagOrder, Language WHERE MagOrder.ProclaimerId = ? AND MagOrder.LanguageId = Language._id AND Language._id != ? ORDER BY Language.Name",
                    new String[]{Integer.toString(publisherId), Integer.toString(congregationDBO.getDefaultLanguageId())}, "MagOrder");
        }

        cursor.moveToFirst();
        return (MagazineOrderCursor) cursor;
    }

    public MagazineOrderCursor readOrdersForLanguage(int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Sorted by publisher surname, then first name; the join drops orders whose publisher row
        // is gone, including publishers removed by cleanDeletedPublisher.
        Cursor cursor = db.rawQueryWithFactory(new MagazineOrderCursor.Factory(), "SELECT MagOrder.* FROM MagOrder, Proclaimer WHERE MagOrder.LanguageId = ? AND MagOrder.ProclaimerId = Proclaimer._id ORDER BY Proclaimer.Name, Proclaimer.FirstName",
                new String[]{Integer.toString(languageId)}, "MagOrder");

        cursor.moveToFirst();
        return (MagazineOrderCursor) cursor;
    }


    public MagazineOrderDBO readOrder(int languageId, int publisherId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQueryWithFactory(new MagazineOrderCursor.Factory(), "SELECT * FROM MagOrder WHERE LanguageId = ? AND ProclaimerId = ?",
                new String[]{Integer.toString(languageId), Integer.toString(publisherId)}, "MagOrder");

        // If several rows match, the first one returned is used; null when there is no order.
        if (cursor.moveToFirst()) {
            return new MagazineOrderDBO((MagazineOrderCursor) cursor);
        } else {
            return null;
        }
    }

    public LanguageCursor readAllLanguages() {
        SQLiteDatabase db = this.getReadableDatabase();

        // Name order is what the language caches and getAllLanguagesAsStringArray rely on.
        Cursor cursor = db.rawQueryWithFactory(new LanguageCursor.Factory(), "SELECT * FROM Language ORDER BY Name", null, "Language");

        cursor.moveToFirst();
        return (LanguageCursor) cursor;
    }

    public LanguageCursor readLanguagesToArrange(ShipmentDBO shipment, boolean showDefault) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        if(showDefault){
            // Lists languages that have a current order or an unshipped change and no units yet in
            // this shipment, sorted by ShortName. A language with no order left but an unshipped
            // reduction is therefore still offered.
            cursor = db.rawQueryWithFactory(new LanguageCursor.Factory(),
                    "SELECT * FROM Language WHERE (_id IN (SELECT LanguageId FROM MagOrder) OR _id IN (SELECT LanguageId FROM MagOrderChange WHERE ShippedDate IS NULL)) AND _id NOT IN (SELECT LanguageId FROM ShipmentUnit WHERE ShipmentID=?) ORDER BY ShortName",
                    new String[]{Integer.toString(shipment.getId())}, "Language");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = db.rawQueryWithFactory(new LanguageCursor.Factory(),
                    "SELECT * FROM Language WHERE (_id IN (SELECT LanguageId FROM MagOrder) OR _id IN (SELECT LanguageId FROM MagOrderChange WHERE ShippedDate IS NULL)) AND _id NOT IN (SELECT LanguageId FROM ShipmentUnit WHERE ShipmentID=?) AND _id != ? ORDER BY ShortName",
                    new String[]{Integer.toString(shipment.getId()), Integer.toString(congregationDBO.getDefaultLanguageId())}, "Language");
        }

        cursor.moveToFirst();
        return (LanguageCursor) cursor;
    }

    public ArrayList<LanguageDBO> readLanguagesAllreadyArranged(ShipmentDBO shipment) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<LanguageDBO> languages = new ArrayList<>();

        LanguageCursor langCursor = (LanguageCursor) db.rawQueryWithFactory(new LanguageCursor.Factory(), "SELECT * FROM Language WHERE _id IN (SELECT LanguageId FROM ShipmentUnit WHERE ShipmentID=?) ORDER BY ShortName", new String[]{Integer.toString(shipment.getId())}, "Language");

        if (langCursor.moveToFirst()) {
            do {
                // Resolved through the id cache, so the returned objects are the shared cached
                // instances.
                languages.add(getLanguage(langCursor.getId()));
            } while (langCursor.moveToNext());
        }
        langCursor.close();

        return languages;
    }

    public MagazineOrderSumCursor readMagOrderSum(boolean includeMainLanguage) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        if(includeMainLanguage){
            // One row per language with the totals of every publisher's order, sorted by language
            // name.
            cursor = db.rawQueryWithFactory(new MagazineOrderSumCursor.Factory(), "SELECT MagOrder.LanguageId, SUM(MagOrder.NoWt) AS SumWt, SUM(MagOrder.NoAwake) AS SumAwake, SUM(MagOrder.NoStudy) AS SumStudy, SUM(MagOrder.NoLarge) AS SumLarge, SUM(MagOrder.NoKm) AS SumKm FROM MagOrder, Language WHERE MagOrder.LanguageId = Language._id GROUP BY MagOrder.LanguageId ORDER BY Language.Name",
                    null, "MagOrder");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = db.rawQueryWithFactory(new MagazineOrderSumCursor.Factory(), "SELECT MagOrder.LanguageId, SUM(MagOrder.NoWt) AS SumWt, SUM(MagOrder.NoAwake) AS SumAwake, SUM(MagOrder.NoStudy) AS SumStudy, SUM(MagOrder.NoLarge) AS SumLarge, SUM(MagOrder.NoKm) AS SumKm FROM MagOrder, Language WHERE MagOrder.LanguageId = Language._id AND Language._id != ? GROUP BY MagOrder.LanguageId ORDER BY Language.Name",
                    new String[]{Integer.toString(congregationDBO.getDefaultLanguageId())}, "MagOrder");
        }

        cursor.moveToFirst();
        return (MagazineOrderSumCursor) cursor;
    }

    public MagazineOrderDBO readMagOrderSum(int languageId){
        SQLiteDatabase db = this.getReadableDatabase();

        // With no order for the language the GROUP BY yields no row, and an object built from the
        // language id alone is returned.
        Cursor cursor = db.rawQueryWithFactory(new MagazineOrderSumCursor.Factory(), "SELECT LanguageId, SUM(NoAwake) AS SumAwake, SUM(NoWt) AS SumWt, SUM(NoStudy) AS SumStudy, SUM(NoLarge) AS SumLarge, SUM(NoKm) AS SumKm FROM MagOrder WHERE LanguageId=? GROUP BY MagOrder.LanguageId", new String[]{Integer.toString(languageId)}, "MagOrder");

        cursor.moveToFirst();

        if(cursor.getCount() > 0){
            return new MagazineOrderDBO((MagazineOrderSumCursor) cursor);
        }

        return new MagazineOrderDBO(languageId);
    }

    public MagazineOrderDBO readMagOrderSum(int languageId, int publisherId) {
        // A positive id excludes that publisher from the totals: with A ordering 3 and B ordering
        // 2, excluding A gives 2. Zero or negative ids sum all orders.
        if (publisherId > 0) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQueryWithFactory(new MagazineOrderSumCursor.Factory(), "SELECT LanguageId, SUM(NoAwake) AS SumAwake, SUM(NoWt) AS SumWt, SUM(NoStudy) AS SumStudy, SUM(NoLarge) AS SumLarge, SUM(NoKm) AS SumKm FROM MagOrder WHERE LanguageId=? AND ProclaimerID!=? GROUP BY MagOrder.LanguageId",
                    new String[]{Integer.toString(languageId), Integer.toString(publisherId)}, "MagOrder");

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                return new MagazineOrderDBO((MagazineOrderSumCursor) cursor);
            }
        } else {
            return readMagOrderSum(languageId);
        }

        // Reached when only the excluded publisher has orders in this language.
        return new MagazineOrderDBO(languageId);
    }

    public MagazineOrderChangeCursor readSumOrderChanges(boolean includeMainLanguage) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        if(includeMainLanguage){
            // Per-language sums of the changes not yet ordered; e.g. changes of +2 and -1
            // Watchtower give NoWtDiff 1. Aliases reuse the column names so that a
            // MagazineOrderChangeCursor can read them.
            cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT LanguageId, SUM(NoAwakeOld) AS NoAwakeOld, SUM(NoWtOld) AS NoWtOld, SUM(NoStudyOld) AS NoStudyOld, SUM(NoLargeOld) AS NoLargeOld, SUM(NoKmOld) AS NoKmOld, SUM(NoAwakeDiff) AS NoAwakeDiff, SUM(NoWtDiff) AS NoWtDiff, SUM(NoStudyDiff) AS NoStudyDiff, SUM(NoLargeDiff) AS NoLargeDiff, SUM(NoKmDiff) AS NoKmDiff FROM MagOrderChange WHERE OrderedDate IS NULL GROUP BY LanguageId",
                    null, "MagOrderChange");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT LanguageId, SUM(NoAwakeOld) AS NoAwakeOld, SUM(NoWtOld) AS NoWtOld, SUM(NoStudyOld) AS NoStudyOld, SUM(NoLargeOld) AS NoLargeOld, SUM(NoKmOld) AS NoKmOld, SUM(NoAwakeDiff) AS NoAwakeDiff, SUM(NoWtDiff) AS NoWtDiff, SUM(NoStudyDiff) AS NoStudyDiff, SUM(NoLargeDiff) AS NoLargeDiff, SUM(NoKmDiff) AS NoKmDiff FROM MagOrderChange WHERE OrderedDate IS NULL AND LanguageId != ? GROUP BY LanguageId",
                    new String[]{Integer.toString(congregationDBO.getDefaultLanguageId())}, "MagOrderChange");
        }

        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }

    public MagazineOrderChangeCursor readOrderChanges(int languageId, MagazineType type) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        // Unshipped changes for one language with a nonzero difference in the chosen type.
        // Reductions sort first, then the most recently ordered; WATCHTOWER and any type without
        // its own case use the Watchtower columns.
        switch(type){
            case AWAKE:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoAwakeDiff != 0 ORDER BY NoAwakeDiff ASC, OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case STUDY:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoStudyDiff != 0 ORDER BY NoStudyDiff ASC, OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case LARGE:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoLargeDiff != 0 ORDER BY NoLargeDiff ASC, OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case KM:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoKmDiff != 0 ORDER BY NoKmDiff ASC, OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            default:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoWtDiff != 0 ORDER BY NoWtDiff ASC, OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;
        }

        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }


    public MagazineOrderChangeCursor readPositiveOrderChanges(int languageId, MagazineType type) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        // Only increases of the chosen type, newest OrderedDate first; the type switch falls back
        // to Watchtower as above.
        switch(type){
            case AWAKE:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoAwakeDiff > 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case STUDY:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoStudyDiff > 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case LARGE:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoLargeDiff > 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case KM:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoKmDiff > 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            default:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoWtDiff > 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;
        }

        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }

    public MagazineOrderChangeCursor readNegativeOrderChanges(int languageId, MagazineType type) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        // Only decreases of the chosen type, newest OrderedDate first; the type switch falls back
        // to Watchtower as above.
        switch(type){
            case AWAKE:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoAwakeDiff < 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case STUDY:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoStudyDiff < 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case LARGE:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoLargeDiff < 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            case KM:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoKmDiff < 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;

            default:
                cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ShippedDate IS NULL AND LanguageId=? AND NoWtDiff < 0 ORDER BY OrderedDate DESC",
                        new String[]{Integer.toString(languageId)}, "MagOrderChange");
                break;
        }

        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }

    public MagazineOrderChangeCursor readUnOrderdChangesSum(int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // With no unordered change for the language the GROUP BY yields an empty cursor rather
        // than a row of nulls.
        Cursor cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT SUM(NoAwakeOld) AS NoAwakeOld, SUM(NoWtOld) AS NoWtOld, SUM(NoStudyOld) AS NoStudyOld, SUM(NoLargeOld) AS NoLargeOld, SUM(NoKmOld) AS NoKmOld, SUM(NoAwakeDiff) AS NoAwakeDiff, SUM(NoWtDiff) AS NoWtDiff, SUM(NoStudyDiff) AS NoStudyDiff, SUM(NoLargeDiff) AS NoLargeDiff, SUM(NoKmDiff) AS NoKmDiff FROM MagOrderChange WHERE OrderedDate IS NULL AND LanguageId=? GROUP BY LanguageId",
                new String[]{Integer.toString(languageId)}, "MagOrderChange");
        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }

    public MagazineOrderChangeCursor readOrderChangesForPublisher(int publisherId, boolean includeMainLanguage) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;
        // The publisher's whole change history, shipped or not, with the newest request first.
        if(includeMainLanguage){
            cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ProclaimerID=? ORDER BY RequestDate DESC",
                    new String[]{Integer.toString(publisherId)}, "MagOrderChange");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ProclaimerID=? AND LanguageID != ? ORDER BY RequestDate DESC",
                    new String[]{Integer.toString(publisherId), Integer.toString(congregationDBO.getDefaultLanguageId())}, "MagOrderChange");
        }

        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }

    public MagazineOrderChangeData readOrderChangesForPublisher(int publisherId, int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;
        // Only the newest unshipped change is turned into data; the cursor is closed on both
        // paths.
        cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE ProclaimerID=? AND LanguageID = ? AND ShippedDate IS NULL ORDER BY RequestDate DESC",
                    new String[]{Integer.toString(publisherId), Integer.toString(languageId)}, "MagOrderChange");

        if (cursor.moveToFirst()) {
            MagazineOrderChangeData data = new MagazineOrderChangeData((MagazineOrderChangeCursor) cursor);
            cursor.close();
            return data;
        } else {
            cursor.close();
            return null;
        }
    }

    public MagazineOrderChangeCursor readUnshippedOrderChanges(){
        SQLiteDatabase db = this.getReadableDatabase();

        // Changes already sent in an order whose shipment has not been recorded yet.
        Cursor cursor = db.rawQueryWithFactory(new MagazineOrderChangeCursor.Factory(), "SELECT * FROM MagOrderChange WHERE OrderedDate IS NOT NULL AND ShippedDate IS NULL",
                null, "MagOrderChange");

        cursor.moveToFirst();
        return (MagazineOrderChangeCursor) cursor;
    }

    public ShipmentCursor readAllShipments() {
        SQLiteDatabase db = this.getReadableDatabase();

        // No ORDER BY, so rows come in whatever order SQLite returns them.
        Cursor cursor = db.rawQueryWithFactory(new ShipmentCursor.Factory(), "SELECT * FROM Shipment", null, "Shipment");

        cursor.moveToFirst();
        return (ShipmentCursor) cursor;
    }

    public ShipmentCursor readAllShipments(int publisherId, boolean includeMainLanguage){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        if(includeMainLanguage){
            // Shipments holding at least one unit for the publisher, newest Date first.
            cursor = db.rawQueryWithFactory(new ShipmentCursor.Factory(), "SELECT * FROM Shipment WHERE _id IN (SELECT ShipmentID FROM ShipmentUnit WHERE ProclaimerID=?) ORDER BY Date DESC",
                    new String[]{Integer.toString(publisherId)}, "Shipment");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = db.rawQueryWithFactory(new ShipmentCursor.Factory(), "SELECT * FROM Shipment WHERE _id IN (SELECT ShipmentID FROM ShipmentUnit WHERE ProclaimerID=? AND LanguageID != ?) ORDER BY Date DESC",
                    new String[]{Integer.toString(publisherId), Integer.toString(congregationDBO.getDefaultLanguageId())}, "Shipment");
        }

        cursor.moveToFirst();
        return (ShipmentCursor) cursor;
    }


    public ShipmentUnitCursor readShipmentUnits(int shipmentId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Returned on its first row; callers test emptiness by moving to the first row again.
        Cursor cursor = db.rawQueryWithFactory(new ShipmentUnitCursor.Factory(), "SELECT * FROM ShipmentUnit WHERE ShipmentID=?", new String[]{Integer.toString(shipmentId)}, "ShipmentUnit");

        cursor.moveToFirst();
        return (ShipmentUnitCursor) cursor;
    }

    /**
     * returns all ShipmentEntries containing MagType PAIR
     *
     * @param shipmentId
     * @return
     */
    public ShipmentUnitCursor readShipmentUnitsOldPair(int shipmentId){
        SQLiteDatabase db = this.getReadableDatabase();

        // Source rows for checkOldPairEntries, matched on the exact MagType text.
        Cursor cursor = db.rawQueryWithFactory(new ShipmentUnitCursor.Factory(), "SELECT * FROM ShipmentUnit WHERE ShipmentID=? AND MagType='PAIR'",
                new String[]{Integer.toString(shipmentId)}, "ShipmentUnit");

        cursor.moveToFirst();
        return (ShipmentUnitCursor) cursor;
    }

    public Collection<ShipmentDiffData> readShipmentUnitDiffSum(boolean includeMainLanguage) {
        HashMap<LanguageDBO, ShipmentDiffData> sumCache = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();

        ShipmentUnitDiffSumCursor cursor;
        if(includeMainLanguage){
            // Takes units with a nonzero difference from finished shipments flagged HasDiff and
            // not yet checked, skipping any language that still has an unordered change. Rows are
            // grouped per language, type and issue, then merged below into one ShipmentDiffData
            // per language.
            cursor = (ShipmentUnitDiffSumCursor) db.rawQueryWithFactory(new ShipmentUnitDiffSumCursor.Factory(),
                    "SELECT LanguageId, MagType, Issue, SUM(Count) AS CountSum, SUM(Difference) AS DifferenceSum FROM ShipmentUnit WHERE Difference!=0 AND ShipmentID IN (SELECT _id FROM Shipment WHERE IsFinished=1 AND HasDiff=1 AND IsDiffChecked=0) AND LanguageID NOT IN (SELECT LanguageID FROM MagOrderChange WHERE OrderedDate IS NULL) GROUP BY LanguageId, MagType, Issue",
                    null, "ShipmentUnit");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = (ShipmentUnitDiffSumCursor) db.rawQueryWithFactory(new ShipmentUnitDiffSumCursor.Factory(),
                    "SELECT LanguageId, MagType, Issue, SUM(Count) AS CountSum, SUM(Difference) AS DifferenceSum FROM ShipmentUnit WHERE Difference!=0 AND LanguageId != ? AND ShipmentID IN (SELECT _id FROM Shipment WHERE IsFinished=1 AND HasDiff=1 AND IsDiffChecked=0) AND LanguageID NOT IN (SELECT LanguageID FROM MagOrderChange WHERE OrderedDate IS NULL) GROUP BY LanguageId, MagType, Issue",
                    new String[]{Integer.toString(congregationDBO.getDefaultLanguageId())}, "ShipmentUnit");
        }

        if(cursor.moveToFirst()){
            do{
                // Languages are grouped by id, as LanguageDBO's equals and hashCode compare it.
                LanguageDBO language = getLanguage(cursor.getLanguageId());
                // First group for a language creates its entry and later groups are added into it.
                ShipmentDiffData diffData = sumCache.get(language);

                if(diffData == null){
                    sumCache.put(language, new ShipmentDiffData(cursor));
                } else {
                    diffData.addShipmentUnitDiffSum(cursor);
                }

            } while (cursor.moveToNext());
        }

        // HashMap values come in no defined order, not sorted by language.
        return sumCache.values();
    }

    public ShipmentUnitCursor readShipmentUnits(int shipmentId, int publisherId, boolean includeMainLanguage){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        if(includeMainLanguage){
            // Units of one shipment for one publisher, joined with Language only to sort them by
            // language name.
            cursor = db.rawQueryWithFactory(new ShipmentUnitCursor.Factory(),
                    "SELECT ShipmentUnit.* FROM ShipmentUnit, Language WHERE ShipmentUnit.LanguageId = Language._id AND ShipmentUnit.ShipmentID=? AND ShipmentUnit.ProclaimerID=? ORDER BY Language.Name",
                    new String[]{Integer.toString(shipmentId), Integer.toString(publisherId)}, "ShipmentUnit");
        } else {
            CongregationDBO congregationDBO = getCongregation();
            cursor = db.rawQueryWithFactory(new ShipmentUnitCursor.Factory(),
                    "SELECT ShipmentUnit.* FROM ShipmentUnit, Language WHERE ShipmentUnit.LanguageId = Language._id AND ShipmentUnit.ShipmentID=? AND ShipmentUnit.ProclaimerID=? AND ShipmentUnit.LanguageId !=? ORDER BY Language.Name",
                    new String[]{Integer.toString(shipmentId), Integer.toString(publisherId), Integer.toString(congregationDBO.getDefaultLanguageId())}, "ShipmentUnit");
        }

        cursor.moveToFirst();
        return (ShipmentUnitCursor) cursor;
    }

    public ShipmentDBO getLastShipment(int languageId){
        // The newest finished shipment holding any unit of the language, or null.
        Cursor cursor = getReadableDatabase().rawQueryWithFactory(new ShipmentCursor.Factory(),
                "SELECT * FROM Shipment WHERE IsFinished = 1 AND _id IN (SELECT ShipmentID FROM ShipmentUnit WHERE LanguageID = ?) ORDER BY Date DESC",
                new String[]{Integer.toString(languageId)}, "Shipment");

        if(cursor.moveToFirst()){
            return new ShipmentDBO((ShipmentCursor) cursor);
        }

        return null;
    }

    /**
     * get the current unfinished shipment or creating a new one
     *
     * @return
     */
    public ShipmentDBO getOpenOrNewShipment(){
        // The first unfinished shipment found is reused; with none, a new object is saved so it
        // gets an id.
        Cursor cursor = getReadableDatabase().rawQueryWithFactory(new ShipmentCursor.Factory(), "SELECT * FROM Shipment WHERE IsFinished = 0",
                null, "Shipment");

        if(cursor.moveToFirst()){
            ShipmentDBO shipment = new ShipmentDBO((ShipmentCursor) cursor);
            cursor.close();
            // check if shipment is empty -> set new date
            ShipmentUnitCursor unitCursor = readShipmentUnits(shipment.getId());
            if(!unitCursor.moveToFirst()){
                // The new date stays in the returned object only; the row keeps its old Date until
                // updateShipment writes it.
                shipment.resetDate();
            }
            unitCursor.close();

            return shipment;
        } else {
            cursor.close();
            ShipmentDBO shipment = new ShipmentDBO();
            addShipment(shipment);

            return shipment;
        }
    }

    /**
     * get shipment from current day
     *
     * @return
     */
    public ShipmentDBO getShipmentFromToday(){
        SQLiteDatabase db = this.getReadableDatabase();
        ShipmentDBO currentTemplateShipment = new ShipmentDBO();

        // Matches Date exactly against the date of a freshly built ShipmentDBO, so a row is found
        // only when the two values are equal to the millisecond.
        Cursor cursor = db.rawQueryWithFactory(new ShipmentCursor.Factory(), "SELECT * FROM Shipment WHERE Date = ?",
                new String[]{Long.toString(currentTemplateShipment.getDate().getTime())}, "Shipment");

        if(cursor.moveToFirst()){
            ShipmentDBO todayShipment = new ShipmentDBO((ShipmentCursor) cursor);
            // check if shipment is empty
            ShipmentUnitCursor unitCursor = readShipmentUnits(todayShipment.getId());

            if(!unitCursor.moveToFirst()){
                todayShipment.resetDate();
            }

            return todayShipment;

        }

        return null;
    }

    public int getLastShipedIssue(int languageId, MagazineType type) {
        // Highest issue shipped for the language and type, or -1 when none. LIKE without wildcards
        // acts as an equality test that ignores ASCII case.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT Issue FROM ShipmentUnit WHERE LanguageID = ? AND MagType LIKE ? ORDER BY Issue DESC",
                new String[]{Integer.toString(languageId), type.toString()});

        if (cursor.moveToFirst()) {
            int issue = cursor.getInt(cursor.getColumnIndexOrThrow("Issue"));
            cursor.close();
            return issue;
        } else {
            cursor.close();
            return -1;
        }
    }

    public int getShipmentCount(int languageId, int issue, MagazineType type){
        // An aggregate without GROUP BY returns one row even when nothing matches, with SUM being
        // NULL in that case.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(Count) AS Sum FROM ShipmentUnit WHERE LanguageID = ? AND Issue = ? AND MagType LIKE ?",
                new String[]{Integer.toString(languageId), Integer.toString(issue), type.toString()});

        if (cursor.moveToFirst()) {
            int sum = cursor.getInt(cursor.getColumnIndexOrThrow("Sum"));
            cursor.close();
            return sum;
        } else {
            cursor.close();
            return 0;
        }

    }

    public int getLastShipmentCount(int languageId, int publisherId, MagazineType magazineType){
        // Count from the unit with the highest ShipmentID, the most recently inserted shipment;
        // zero when the publisher never received this type in this language.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT Count FROM ShipmentUnit WHERE LanguageID = ? AND ProclaimerID = ? AND MagType LIKE ? ORDER BY ShipmentID DESC",
                new String[]{Integer.toString(languageId), Integer.toString(publisherId), magazineType.toString()});

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));
            cursor.close();
            return count;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * check if the last two shipments contain no order of the given language, proclaimer and type
     *
     * @param languageId
     * @param publisherId
     * @param magazineType
     * @return
     */
    public boolean gotNoRecentShipment(int languageId, int publisherId, MagazineType magazineType){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        int lastIssue = getLastShipedIssue(languageId, magazineType);

        // With a known last issue, the publisher counts as recently served when a unit of that
        // issue exists for it. Otherwise the two shipments with the highest ids are checked. The
        // result is true when no matching unit is found.
        if(lastIssue != -1){
            // test last shipment
            cursor = db.rawQuery("SELECT Count FROM ShipmentUnit WHERE LanguageID = ? AND ProclaimerID = ? AND MagType LIKE ? AND Issue = ? ",
                    new String[]{Integer.toString(languageId), Integer.toString(publisherId), magazineType.toString(), Integer.toString(lastIssue)});

        } else {
            // test 2 last shipments
            cursor = db.rawQuery("SELECT Count FROM ShipmentUnit WHERE LanguageID = ? AND ProclaimerID = ? AND MagType LIKE ? AND ShipmentID IN (SELECT _id FROM Shipment ORDER BY _id DESC LIMIT 2)",
                    new String[]{Integer.toString(languageId), Integer.toString(publisherId), magazineType.toString()});
        }

        return !cursor.moveToFirst();
    }

    public boolean hasLastShipmentDiffs(int publisherId, int languageId){
        SQLiteDatabase db = this.getReadableDatabase();

        // Looks only at the newest finished shipment holding the language; false when there is
        // none.
        ShipmentDBO last = getLastShipment(languageId);
        if(last != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM ShipmentUnit WHERE ShipmentID = ? AND ProclaimerID = ? AND LanguageID = ? AND Difference != 0",
                    new String[]{Integer.toString(last.getId()), Integer.toString(publisherId), Integer.toString(languageId)});

            // True as soon as one unit of this publisher and language in that shipment has a
            // nonzero difference.
            return cursor.moveToFirst();
        }

        return false;
    }

    /**
     * Removes every instance of Congregation, Publisher, Language, ...
     */
    public void clearAllCaches() {
        // Every getter rebuilds its cache from the database on its next call.
        _congregation = null;
        _defaultLanguage = null;
        _languages = null;
        _alphabeticLanguages = null;
        _publishers = null;
    }

    /**
     * Removes every instance of Language
     */
    public void resetLanguageCache() {
        // Leaves _congregation untouched.
        _defaultLanguage = null;
        // Both language caches and the default language are cleared together so that they cannot
        // disagree.
        _languages = null;
        _alphabeticLanguages = null;
    }

    /**
     * add the new publisher to the publisher cache if cache is initialized
     *
     * @param publisher
     */
    public void addPublisherToCache(PublisherDBO publisher) {
        // While the cache is unbuilt nothing is stored, since the first getPublisher loads every
        // row anyway.
        if (_publishers != null) {
            // add to cache if cache is initialized
            _publishers.put(publisher.getId(), publisher);
        }

    }

    /**
     * retrieve an internationalized string
     *
     * @param id Id of the given String
     * @return Internalized String
     */
    public String getResourceString(int id) {
        // Looks the id up in the resources of the context kept from the first getInstance call.
        return _context.getResources().getString(id);
    }

    /**
     * deletes the oldest entries while more than 10 entries are in the DB for the given publisher
     */
    private void deleteOldOrderChanges(int publisherId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Counts every change row of the publisher, shipped or not, against MAX_ORDER_CHANGES.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS Count FROM MagOrderChange WHERE ProclaimerID=?",
                new String[]{Integer.toString(publisherId)});

        if (cursor.moveToFirst()) {

            int count = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));

            // The loop runs count minus MAX_ORDER_CHANGES times and each pass deletes at most one
            // row, whether or not it finds one. For example, MAX_ORDER_CHANGES + 2 rows give two
            // passes. Each pass removes the oldest shipped change, and unshipped changes are never
            // chosen.
            while (count > MAX_ORDER_CHANGES) {
                // we have more then 10 entries for the proclaimer -> delete oldest

                cursor.close();
                // The subquery finds the earliest RequestDate among shipped rows; the outer query
                // then takes rows of the publisher with that date, and only the first is deleted.
                cursor = db.rawQuery("SELECT _id FROM MagOrderChange WHERE ProclaimerID=? AND RequestDate IN (SELECT MIN(RequestDate) FROM MagOrderChange WHERE ShippedDate NOT NULL AND ProclaimerID=?)",
                        new String[]{Integer.toString(publisherId), Integer.toString(publisherId)});

                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                    try {
                        this.getWritableDatabase().delete("MagOrderChange", "_id=?", new String[]{Integer.toString(id)});
                    } catch (Exception ex) {
                        Log.e("DBHelper", ex.getMessage());
                    }
                }

                // Decrements even when no shipped row was found, so the loop always ends.
                count--;
            }
        }
        cursor.close();
    }

    /**
     * Checks if the publisher orders only from the default language
     *
     * @param publisherId
     * @return true if only the default language will orderd
     */
    private boolean hasOnlyMainLanguageOrders(int publisherId) {
        MagazineOrderCursor cursor = readOrdersForPublisher(publisherId, false);
        // An empty non-default-language result means every order, if any, is in the default
        // language.
        boolean onlyMain = !cursor.moveToFirst();
        cursor.close();
        return onlyMain;
    }

    /**
     * read the Congregation from database
     *
     * @return Cursor pointing to the first entry or null if no data
     */
    private CongregationCursor readCongregation() {
        SQLiteDatabase db = this.getReadableDatabase();

        // Several rows are possible, but only the first by Name is ever used as the congregation.
        Cursor cursor = db.rawQueryWithFactory(new CongregationCursor.Factory(), "SELECT * FROM Congregation ORDER BY Name", null, "Congregation");

        if (cursor.moveToFirst()) {
            return (CongregationCursor) cursor;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * will create and initialise all tables needed
     *
     * @param db Database handler pointing to the database
     */
    private void createTables(SQLiteDatabase db) {
        // Builds the seven tables. The REFERENCES clauses are only declared, because SQLite
        // enforces foreign keys only when they are switched on, and nothing here does that.
        Log.i("CreateDB", "Create the DB...");

        String createString;

        // create table Language
        createString = "CREATE TABLE Language (_id INTEGER PRIMARY KEY, Name TEXT UNIQUE, ShortName TEXT, IsPair INTEGER, ChangeDate INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table Language created");

        // create table Congregation
        createString = "CREATE TABLE Congregation (_id INTEGER PRIMARY KEY, Name TEXT UNIQUE, LanguageID INTEGER REFERENCES Language(_id), ChangeDate INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table Congregation created");

        // create table Proclaimer
        createString = "CREATE TABLE Proclaimer (_id INTEGER PRIMARY KEY, FirstName TEXT, Name TEXT, CongregationID INTEGER REFERENCES Congregation(_id), Deleted INTEGER, ChangeDate INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table Proclaimer created");

        // create tables MagOrder
        createString = "CREATE TABLE MagOrder (_id INTEGER PRIMARY KEY, LanguageID INTEGER REFERENCES Language(_id), ProclaimerID INTEGER REFERENCES Proclaimer(_id), NoWt INTEGER, NoAwake INTEGER, NoStudy INTEGER, NoLarge INTEGER, NoKm INTEGER, ChangeDate INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table MagOrder created");

        // create tables MagOrderChange
        createString = "CREATE TABLE MagOrderChange (_id INTEGER PRIMARY KEY, LanguageID INTEGER REFERENCES Language(_id), ProclaimerID INTEGER REFERENCES Proclaimer(_id), NoWtOld INTEGER, NoAwakeOld INTEGER, NoStudyOld INTEGER, NoLargeOld INTEGER, NoKmOld INTEGER, NoWtDiff INTEGER, NoAwakeDiff INTEGER, NoStudyDiff INTEGER, NoLargeDiff INTEGER, NoKmDiff INTEGER, RequestDate INTEGER, OrderedDate INTEGER, ShippedDate INTEGER, ChangeDate INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table MagOrderChange created");

        // create table Shipment
        createString = "CREATE TABLE Shipment (_id INTEGER PRIMARY KEY, Date INTEGER, IsFinished INTEGER, HasDiff INTEGER, IsDiffChecked INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table Shipment created");

        // create table ShipmentUnit
        createString = "CREATE TABLE ShipmentUnit (_id INTEGER PRIMARY KEY, ShipmentID INTEGER REFERENCES Shipment(_id), LanguageID INTEGER REFERENCES Language(_id), ProclaimerID INTEGER REFERENCES Proclaimer(_id), Count INTEGER, Difference INTEGER, MagType TEXT, Issue INTEGER);";
        db.execSQL(createString);
        Log.i("CreateDB", "Table ShipmentUnit created");
    }

    /**
     * update db version 10 to 11<br>
     * update Language table <br>
     * update MagOrder table <br>
     * update MagOrderChange table <br>
     *
     * @param db Database handler pointing to the database
     */
    private void updateDb10to11(SQLiteDatabase db) {
        Log.i("UpdateDB", "Update DB from 10 to 11 ...");

        // DEFAULT 0 gives rows that already exist a zero in each added column, so old orders read
        // zero for the new types.
        db.execSQL("ALTER TABLE Language ADD COLUMN HasCd INTEGER DEFAULT 0");

        Log.i("UpdateDB", "Table Language updated");

        db.execSQL("ALTER TABLE MagOrder ADD COLUMN NoCdw INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE MagOrder ADD COLUMN NoCdg INTEGER DEFAULT 0");
        // NoKm is added here because the order methods write it and createTables already declares
        // it for new databases.
        db.execSQL("ALTER TABLE MagOrder ADD COLUMN NoKm INTEGER DEFAULT 0");

        Log.i("UpdateDB", "Table MagOrder updated");

        db.execSQL("ALTER TABLE MagOrderChange ADD COLUMN NoCdwOld INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE MagOrderChange ADD COLUMN NoCdgOld INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE MagOrderChange ADD COLUMN NoKmOld INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE MagOrderChange ADD COLUMN NoCdwDiff INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE MagOrderChange ADD COLUMN NoCdgDiff INTEGER DEFAULT 0");
        // Old and Diff columns are added in pairs so that change rows keep their
        // before-and-difference shape.
        db.execSQL("ALTER TABLE MagOrderChange ADD COLUMN NoKmDiff INTEGER DEFAULT 0");

        Log.i("UpdateDB", "Table MagOrderChange updated");
    }

}

/*
 * Drives the launcher's publisher list and the publisher detail screen under Robolectric the way a
 * user does, and checks both the shown rows and dialogs and what the database then holds. Each
 * test first calls setUp for a returning user's launcher with the congregation "North" and English
 * as its only language, then seeds publishers, orders and shipments straight through DBHelper and
 * calls reloadList so the list picks them up. The helpers group, child and text build rows from
 * the list's PublisherModel adapter, while fragmentDialog and latestDialog reach whatever dialog
 * the last click opened. The spinner property is set before each test and cleared after it.
 */
package ch.privinor.magazinemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.MagazineOrderChangeData;
import ch.privinor.magazinemanager.db.MagazineOrderDBO;
import ch.privinor.magazinemanager.db.MagazineShipmentDBO;
import ch.privinor.magazinemanager.db.ShipmentDBO;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderChangeCursor;
import ch.privinor.magazinemanager.db.cursors.PublisherCursor;
import ch.privinor.magazinemanager.gui.MainActivity;
import ch.privinor.magazinemanager.gui.PublisherDetailActivity;
import ch.privinor.magazinemanager.model.MagazineType;
import ch.privinor.magazinemanager.model.PublisherModel;

/** Jobs 2 to 6: publisher list, add publisher, add / edit / delete order, publisher details. */
public class PublisherJobsTest extends AppTestBase {
    /**
     * The launcher that setUp starts; every list helper reads from it, so setUp must run first in
     * each test.
     */
    private MainActivity main;
    /**
     * The DBHelper singleton of this test's application; resetApp in the base class drops it
     * before each test, so seeded rows never cross tests.
     */
    private DBHelper db;
    /**
     * Id of the default language, read right after startSetUp created English as the
     * congregation's language; orders and shipments seeded in English use it.
     */
    private int english;

    /**
     * Robolectric's spinner shadow calls onItemSelected inside setSelection; a device calls it
     * after the next layout. OrderDialog sets the selection before it fills its fields, as a
     * device allows, so the spinner keeps the device's behaviour here.
     */
    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Clearing the property hands later test classes in the same JVM back Robolectric's own
     * spinner shadow.
     */
    @After
    public void shadowSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void setUp() {
        main = startSetUp("North", "English", true);
        db = DBHelper.getInstance(main);
        english = db.getDefaultLanguage().getId();
    }

    /** Settings and back: the list reloads as it does after the settings screen. */
    private void reloadList() {
        // Opening settings starts an activity for result; handing the launcher RESULT_CANCELED for
        // that same intent runs its result handling, which the tests rely on to rebuild the list
        // from the database.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
    }

    private ExpandableListView list() {
        return (ExpandableListView) main.findViewById(R.id.listViewPublishers);
    }

    private PublisherModel model() {
        // Read from the list each time, so after a reload this returns the adapter that is set
        // now.
        return (PublisherModel) list().getExpandableListAdapter();
    }

    private View group(int g) {
        // With no row to reuse, the adapter inflates a fresh view on each call; after a change
        // call group or child again instead of keeping an old row.
        return model().getGroupView(g, true, null, list());
    }

    private View child(int g, int c) {
        return model().getChildView(g, c, false, null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AlertDialog fragmentDialog(String tag) {
        // Idling first lets the pending fragment transaction and the dialog's show run; the
        // fragment is found by its tag, "addOrder" or "editOrder" in these tests.
        idle();
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String title(AlertDialog d) {
        // AlertDialog has no getter for its title, so the shadow's recorded title is read.
        return shadowOf(d).getTitle().toString();
    }

    /**
     * setText fires the field's text watchers, which is how the add-publisher test sees the OK
     * button switch on and off.
     */
    private static void set(AlertDialog d, int id, String value) {
        ((EditText) d.findViewById(id)).setText(value);
    }

    private static String field(AlertDialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    /** Records a shipment of WT in issue 24 03 with one unit (count, difference). */
    private void ship(int language, int publisher, int count, int diff, boolean finished) {
        // The shipment row is stored first so that addShipments can tie the unit to it; 2403 is
        // the issue the details screen shows as "24 03".
        ShipmentDBO shipment = new ShipmentDBO();
        shipment.setFinished(finished);
        db.addShipment(shipment);
        MagazineShipmentDBO unit = new MagazineShipmentDBO(language, publisher);
        unit.setNoWt(count);
        // The difference is added to the Watchtower count only; the list test passes -1 here for
        // its finished German shipment.
        unit.incNoDiff(MagazineType.WATCHTOWER, diff);
        ArrayList<MagazineShipmentDBO> units = new ArrayList<>();
        units.add(unit);
        db.addShipments(shipment, 2403, units);
    }

    private MagazineOrderChangeData newestChange(int publisherId) {
        // The data object is built from the cursor as returned; the tests use it to read the
        // change a dialog has just recorded.
        MagazineOrderChangeCursor c = db.readOrderChangesForPublisher(publisherId, true);
        return new MagazineOrderChangeData(c);
    }

    @Test
    public void listShowsPublishersWithOrdersPerLanguageAndKmPerSetting() {
        setUp();
        int german = db.addLanguage("German", "G", false);
        int smith = (int) db.addPublisher("John", "Smith", 1);
        db.addPublisher("Ann", "Brown", 1);
        // The counts after the language are Wt 2, Awake 3, Study 1, Large 0 and Km 4, as the row
        // checks below read them back.
        db.addMagOrder(smith, db.getLanguage(english), 2, 3, 1, 0, 4);
        db.addMagOrder(smith, db.getLanguage(german), 5, 7, 0, 1, 0);
        ship(german, smith, 5, -1, true);
        reloadList();

        // Groups follow the surname, so Brown comes first though added second, and she is listed
        // with zero children although she has no order.
        assertEquals(2, model().getGroupCount());
        assertEquals("Brown, Ann", text(group(0), R.id.textView));
        assertEquals("Smith, John", text(group(1), R.id.textView));
        assertEquals(0, model().getChildrenCount(0));
        assertEquals(2, model().getChildrenCount(1));

        View en = child(1, 0);
        assertEquals("English", text(en, R.id.textViewLanguage));
        assertEquals(Color.BLACK, ((TextView) en.findViewById(R.id.textViewLanguage)).getCurrentTextColor());
        assertEquals("2", text(en, R.id.textViewWt));
        assertEquals("3", text(en, R.id.textViewAwake));
        assertEquals("1", text(en, R.id.textViewStudy));
        assertEquals("0", text(en, R.id.textViewLarge));
        assertEquals(View.GONE, en.findViewById(R.id.textViewKm).getVisibility());
        assertEquals(View.GONE, group(1).findViewById(R.id.textViewKm).getVisibility());
        View de = child(1, 1);
        assertEquals("German", text(de, R.id.textViewLanguage));
        // English is black and German red; of the two, only German has a shipment here, finished
        // with a difference of -1.
        assertEquals(Color.RED, ((TextView) de.findViewById(R.id.textViewLanguage)).getCurrentTextColor());
        assertEquals("5", text(de, R.id.textViewWt));
        // German was added without Awake, so its Awake cell shows "-" instead of the stored 7.
        assertEquals("-", text(de, R.id.textViewAwake));
        assertEquals("1", text(de, R.id.textViewLarge));

        // Setting the preference alone changes no row; only after reloadList does the KM column
        // show 4 in the order row and also appear in the group header.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("settings_manage_km", true).apply();
        reloadList();
        en = child(1, 0);
        assertEquals(View.VISIBLE, en.findViewById(R.id.textViewKm).getVisibility());
        assertEquals("4", text(en, R.id.textViewKm));
        assertEquals(View.VISIBLE, group(1).findViewById(R.id.textViewKm).getVisibility());
    }

    @Test
    public void addPublisherNeedsBothNamesThenOpensOrderForMainLanguage() {
        setUp();
        shadowOf(main).clickMenuItem(R.id.menu_addPublisher);
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.title_addPublisher), title(dialog));
        // OK starts disabled and stays enabled only while both first name and surname are
        // non-empty; emptying either turns it off again.
        assertFalse(dialog.getButton(OK).isEnabled());
        set(dialog, R.id.editTextFirstName, "Jane");
        assertFalse(dialog.getButton(OK).isEnabled());
        set(dialog, R.id.editTextName, "Doe");
        assertTrue(dialog.getButton(OK).isEnabled());
        set(dialog, R.id.editTextFirstName, "");
        assertFalse(dialog.getButton(OK).isEnabled());
        set(dialog, R.id.editTextFirstName, "Jane");
        click(dialog, OK);

        // The new publisher is in the list without a reload, and OK chains straight into the
        // add-order dialog with the main language preselected.
        assertEquals(1, model().getGroupCount());
        assertEquals("Doe, Jane", text(group(0), R.id.textView));
        AlertDialog order = fragmentDialog("addOrder");
        assertEquals(main.getString(R.string.title_addOrder), title(order));
        assertEquals("English", ((Spinner) order.findViewById(R.id.spinnerLanguage)).getSelectedItem().toString());
        click(order, OK);

        // The group id is used as the publisher's database id to read back the order.
        int doe = (int) model().getGroupId(0);
        MagazineOrderDBO stored = db.readOrder(english, doe);
        assertNotNull(stored);
        // Confirming untouched stores Wt 1, Awake 1 and Study 1, the dialog's starting counts for
        // a language with Awake.
        assertEquals(1, stored.getNoWt());
        assertEquals(1, stored.getNoAwake());
        assertEquals(1, stored.getNoStudy());
        assertEquals(1, model().getChildrenCount(0));
        assertEquals("English", text(child(0, 0), R.id.textViewLanguage));
    }

    @Test
    public void addOrderOffersNewLanguagesWarnsAt31AndAsksForLanguageWhenNoneLeft() {
        setUp();
        int german = db.addLanguage("German", "G", false);
        int smith = (int) db.addPublisher("John", "Smith", 1);
        int other = (int) db.addPublisher("Ann", "Brown", 1);
        // Smith already orders English, so adding a language can offer only German; Brown's 29
        // German Wt are counted towards the limit the warning below checks.
        db.addMagOrder(smith, db.getLanguage(english), 1, 1, 1, 0, 0);
        db.addMagOrder(other, db.getLanguage(german), 29, 0, 0, 0, 0);
        reloadList();

        click(group(1).findViewById(R.id.imageAddLanguage));
        AlertDialog order = fragmentDialog("addOrder");
        assertEquals(main.getString(R.string.title_addOrder), title(order));
        Spinner spinner = (Spinner) order.findViewById(R.id.spinnerLanguage);
        // The spinner lists German alone and has it selected; German has no Awake, so the Awake
        // row is hidden.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("German", spinner.getSelectedItem().toString());
        assertEquals(View.GONE, order.findViewById(R.id.layoutAwake).getVisibility());

        // Large starts at 0 and decrementing stops there.
        click(order.findViewById(R.id.buttonDecLarge));
        assertEquals("0", field(order, R.id.editTextLarge));
        click(order.findViewById(R.id.buttonIncLarge));
        assertEquals("1", field(order, R.id.editTextLarge));
        set(order, R.id.editTextStudy, ""); // an emptied count counts as 0
        // Decrementing an emptied field leaves 0, so the increment after it yields 1.
        click(order.findViewById(R.id.buttonDecStudy));
        click(order.findViewById(R.id.buttonIncStudy));
        assertEquals("1", field(order, R.id.editTextStudy));
        set(order, R.id.editTextStudy, "");
        // Emptying a field opens no dialog; checking that the order dialog is still the latest
        // proves the warning below comes from the Wt click.
        assertEquals(order, latestDialog());
        click(order.findViewById(R.id.buttonIncWt)); // 29 + 2 = 31
        // Wt starts at 1, so one increment gives 2; with Brown's 29 the German total is 31.
        assertEquals("2", field(order, R.id.editTextWt));
        AlertDialog warning = latestDialog();
        assertEquals(main.getString(R.string.title_warning), title(warning));
        assertEquals(main.getString(R.string.message_30OrderExceeded), shadowOf(warning).getMessage().toString());
        // OK only closes the warning; the order dialog stays open and still has to be confirmed.
        click(warning, OK);
        click(order, OK);

        MagazineOrderDBO stored = db.readOrder(german, smith);
        assertEquals(2, stored.getNoWt());
        assertEquals(1, stored.getNoLarge());
        // The emptied Study field is stored as 0.
        assertEquals(0, stored.getNoStudy());
        MagazineOrderChangeData change = newestChange(smith);
        assertEquals(german, change.getLanguageId());
        // A new order is recorded as a change from 0 to its count.
        assertEquals(0, change.getNoWtOld());
        assertEquals(2, change.getNoWt());
        assertEquals(2, model().getChildrenCount(1));

        // With German taken, no language is left for Smith, so the same button now shows an info
        // asking to add a language first.
        click(group(1).findViewById(R.id.imageAddLanguage));
        AlertDialog info = latestDialog();
        assertEquals(main.getString(R.string.title_info), title(info));
        assertEquals(main.getString(R.string.message_addLanguageFirst), shadowOf(info).getMessage().toString());
    }

    @Test
    public void longPressEditsOrderAndDeleteAsksFirst() {
        setUp();
        int smith = (int) db.addPublisher("John", "Smith", 1);
        db.addMagOrder(smith, db.getLanguage(english), 2, 1, 1, 0, 0);
        reloadList();

        // A long press on the order row opens the edit dialog filled with the stored counts.
        child(0, 0).performLongClick();
        AlertDialog edit = fragmentDialog("editOrder");
        assertEquals(main.getString(R.string.title_editOrder), title(edit));
        assertEquals("2", field(edit, R.id.editTextWt));
        assertEquals("1", field(edit, R.id.editTextStudy));
        // Wt goes from 2 to 1 and Study from 1 to 3, and the change keeps both old and new values.
        click(edit.findViewById(R.id.buttonDecWt));
        click(edit.findViewById(R.id.buttonIncStudy));
        click(edit.findViewById(R.id.buttonIncStudy));
        click(edit, OK);

        MagazineOrderDBO stored = db.readOrder(english, smith);
        assertEquals(1, stored.getNoWt());
        assertEquals(3, stored.getNoStudy());
        MagazineOrderChangeData change = newestChange(smith);
        assertEquals(2, change.getNoWtOld());
        assertEquals(1, change.getNoWt());
        assertEquals(1, change.getNoStudyOld());
        assertEquals(3, change.getNoStudy());
        assertEquals("1", text(child(0, 0), R.id.textViewWt));

        child(0, 0).performLongClick();
        edit = fragmentDialog("editOrder");
        assertEquals("1", field(edit, R.id.editTextWt));
        // The neutral button deletes, but asks first; Cancel keeps both the order and the edit
        // dialog.
        click(edit, NEUTRAL);
        AlertDialog ask = latestDialog();
        assertEquals(main.getString(R.string.title_deleteOrder), title(ask));
        click(ask, CANCEL);
        assertNotNull(db.readOrder(english, smith));
        // The second attempt, confirmed, deletes the order, closes the edit dialog and leaves the
        // group without children.
        click(edit, NEUTRAL);
        click(latestDialog(), OK);
        assertNull(db.readOrder(english, smith));
        assertFalse(edit.isShowing());
        assertEquals(0, model().getChildrenCount(0));
        // The delete does not remove Smith's change rows; three of them remain, one of them the
        // edit above.
        assertEquals(3, db.readOrderChangesForPublisher(smith, true).getCount());
    }

    @Test
    public void detailsShowHistoriesEditNameAndDeletePublisher() {
        setUp();
        int german = db.addLanguage("German", "G", false);
        int smith = (int) db.addPublisher("John", "Smith", 1);
        db.addMagOrder(smith, db.getLanguage(english), 2, 1, 1, 0, 0);
        db.addMagOrder(smith, db.getLanguage(german), 3, 0, 0, 0, 0);
        // One unfinished English shipment of 2, so the detail screen lists one shipment with one
        // unit.
        ship(english, smith, 2, 0, false);
        reloadList();

        click(group(0).findViewById(R.id.imageEditProclaimer));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The edit image on a group row opens the detail screen for result with request code 1000.
        assertEquals(1000, started.requestCode);
        assertEquals(PublisherDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric records the start but runs nothing, so the detail activity is built from the
        // captured intent.
        PublisherDetailActivity detail = Robolectric.buildActivity(PublisherDetailActivity.class, started.intent)
                .setup().get();
        assertEquals("John Smith", detail.getTitle().toString());

        ExpandableListView shipments = (ExpandableListView) detail.findViewById(R.id.listViewShipments);
        assertEquals(1, shipments.getExpandableListAdapter().getGroupCount());
        assertEquals(1, shipments.getExpandableListAdapter().getChildrenCount(0));
        View unitRow = shipments.getExpandableListAdapter().getChildView(0, 0, true, null, shipments);
        assertEquals("English", text(unitRow, R.id.textViewLanguage));
        assertEquals("2", text(unitRow, R.id.textViewCount));
        assertEquals("24 03", text(unitRow, R.id.textViewIssue));
        ListView orders = (ListView) detail.findViewById(R.id.listViewOrderHistory);
        assertEquals(2, orders.getAdapter().getCount());
        // A TreeSet sorts the rows so the check does not rest on the adapter's order; WtOld is 0
        // for both new orders and German shows "-" for Awake.
        java.util.Set<String> rows = new java.util.TreeSet<>();
        for (int i = 0; i < 2; i++) {
            View row = orders.getAdapter().getView(i, null, orders);
            rows.add(text(row, R.id.textViewLanguage) + " " + text(row, R.id.textViewWt) + " "
                    + text(row, R.id.textViewAwake) + " " + text(row, R.id.textViewWtOld));
        }
        assertEquals("[English 2 1 0, German 3 - 0]", rows.toString());

        shadowOf(detail).clickMenuItem(R.id.menu_editPublisher);
        AlertDialog edit = latestDialog();
        assertEquals(main.getString(R.string.title_editPublisher), title(edit));
        assertEquals("John", field(edit, R.id.editTextFirstName));
        assertEquals("Smith", field(edit, R.id.editTextName));
        set(edit, R.id.editTextName, "Smyth");
        click(edit, OK);
        assertEquals("John Smyth", detail.getTitle().toString());
        // Renaming sets result code 2; handing that to the launcher shows the new name in the list
        // without reloadList.
        assertEquals(2, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(started.intent, 2, null);
        assertEquals("Smyth, John", text(group(0), R.id.textView));

        shadowOf(detail).clickMenuItem(R.id.menu_deletePublisher);
        AlertDialog ask = latestDialog();
        assertEquals(main.getString(R.string.title_deletePublisher), title(ask));
        click(ask, CANCEL);
        // Cancel keeps the detail screen open; only the confirmed delete finishes it, with result
        // code 1.
        assertFalse(detail.isFinishing());
        shadowOf(detail).clickMenuItem(R.id.menu_deletePublisher);
        click(latestDialog(), OK);
        assertTrue(detail.isFinishing());
        assertEquals(1, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(detail).getResultCode(), null);

        // After result 1 the launcher list is empty, although the publisher still has a row in the
        // database below.
        assertEquals(0, model().getGroupCount());
        // Orders in another language than the main one: only marked deleted, orders removed.
        assertEquals(1, db.readAllPublisher(true).getCount());
        assertEquals(0, db.readOrdersForPublisher(smith, true).getCount());
    }

    @Test
    public void deletePublisherRemovesMainLanguageOnlyPublishersAndFlagsOthers() {
        setUp();
        int german = db.addLanguage("German", "G", false);
        int mainOnly = (int) db.addPublisher("A", "Main", 1);
        int none = (int) db.addPublisher("B", "None", 1);
        int both = (int) db.addPublisher("C", "Both", 1);
        db.addMagOrder(mainOnly, db.getLanguage(english), 1, 1, 1, 0, 0);
        db.addMagOrder(both, db.getLanguage(english), 1, 1, 1, 0, 0);
        db.addMagOrder(both, db.getLanguage(german), 4, 0, 0, 0, 0);

        // Three cases: an order in the main language only, no order at all, and orders in the main
        // and another language.
        db.deletePublisher(mainOnly);
        db.deletePublisher(none);
        db.deletePublisher(both);

        PublisherCursor all = db.readAllPublisher(true);
        // Only the publisher with an order in another language survives, flagged deleted, and his
        // orders are gone.
        assertEquals(1, all.getCount());
        assertEquals(both, all.getId());
        assertTrue(all.isDeleted());
        // The publisher with only a main-language order leaves no change rows behind.
        assertEquals(0, db.readOrderChangesForPublisher(mainOnly, true).getCount());
        assertEquals(0, db.readOrdersForPublisher(both, true).getCount());
        // The German order's removal waits in the changes to be ordered.
        MagazineOrderChangeData removal = db.readOrderChangesForPublisher(both, german);
        // The recorded removal goes from German Wt 4 down to 0.
        assertEquals(4, removal.getNoWtOld());
        assertEquals(0, removal.getNoWt());
    }
}

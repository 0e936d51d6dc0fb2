/*
 * Robolectric tests that drive the app's order and shipment screens the way a user would. Each
 * test first calls setUp to get the launcher and the DBHelper singleton, then seeds publishers,
 * languages and orders straight through the database. It opens screens by clicking the launcher's
 * menu and building the activity from the intent that click started, so the screen gets the same
 * extras it would get at run time. Checks read list rows, dialogs, text colours, result codes and
 * the stored data the screens leave behind.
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
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineShipmentDBO;
import ch.privinor.magazinemanager.db.ShipmentDBO;
import ch.privinor.magazinemanager.db.cursors.ShipmentCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentUnitCursor;
import ch.privinor.magazinemanager.gui.ArrangeLanguageActivity;
import ch.privinor.magazinemanager.gui.ArrangeOverviewActivity;
import ch.privinor.magazinemanager.gui.MagazineOrderActivity;
import ch.privinor.magazinemanager.gui.MagazineOrderSumActivity;
import ch.privinor.magazinemanager.gui.MainActivity;
import ch.privinor.magazinemanager.gui.PublisherDetailActivity;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.Issue;
import ch.privinor.magazinemanager.model.MagazineType;

/** Jobs 8 to 10: the order, the order sums, arranging and finishing a shipment. */
public class ShipmentJobsTest extends AppTestBase {
    /**
     * Text colours in the ARGB form returned by getCurrentTextColor: opaque red and opaque black.
     */
    private static final int RED = 0xFFFF0000, BLACK = 0xFF000000;
    private MainActivity main;
    private DBHelper db;
    private int english;

    /**
     * english keeps the id of the default language that exists after startSetUp, so tests can
     * order in English without adding it.
     */
    private void setUp() {
        main = startSetUp("North", "English", true);
        db = DBHelper.getInstance(main);
        english = db.getDefaultLanguage().getId();
    }

    /**
     * addLanguage returns an int id while addMagOrder and updateMagOrder take the language object,
     * so tests look the object up by id here.
     */
    private LanguageDBO lang(int id) {
        return db.getLanguage(id);
    }

    /** Opens a screen from the launcher's menu, as the launcher starts it. */
    private <T extends Activity> ActivityController<T> open(int menuId, Class<T> screen) {
        // The started intent is checked against the expected class and then reused to build the
        // screen, so its extras reach the screen. If the click starts nothing, intent is null and
        // the test fails on getComponent.
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static View row(ListView list, int pos) {
        // A null convertView makes the adapter inflate a new row each time, so a row can be read
        // at any position, whether or not it is laid out or was recycled by scrolling.
        return list.getAdapter().getView(pos, null, list);
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /** The overview's menu as the system builds it. */
    private static boolean repeatEnabled(Activity overview) {
        // The menu is rebuilt on every call, so the enabled state reflects the overview's data at
        // that moment, for example before and after a language is arranged.
        Menu menu = new RoboMenu(overview);
        overview.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_repeateLanguage).isEnabled();
    }

    private static File autoBackup() {
        // File in the public Downloads folder whose existence the tests check after an order or a
        // shipment is finished.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "autoBackup.xml");
    }

    @Test
    public void orderListsChangesAndLastShipmentDifferencesThenStampsThem() {
        setUp();
        int anna = (int) db.addPublisher("Anna", "Alder", 1);
        // The counts after the language are passed in the order WT, Awake, Study, Large and one
        // more; the order sums test bears this out, where 2+1 WT and 0+3 Large come out as 3 and
        // 3.
        db.addMagOrder(anna, lang(english), 2, 2, 0, 0, 0);
        // Nine languages without Awake, each ordered 3 WT and 1 Study.
        ArrayList<Integer> others = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            others.add(db.addLanguage("Lang" + i, "L" + i, false));
            db.addMagOrder(anna, lang(others.get(i)), 3, 0, 1, 0, 0);
        }
        // Marks the current orders as sent, so later edits such as English going from 2 to 4 WT
        // show as changes against this baseline.
        db.magOrderSent();
        // A finished shipment then brought one WT more than ordered in each of them.
        ShipmentDBO shipment = new ShipmentDBO();
        // A finished shipment flagged with differences, whose nine units each carry 4 WT against
        // an order of 3 and a recorded difference of +1 WT.
        shipment.setFinished(true);
        shipment.setHasDiff(true);
        db.addShipment(shipment);
        ArrayList<MagazineShipmentDBO> units = new ArrayList<>();
        for (int language : others) {
            MagazineShipmentDBO unit = new MagazineShipmentDBO(language, anna);
            unit.setNoWt(4);
            unit.incNoDiff(MagazineType.WATCHTOWER, 1);
            units.add(unit);
        }
        // The number 2501 is passed to addShipments as it stands.
        db.addShipments(shipment, 2501, units);
        db.updateMagOrder(db.readOrder(english, anna), lang(english), 4, 2, 0, 0, 0);

        MagazineOrderActivity order = open(R.id.menu_order, MagazineOrderActivity.class).get();
        ListView list = (ListView) order.findViewById(R.id.listViewOrders);
        // Twelve rows: English with its change, the check-order row at position 1, one difference
        // row for each of the nine languages, and one more row.
        assertEquals(1 + 1 + 9 + 1, list.getAdapter().getCount());
        View englishRow = row(list, 0);
        assertEquals("English", text(englishRow, R.id.textViewLanguage).getText().toString());
        assertEquals("4", text(englishRow, R.id.textViewWt).getText().toString());
        // WT is red because it changed from the sent 2 to 4, while Awake stays black because 2
        // equals 2, and the Km column is hidden.
        assertEquals(RED, text(englishRow, R.id.textViewWt).getCurrentTextColor());
        assertEquals("2", text(englishRow, R.id.textViewWtOld).getText().toString());
        assertEquals("2", text(englishRow, R.id.textViewAwake).getText().toString());
        assertEquals(BLACK, text(englishRow, R.id.textViewAwake).getCurrentTextColor());
        assertEquals(View.GONE, englishRow.findViewById(R.id.textViewKm).getVisibility());

        assertEquals(order.getString(R.string.view_checkOrder), text(row(list, 1), R.id.textViewEol).getText().toString());
        View diffRow = row(list, 2);
        // Only the prefix is checked, because the test does not fix which of the nine languages
        // comes first; each shows ordered 3 against last shipped 4 in red.
        assertTrue(text(diffRow, R.id.textViewLanguage).getText().toString().startsWith("Lang"));
        assertEquals(order.getString(R.string.view_lastShipment), text(diffRow, R.id.textViewOld).getText().toString());
        assertEquals("3", text(diffRow, R.id.textViewWt).getText().toString());
        assertEquals("4", text(diffRow, R.id.textViewWtOld).getText().toString());
        assertEquals(RED, text(diffRow, R.id.textViewWt).getCurrentTextColor());
        // Awake is shown as "-" here, where the count is zero; publisher rows in the sums test
        // show "0" instead.
        assertEquals("-", text(diffRow, R.id.textViewAwake).getText().toString());
        assertEquals(BLACK, text(diffRow, R.id.textViewStudy).getCurrentTextColor());

        // The button waits for the end of the list; scrolling there recycles the rows.
        View button = order.findViewById(R.id.buttonOrderd);
        // The button stays disabled while the list has children but has not reached its end.
        assertTrue(list.getChildCount() > 0);
        assertFalse(button.isEnabled());
        // Twelve half-screen scrolls, with idle after each so that scroll callbacks and layout
        // run, are enough to reach the last of the twelve rows.
        for (int i = 0; i < 12; i++) {
            list.scrollListBy(list.getHeight() / 2);
            idle();
        }
        assertTrue(button.isEnabled());

        // The click closes the screen and writes the backup file. When the screen is opened again
        // only one row is left, so the change to English and the differences from the last
        // shipment are gone.
        click(button);
        assertTrue(order.isFinishing());
        assertTrue(autoBackup().isFile());
        MagazineOrderActivity again = open(R.id.menu_order, MagazineOrderActivity.class).get();
        assertEquals(1, ((ListView) again.findViewById(R.id.listViewOrders)).getAdapter().getCount());
    }

    @Test
    public void orderSumsShowOneGroupPerLanguageExpandingToPublishers() {
        setUp();
        int french = db.addLanguage("French", "F", false);
        int anna = (int) db.addPublisher("Anna", "Alder", 1);
        int ben = (int) db.addPublisher("Ben", "Brown", 1);
        db.addMagOrder(anna, lang(english), 2, 2, 0, 0, 0);
        db.addMagOrder(ben, lang(english), 1, 0, 1, 3, 0);
        db.addMagOrder(anna, lang(french), 3, 0, 0, 0, 0);

        MagazineOrderSumActivity sums = open(R.id.menu_orderSum, MagazineOrderSumActivity.class).get();
        ExpandableListView list = (ExpandableListView) sums.findViewById(R.id.listViewOrders);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two groups, English and French, one per language with orders. English adds Anna and Ben:
        // WT 2+1=3, Awake 2+0=2, Study 0+1=1, Large 0+3=3.
        assertEquals(2, adapter.getGroupCount());
        View group = adapter.getGroupView(0, false, null, list);
        assertEquals("English", text(group, R.id.textViewLanguage).getText().toString());
        assertEquals("3", text(group, R.id.textViewWt).getText().toString());
        assertEquals("2", text(group, R.id.textViewAwake).getText().toString());
        assertEquals("1", text(group, R.id.textViewStudy).getText().toString());
        assertEquals("3", text(group, R.id.textViewLarge).getText().toString());
        assertEquals(View.GONE, group.findViewById(R.id.textViewKm).getVisibility());
        group = adapter.getGroupView(1, false, null, list);
        assertEquals("French", text(group, R.id.textViewLanguage).getText().toString());
        // French has only Anna's 3 WT, so its zero Awake is shown as "-".
        assertEquals("-", text(group, R.id.textViewAwake).getText().toString());

        // getCount counts rows that are visible. Two collapsed groups give 2, and expanding
        // English adds its two publishers, giving 4.
        assertEquals(2, list.getCount());
        list.expandGroup(0);
        assertEquals(4, list.getCount());
        // Child 1 is Ben: publishers appear as "Last, First", with "Brown, Ben" after "Alder,
        // Anna". Unlike group rows, a zero here is shown as "0".
        View child = adapter.getChildView(0, 1, true, null, list);
        assertEquals("Brown, Ben", text(child, R.id.textViewLanguage).getText().toString());
        assertEquals("1", text(child, R.id.textViewWt).getText().toString());
        assertEquals("0", text(child, R.id.textViewAwake).getText().toString());
        assertEquals("3", text(child, R.id.textViewLarge).getText().toString());
    }

    @Test
    public void arrangeShipmentPerLanguageThenFinishIt() {
        setUp();
        // Spanish gets an empty short name, which is why its overview row reads ", Spanish" and
        // why the shipment dialog asks for an acronym.
        int spanish = db.addLanguage("Spanish", "", true);
        int anna = (int) db.addPublisher("Anna", "Alder", 1);
        int ben = (int) db.addPublisher("Ben", "Brown", 1);
        db.addMagOrder(anna, lang(spanish), 4, 3, 1, 0, 0);
        db.addMagOrder(ben, lang(spanish), 2, 2, 0, 0, 0);
        db.addMagOrder(anna, lang(english), 1, 0, 0, 0, 0);
        db.magOrderSent();
        // Ben's Spanish order is cut from 2 to 1 WT and sent again. Spanish then totals 4+1=5 WT,
        // 3+2=5 Awake and 1 Study, which the dialog shows as 5/5 and 1/1.
        db.updateMagOrder(db.readOrder(spanish, ben), lang(spanish), 1, 2, 0, 0, 0);
        db.magOrderSent();

        shadowOf(main).clickMenuItem(R.id.menu_arrange);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Arrange is started for a result, and the test keeps this intent so it can hand the
        // result back to main at the end.
        assertEquals(Constants.REQUEST_ARRANGE, started.requestCode);
        ActivityController<ArrangeOverviewActivity> overviewController =
                Robolectric.buildActivity(ArrangeOverviewActivity.class, started.intent).setup();
        ArrangeOverviewActivity overview = overviewController.get();
        ListView languages = (ListView) overview.findViewById(R.id.listViewOrders);
        assertEquals(3, languages.getAdapter().getCount());
        assertEquals(", Spanish", text(row(languages, 0), R.id.textView).getText().toString());
        assertEquals("E, English", text(row(languages, 1), R.id.textView).getText().toString());
        // Nothing is arranged yet, so the repeat menu item is disabled.
        assertFalse(repeatEnabled(overview));

        click(row(languages, 0));
        Intent arrangeIntent = shadowOf(overview).getNextStartedActivity();
        assertEquals(spanish, arrangeIntent.getIntExtra(Constants.LANGUAGE_ID, 0));
        // The overview is paused and stopped the way it would be behind the arrange screen, so
        // that restart and resume later reload its list.
        overviewController.pause().stop();
        ArrangeLanguageActivity arrange = Robolectric.buildActivity(ArrangeLanguageActivity.class, arrangeIntent).setup().get();
        assertEquals(arrange.getString(R.string.title_arrange) + ": Spanish", arrange.getTitle().toString());

        AlertDialog dialog = latestDialog();
        assertEquals(arrange.getString(R.string.title_shipment), shadowOf(dialog).getTitle().toString());
        // The acronym field shows because Spanish has no short name yet; the Km field is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutAcronym).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutKm).getVisibility());
        Issue issue = new Issue();
        assertEquals(issue.toString(), ((TextView) dialog.findViewById(R.id.editTextIssue)).getText().toString());
        // Incrementing and then decrementing the issue must give back the default issue exactly.
        click(dialog.findViewById(R.id.buttonIncIssue));
        Issue next = new Issue(issue.getIssue());
        next.inc();
        assertEquals(next.toString(), ((TextView) dialog.findViewById(R.id.editTextIssue)).getText().toString());
        click(dialog.findViewById(R.id.buttonDecIssue));
        assertEquals(issue.toString(), ((TextView) dialog.findViewById(R.id.editTextIssue)).getText().toString());
        assertEquals("5/5", ((TextView) dialog.findViewById(R.id.editTextWt)).getText().toString());
        assertEquals("1/1", ((TextView) dialog.findViewById(R.id.editTextStudy)).getText().toString());
        // One more WT gives 6/5, a long click on Awake's minus drops it straight to 0/5, and one
        // more Study makes it 2/1.
        click(dialog.findViewById(R.id.buttonIncWt));
        assertEquals("6/5", ((TextView) dialog.findViewById(R.id.editTextWt)).getText().toString());
        assertTrue(dialog.findViewById(R.id.buttonDecA).performLongClick());
        assertEquals("0/5", ((TextView) dialog.findViewById(R.id.editTextA)).getText().toString());
        click(dialog.findViewById(R.id.buttonIncStudy));
        ((TextView) dialog.findViewById(R.id.editTextAcronym)).setText("S");
        click(dialog, OK);

        // One Study too many can go to no one: the remnants row takes it, with a warning.
        AlertDialog warning = latestDialog();
        assertEquals(arrange.getString(R.string.title_warning), shadowOf(warning).getTitle().toString());
        click(warning, OK);
        // The acronym typed in the dialog is saved to the language once the warning is confirmed.
        assertEquals("S", db.getLanguage(spanish).getShortName());
        ListView rows = (ListView) arrange.findViewById(R.id.listViewOrders);
        assertEquals(4, rows.getAdapter().getCount());
        View annaRow = row(rows, 0);
        assertEquals("Alder, Anna", text(annaRow, R.id.textViewLanguage).getText().toString());
        // Anna gets her ordered 4 WT and 1 Study, with no Awake since Awake was set to 0. Her WT
        // is black because it matches her order.
        assertEquals("4", text(annaRow, R.id.textViewWt).getText().toString());
        assertEquals("0", text(annaRow, R.id.textViewAwake).getText().toString());
        assertEquals("1", text(annaRow, R.id.textViewStudy).getText().toString());
        assertEquals(Color.BLACK, text(annaRow, R.id.textViewWt).getCurrentTextColor());
        View benRow = row(rows, 1);
        assertEquals("Brown, Ben", text(benRow, R.id.textViewLanguage).getText().toString());
        assertEquals("2", text(benRow, R.id.textViewWt).getText().toString());
        // Ben ordered 1 WT but receives 2, the extra sixth copy, and the surplus is shown in dark
        // green.
        assertEquals(Constants.DARK_GREEN, text(benRow, R.id.textViewWt).getCurrentTextColor());
        View remnants = row(rows, 2);
        assertEquals(arrange.getString(R.string.view_remnants), text(remnants, R.id.textViewLanguage).getText().toString());
        assertEquals("0", text(remnants, R.id.textViewWt).getText().toString());
        assertEquals("1", text(remnants, R.id.textViewStudy).getText().toString());

        // More: the rows are stored and the next issue is asked for, now without the acronym.
        assertTrue(arrange.findViewById(R.id.buttonMore).isEnabled());
        click(arrange.findViewById(R.id.buttonMore));
        dialog = latestDialog();
        assertEquals(next.toString(), ((TextView) dialog.findViewById(R.id.editTextIssue)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutAcronym).getVisibility());
        assertEquals("5/5", ((TextView) dialog.findViewById(R.id.editTextA)).getText().toString());
        click(dialog, OK);
        // With the default amounts there is no surplus, so the remnants row is gone (3 rows
        // instead of 4) and Ben is back to his ordered 1 WT.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("1", text(row(rows, 1), R.id.textViewWt).getText().toString());
        click(arrange.findViewById(R.id.buttonFinished));
        assertTrue(arrange.isFinishing());

        overviewController.restart().resume();
        // Spanish is arranged, so it leaves the list and English moves to the top.
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("E, English", text(row(languages, 0), R.id.textView).getText().toString());
        // Once a language is arranged, repeat is enabled and offers Spanish under its new acronym;
        // picking it starts arranging Spanish again.
        assertTrue(repeatEnabled(overview));
        shadowOf(overview).clickMenuItem(R.id.menu_repeateLanguage);
        AlertDialog repeat = latestDialog();
        assertEquals(overview.getString(R.string.title_repeateLanguage), shadowOf(repeat).getTitle().toString());
        assertEquals("S, Spanish", shadowOf(repeat).getItems()[0].toString());
        shadowOf(repeat).clickOnItem(0);
        assertEquals(spanish, shadowOf(overview).getNextStartedActivity().getIntExtra(Constants.LANGUAGE_ID, 0));

        View finish = overview.findViewById(R.id.buttonFinished);
        assertTrue(finish.isEnabled());
        click(finish);
        assertTrue(overview.isFinishing());
        // Finishing ends the overview with MAGS_SHIPPED and writes the backup. Spanish now has a
        // last shipment and its order changes are cleared, while English, which was not arranged,
        // keeps its changes.
        assertEquals(Constants.MAGS_SHIPPED, shadowOf(overview).getResultCode());
        assertTrue(autoBackup().isFile());
        assertNotNull(db.getLastShipment(spanish));
        assertNull(db.readOrderChangesForPublisher(anna, spanish));
        assertNotNull(db.readOrderChangesForPublisher(anna, english));

        // Back in the publisher list Ben's Spanish is red; his details list the shipment.
        shadowOf(main).receiveResult(started.intent, Constants.MAGS_SHIPPED, null);
        ExpandableListView publishers = (ExpandableListView) main.findViewById(R.id.listViewPublishers);
        ExpandableListAdapter adapter = publishers.getExpandableListAdapter();
        assertEquals(Color.RED, text(adapter.getChildView(1, 0, true, null, publishers), R.id.textViewLanguage).getCurrentTextColor());
        assertEquals(Color.BLACK, text(adapter.getChildView(0, 1, true, null, publishers), R.id.textViewLanguage).getCurrentTextColor());
        click(adapter.getGroupView(1, true, null, publishers).findViewById(R.id.imageEditProclaimer));
        Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
        PublisherDetailActivity detail = Robolectric.buildActivity(PublisherDetailActivity.class, details).setup().get();
        ExpandableListAdapter history = ((ExpandableListView) detail.findViewById(R.id.listViewShipments)).getExpandableListAdapter();
        // Ben's details list one shipment group with three entries.
        assertEquals(1, history.getGroupCount());
        assertEquals(3, history.getChildrenCount(0));
    }

    @Test
    public void upFromOverviewWithNothingArrangedRemovesTheEmptyShipmentAndTheNextOneIsStored() {
        setUp();
        int anna = (int) db.addPublisher("Anna", "Alder", 1);
        db.addMagOrder(anna, lang(english), 1, 0, 0, 0, 0);
        db.magOrderSent();
        shadowOf(main).clickMenuItem(R.id.menu_arrange);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ArrangeOverviewActivity overview = Robolectric.buildActivity(ArrangeOverviewActivity.class, intent).setup().get();
        // Opening the overview already stores one shipment record before anything is arranged.
        assertEquals(1, db.readAllShipments().getCount());

        // Going up with nothing arranged cancels and deletes that empty shipment, leaving zero
        // records.
        shadowOf(overview).clickMenuItem(android.R.id.home);
        assertTrue(overview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(overview).getResultCode());
        assertEquals(0, db.readAllShipments().getCount());

        // Arrange again: English is arranged and the shipment finished under a stored shipment.
        ActivityController<ArrangeOverviewActivity> again = Robolectric.buildActivity(ArrangeOverviewActivity.class, intent).setup();
        click(row((ListView) again.get().findViewById(R.id.listViewOrders), 0));
        Intent arrangeIntent = shadowOf(again.get()).getNextStartedActivity();
        again.pause().stop();
        ArrangeLanguageActivity arrange = Robolectric.buildActivity(ArrangeLanguageActivity.class, arrangeIntent).setup().get();
        click(latestDialog(), OK);
        click(arrange.findViewById(R.id.buttonFinished));
        again.restart().resume();
        click(again.get().findViewById(R.id.buttonFinished));
        assertEquals(Constants.MAGS_SHIPPED, shadowOf(again.get()).getResultCode());

        ShipmentCursor shipments = db.readAllShipments();
        // Only one shipment record remains, it is finished, and its units refer to its own id. So
        // the arranged rows are stored under the new shipment rather than the deleted empty one.
        assertEquals(1, shipments.getCount());
        shipments.moveToFirst();
        assertTrue(shipments.isFinished());
        ShipmentUnitCursor units = db.readShipmentUnits(shipments.getId());
        assertTrue(units.moveToFirst());
        assertEquals(shipments.getId(), units.getShipmentID());
        shadowOf(main).receiveResult(intent, Constants.MAGS_SHIPPED, null);
        ExpandableListView publishers = (ExpandableListView) main.findViewById(R.id.listViewPublishers);
        click(publishers.getExpandableListAdapter().getGroupView(0, true, null, publishers).findViewById(R.id.imageEditProclaimer));
        PublisherDetailActivity detail = Robolectric.buildActivity(PublisherDetailActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Anna's details then show exactly one shipment.
        assertEquals(1, ((ExpandableListView) detail.findViewById(R.id.listViewShipments)).getExpandableListAdapter().getGroupCount());
    }
}

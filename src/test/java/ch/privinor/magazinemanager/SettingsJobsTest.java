/*
 * Exercises languages, settings, export and import from the launcher under Robolectric, checking
 * dialogs, list rows and their widths, the files written to Download and the database state.
 * startWithOrders seeds a congregation with English as main language, German, and three orders,
 * then starts the launcher; openSettings builds the settings screen from the intent the launcher's
 * menu starts, and tap clicks a preference row by its key. Results are handed back to the launcher
 * with receiveResult so it reacts as after a real return. export and importFile run the file
 * dialogs against the Download folder the base class mounts and return the written lines or the
 * number of files the import dialog listed.
 */
package ch.privinor.magazinemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.db.Importer;
import ch.privinor.magazinemanager.db.MagazineShipmentDBO;
import ch.privinor.magazinemanager.db.ShipmentDBO;
import ch.privinor.magazinemanager.gui.LanguageActivity;
import ch.privinor.magazinemanager.gui.MainActivity;
import ch.privinor.magazinemanager.gui.SettingsActivity;
import ch.privinor.magazinemanager.model.Constants;

/** Jobs 7, 11, 12 and 13: languages, settings, export and import, from the launcher. */
public class SettingsJobsTest extends AppTestBase {

    /** A returning user (as startSetUp) with English (main) and German; Smith orders both, Brown only German. */
    private MainActivity startWithOrders() {
        // The same two preferences as startSetUp, so the launcher opens as for a returning user.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("settings_show_tutorial_again", true)
                .putInt("settings_old_version", BuildConfig.VERSION_CODE).apply();
        DBHelper db = DBHelper.getInstance(context.getApplicationContext());
        // English is added first and given to the congregation, so it is the main language; both
        // languages carry Awake.
        db.addCongregation("North", db.addLanguage("English", "E", true));
        db.addLanguage("German", "G", true);
        int smith = (int) db.addPublisher("Anna", "Smith", 1);
        int brown = (int) db.addPublisher("Bob", "Brown", 1);
        // Counts run Wt, Awake, Study, Large, Km: Smith's English order is 1, 2, 3, 4, 5, and the
        // German orders add up to Wt 2 + 3 = 5 and Awake 1 + 3 = 4, the totals the CSV export
        // shows.
        db.addMagOrder(smith, db.getLanguage("English"), 1, 2, 3, 4, 5);
        db.addMagOrder(smith, db.getLanguage("German"), 2, 1, 0, 0, 0);
        db.addMagOrder(brown, db.getLanguage("German"), 3, 3, 0, 0, 0);
        // start runs setup, so the launcher is created, started and resumed before the tests use
        // it.
        return start(MainActivity.class).get();
    }

    private static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings screen is not started by Robolectric; it is built from the intent captured
        // from the menu click, and idling lets any work posted during its setup run.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private static void tap(SettingsActivity settings, String key) {
        // The search goes by key over the adapter's items, so it finds only rows on the top level
        // of this list; a key not found fails the test.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicking through the list, with the row's view, position and id, takes the same
                // route as a user's tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void languagesAreListedAddedAndEdited() {
        MainActivity main = startSetUp("North", "English", true);
        shadowOf(main).clickMenuItem(R.id.menu_languages);
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = languages.findViewById(R.id.listViewLanguages);

        shadowOf(languages).clickMenuItem(R.id.menu_addLanguage);
        AlertDialog add = latestDialog();
        assertEquals(main.getString(R.string.title_addLanguage), title(add));
        assertFalse(add.getButton(OK).isEnabled());
        ((EditText) add.findViewById(R.id.editTextLanguage)).setText("German");
        assertTrue(add.getButton(OK).isEnabled());
        ((EditText) add.findViewById(R.id.editTextAcronym)).setText("G");
        ((CheckBox) add.findViewById(R.id.checkBoxHasAwake)).setChecked(false);
        click(add, OK);

        assertEquals(2, list.getAdapter().getCount());
        View german = list.getAdapter().getView(1, null, list);
        assertEquals("German", ((TextView) german).getText().toString());

        german.performLongClick();
        AlertDialog edit = latestDialog();
        assertEquals(main.getString(R.string.title_editLanguage), title(edit));
        EditText name = edit.findViewById(R.id.editTextLanguage);
        assertEquals("German", name.getText().toString());
        assertTrue(edit.getButton(OK).isEnabled());
        name.setText("");
        assertFalse(edit.getButton(OK).isEnabled());
        name.setText("Deutsch");
        ((CheckBox) edit.findViewById(R.id.checkBoxHasAwake)).setChecked(true);
        click(edit, OK);

        assertEquals("Deutsch", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("English", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        DBHelper db = DBHelper.getInstance(main);
        assertEquals("G", db.getLanguage("Deutsch").getShortName());
        assertTrue(db.getLanguage("Deutsch").hasAwake());
    }

    /** The row that the list shows for Smith's English order (group 1, child 0), expanded and laid out. */
    private static View shownEnglishRow(ExpandableListView list) {
        // The group is expanded and idle lets the list lay it out, so the row has real widths;
        // group 1 is Smith because Brown sorts first.
        list.expandGroup(1);
        idle();
        // The packed child position is turned into a flat list position, and getChildAt counts
        // from the first visible row, hence the subtraction.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void setKm(MainActivity main, boolean on) {
        // tap flips the checkbox, so it is tapped only when the stored value differs from the
        // wanted one.
        SettingsActivity settings = openSettings(main);
        boolean before = PreferenceManager.getDefaultSharedPreferences(main).getBoolean("settings_manage_km", false);
        if (before != on) {
            tap(settings, "settings_manage_km");
        }
        // A new intent for SettingsActivity stands for the returning screen; the launcher only
        // needs the canceled result to redo its list.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void kmSettingSwitchesTheKmColumnAfterReturning() {
        MainActivity main = startWithOrders();
        ExpandableListView list = main.findViewById(R.id.listViewPublishers);
        View row = shownEnglishRow(list);
        assertEquals(View.GONE, row.findViewById(R.id.textViewKm).getVisibility());
        // The Wt width without the KM column is kept to compare against after each switch.
        int wtWidthWithoutKm = row.findViewById(R.id.textViewWt).getWidth();

        setKm(main, true);
        row = shownEnglishRow(list);
        TextView km = row.findViewById(R.id.textViewKm);
        assertEquals(View.VISIBLE, km.getVisibility());
        assertEquals("5", km.getText().toString());
        // the KM column is as wide as the other count columns, in the order row and in the group's header
        int wtWidth = row.findViewById(R.id.textViewWt).getWidth();
        // With the KM column shown the Wt column gets narrower, yet stays above zero.
        assertTrue(wtWidth > 0 && wtWidth < wtWidthWithoutKm);
        assertEquals(wtWidth, km.getWidth());
        View header = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))
                - list.getFirstVisiblePosition());
        assertEquals(header.findViewById(R.id.textViewWt).getWidth(), header.findViewById(R.id.textViewKm).getWidth());

        setKm(main, false);
        row = shownEnglishRow(list);
        assertEquals(View.GONE, row.findViewById(R.id.textViewKm).getVisibility());
        // Switching KM off again brings back the original Wt width, so nothing of the KM layout is
        // left behind.
        assertEquals(wtWidthWithoutKm, row.findViewById(R.id.textViewWt).getWidth());
    }

    @Test
    public void congregationNameAndMainLanguageAreChangedInSettings() {
        MainActivity main = startWithOrders();
        DBHelper db = DBHelper.getInstance(main);
        SettingsActivity settings = openSettings(main);

        tap(settings, "settings_congregation_name");
        AlertDialog nameDialog = latestDialog();
        // android.R.id.edit is the text field of the platform's EditTextPreference dialog.
        EditText name = nameDialog.findViewById(android.R.id.edit);
        assertEquals("North", name.getText().toString());
        name.setText("South");
        click(nameDialog, OK);
        assertEquals("South", db.getCongregation().getName());
        // Both the database and the preference's summary carry the new name at once.
        assertEquals("South", settings.findPreference("settings_congregation_name").getSummary().toString());

        tap(settings, "settings_main_language");
        AlertDialog langDialog = latestDialog();
        ListView choices = langDialog.getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // The choices list English then German, so position 1 picks German.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idle();
        assertEquals("German", db.getDefaultLanguage().getName());
        assertEquals("German", settings.findPreference("settings_main_language").getSummary().toString());
        // Changing the main language leaves the congregation's new name as it was.
        assertEquals("South", db.getCongregation().getName());
    }

    @Test
    public void renamedMainLanguageIsShownInSettingsAndUsedAsMainLanguage() {
        MainActivity main = startSetUp("North", "English", true);
        DBHelper db = DBHelper.getInstance(main);
        assertEquals("English", db.getDefaultLanguage().getName());
        shadowOf(main).clickMenuItem(R.id.menu_languages);
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = languages.findViewById(R.id.listViewLanguages);
        list.getAdapter().getView(0, null, list).performLongClick();
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.editTextLanguage)).setText("Englisch");
        ((CheckBox) edit.findViewById(R.id.checkBoxHasAwake)).setChecked(false);
        click(edit, OK);

        // A rename on the languages screen changes the main language itself, its name and its
        // Awake flag.
        assertEquals("Englisch", db.getDefaultLanguage().getName());
        assertFalse(db.getDefaultLanguage().hasAwake());
        SettingsActivity settings = openSettings(main);
        assertEquals("Englisch", settings.findPreference("settings_main_language").getSummary().toString());
        tap(settings, "settings_main_language");
        ListView choices = latestDialog().getListView();
        // The main-language choice dialog has the renamed language checked, not a stale name.
        assertEquals("Englisch", choices.getAdapter().getItem(choices.getCheckedItemPosition()).toString());
    }

    /** Runs the export dialog with the given choices and returns the written file's lines. */
    private static List<String> export(SettingsActivity settings, boolean csv, boolean mainLanguage, boolean grouped)
            throws Exception {
        tap(settings, "settings_export");
        AlertDialog dialog = latestDialog();
        assertEquals(settings.getString(R.string.title_exportData), title(dialog));
        CheckBox main = dialog.findViewById(R.id.checkBoxMainLanguage);
        CheckBox byPublisher = dialog.findViewById(R.id.checkBoxPublisherGrouped);
        // Both checkboxes stay disabled while XML is chosen and become usable only after the CSV
        // radio button is clicked.
        assertFalse(main.isEnabled() || byPublisher.isEnabled());
        if (csv) {
            click(dialog.findViewById(R.id.radioCsv));
            assertTrue(main.isEnabled() && byPublisher.isEnabled());
            main.setChecked(mainLanguage);
            byPublisher.setChecked(grouped);
        }
        click(dialog, OK);

        String message = shadowOf(latestDialog()).getMessage().toString();
        // The file's path is cut from the message at "/Download/", and the whole message must
        // equal the formatted string built with that path.
        String path = message.substring(message.indexOf("/Download/"));
        assertEquals(settings.getString(R.string.message_exported, path), message);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                path.substring("/Download/".length()));
        assertTrue(file.getName().endsWith(csv ? ".csv" : ".xml"));
        // CSV files are read as CP1250 and XML files as UTF-8.
        return Files.readAllLines(file.toPath(), Charset.forName(csv ? "CP1250" : "UTF-8"));
    }

    private static boolean anyStarts(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void exportWritesXmlAndCsvInBothLayouts() throws Exception {
        SettingsActivity settings = openSettings(startWithOrders());
        String languageHeader = settings.getString(R.string.export_csv_header_language);
        String nameHeader = settings.getString(R.string.export_csv_header_name);

        // XML keeps everything, including the Km count of 5 from Smith's English order.
        String xml = String.join("\n", export(settings, false, false, false));
        assertTrue(xml.contains("<Congregation") && xml.contains("Name=\"North\""));
        assertTrue(xml.contains("Name=\"Smith\"") && xml.contains("FirstName=\"Bob\""));
        assertTrue(xml.contains("NoKm=\"5\""));

        // Grouped by publisher: a header, then each publisher by surname with a name line, one
        // line per language order, and a blank line between publishers.
        List<String> lines = export(settings, true, true, true);
        assertEquals(languageHeader, lines.get(0));
        assertEquals("Brown Bob", lines.get(1));
        assertTrue(lines.get(2).startsWith("German;3;3;0;0;0;"));
        assertEquals("", lines.get(3));
        assertEquals("Smith Anna", lines.get(4));
        assertTrue(lines.get(5).startsWith("English;1;2;3;4;5;"));
        assertTrue(lines.get(6).startsWith("German;2;1;0;0;0;"));

        // Without the main-language option, English order lines are left out while the publisher
        // lines stay.
        lines = export(settings, true, false, true);
        assertTrue(lines.contains("Smith Anna"));
        assertFalse(anyStarts(lines, "English;"));
        assertTrue(anyStarts(lines, "German;2;1;0;0;0;"));

        // Grouped by language: a header, then each language line with its totals followed by one
        // line per publisher; German totals Wt 5 and Awake 4.
        lines = export(settings, true, true, false);
        assertEquals(nameHeader, lines.get(0));
        assertEquals("English;1;2;3;4;5;", lines.get(1));
        assertTrue(lines.get(2).startsWith("Smith Anna;1;2;3;4;5;"));
        assertEquals("", lines.get(3));
        assertEquals("German;5;4;0;0;0;", lines.get(4));
        assertTrue(lines.get(5).startsWith("Brown Bob;3;3;0;0;0;"));
        assertTrue(lines.get(6).startsWith("Smith Anna;2;1;0;0;0;"));

        lines = export(settings, true, false, false);
        // Without the main language only the German block is left after the header.
        assertEquals(Arrays.asList(nameHeader, "German;5;4;0;0;0;"), lines.subList(0, 2));
        assertFalse(anyStarts(lines, "English;"));
    }

    /** Opens the import dialog, picks the named file and loads it; returns how many files were listed. */
    private static int importFile(SettingsActivity settings, String name) {
        tap(settings, "settings_import");
        AlertDialog dialog = latestDialog();
        assertEquals(settings.getString(R.string.title_loadFile), title(dialog));
        ListView files = dialog.findViewById(R.id.fileListView);
        // OK stays disabled until a file in the list is picked.
        assertFalse(dialog.getButton(OK).isEnabled());
        int i = 0;
        while (!name.equals(files.getAdapter().getItem(i))) i++;
        files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
        assertTrue(dialog.getButton(OK).isEnabled());
        click(dialog, OK);
        // Read after the dialog is confirmed, giving the number of files the dialog listed.
        return files.getAdapter().getCount();
    }

    @Test
    public void importLoadsABackupAndTheListShowsItsPublishers() throws Exception {
        MainActivity main = startWithOrders();
        DBHelper db = DBHelper.getInstance(main);
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        Exporter exporter = new Exporter(db);
        // Backups are written in several formats, plus a text file, before the database is
        // changed.
        assertTrue(exporter.exportDataToMmx(new FileOutputStream(new File(download, "backup.mmx"))));
        exporter.exportDataToXml(download, false);
        exporter.exportDataToXml(download, true);
        new File(download, "notes.txt").createNewFile();
        // Both changes come after the backup, so the import must undo them: the list below shows
        // only Brown and Smith, and the congregation is back to "North".
        db.addPublisher("Carl", "Later", 1);
        db.updateCongregationName("Renamed");

        SettingsActivity settings = openSettings(main);
        assertEquals(3, importFile(settings, "backup.mmx"));

        // A successful import sets DATA_IMPORTED on the settings screen; handing it to the
        // launcher rebuilds the list.
        assertEquals(Constants.DATA_IMPORTED, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Constants.DATA_IMPORTED, null);
        ExpandableListView list = main.findViewById(R.id.listViewPublishers);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Brown, Bob", ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.textView)).getText().toString());
        assertEquals("Smith, Anna", ((TextView) adapter.getGroupView(1, false, null, list).findViewById(R.id.textView)).getText().toString());
        assertEquals(2, adapter.getChildrenCount(1));
        assertEquals("North", db.getCongregation().getName());
        assertEquals("English", db.getDefaultLanguage().getName());
    }

    @Test
    public void backupWithShipmentsAndDeletedPublisherComesBackWhole() throws Exception {
        MainActivity main = startWithOrders();
        DBHelper db = DBHelper.getInstance(main);
        // Orders are marked sent before the shipment is stored, so the backup holds sent orders
        // along with the shipment.
        db.magOrderSent();
        ShipmentDBO shipment = new ShipmentDBO();
        shipment.setFinished(true);
        db.addShipment(shipment);
        // Publisher 1 is Smith, the first one added; the unit carries Awake, which the backup must
        // write as MagType AWAKE.
        MagazineShipmentDBO unit = new MagazineShipmentDBO(db.getLanguage("German").getId(), 1);
        unit.setNoWt(2);
        unit.setNoAwake(1);
        db.addShipments(shipment, 7, new ArrayList<>(Collections.singletonList(unit)));
        // Brown orders only German, not the main language, so the delete only flags him, giving
        // the Deleted="true" the backup must hold.
        db.deletePublisher(2);
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File backup = new Exporter(db).exportDataToXml(download, true);
        List<String> before = Files.readAllLines(backup.toPath());
        assertTrue(before.toString().contains("Deleted=\"true\"") && before.toString().contains("MagType=\"AWAKE\""));
        // Added after the backup, so importing it must drop this publisher again.
        db.addPublisher("Carl", "Later", 1);

        new Importer(db).importData(backup);
        List<String> after = Files.readAllLines(new Exporter(db).exportDataToXml(download, true).toPath());
        // the stored times lose their milliseconds, so rows of the same second may change places
        Collections.sort(before);
        Collections.sort(after);
        // After sorting, the re-export must match the first export line by line.
        assertEquals(before, after);
    }

    @Test
    public void backupWithoutDatesIsImported() throws Exception {
        MainActivity main = startWithOrders();
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // A hand-written backup with no dates on any element; the import must still read its
        // congregation, language, publisher and order.
        Files.write(new File(download, "MagMan_old.xml").toPath(), ("<MagazinManager><Congregation Id=\"1\" Name=\"South\" LanguageId=\"1\"/>"
                + "<Languages><Language Id=\"1\" Name=\"French\" ShortName=\"F\" HasAwake=\"true\"/></Languages>"
                + "<Publishers><Publisher Id=\"1\" Name=\"Old\" FirstName=\"Olga\" Deleted=\"false\"><Orders>"
                + "<Order Id=\"1\" LanguageId=\"1\" NoWt=\"2\" NoAwake=\"1\" NoStudy=\"0\" NoLarge=\"0\" NoKm=\"0\"/>"
                + "</Orders></Publisher></Publishers></MagazinManager>").getBytes("UTF-8"));
        SettingsActivity settings = openSettings(main);
        importFile(settings, "MagMan_old.xml");

        assertEquals(Constants.DATA_IMPORTED, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Constants.DATA_IMPORTED, null);
        ExpandableListView list = main.findViewById(R.id.listViewPublishers);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Old, Olga", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.textView)).getText().toString());
        // The imported congregation's French becomes the main language in place of English.
        assertEquals("French", DBHelper.getInstance(main).getDefaultLanguage().getName());
    }

    @Test
    public void brokenBackupShowsTheFailure() throws Exception {
        MainActivity main = startWithOrders();
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // The file is cut off inside an element, so parsing it has to fail.
        Files.write(new File(download, "MagMan_broken.xml").toPath(), "<MagazinManager><Publisher Id=\"x\"".getBytes("UTF-8"));
        SettingsActivity settings = openSettings(main);
        // Only the broken file is listed in the import dialog.
        assertEquals(1, importFile(settings, "MagMan_broken.xml"));

        AlertDialog message = latestDialog();
        assertEquals(main.getString(R.string.title_loadFile), title(message));
        // Formatting the message with an empty argument gives its fixed start, which the shown
        // message must begin with.
        String failed = main.getString(R.string.message_importFailed, "");
        assertTrue(shadowOf(message).getMessage().toString().startsWith(failed));
        // A failed import leaves the settings result at RESULT_CANCELED, so the launcher does not
        // reload.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }
}

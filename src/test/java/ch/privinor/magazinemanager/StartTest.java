/*
 * Runs two Robolectric scenarios on the main activity. On a fresh start, it pages through the
 * tutorial dialog to its last page, ticks its checkbox and closes it. It then fills in the setup
 * dialog and checks the congregation and default language stored in the database, and that the
 * add-publisher menu item opens its dialog. The second scenario seeds a completed setup and a
 * stored old version, expects the update dialog on start, and expects no new dialog after a
 * restart.
 */
package ch.privinor.magazinemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.gui.MainActivity;

/** Job 1: first start, tutorial, setup, and the menu's add publisher. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTutorialThenSetupStoresCongregation() {
        MainActivity main = start(MainActivity.class).get();

        AlertDialog tutorial = latestDialog();
        assertEquals(main.getString(R.string.title_tutorial), shadowOf(tutorial).getTitle().toString());
        // On the first page, the cancel button is disabled.
        assertFalse(tutorial.getButton(CANCEL).isEnabled());
        // Six OK clicks move from page 1 to page 7, the last page.
        for (int page = 2; page <= 7; page++) {
            click(tutorial, OK);
        }
        assertFalse(tutorial.getButton(OK).isEnabled());
        assertTrue(tutorial.getButton(CANCEL).isEnabled());
        TextView text = tutorial.findViewById(R.id.textView);
        assertEquals(Html.fromHtml(main.getString(R.string.page_7)).toString(), text.getText().toString());
        // The preference is read with a default of false, so the assert passes only if ticking the
        // checkbox and pressing the neutral button actually wrote true.
        click(tutorial.findViewById(R.id.checkBox));
        click(tutorial, NEUTRAL);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("settings_show_tutorial_again", false));

        AlertDialog setup = latestDialog();
        assertEquals(main.getString(R.string.title_setup), shadowOf(setup).getTitle().toString());
        // OK stays disabled until both the congregation and the language fields have text.
        assertFalse(setup.getButton(OK).isEnabled());
        ((EditText) setup.findViewById(R.id.editTextCongregation)).setText("North");
        assertFalse(setup.getButton(OK).isEnabled());
        ((EditText) setup.findViewById(R.id.editTextLanguage)).setText("English");
        assertTrue(setup.getButton(OK).isEnabled());
        click(setup, OK);

        DBHelper db = DBHelper.getInstance(main);
        assertEquals("North", db.getCongregation().getName());
        assertEquals("English", db.getDefaultLanguage().getName());

        shadowOf(main).clickMenuItem(R.id.menu_addPublisher);
        assertEquals(main.getString(R.string.title_addPublisher), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void updateNotesShowOnceAfterVersionChange() {
        startSetUp("North", "English", true);
        // A stored old version of 10 is what makes this start show the update notes, as the
        // asserts below require.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("settings_old_version", 10).apply();

        MainActivity main = start(MainActivity.class).get();
        AlertDialog update = latestDialog();
        assertEquals(main.getString(R.string.title_update), shadowOf(update).getTitle().toString());
        click(update, OK);

        start(MainActivity.class);
        // The same dialog object is still the latest one, so the second start opened no new dialog
        // and the notes appeared only once.
        assertSame(update, latestDialog());
    }
}

package ch.privinor.magazinemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.gui.MainActivity;

/** Job 1: first start, tutorial, setup, and the menu's add publisher. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTutorialThenSetupStoresCongregation() {
        MainActivity main = start(MainActivity.class).get();

        AlertDialog tutorial = latestDialog();
        assertEquals(main.getString(R.string.title_tutorial), shadowOf(tutorial).getTitle().toString());
        click(tutorial, NEUTRAL);

        AlertDialog setup = latestDialog();
        assertEquals(main.getString(R.string.title_setup), shadowOf(setup).getTitle().toString());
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
}

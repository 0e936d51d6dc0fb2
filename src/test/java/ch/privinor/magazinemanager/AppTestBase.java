package ch.privinor.magazinemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.gui.MainActivity;
import ch.privinor.magazinemanager.model.PublisherModel;
import ch.privinor.magazinemanager.model.ShipmentModel;

/**
 * Shared set-up of the app's tests: the app's singletons start anew for every test (each test has
 * its own application and database), the Download folder is mounted, and dialogs are reached the
 * way a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetApp() throws Exception {
        for (Class<?> c : new Class<?>[] { DBHelper.class, PublisherModel.class, ShipmentModel.class }) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the launcher as a returning user: tutorial switched off, congregation set up. */
    protected MainActivity startSetUp(String congregation, String language, boolean hasAwake) {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("settings_show_tutorial_again", true)
                .putInt("settings_old_version", BuildConfig.VERSION_CODE).apply();
        DBHelper db = DBHelper.getInstance(context.getApplicationContext());
        db.addCongregation(congregation, (int) db.addLanguage(language, language.substring(0, 1), hasAwake));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup();
    }

    /** Lets the main looper run what is due, with the short delays that dialogs post for focus. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static AlertDialog latestDialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return (AlertDialog) d;
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
    protected static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}

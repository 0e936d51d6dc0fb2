/*
 * Launches the main activity under Robolectric with native graphics, waits for it to settle, and
 * captures what a first-time user sees. The visible texts of the screen, and of a dialog if one is
 * showing, are printed to standard output. Both are then drawn into one bitmap, with the dialog
 * centred over a dimmed screen. The bitmap is saved as a PNG at the path in the system property
 * "start.png", or at target/start.png when that property is unset.
 */
package ch.privinor.magazinemanager;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ch.privinor.magazinemanager.gui.MainActivity;

/**
 * The start command (see README), not a test: launches MainActivity under Robolectric as a new
 * user sees it, prints the texts on the screen and draws it into target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View screen = main.getWindow().getDecorView();
        // This is null when no dialog was opened, which the check below handles.
        Dialog dialog = ShadowDialog.getLatestDialog();

        System.out.println("== Screen: " + main.getTitle());
        print(screen);
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("== Dialog");
            print(window);
            // An alpha of 0x80 paints black at about half opacity, dimming the screen behind the
            // dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            // This centres the dialog: on a 1080-pixel-wide screen with an 800-pixel dialog, it
            // shifts right by (1080 - 800) / 2 = 140.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath());
    }

    /**
     * This walks the tree depth-first. A view that is not VISIBLE is skipped along with all of its
     * children, and empty texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

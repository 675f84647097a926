/*
 * Robolectric program that runs the app against whatever server listens on the loopback port. It
 * builds its own ActivityController rather than going through ServedData.launch, so nothing
 * registers it for tearDown. That is why it pauses the controller itself at the end. It uses
 * ServedData only for fling and draw. It first prints the text fields and any dialog, then draws
 * each panel, with a leftward fling before each one after the first.
 */
package zennoren.fr.synopsis;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of the app, with Robolectric as the phone: not a test (surefire's name patterns skip
 * it). Run with the data-source stand-in of stubs/ serving, as the README says. It resumes
 * MainActivity, waits for the first acquisition, prints the main panel, flings through the four
 * panels writing target/panel-N.png of each (and target/dialog.png of a dialog shown), then
 * pauses the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppLauncher {

    /**
     * Ids of the main panel's text fields in printing order; getResourceEntryName below turns each
     * into its resource name.
     */
    private static final int[] MAIN_PANEL = {
            R.id.currentTextEdit, R.id.lifetimeTextEdit, R.id.chargeIntegralTextEdit, R.id.chargeFourHourValueTextEdit,
            R.id.fillingEditTexteditText, R.id.singleCurrentEditText, R.id.singleLifetimeEditText,
            R.id.averageBeamEditText, R.id.noBeamEditText, R.id.operatorMessageEditText, R.id.orbitXEditText,
            R.id.orbitZEditText, R.id.orbitPeakXEditText, R.id.orbitPeakZEditText, R.id.emittanceXEditText,
            R.id.emittanceZEditText, R.id.tuneXEditText, R.id.tuneZEditText, R.id.averagePressureTextView,
            R.id.hqpsTextView, R.id.idpowerTextView};

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, which starts the acquisition.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EditText current = activity.findViewById(R.id.currentTextEdit);
        // At most 300 rounds of 20 ms sleep plus 50 ms of looper time, about 6 s of real waiting.
        // It stops early once the current field has text or any dialog exists.
        for (int i = 0; i < 300 && current.getText().length() == 0 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("Main panel:");
        for (int id : MAIN_PANEL) {
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        // A dialog shown instead of, or next to, the data is printed and drawn, so a failed
        // acquisition is visible in the output.
        if (ShadowDialog.getLatestDialog() != null) {
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.main_text);
            System.out.println("Dialog: " + message.getText());
            // The path is relative to the working directory, so the target directory must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/dialog.png")) {
                ServedData.draw(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        View decor = activity.getWindow().getDecorView();
        for (int panel = 0; panel < 4; panel++) {
            // Panel 0 is drawn as it opens; every later panel comes after one leftward fling of
            // 280 px.
            if (panel > 0) {
                ServedData.fling(activity, -280);
            }
            Bitmap bitmap = ServedData.draw(decor);
            try (FileOutputStream out = new FileOutputStream("target/panel-" + panel + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/panel-" + panel + ".png");
        }
        // Pausing stops the acquisition before the runner ends.
        controller.pause();
    }
}

/*
 * Robolectric tests that drive MainActivity end to end through ServedData. Each test serves a
 * zipped info file on the loopback port, or serves nothing, then launches the activity. It then
 * polls the main looper until the acquisition has posted its result, and checks panel texts,
 * dialog texts, flipper positions and pixels of views drawn into bitmaps. The @After hook pauses
 * every launched activity and stops the server, so each test starts with no server and no running
 * acquisition. Tests that loop over several files call tearDown themselves between rounds. Native
 * graphics mode makes draw() give real pixels to compare.
 */
package zennoren.fr.synopsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennoren.fr.synopsis.ServedData.launch;
import static zennoren.fr.synopsis.ServedData.launchAndWait;
import static zennoren.fr.synopsis.ServedData.sample;
import static zennoren.fr.synopsis.ServedData.waitFor;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** Acquisition, main panel, history graph, fling, menu and dialogs, served as by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcquisitionTest {

    @After
    public void tearDown() {
        // Pauses every activity started through launch and stops the server, so the next test can
        // bind the same fixed port again.
        ServedData.tearDown();
    }

    /**
     * Looks up the view by id under root and casts it, so an id that is not a TextView throws
     * ClassCastException rather than failing an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The yellow of the history graph's bars. */
    private static boolean isBar(int pixel) {
        // A tolerant yellow test, so small colour changes at edges do not matter: for example
        // 0xFFFFFF00 passes, while white 0xFFFFFFFF fails on its blue.
        return Color.red(pixel) > 0xC0 && Color.green(pixel) > 0xC0 && Color.blue(pixel) < 0x80;
    }

    private static Dialog waitForDialog() throws Exception {
        // Polls with ServedData's deadline until the latest dialog exists and is showing, and
        // fails the test if none appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainPanelShowsTheDownloadedFile() throws Exception {
        // The expected strings are the values of stubs/info.txt. sample() sets its TimeSinceEpoch
        // to now, so the file is fresh and no outdated popup interferes.
        MainActivity activity = launchAndWait(sample());
        View root = activity.getWindow().getDecorView();

        assertEquals("SR:196.82 mA", text(root, R.id.currentTextEdit));
        assertEquals("\u03C4:48.3 h", text(root, R.id.lifetimeTextEdit));
        assertEquals("125.4\u03BCC", text(root, R.id.chargeIntegralTextEdit));
        assertEquals("3.21\u03BCC/h", text(root, R.id.chargeFourHourValueTextEdit));
        assertEquals("USM : 7/8 + 1", text(root, R.id.fillingEditTexteditText));
        assertEquals("4.02 mA", text(root, R.id.singleCurrentEditText));
        assertEquals("\u03C4:9.6 h", text(root, R.id.singleLifetimeEditText));
        assertEquals("Aver. I:191.29 mA", text(root, R.id.averageBeamEditText));
        assertEquals("No beam : 5 min.", text(root, R.id.noBeamEditText));
        assertEquals("Delivery: refill at 15:00", text(root, R.id.operatorMessageEditText));
        assertEquals("Orbit h:12.4\u03BCm", text(root, R.id.orbitXEditText));
        assertEquals("Orbit v:3.1\u03BCm", text(root, R.id.orbitZEditText));
        assertEquals("Peak h:48.7\u03BCm", text(root, R.id.orbitPeakXEditText));
        assertEquals("Peak v:11.2\u03BCm", text(root, R.id.orbitPeakZEditText));
        assertEquals("4.1 nm", text(root, R.id.emittanceXEditText));
        assertEquals("5.2 pm", text(root, R.id.emittanceZEditText));
        assertEquals("0.440", text(root, R.id.tuneXEditText));
        assertEquals("0.390", text(root, R.id.tuneZEditText));
        assertEquals("SR Average pressure:2.3e-10 mbar", text(root, R.id.averagePressureTextView));
        assertEquals("HQPS:1.35 MW", text(root, R.id.hqpsTextView));
        assertEquals("IDpow:152.3kW", text(root, R.id.idpowerTextView));
        // The file's AAV= is the app's version: no update notice.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void acquisitionRepeatsAndStopsOnPause() throws Exception {
        MainActivity activity = launchAndWait(sample());
        View root = activity.getWindow().getDecorView();

        // Swaps the served bytes on the running server; the field turning to 150.00 proves the
        // acquisition polled again after the first result.
        ServedData.serve(ServedData.zip(sample("^current=.*$", "current=\"150.00 mA\"")));
        waitFor(() -> text(root, R.id.currentTextEdit).equals("SR:150.00 mA"));

        ServedData.tearDown();
        // Scans every live thread's stack: any frame of AcquisitionTask left after the pause fails
        // the test.
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().equals(AcquisitionTask.class.getName()))));
    }

    @Test
    public void failedUpdatesShowTheProblemPopup() throws Exception {
        // The 22 bytes form a zip end-of-central-directory record with every count zero, so a zip
        // reader finds an archive with no entries.
        byte[] emptyZip = new byte[22];
        emptyZip[0] = 'P';
        emptyZip[1] = 'K';
        emptyZip[2] = 5;
        emptyZip[3] = 6;
        // Epoch seconds 200 s in the past, which the test expects to be reported with the
        // file_outdated diagnostic.
        long old = System.currentTimeMillis() / 1000 - 200;
        // Index i of zips pairs with index i of diagnostics below.
        byte[][] zips = {
                null, // no server listening
                emptyZip, // a zip without entries
                ServedData.zip(sample("^TimeSinceEpoch=.*$", "TimeSinceEpoch=" + old)),
                ServedData.zip(sample("^TimeSinceEpoch=.*$", "TimeSinceEpoch=soon"))};
        // Each popup shows the diagnostic of the step that failed.
        int[] diagnostics = {R.string.io_exception_getting_info_file, R.string.io_exception_getting_info_file,
                R.string.file_outdated, R.string.file_parsing_error};
        for (int i = 0; i < zips.length; i++) {
            // For the null case nothing is served. The previous test's tearDown stopped the
            // server, so no one listens on the port.
            if (zips[i] != null) {
                ServedData.serve(zips[i]);
            }
            MainActivity activity = launch(null);
            Dialog popup = waitForDialog();
            String shown = text(popup.getWindow().getDecorView(), R.id.main_text);
            assertTrue(shown, shown.startsWith(activity.getString(diagnostics[i])));
            // A failed acquisition leaves the current field empty.
            assertEquals("", text(activity.getWindow().getDecorView(), R.id.currentTextEdit));

            // OK closes it and re-arms it for the next failure.
            popup.findViewById(R.id.operatorMessageOKButton).performClick();
            assertFalse(popup.isShowing());
            // Calling updateFields(false) again after OK must open a new dialog, a different
            // object from the one just closed.
            activity.updateFields(false);
            assertNotEquals(popup, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Stops the server and forgets shown dialogs, so the next round's waitForDialog can
            // only find its own popup.
            ServedData.tearDown();
            ShadowDialog.reset();
        }
    }

    @Test
    public void updateNoticeIsShownOnceWhenTheVersionDiffers() throws Exception {
        // Any AAV value other than the app's own version triggers the notice; this one is a
        // different version.
        MainActivity activity = launchAndWait(sample("^AAV=.*$", "AAV=v2.6.0"));
        Dialog notice = waitForDialog();
        assertTrue(text(notice.getWindow().getDecorView(), R.id.main_text).startsWith("A new version"));

        // A further update must not open a second notice: the latest dialog is still the same
        // object.
        activity.updateFields(true);
        assertSame(notice, ShadowDialog.getLatestDialog());
        notice.findViewById(R.id.operatorMessageOKButton).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void historyGraphDrawsTheCurrentAndATouchMarker() throws Exception {
        MainActivity activity = launchAndWait(sample());
        CurrentHistoryView graph = activity.findViewById(R.id.currentView);
        int x = graph.getWidth() / 2;
        // A point at mid-width, a few pixels above 95% of the height, where the sample's current
        // draws a bar.
        int y = (int) (graph.getHeight() * 0.95f) - 3;

        // Yellow bars of the current, then the reddish marker line over them while touched.
        int bar = ServedData.draw(graph).getPixel(x, y);
        assertTrue(isBar(bar));
        ServedData.touch(graph, MotionEvent.ACTION_DOWN, x, y);
        int marked = ServedData.draw(graph).getPixel(x, y);
        // Red must beat green by more than 0x20, so the pixel is no longer the bar's yellow.
        assertTrue(Color.red(marked) > Color.green(marked) + 0x20);
        // A touch left of the data area clears the marker.
        ServedData.touch(graph, MotionEvent.ACTION_MOVE, 2, y);
        // After the touch moves left of the data area, the pixel must be exactly the unmarked bar
        // colour again.
        assertEquals(bar, ServedData.draw(graph).getPixel(x, y));
    }

    @Test
    public void historyGraphDrawsShortAndLongHistoriesToTheEnd() throws Exception {
        // Two minutes, fewer seconds than the graph is wide, then twelve hours of 200 mA.
        for (int[] history : new int[][] {{60, 120}, {600, 43200}}) {
            // Builds the leading number followed by time,current pairs. For {60, 120} the line is
            // history=1797516000,0,200.00,60,200.00,120,200.00. For {600, 43200} it holds 73
            // pairs.
            StringBuilder line = new StringBuilder("history=1797516000");
            for (int t = 0; t <= history[1]; t += history[0]) {
                line.append(',').append(t).append(",200.00");
            }
            MainActivity activity = launchAndWait(sample("^history=.*$", line.toString()));
            CurrentHistoryView graph = activity.findViewById(R.id.currentView);
            // Near the right end of the data area, within the last sample interval.
            int bar = ServedData.draw(graph).getPixel((int) (graph.getWidth() * 0.88f), (int) (graph.getHeight() * 0.95f) - 3);
            // The hex of the pixel is the failure message, so a wrong colour shows up in the
            // report.
            assertTrue(Integer.toHexString(bar), isBar(bar));
            ServedData.tearDown();
        }
    }

    @Test
    public void lateUiRunnablesOfTheOlderTaskPostTheNewestDataOnce() throws Exception {
        MainActivity activity = launchAndWait(sample());
        // Paused, so that only the older task writes the cache files.
        ServedData.tearDown();
        ServedData.serve(ServedData.zip(sample()));
        // A second task built by hand for the same activity, with a fresh lock object, a handler
        // on the main looper and a new model. It then polls the data_source_orl address.
        AcquisitionAsyncTask task = new AcquisitionAsyncTask(activity, new Object(), new Handler(Looper.getMainLooper()),
                new FillingPatternModel());
        task.execute(activity.getString(R.string.data_source_orl));
        // The UI thread is busy while two polls each post their runnable.
        Thread.sleep(12000);
        // The runnables queued during the sleep all run here, together; the field must end with
        // the served file's current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // cancel(false) does not interrupt a poll already running; it only keeps the task from
        // going on.
        task.cancel(false);
        assertEquals("SR:196.82 mA", text(activity.getWindow().getDecorView(), R.id.currentTextEdit));
        // The older task's own version differs from the file's, so it shows the update notice,
        // and no problem popup for an empty copy follows it.
        String shown = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.main_text);
        assertTrue(shown, shown.startsWith("A new version"));
    }

    @Test
    public void flingsSwitchPanelsAndRefreshTheOneShown() throws Exception {
        MainActivity activity = launchAndWait(sample());
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);

        // A leftward fling of 280 px moves from the first child to child 1.
        ServedData.fling(activity, -280);
        assertEquals(1, flipper.getDisplayedChild());
        // Corner pixels of the drawn tiles show that panel 1 was refreshed on arrival: grey for a
        // tile absent from the file, red for SY-RF.
        assertEquals(0xFF9B9B9B, ServedData.draw(activity.findViewById(R.id.sypsButton)).getPixel(2, 2));
        assertEquals(0xFFFF0000, ServedData.draw(activity.findViewById(R.id.syrfButton)).getPixel(2, 2));

        ServedData.fling(activity, 280);
        ServedData.fling(activity, 280);
        // From child 1, two flings of the opposite sign end on child 3.
        assertEquals(3, flipper.getDisplayedChild());
        // A slow or vertical move is no fling.
        ServedData.touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 20, 20);
        // Both touch events carry time 0 and differ only in y, by 280 px.
        ServedData.touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, 20, 300);
        assertEquals(3, flipper.getDisplayedChild());
    }

    @Test
    public void menuShowsAboutAndExits() throws Exception {
        MainActivity activity = launch(null);
        // Robolectric's shadow routes the click to the activity's options-item handling.
        shadowOf(activity).clickMenuItem(R.id.menuItemAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about text is the aboutText resource, a blank line, then the version tag.
        assertEquals(activity.getString(R.string.aboutText) + "\n\n" + MainActivity.V_TAG,
                text(about.getWindow().getDecorView(), R.id.about_credits));
        about.findViewById(R.id.operatorMessageOKButton).performClick();
        assertFalse(about.isShowing());

        shadowOf(activity).clickMenuItem(R.id.exitItemAbout);
        // The exit item only has to finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnOperatorMessageShowsItWithBothDates() throws Exception {
        MainActivity activity = launchAndWait(sample());
        // A single ACTION_UP inside the field is enough to open the message dialog.
        ServedData.touch(activity.findViewById(R.id.operatorMessageEditText), MotionEvent.ACTION_UP, 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = text(dialog.getWindow().getDecorView(), R.id.main_text);
        // (?s) lets the closing .* span newlines. The download time is checked only by its shape,
        // since it is the current clock. The update date is fixed, so it does not follow
        // TimeSinceEpoch, which sample() rewrites.
        assertTrue(shown, shown.matches("(?s)Operator's message:\n\n'Delivery: refill at 15:00'\n\n"
                + "File downloaded on:\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d.*\nFile updated on:17-Dec-2026 14:00:00"));
        dialog.findViewById(R.id.operatorMessageOKButton).performClick();
        assertFalse(dialog.isShowing());
    }
}

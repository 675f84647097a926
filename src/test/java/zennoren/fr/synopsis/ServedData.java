/*
 * Static helper shared by the Robolectric tests. It serves a zipped info file over HTTP on the
 * loopback port and starts MainActivity instances, keeping their controllers. It also polls the
 * main looper for results and synthesises touches and flings. Its state is one lazily created
 * server, the bytes it serves and the list of started controllers. That state lives across calls
 * and tests until tearDown clears it. The expected order is serve or launch, then waitFor, then
 * tearDown.
 */
package zennoren.fr.synopsis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: serves a zipped info file on the loopback port of data_source_orl, and waits on
 * the main looper for what the acquisition posts.
 */
final class ServedData {

    /**
     * The port of data_source_orl, which the activity polls.
     */
    static final int PORT = 8642;
    private static HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread. volatile lets serve swap
     * files without restarting the server.
     */
    private static volatile byte[] body;
    /**
     * Every controller from launch, so tearDown can pause them all.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private ServedData() {
    }

    /** The sample of stubs/, fresh, with each replacement applied (pairs of regex, text). */
    static String sample(String... replacements) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so the file round-trips unchanged
        // through zip(). TimeSinceEpoch becomes the current epoch seconds.
        String text = new String(Files.readAllBytes(Paths.get("stubs/info.txt")), StandardCharsets.ISO_8859_1)
                .replaceAll("(?m)^TimeSinceEpoch=.*$", "TimeSinceEpoch=" + System.currentTimeMillis() / 1000);
        for (int i = 0; i < replacements.length; i += 2) {
            // (?m) makes ^ and $ match at each line, so sample("^AAV=.*$", "AAV=v2.6.0") rewrites
            // just that line. An odd number of arguments throws ArrayIndexOutOfBoundsException.
            text = text.replaceAll("(?m)" + replacements[i], replacements[i + 1]);
        }
        return text;
    }

    static byte[] zip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A single entry named info.txt, encoded the same way sample decodes it.
            zip.putNextEntry(new ZipEntry("info.txt"));
            zip.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return bytes.toByteArray();
    }

    static void serve(byte[] zip) throws IOException {
        body = zip;
        if (server == null) {
            // Binds the loopback address only; backlog 0 lets the system choose its default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/synopsis.zip", exchange -> {
                // Reads the field once, so the length header and the body come from the same array
                // even if serve swaps it meanwhile.
                byte[] b = body;
                exchange.sendResponseHeaders(200, b.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(b);
                }
            });
            server.start();
        }
    }

    /** Serves the given info file (none: no server) and resumes MainActivity. */
    static MainActivity launch(String infoFile) throws IOException {
        if (infoFile != null) {
            serve(zip(infoFile));
        }
        // setup() creates, starts and resumes the activity, which starts its acquisition.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Launches on the given info file and waits until the main panel shows the current. */
    static MainActivity launchAndWait(String infoFile) throws Exception {
        MainActivity activity = launch(infoFile);
        // A non-empty current field means an acquisition result has reached the panel.
        waitFor(() -> ((TextView) activity.findViewById(R.id.currentTextEdit)).getText().length() > 0);
        return activity;
    }

    /** Pauses what launch started, which stops its acquisition, and stops the server. */
    static void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause();
        }
        started.clear();
        if (server != null) {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
            server = null;
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 25 s deadline. Each round sleeps 20 ms so background threads can work, then advances
        // the main looper by 50 ms so posted runnables run.
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline && !condition.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checks once more after the loop, so a condition met on the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A horizontal fling through the activity's touch dispatch, dx pixels in 20 ms. */
    static void fling(MainActivity activity, float dx) {
        long t = SystemClock.uptimeMillis();
        // A leftward fling starts at x = 300 and ends at 20; a rightward one starts at 20 and ends
        // at 300. Both stay on screen for |dx| = 280.
        float x = dx < 0 ? 300 : 20;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 200, 0));
        // One second of looper time lets the flipper's animations and any posted work finish
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View target, int action, float x, float y) {
        // Down time and event time are both 0, and the coordinates are relative to the target
        // view. recycle returns the event to the pool once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }
}

/*
 * Robolectric tests of the filling pattern panel in an 800x480 dp landscape configuration.
 * showPanel launches on a served file, waits until the panel's SR label is filled, then flings
 * three times to reach the panel. The pixel helpers map positions to window columns: the data area
 * runs from 10% to 90% of the view width in 80 equal columns. Colours are read at fixed heights
 * above the area's bottom. Each test draws the view again after a touch or an origin change, so it
 * checks what the view currently paints.
 */
package zennoren.fr.synopsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static zennoren.fr.synopsis.ServedData.launch;
import static zennoren.fr.synopsis.ServedData.sample;
import static zennoren.fr.synopsis.ServedData.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The filling pattern panel and its navigator, fed by the acquisition. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class FillingPatternTest {

    /**
     * Expected bar colours: the first scale, the second scale, the bar under a touch, and the grey
     * of an empty column.
     */
    private static final int Y1_BAR = 0xFFFFFF80;
    private static final int Y2_BAR = 0xFFFF8000;
    private static final int SELECTED = 0xFF00A000;
    private static final int AREA = 0xFF808080;

    /**
     * Set by showPanel and shared by the helpers, so every helper needs showPanel to have run
     * first.
     */
    private MainActivity activity;
    private FillingPatternView view;

    @After
    public void tearDown() {
        ServedData.tearDown();
    }

    private void showPanel(String infoFile) throws Exception {
        activity = launch(infoFile);
        view = activity.findViewById(R.id.fillingPatternView);
        // The SR label fills only once the acquisition has posted, so the flings below land on a
        // populated panel.
        waitFor(() -> !((TextView) activity.findViewById(R.id.srView)).getText().toString().isEmpty());
        for (int i = 0; i < 3; i++) {
            ServedData.fling(activity, 280);
        }
    }

    /** Colour of the bar in window column i, just above the bottom of the data area. */
    private int column(int i) {
        // Samples one pixel left of the column's centre, 4 px above the bottom of the data area.
        return ServedData.draw(view).getPixel((int) columnX(i + 0.5f) - 1, bottom() - 4);
    }

    /** x of a position counted in window columns from the left of the data area. */
    private float columnX(float columns) {
        // For a view 800 px wide, each column is 8 px: columnX(40.5) = 80 + 8 × 40.5 = 404.
        return 0.1f * view.getWidth() + 0.8f * view.getWidth() / 80 * columns;
    }

    private int bottom() {
        // For a view 400 px high this gives 386.
        return (int) (view.getHeight() * 0.97f - 2);
    }

    private int center() {
        // A point 100 px right of the centre and 15 px above it; the tests expect it white only
        // for an empty pattern.
        return ServedData.draw(view).getPixel(view.getWidth() / 2 + 100, view.getHeight() / 2 - 15);
    }

    @Test
    public void viewDrawsTheWindowOnTwoScalesWithLabelsAndTooltip() throws Exception {
        showPanel(sample());
        assertEquals("SR:196.82 mA", ((TextView) activity.findViewById(R.id.srView)).getText().toString());
        assertEquals("SB:4.02 mA", ((TextView) activity.findViewById(R.id.sbView)).getText().toString());
        assertEquals("\u03C3:1.25mA", ((TextView) activity.findViewById(R.id.sdView)).getText().toString());
        // In the sample, bucket 0 draws on the first scale, bucket 40 on the second, and bucket 35
        // is empty.
        assertEquals(Y1_BAR, column(0));
        assertEquals(Y2_BAR, column(40));
        assertEquals(AREA, column(35));
        assertNotEquals(0xFFFFFFFF, center());

        float x = columnX(40.5f);
        // Touches the middle of column 40, just above the bottom.
        ServedData.touch(view, MotionEvent.ACTION_DOWN, x, bottom() - 4);
        assertEquals(SELECTED, column(40));
        // The tooltip box, white, left of a finger on the right half.
        int barTop = bottom() - (int) (0.92f * 0.4f * view.getHeight());
        assertEquals(0xFFFFFFFF, ServedData.draw(view).getPixel((int) x - 15, barTop - 13));
    }

    @Test
    public void touchOutsideTheDataAreaSelectsNothing() throws Exception {
        showPanel(sample());
        // x = 5 lies left of the 10% margin, so the touch misses every column.
        ServedData.touch(view, MotionEvent.ACTION_DOWN, 5, bottom() - 4);
        assertEquals(Y1_BAR, column(0));
    }

    @Test
    public void emptyPatternShowsMachineIsEmpty() throws Exception {
        // All zero, then values summing below 0.05: both mark an empty machine.
        for (String value : new String[] {"0", "0.00004"}) {
            // 992 comma-separated values. With 0.00004 each, the sum is 0.03968, below the 0.05
            // limit.
            StringBuilder pattern = new StringBuilder("FillingPattern[992]=").append(value);
            for (int i = 1; i < 992; i++) {
                pattern.append(',').append(value);
            }
            showPanel(sample("^FillingPattern.*$", pattern.toString()));
            assertEquals(0xFFFFFFFF, center());
            // Column 0 shows only the area grey: no bar is drawn for an empty machine.
            assertEquals(AREA, column(0));
            ServedData.tearDown();
        }
    }

    @Test
    public void navigatorMovesTheWindow() throws Exception {
        showPanel(sample());
        FillingPatternController controller = activity.findViewById(R.id.fillingPatternController);
        Bitmap before = ServedData.draw(controller);

        // Far right: buckets 912 to 991, all empty.
        ServedData.touch(controller, MotionEvent.ACTION_DOWN, controller.getWidth() - 1, 10);
        assertEquals(AREA, column(0));
        // The controller redraws too: its pixel near the right edge changes after the touch.
        assertNotEquals(before.getPixel(controller.getWidth() - 5, 5), ServedData.draw(controller).getPixel(controller.getWidth() - 5, 5));
        // Dragged back to the left end: bucket 0 again.
        ServedData.touch(controller, MotionEvent.ACTION_MOVE, 0, 10);
        assertEquals(Y1_BAR, column(0));
    }

    @Test
    public void windowWrapsPastTheLastBucket() throws Exception {
        showPanel(sample());
        view.setOrigin(950);
        // Columns 0 to 41 show buckets 950 to 991 (empty), column 42 bucket 0.
        assertEquals(AREA, column(0));
        assertEquals(Y1_BAR, column(42));

        // A touch on column 42 selects bucket 0; the labels past 990 wrap too.
        ServedData.touch(view, MotionEvent.ACTION_DOWN, columnX(42.5f), bottom() - 4);
        List<String> texts = new ArrayList<>();
        // A Canvas whose drawText only records the string, to collect every label the view draws.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertEquals(SELECTED, column(42));
        // The collected list is the failure message, so missing or extra labels show up in the
        // report.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bunch 0", "990", "8", "38")));
        assertFalse(texts.toString(), texts.contains("1000"));
    }
}

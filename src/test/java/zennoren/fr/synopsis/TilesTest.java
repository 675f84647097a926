/*
 * Robolectric tests of the state tiles on panel 1, their history dialog, and the tiles on panel 2.
 * showPanel launches on a served file, waits for the first result, flings leftward to the wanted
 * panel and asserts it is showing. Colours are read from each tile's ColorDrawable background.
 * Each test therefore checks the colour the acquisition assigned, without drawing the view.
 */
package zennoren.fr.synopsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static zennoren.fr.synopsis.ServedData.launch;
import static zennoren.fr.synopsis.ServedData.launchAndWait;
import static zennoren.fr.synopsis.ServedData.sample;
import static zennoren.fr.synopsis.ServedData.waitFor;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Right-panel tiles, their history dialog, and the front-end panel. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {

    /**
     * The colour of a tile whose state is unknown, absent from the file or outside the state
     * codes.
     */
    private static final int GREY = 0xFF9B9B9B;

    @After
    public void tearDown() {
        ServedData.tearDown();
    }

    private static MainActivity showPanel(String infoFile, int panel) throws Exception {
        MainActivity activity = launchAndWait(infoFile);
        // Each leftward fling advances one child, so panel n takes n flings from the first panel.
        for (int i = 0; i < panel; i++) {
            ServedData.fling(activity, -280);
        }
        assertEquals(panel, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        return activity;
    }

    private static int color(MainActivity activity, int id) {
        // Throws ClassCastException if the tile's background is not a plain colour.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void rightPanelTilesTakeTheirStateColour() throws Exception {
        MainActivity activity = showPanel(sample(), 1);
        assertEquals(0xFFFFFFFF, color(activity, R.id.linacButton)); // OFF
        assertEquals(0xFF00FF00, color(activity, R.id.injvacButton)); // OPEN
        assertEquals(0xFFFF0000, color(activity, R.id.syrfButton)); // FAULT
        assertEquals(0xFFCCCC7A, color(activity, R.id.srvacButton)); // INIT
        assertEquals(0xFFFF00FF, color(activity, R.id.tzCryoButton)); // DISABLE, HQPS: tile 45 has label 45
        assertEquals(GREY, color(activity, R.id.admButton)); // UNKNOWN
        assertEquals(GREY, color(activity, R.id.sypsButton)); // not in the file
    }

    @Test
    public void stateOutsideTheTangoCodesIsGrey() throws Exception {
        // Each regex replaces only a line's prefix, so the rest of the line is kept. LINAC gets 14
        // and INJ-VAC gets −1, neither a state code.
        MainActivity activity = showPanel(sample("^LINAC:1", "LINAC:14", "^INJ-VAC:3", "INJ-VAC:-1"), 1);
        assertEquals(GREY, color(activity, R.id.linacButton));
        assertEquals(GREY, color(activity, R.id.injvacButton));
    }

    @Test
    public void tileTapShowsThatTilesHistory() throws Exception {
        MainActivity activity = showPanel(sample(), 1);

        // Tapping a tile opens its history dialog, with the header coloured like the tile.
        activity.findViewById(R.id.syrfButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView header = dialog.findViewById(R.id.stateHistoryHeader);
        assertEquals("SY-RF state detail :", header.getText().toString());
        assertEquals(0xFFFF0000, ((ColorDrawable) header.getBackground()).getColor());
        // One entry a line, cut at "Speaker :".
        assertEquals("13:58 SY RF cavity trip\n13:59 Reset requested ",
                ((TextView) dialog.findViewById(R.id.tileHistoryTextView)).getText().toString());
        dialog.findViewById(R.id.closeStateHistoryButton).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.tl1psButton).performClick();
        // Entries are kept in the order they appear in the file.
        assertEquals("13:55 TL1 standby\n12:00 TL1 on", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tileHistoryTextView)).getText().toString());

        activity.findViewById(R.id.injpermButton).performClick();
        // A tile with no history gets the fixed placeholder text.
        assertEquals("No history informations available.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tileHistoryTextView)).getText().toString());
    }

    @Test
    public void tileTapWithoutDataDoesNothing() throws Exception {
        // With no server the first acquisition fails and a popup appears. It is dismissed and
        // forgotten, so any dialog seen after the tap would come from the tap.
        MainActivity activity = launch(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        activity.findViewById(R.id.syrfButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void frontEndTilesTakeTheTrainColours() throws Exception {
        MainActivity activity = showPanel(sample(), 2);
        assertEquals(0xFF00FF00, color(activity, R.id.idButton1));
        assertEquals(0xFF007C00, color(activity, R.id.idButton3));
        assertEquals(0xFFFF0000, color(activity, R.id.idButton6));
        assertEquals(0xFFFFFF00, color(activity, R.id.idButton32));
        assertEquals(0xFF80A0FF, color(activity, R.id.bmButton3));
        assertEquals(GREY, color(activity, R.id.bmButton5));
        assertEquals(0xFFFF8000, color(activity, R.id.bmButton6));
    }

    @Test
    public void shortTrainLeavesTheRestGrey() throws Exception {
        // A train of only two values: the first tile follows the first value, and the tiles after
        // the train stay grey.
        MainActivity activity = showPanel(sample("^id=.*$", "id=14,2"), 2);
        assertEquals(0xFFFF0000, color(activity, R.id.idButton1)); // 14 counts as 4
        // The second tile is white for the value 2, and the third is grey because the train ends
        // before it.
        assertEquals(0xFFFFFFFF, color(activity, R.id.idButton2));
        assertEquals(GREY, color(activity, R.id.idButton3));
    }
}

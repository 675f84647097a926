package zennoren.fr.synopsis;

import static org.junit.Assert.assertEquals;
import static zennoren.fr.synopsis.ServedData.launchAndWait;
import static zennoren.fr.synopsis.ServedData.sample;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info file rules the main panel rests on, through the acquisition of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ParseRulesTest {

    @After
    public void tearDown() {
        ServedData.tearDown();
    }

    private static MainActivity show(String infoFile) throws Exception {
        MainActivity activity = launchAndWait(infoFile);
        ServedData.tearDown();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void historyStatisticsSkipAFirstZeroAndRoundNoBeamUp() throws Exception {
        // 0 at the start is not counted; 0.05 counts as no beam for the 930 s before it.
        MainActivity activity = show(sample("^history=.*$", "history=1000,0,0.00,600,100.0,1530,0.05,2100,200.0"));
        assertEquals("No beam : 16 min.", text(activity, R.id.noBeamEditText));
        assertEquals("Aver. I:75.00 mA", text(activity, R.id.averageBeamEditText));
    }

    @Test
    public void malformedValuesAndTimestampAhead() throws Exception {
        long ahead = System.currentTimeMillis() / 1000 + 3600;
        MainActivity activity = show(sample("^tl2dose=.*$", "tl2dose=\"n/axx\"",
                "^TimeSinceEpoch=.*$", "TimeSinceEpoch=" + ahead));
        // A value that is no number is shown as it is, with its unit; a time ahead is accepted.
        assertEquals("n/a\u03BCC", text(activity, R.id.chargeIntegralTextEdit));
        assertEquals("SR:196.82 mA", text(activity, R.id.currentTextEdit));
    }

    @Test
    public void panelHandOverLines() throws Exception {
        // A blank line ends the main panel; TimeSinceEpoch= ends the file.
        MainActivity activity = show(sample("^history=", "\nhistory=",
                "^(IDPower=.*)\n(TimeSinceEpoch=.*)$", "$2\n$1"));
        assertEquals("SR:196.82 mA", text(activity, R.id.currentTextEdit));
        assertEquals("NaN", text(activity, R.id.noBeamEditText));
        assertEquals("NaN", text(activity, R.id.idpowerTextView));
    }
}

/*
 * One Robolectric test of the window setup. It resumes MainActivity with no server, checks the
 * flipper and the window's title feature and fullscreen flag, then pauses the activity to end the
 * acquisition that resume starts.
 */
package zennoren.fr.synopsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.Window;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensFullScreenWithoutTitleOnTheMainPanel() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        assertEquals(4, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Masks the window flags: a nonzero result means FLAG_FULLSCREEN is set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        controller.pause();
    }
}

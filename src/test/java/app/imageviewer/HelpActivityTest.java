package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKHelpActivity;

/**
 * The help screen pages through R.array.help_items by indicator and by swipe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpActivityTest {

    /** Help with no pages: the help_items array read empty. */
    public static class EmptyHelp extends SKHelpActivity {
        /**
         * Built once and kept, so every later call returns the same object and sees the same
         * override.
         */
        private Resources empty;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The base resources are read on every call, but only the first call copies their
            // assets, metrics and configuration.
            if (empty == null)
                empty = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Only help_items reads empty; every other array still comes from the real
                        // resources.
                        return id == R.array.help_items ? new String[0] : super.getStringArray(id);
                    }
                };
            return empty;
        }
    }

    private static void swipe(android.app.Activity activity, float fromX, float toX) {
        // All three events share one down time, with event times 0, 20 and 40 ms after it. y stays
        // at 400, so the swipe is purely horizontal: right to left (600 to 100) moves forward, and
        // left to right moves back.
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    /**
     * The page last put on screen, told by its colour (help_page_1 blue, _2 green, _3 red). Robolectric's
     * ShadowViewAnimator keeps its own index of the shown child, so ImageSwitcher.setImageDrawable (which
     * reads the real one) always fills child 1.
     */
    private static int pageColour(ImageSwitcher switcher) {
        // The colour is read at pixel (0, 0) because child 1 holds the page drawn last.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) switcher.getChildAt(1)).getDrawable()).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    private static int activatedIndicator(LinearLayout indicators) {
        // Stays -1 when no indicator is activated; a second activated one fails the assertion.
        int found = -1;
        for (int i = 0; i < indicators.getChildCount(); i++)
            if (indicators.getChildAt(i).isActivated()) {
                assertEquals("one page marked", -1, found);
                found = i;
            }
        return found;
    }

    @Test
    public void pagesByIndicatorAndSwipe() {
        SKHelpActivity help = Robolectric.buildActivity(SKHelpActivity.class).setup().get();
        LinearLayout indicators = help.findViewById(R.id.helpIndicator);
        ImageSwitcher switcher = help.findViewById(R.id.imageSwitcher);

        // Three pages, the first marked, and the blue page shown at start.
        assertEquals(3, indicators.getChildCount());
        assertEquals(0, activatedIndicator(indicators));
        assertEquals(Color.rgb(0x15, 0x65, 0xC0), pageColour(switcher));
        indicators.getChildAt(2).performClick();
        // The click's work is posted to the main looper, so the looper must run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(2, activatedIndicator(indicators));
        assertEquals(Color.rgb(0xC6, 0x28, 0x28), pageColour(switcher));

        // Forward from the last page wraps to the first; backward from the first goes to the last.
        swipe(help, 600, 100);
        assertEquals(0, activatedIndicator(indicators));
        // From page 0, backward wraps to page 2, and a second backward goes to page 1 (green).
        swipe(help, 100, 600);
        assertEquals(2, activatedIndicator(indicators));
        swipe(help, 100, 600);
        assertEquals(1, activatedIndicator(indicators));
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), pageColour(switcher));
    }

    /** With no pages, a layout pass and a swipe leave the screen as it is (they divided by zero). */
    @Test
    public void noPagesSurvivesLayoutAndSwipe() {
        EmptyHelp help = Robolectric.buildActivity(EmptyHelp.class).setup().get();
        LinearLayout indicators = help.findViewById(R.id.helpIndicator);
        // A 480x800 layout forces a measure and layout pass with zero pages.
        help.getWindow().getDecorView().layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
        swipe(help, 600, 100);
        swipe(help, 100, 600);
        assertEquals(0, indicators.getChildCount());
        assertFalse(help.isFinishing());
        // The indicator strip is still laid out, with a width, when it has no children.
        assertTrue(indicators.getWidth() > 0);
    }
}

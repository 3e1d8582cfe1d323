/*
 * Drives JGGalleryView with an adapter over the mutable slides list. The view is laid out at 400
 * by 300, and every item its listener reports as selected is recorded. Tests advance the main
 * looper's clock to let the slideshow move, send swipes through swipe(), or shrink the backing
 * list and notify the adapter.
 */
package com.meldetec.library.extensions.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.adapters.NoOpUpdateListener;
import ui.adapters.SimpleListAdapter;

@RunWith(RobolectricTestRunner.class)
public class JGGalleryViewTest {
    /**
     * The adapter reads this list on every call, so removing entries and notifying the adapter
     * changes what the gallery sees.
     */
    private final List<String> slides = new ArrayList<>(Arrays.asList("a", "b", "c"));
    /**
     * Each item passed to onItemSelected, in order, duplicates included.
     */
    private final List<Object> selected = new ArrayList<>();
    private JGGalleryView gallery;
    private SimpleListAdapter adapter;

    @Before
    public void setUp() {
        gallery = new JGGalleryView(RuntimeEnvironment.getApplication(), null);
        gallery.setGalleryListener(new NoOpUpdateListener() {
            @Override
            public void onItemSelected(int index, Object item) {
                selected.add(item);
            }
        });
        adapter = new SimpleListAdapter() {
            @Override public int getCount() { return slides.size(); }
            @Override public Object getItem(int position) { return slides.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView; a blank View is enough because only selection is checked.
                return convertView != null ? convertView : new View(parent.getContext());
            }
        };
        gallery.setAdapter(adapter);
        // Gives the gallery a size before any touch, so a 200-pixel swipe covers half its
        // 400-pixel width.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 400, 300);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drags the finger horizontally from one x to another in three steps. */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down at fromX, moves to the midpoint and to toX, then up at toX; swipe(300, 100) gives
        // 300, 200, 100, 100.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Events are 40 ms apart, so the whole gesture takes 120 ms.
            MotionEvent e = MotionEvent.obtain(t, t + 40 * i, actions[i], xs[i], 100, 0);
            gallery.dispatchTouchEvent(e);
            e.recycle();
        }
        // One second of idle lets the slide movement finish before the next assertion.
        idle(1000);
    }

    /** The slideshow moves on after its interval; a swipe left shows the next slide, right the previous. */
    @Test
    public void movesBySlideshowAndSwipe() {
        // Setting the adapter has already reported the first slide.
        assertEquals(Arrays.asList("a"), selected);
        // Six seconds covers one slideshow interval, so exactly one advance is expected.
        idle(6000);
        assertEquals(Arrays.asList("a", "b"), selected);

        swipe(300, 100);
        assertEquals("c", selected.get(selected.size() - 1));
        // "c" is the last slide, so another left swipe adds no selection and the count stays 3.
        swipe(300, 100);
        assertEquals(3, selected.size());
        swipe(100, 300);
        assertEquals("b", selected.get(selected.size() - 1));
    }

    /** When the data shrinks to one slide, no stale neighbour is left to slide to. */
    @Test
    public void singleSlideHasNoNeighbours() {
        // Removes "b" and "c", leaving only "a".
        slides.subList(1, 3).clear();
        adapter.notifyDataSetChanged();
        assertFalse(gallery.hasNext());
        assertFalse(gallery.hasPrevious());
    }
}

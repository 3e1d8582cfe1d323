/*
 * Binds a DownloadSwipeViewHolder to guide 1's RouteItem inside a FrameLayout measured and laid
 * out at 300 by 120. The test then drives the item's download itself: it inserts a download row,
 * wraps it in a GuideDownload, sets it on the item, and finishes by importing the guide. The
 * checks cover the progress bar and text, the status icon, and that a left swipe reveals the
 * delete button. The main looper is idled after each change so posted work runs before the views
 * are read.
 */
package app.ui.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.GuideDownload;
import app.guide.GuideFixture;
import app.guide.RouteItem;
import app.server.ServerManager;
import app.server.SessionManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class DownloadSwipeViewHolderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseManager databases;
    private RouteItem item;
    private DownloadSwipeViewHolder holder;

    @Before
    public void bindGuide() {
        // The active session comes from SessionManager, with MainApp set as the application by
        // @Config.
        ServerManager server = SessionManager.getInstance().getActiveSession();
        databases = server.getDatabase();
        JgDatabase catalogue = databases.getDatabase(1);
        catalogue.open();
        // The catalogue is open only for the openCached call.
        item = RouteItem.openCached(1, databases, catalogue);
        catalogue.close();
        FrameLayout list = new FrameLayout(context);
        View row = LayoutInflater.from(context).inflate(R.layout.jgview_02_guide_item_view, list, false);
        list.addView(row);
        holder = new DownloadSwipeViewHolder(row, server);
        holder.bindItem(item);
        // Measuring and laying out gives the row a real size, so the swipe's coordinates fall
        // inside it and the front view can move.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 120);
    }

    private int statusIcon() {
        ImageView status = holder.itemView.findViewById(R.id.statusImage);
        // Compares by the resource id the drawable was created from, so callers check against
        // R.drawable constants.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** Drags the row to the left by three 10 px steps, 10 ms apart, and lets it go. */
    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Event i comes at t + 10i ms at x = 200 - 10i, so x runs 200, 190, 180, 170. y is 60,
            // the middle of the 120 px row.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], 200 - 10 * i, 60, 0);
            holder.itemView.dispatchTouchEvent(e);
            e.recycle();
        }
        // Gives 200 ms of main-looper time so anything the swipe posted or animated can finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Starts a download of guide 1: the server has given it a code and 1000 bytes. */
    private GuideDownload startDownload() {
        JgDatabase app = databases.getDatabase(0);
        app.open();
        // The size of 1000 becomes the progress bar's maximum checked below.
        app.execSql("INSERT INTO download (id, idUser, idItem, created, toVersion, codDownload, size) VALUES (7, 1, 1, 0, 1, 'c1', 1000)");
        CursorReader row = app.query("SELECT * FROM download WHERE id = 7");
        row.advance();
        // The GuideDownload is built from the cursor before the cursor and database are closed.
        GuideDownload download = new GuideDownload(row, databases);
        row.close();
        app.close();
        item.setGuide(download);
        // Idling lets the item's change reach the bound row.
        shadowOf(Looper.getMainLooper()).idle();
        return download;
    }

    /**
     * Finishes the download and, at once as the download thread does, imports the guide, whose
     * entry takes its version and lets the download go.
     */
    private void finish(GuideDownload download) throws Exception {
        download.finish(0);
        GuideFixture.install(context, databases, 1);
        // The import runs right after finish, so the item can take the new version in the same
        // step.
        item.applyGuideVersion();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row shows its download's progress, then the downloaded state. */
    @Test
    public void showsProgressThenState() throws Exception {
        GuideDownload download = startDownload();
        // Half of 1000 bytes gives progress 500 and the text "Downloading 50%".
        download.setDataProgress(0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = holder.itemView.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(500, bar.getProgress());
        assertEquals(1000, bar.getMax());
        assertEquals("Downloading 50%", ((TextView) holder.itemView.findViewById(R.id.titleProgress)).getText().toString());

        finish(download);
        // After the import the item's state and icon switch, and the progress bar is hidden.
        assertEquals(4, item.getState());
        assertEquals(R.drawable.icn_guide_open, statusIcon());
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A short quick swipe on a downloaded guide opens the row on its delete button. */
    @Test
    public void swipeShowsTheDeleteButton() throws Exception {
        finish(startDownload());
        View delete = holder.itemView.findViewById(R.id.btnDelete);
        // Checked as not visible, so either GONE or INVISIBLE passes.
        assertFalse(delete.getVisibility() == View.VISIBLE);

        swipeLeft();
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A negative x means the front view slid left to uncover the delete button.
        assertTrue(holder.itemView.findViewById(R.id.frontView).getX() < 0);
    }
}

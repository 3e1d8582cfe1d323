package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.GuideDownload;
import app.guide.GuideFixture;
import app.guide.RouteItem;
import app.guide3.GuideMenuFragment;
import app.server.SessionManager;
import card.CardFragment;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKMainActivity;

/**
 * The main screen as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class MainActivityTest {

    @Before
    public void start() throws Exception {
        AppStart.fresh();
    }

    /**
     * Without a link the main screen opens on the guide menu: the catalogue's package and its two guides.
     * A showcard link from outside opens the card of the downloaded guide.
     */
    @Test
    public void startsOnTheGuideMenuAndLinkOpensItsScreen() throws Exception {
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        assertTrue(menu instanceof GuideMenuFragment);
        RecyclerView packages = menu.getView().findViewById(R.id.guidePackageList);
        RecyclerView guides = menu.getView().findViewById(R.id.guideList);
        // one package plus the trailing divider row; the package's two guides
        assertEquals(2, packages.getAdapter().getItemCount());
        assertEquals(2, guides.getAdapter().getItemCount());

        downloadGuide(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showcard://?guide=1&card=1"));
        activity = Robolectric.buildActivity(SKMainActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment card = activity.getFragmentManager().findFragmentByTag("CardFragment");
        assertTrue(card instanceof CardFragment);
        // the card's data is bound: its POI has a location, so the route button shows
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.routeToBtnView).getVisibility());
    }

    /** Guide id downloaded as the app records it: imported, its download finished at the catalogue's version. */
    private static void downloadGuide(int id) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager databases = SessionManager.getInstance().getActiveSession().getDatabase();
        GuideFixture.install(context, databases, id);
        JgDatabase app = databases.getDatabase(0);
        app.open();
        app.execSql("INSERT INTO download (id, idUser, idItem, created, toVersion, codDownload, size) VALUES (" + id + ", 1, " + id + ", 0, 1, 'c', 1)");
        CursorReader row = app.query("SELECT * FROM download WHERE id = " + id);
        row.advance();
        GuideDownload download = new GuideDownload(row, databases);
        row.close();
        app.close();
        RouteItem guide = SessionManager.getInstance().getActiveSession().getGuideStore().getSenda(id);
        guide.setGuide(download);
        guide.applyGuideVersion();
        guide.releaseBase();
        // a finished download leaves the queue, as ServerManager removes it
        app.open();
        app.execSql("DELETE FROM download WHERE id = " + id);
        app.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.guide3.GuideMenuFragment;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKMainActivity;

/**
 * The main screen as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class MainActivityTest {

    /** Without a link the main screen opens on the guide menu: the catalogue's package and its two guides. */
    @Test
    public void startsOnTheGuideMenu() {
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        assertTrue(menu instanceof GuideMenuFragment);
        RecyclerView packages = menu.getView().findViewById(R.id.guidePackageList);
        RecyclerView guides = menu.getView().findViewById(R.id.guideList);
        // one package plus the trailing divider row; two guides plus the link cell of the "main" group
        assertEquals(2, packages.getAdapter().getItemCount());
        assertEquals(2, guides.getAdapter().getItemCount());
    }
}

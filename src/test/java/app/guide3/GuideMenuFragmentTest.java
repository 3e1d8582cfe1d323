package app.guide3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.imageviewer.AppStart;
import app.settings.DictValue;
import app.settings.PlistSettings;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKMainActivity;

/**
 * The guide menu's package list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class GuideMenuFragmentTest {

    @Before
    public void start() throws Exception {
        AppStart.fresh();
    }

    /** Packages named in guidePackagesFilter stay out of the menu; with none left it shows no guides. */
    @Test
    public void filteredPackagesAreLeftOut() throws Exception {
        PlistSettings.getInstance().merge(new DictValue(new JSONObject("{\"guidePackagesFilter\": \"10\"}")));
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        RecyclerView packages = menu.getView().findViewById(R.id.guidePackageList);
        RecyclerView guides = menu.getView().findViewById(R.id.guideList);
        // only the trailing divider row is left
        assertEquals(1, packages.getAdapter().getItemCount());
        assertNull(guides.getAdapter());
    }
}

package app.guide3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
        // Each test starts from a fresh app.
        AppStart.fresh();
    }

    /**
     * The menu lists the catalogue's packages; the first one's guides show with the main links after them,
     * a tap on the second package shows its own guide, and a tap on a link opens its screen.
     */
    @Test
    public void selectingAPackageShowsItsGuidesAndLinks() throws Exception {
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        RecyclerView packages = menu.getView().findViewById(R.id.guidePackageList);
        RecyclerView guides = menu.getView().findViewById(R.id.guideList);
        // two packages and the trailing divider row; the first package's two guides and the Web link
        assertEquals(3, packages.getAdapter().getItemCount());
        assertEquals(3, guides.getAdapter().getItemCount());

        // Position 1 is the second package.
        packages.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the main looper for a second so the guide list is rebuilt.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second package's one guide and the Web link.
        assertEquals(2, guides.getAdapter().getItemCount());
        assertEquals("A walk along the river", ((TextView) guides.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.titleLabel)).getText().toString());

        // Position 1 is the link after the single guide.
        guides.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The link starts an activity whose data is the link's address.
        assertEquals("https://www.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Packages named in guidePackagesFilter stay out of the menu; with none left it shows no guides. */
    @Test
    public void filteredPackagesAreLeftOut() throws Exception {
        // Merged before the activity is built, so the menu sees the filter when it is set up; both
        // packages are listed.
        PlistSettings.getInstance().merge(new DictValue(new JSONObject("{\"guidePackagesFilter\": \"10,11\"}")));
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        RecyclerView packages = menu.getView().findViewById(R.id.guidePackageList);
        RecyclerView guides = menu.getView().findViewById(R.id.guideList);
        // only the trailing divider row is left
        assertEquals(1, packages.getAdapter().getItemCount());
        // With no package left the guide list gets no adapter at all, not an empty one.
        assertNull(guides.getAdapter());
    }
}

package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcelable;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKGalleryActivity;
import media.ResourceSize;
import view.ResourceView;

/**
 * The image gallery loads the images its intent names, off the main thread, and moves between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File image(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The colour of the image shown, once its load has finished. */
    private static int shownColour(ViewSwitcher switcher) throws InterruptedException {
        ResourceView view = (ResourceView) switcher.getCurrentView();
        for (int i = 0; i < 200 && view.getImageDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getImageDrawable());
        return view.getImageDrawable().getBitmap().getPixel(0, 0);
    }

    @Test
    public void showsTheImagesOfItsIntent() throws Exception {
        Parcelable[] images = { new ResourceSize(image("a.png", Color.BLUE)), new ResourceSize(image("b.png", Color.RED)) };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SKGalleryActivity.class)
                .putExtra("org.example.app.GalleryActivity.images", images)
                .putExtra("org.example.app.GalleryActivity.default", 1);
        SKGalleryActivity gallery = Robolectric.buildActivity(SKGalleryActivity.class, intent).setup().get();
        ViewSwitcher switcher = gallery.findViewById(R.id.imageSwitcher);
        LinearLayout indicators = gallery.findViewById(R.id.imageIndicator);

        assertEquals(2, indicators.getChildCount());
        assertEquals(Color.RED, shownColour(switcher));
        indicators.getChildAt(0).performClick();
        assertEquals(Color.BLUE, shownColour(switcher));
    }
}

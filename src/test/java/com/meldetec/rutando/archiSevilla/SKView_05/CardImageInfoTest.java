/*
 * Checks that CardImageInfo shows a ResourceSize's title and author in infoTitle and infoSubtitle
 * and stays visible, and that it hides itself when given a ResourceSize built with id 0.
 */
package com.meldetec.rutando.archiSevilla.SKView_05;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import media.ResourceSize;

@RunWith(RobolectricTestRunner.class)
public class CardImageInfoTest {

    /** An image's title and author both show; an image without a resource hides the card. */
    @Test
    public void showsTitleAndAuthor() {
        CardImageInfo info = new CardImageInfo(RuntimeEnvironment.getApplication(), null);
        // A non-zero id makes this image count as having a resource.
        ResourceSize image = new ResourceSize(12L);
        image.setTitle("Giralda");
        image.setAuthor("A. Painter");
        info.setImageInfo(image);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Giralda", ((TextView) info.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals("A. Painter", ((TextView) info.findViewById(R.id.infoSubtitle)).getText().toString());

        // With id 0 the whole card goes GONE rather than showing empty fields.
        info.setImageInfo(new ResourceSize(0L));
        assertEquals(View.GONE, info.getVisibility());
    }
}

/*
 * Wraps two resource lookups in static helpers: color state lists through ContextCompat and
 * drawables through the AppCompat resource manager singleton, whose restricted API use the
 * annotation keeps lint from flagging.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedAPI")
public final class ResourcesHelper {

    public static ColorStateList getColorStateList(Context c, int id) {
        return ContextCompat.getColorStateList(c, id);
    }

    public static Drawable getDrawable(Context c, int id) {
        return ResourceManagerInternal.get().getDrawable(c, id);
    }
}

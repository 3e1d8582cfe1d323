package app.bitmap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Static view helpers. Every method accepts a null view (or context) and then does nothing, so
 * callers can pass the result of findViewById for views a layout may leave out.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    public static void setSelected(View view, boolean selected) {
        if (view != null) view.setSelected(selected);
    }

    public static void setActivated(View view, boolean activated) {
        if (view != null) view.setActivated(activated);
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) view.setEnabled(enabled);
    }

    /** Sets the text of a TextView; other views are left alone. */
    public static void setText(View view, CharSequence text) {
        // The instanceof check also rejects null.
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    public static void setTextColor(TextView view, int color) {
        if (view != null) view.setTextColor(color);
    }

    /**
     * Puts line i of the text into view i. Views past the last line are emptied; lines past the
     * last view are joined onto the last view with spaces.
     */
    public static void setTextLines(List<TextView> views, String text) {
        if (views == null || views.isEmpty()) return;
        // Dropping "\r" makes CRLF text split like LF text. Null text gives no lines, so every
        // view is emptied. split drops trailing empty lines.
        String[] lines = text != null ? text.replace("\r", "").split("\n") : new String[0];
        int last = views.size() - 1;
        for (int i = 0; i <= last; i++) {
            String line = i < lines.length ? lines[i] : "";
            // Example: lines "a", "b", "c" into two views give "a" and "b c".
            if (i == last && lines.length > views.size()) {
                StringBuilder rest = new StringBuilder(line);
                for (int j = i + 1; j < lines.length; j++) rest.append(' ').append(lines[j]);
                line = rest.toString();
            }
            setText(views.get(i), line);
        }
    }

    /**
     * Applies the asset font named by the view's tag (android:tag="FontName", as loaded by
     * TextManager from assets/fonts). Without a tag or a matching font the view keeps its
     * typeface.
     */
    public static void applyFontStyle(TextView view) {
        // A tag of any other type is ignored.
        if (view == null || !(view.getTag() instanceof String)) return;
        TextManager textManager = TextManager.getInstance();
        // Without a TextManager instance the view keeps its typeface.
        Typeface typeface = textManager != null ? textManager.getTypeface((String) view.getTag()) : null;
        if (typeface != null) view.setTypeface(typeface);
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) view.setBackground(background);
    }

    public static void setBackgroundColorRes(View view, Context context, int colorRes) {
        if (view != null && context != null) view.setBackgroundColor(getColor(context, colorRes));
    }

    /** Returns 0 (transparent) without a context. */
    public static int getColor(Context context, int colorRes) {
        return context != null ? ContextCompat.getColor(context, colorRes) : 0;
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        // Resource id 0 is what getIdentifier returns for an unknown name; it gives null here.
        return context != null && drawableRes != 0 ? ContextCompat.getDrawable(context, drawableRes) : null;
    }

    /** Tints the ImageView with the given id inside parent with a colour resource. */
    public static void tintIcon(View parent, int id, int colorRes) {
        View icon = findSubview(parent, id);
        if (icon instanceof ImageView) {
            ((ImageView) icon).setColorFilter(getColor(icon.getContext(), colorRes));
        }
    }

    /** Sets the click listener and returns the view, so a lookup can be bound in one line. */
    public static View setClickListener(View view, View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
        return view;
    }

    public static void setImage(ImageView view, Drawable drawable) {
        if (view != null) view.setImageDrawable(drawable);
    }

    public static void setImageResource(ImageView view, int drawableRes) {
        if (view != null) view.setImageResource(drawableRes);
    }

    public static void setViewX(View view, float x) {
        if (view != null) view.setX(x);
    }

    /** Finds a child by the name of its id resource; null when no such id exists. */
    public static View findViewByName(View root, String idName) {
        if (root == null || idName == null) return null;
        Context context = root.getContext();
        // An unknown name gives id 0, which findSubview turns into null.
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return findSubview(root, id);
    }

    /**
     * Collects the TextViews whose id names follow the format with 0, 1, 2... (e.g.
     * "titleLines_%d"), stopping at the first index without a view.
     */
    public static ArrayList<TextView> findTextViews(View root, String idFormat) {
        ArrayList<TextView> views = new ArrayList<>();
        for (int i = 0; ; i++) {
            // A gap ends the list: with views 0, 1 and 3 only 0 and 1 are returned. A view that is
            // not a TextView also ends it.
            View view = findViewByName(root, String.format(idFormat, i));
            if (!(view instanceof TextView)) break;
            views.add((TextView) view);
        }
        return views;
    }

    public static View findSubview(View root, int id) {
        // Id 0 is never a resource id, so a failed name lookup yields null without a search.
        return root != null && id != 0 ? root.findViewById(id) : null;
    }

    /**
     * Loads an HTML text; relative references resolve against the app's assets.
     *
     * @return true when a load was started, so a page-finished callback will follow
     */
    public static boolean loadHtml(WebView view, String html) {
        // False for empty text, so callers do not wait for a page-finished callback that will
        // never come.
        if (view == null || html == null || html.isEmpty()) return false;
        // The asset base URL is what makes relative references load from the app's assets.
        view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view != null) view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /** Runs an animation resource on the view after delay ms, lasting duration ms. */
    public static void startAnimation(View view, Context context, int animRes, long delay, long duration) {
        if (view == null || context == null) return;
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        // These calls replace any offset and duration given in the animation resource.
        animation.setStartOffset(delay);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public static void stopAnimation(View view) {
        if (view != null) view.clearAnimation();
    }

    /**
     * Builds a looping slideshow of the named drawables, each shown for frameMs. Names without a
     * drawable are skipped; no names or no drawables give null.
     */
    public static AnimationDrawable createSlideshow(Context context, List<String> drawableNames, int frameMs) {
        if (context == null || drawableNames == null) return null;
        AnimationDrawable slideshow = new AnimationDrawable();
        for (String name : drawableNames) {
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            Drawable frame = getDrawable(context, id);
            if (frame != null) slideshow.addFrame(frame, frameMs);
        }
        // Null here lets setSlideshow leave the view's image alone.
        if (slideshow.getNumberOfFrames() == 0) return null;
        slideshow.setOneShot(false);
        return slideshow;
    }

    /** Shows and starts a slideshow; a null slideshow leaves the view's image as it is. */
    public static void setSlideshow(ImageView view, AnimationDrawable slideshow) {
        if (view == null || slideshow == null) return;
        view.setImageDrawable(slideshow);
        slideshow.start();
    }
}

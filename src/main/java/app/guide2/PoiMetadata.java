/*
 * Holds the HTML head and body resources of one pois_metadata row and reads their text on demand.
 * Constructing an instance also loads the shared HTML template from a raw resource into
 * HtmlResource.templateContent, if that is still unset.
 */
package app.guide2;

import app.bitmap.TextManager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.meldetec.rutando.archiSevilla.R;

import app.bitmap2.CachedResource;
import app.bitmap2.HtmlResource;

import app.database.CursorReader;
import app.database.DatabaseManager;

import java.io.InputStream;

public class PoiMetadata {

    private String metaId;
    private HtmlResource head;
    private HtmlResource content;

    PoiMetadata(Context context, CursorReader cursor, int guideId, DatabaseManager baseData) {
        // The HTML template is loaded once and shared
        if (HtmlResource.templateContent == null) {
            try {
                Resources res = context.getResources();
                InputStream is = res.openRawResource(R.raw.plantilla);
                HtmlResource.templateContent = TextManager.readStream(is);
                is.close();
            } catch(Exception ex) {
                Log.e("BDGuideCardMetadata", "error reading template " + ex.getMessage());
            }
        }
        metaId = cursor.getString("id");
        // No head resource is fetched when emptyHead is true, and getHeadHtml then returns null;
        // false is the default if the column gives no value.
        if (!cursor.getBoolean("emptyHead", false)) {
            this.head = (HtmlResource)CachedResource.get(cursor.getLong("head_res"),
                    guideId, 5, baseData, true);
        }
        content = (HtmlResource)CachedResource.get(cursor.getLong("html_res"),
                guideId, 5, baseData, true);
    }

    /**
     * Retains the resource only while reading its HTML, then releases it. A null resource gives
     * null text.
     */
    private String readText(HtmlResource resource) {
        String text = null;
        if (resource != null) {
            resource.retainFor(2);
            text = resource.getHtml();
            resource.releaseMask(2);
        }
        return text;
    }

    public String getBodyHtml() {
        return readText(content);
    }

    public String getHeadHtml() {
        return readText(head);
    }

    public String getMetaId() {
        return metaId;
    }
}

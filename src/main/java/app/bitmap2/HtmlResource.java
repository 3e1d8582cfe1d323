/*
 * HTML resource held as a String. Inline bytes are decoded as UTF-8 and external files are read
 * line by line; in both cases a template marker is replaced with the shared static
 * templateContent. The cache entry holds the finished string, and releaseData drops it when the
 * data level is released.
 */
package app.bitmap2;

import android.os.Build;
import android.util.Log;

import app.database.DatabaseManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HtmlResource extends CachedResource {

    static public String templateContent = null;

    private String html = null;

    public HtmlResource(ResourceKey key, DatabaseManager db, boolean useCache) {
        super(key, db, useCache);
    }

    /**
     * Replaces only the first "<!--template-->" marker, whose 15 characters are skipped:
     * "a<!--template-->b" with template "T" gives "aTb". Without a template or a marker the input
     * is returned unchanged.
     */
    private String injectTemplate(String s) {
        if (templateContent == null)
            return s;

        int templatePos = s.indexOf("<!--template-->");
        if (templatePos < 0)
            return s;
        return s.substring(0, templatePos) + HtmlResource.templateContent
                + s.substring(templatePos + 15);
    }

    private String decodeData() {
        // Both branches decode UTF-8; StandardCharsets needs API 19, so older versions look the
        // charset up by name.
        if (Build.VERSION.SDK_INT >= 19)
            return new String(data, StandardCharsets.UTF_8);
        return new String(data, Charset.forName("UTF-8")); //$NON-NLS-1$
    }

	@Override
    protected void releaseData(boolean external) {
		html = null;
	}

	@Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        if(html!=null)
            return new HtmlEntry(html);
        return null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry e) {
        html = ((HtmlEntry) e).html;
    }

    private static class HtmlEntry extends ResourceCache.CacheEntry {
        private  String html;
        private boolean evictable;

		HtmlEntry(String html) {
			this.html = html;
			evictable = false;
		}

        @Override
        protected void release() {
            html = null;
        }

        @Override
        protected int getSize() {
            // Estimates two bytes per char plus 40, so a 100-character page counts as 240.
            return this.html.length()*2+40;
        }

        @Override
        protected boolean isEvictable() {
            return this.evictable;
        }

        @Override
        protected void setEvictable(boolean evictable) {
            this.evictable=evictable;
        }
    }

	@Override
    protected void loadDataFromBytes() {
        html = injectTemplate(decodeData());
        // The raw bytes are dropped once the string exists, so only html is kept.
        data = null;
    }

	@Override
    protected void loadFromFile() {
        String readLine;
        FileInputStream fileInputStream;
        try {
            // A missing file leaves html null, so createCacheEntry returns null and caching is
            // turned off for this resource.
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                fileInputStream));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // The template is applied per line, so a marker split across lines is not replaced.
            // Lines are decoded with the platform default charset, and each one, the last
            // included, gets a trailing newline.
            while ((readLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(injectTemplate(readLine));
                stringBuilder.append("\n"); //$NON-NLS-1$
            }
        } catch (IOException e) {
            // On a read error the lines read so far are still kept as html.
            Log.e("ResourceHTML", "Error reading from file, " + super.describe()); //$NON-NLS-1$
        }
        try {
            bufferedReader.close();
        } catch (IOException e1) {
            Log.e("ResourceHTML", "Error closing reader, " + super.describe()); //$NON-NLS-1$
        }
        try {
            fileInputStream.close();
        } catch (IOException e2) {
            Log.e("ResourceHTML", "Error closing file, " + super.describe()); //$NON-NLS-1$
        }
        html = stringBuilder.toString();
    }

    public String getHtml() {
        return html;
    }
}

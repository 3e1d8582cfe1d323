/*
 * Loads text from bytes or from a file and stores it either as a plain String or, for modes 1 and
 * 2, as the Spanned result of Html.fromHtml. setTextMode must be called before loading, because
 * both loaders read the mode to decide whether each line is wrapped in a paragraph tag. setText
 * then decides whether the HTML conversion runs. The text and its mode are cached together in a
 * TextState, and a restore brings back both.
 */
package app.bitmap2;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;

import app.database.DatabaseManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TextResource extends CachedResource {
    // object can be either spannable or string
    private Object text;

    // 0: default
    // 1: apply html
    private int textMode = 0;

    public TextResource(final ResourceKey manager, final DatabaseManager database,
                        final boolean keepInMemory) {
        super(manager, database, keepInMemory);

        this.text = null;
    }

    /**
     * Wraps each line in <p></p>.
     */
    private String wrapParagraphs(final String input) {
        // split each paragraph
        String[] splits = input.replace("\r", "")
                .split("\n");

        // Example: "a\r\nb" loses its carriage return, splits into "a" and "b", and becomes
        // "<p>a</p><p>b</p>". split drops trailing empty strings, so "a\n\n" gives only
        // "<p>a</p>". The builder starts at the input length and grows as the tags are added.
        StringBuilder builder = new StringBuilder(input.length());

        for (String split : splits) {
            builder.append("<p>");
            builder.append(split);
            builder.append("</p>");
        }

        return builder.toString();
    }

    private void setText(final String text) {
        // Only modes 1 and 2 go through Html; every other mode stores the string as given.
        if (textMode == 1 || textMode == 2) {
            this.text = Html.fromHtml(text);
        } else {
            this.text = text;
        }
    }

    private String readUtf8() {
        // StandardCharsets is available from KITKAT on; older releases look the charset up by
        // name. Both paths decode the same UTF-8 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return new String(data, StandardCharsets.UTF_8);
        else
            return new String(data, Charset.forName("UTF-8"));
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        // Only the decoded text is cleared here.
        this.text = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return this.text != null ? new TextState(text, textMode) : null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry cacheEntry) {
        // The mode must be restored with the text because TextState.getSize picks its cast from
        // the mode.
        this.text = ((TextState) cacheEntry).text;
        textMode = ((TextState) cacheEntry).textMode;
    }

    @Override
    protected void loadDataFromBytes() {
        /*
         * default mode, then just read the text directly
         * other modes wrap each line with <p></p>
         */
        if (textMode == 0) {
            // Mode 0 keeps the decoded text exactly; any other mode wraps each line.
            setText(readUtf8());
        } else {
            setText(wrapParagraphs(readUtf8()));
        }

        // Once decoded, the bytes are released and only the text is kept.
        data = null;
    }

    @Override
    protected void loadFromFile() {
        FileInputStream fileStream;

        try {
            fileStream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            // A missing file leaves text null, so createCacheEntry then returns null.
            text = null;
            return;
        }

        // No charset is passed, so the platform default charset is used, while readUtf8 names
        // UTF-8 explicitly.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream));

        StringBuilder builder = new StringBuilder();

        try {
            /*
             * default mode, then just read files directly
             * other modes wrap each line with <p></p>
             */
            if (textMode == 0) {
                String input;
                // readLine strips line terminators, so "\n" is added back after every line,
                // including the last: "a\r\nb" becomes "a\nb\n".
                while ((input = reader.readLine()) != null) {
                    builder.append(input);
                    // attach new line
                    builder.append("\n");
                }
            } else {
                String input;
                // Unlike wrapParagraphs, an empty line here is kept, so trailing blank lines
                // produce "<p></p>".
                while ((input = reader.readLine()) != null) {
                    builder.append("<p>");
                    builder.append(input);
                    builder.append("</p>");
                }
            }
        } catch (IOException ex) {
            // After a read error, whatever was built before it is still passed to setText.
            Log.e("ResourceText", "Error reading from file, " + super.describe());
        }

        try {
            // Closing the reader also closes fileStream through the InputStreamReader, so the
            // later close has no further effect.
            reader.close();
        } catch (IOException ex) {
            Log.e("ResourceText", "Error closing reader, " + super.describe());
        }

        try {
            fileStream.close();
        } catch (IOException ex) {
            Log.e("ResourceText", "Error closing file, " + super.describe());
        }

        // The text is set even after errors, possibly partial or empty.
        setText(builder.toString());
    }

    public void setTextMode(final int val) {
        // This only affects loads that happen after the call.
        this.textMode = val;
    }

    private static class TextState extends ResourceCache.CacheEntry {
        private Object text;
        private int textMode;
        private boolean evictable;

        TextState(final Object text, final int textMode) {
            // evictable starts false.
            this.text = text;
            this.textMode = textMode;
        }

        @Override
        protected void release() {
            this.text = null;
        }

        @Override
        protected int getSize() {
            // character size (2 bytes) * string length
            return (textMode != 0 ? ((Spannable) this.text).length() : ((String) this.text).length()) * 2
                    // additional data
                    + 40;
        }

        @Override
        protected boolean isEvictable() {
            return evictable;
        }

        @Override
        protected void setEvictable(boolean b) {
            this.evictable = b;
        }
    }
}

/*
 * Holds the outcome of one HTTP exchange for a DownloadRequest. open reads the status and headers
 * and chooses a sink: an in-memory buffer for text mode 0 or for binary without a file, else an
 * appending file stream. writeChunk feeds received bytes into that sink and parseResponse then
 * turns buffered text into a validity flag and a ParamMap read from XML, or keeps buffered binary
 * as the body. Calls must go open, then writeChunk repeatedly, then parseResponse; discard and
 * reset close the sink and may delete the file.
 */
package app.download;

import android.util.Log;
import android.util.Xml;

import app.bitmap.ParamMap;
import app.bitmap.XmlAttributeReader;
import app.graphics.MemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper for the result of a server request
 */
public class DownloadResponse {

    /**
     * 0 is text parsed as XML, 1 is binary; only mode 1 reads the custom response headers and ever
     * deletes the file.
     */
    private int mode;

    //Result files from the server are stored in a file to avoid diminishing heap space.
    //This also allows to download persistent data from the server
    private File file;
    /**
     * Null before open, after closeStream, or when open found an error status.
     */
    private OutputStream output;
    /**
     * In binary mode it starts at the offset the server reports, so progress counts bytes from an
     * earlier partial download.
     */
    private int bytesWritten;

    //Filled during reading
    private int statusCode;
    private int errorCode;
    private int contentLength;

    //Only filled for in-memory binary responses
    private byte[] body;

    //Retrieved from server answers
    private boolean valid;
    /**
     * When set, reset keeps the file; discard deletes it regardless.
     */
    private boolean cancelled;
    private ParamMap params;

    /**
     * Status and error code start at -1, meaning not yet read.
     */
    DownloadResponse(int mode, File file) {
        this.mode = mode;
        this.file = file;
        statusCode = -1;
        errorCode = -1;
        valid = false;
        cancelled = false;
        body = null;
        params = null;
    }

    /**
     * force overrides the cancelled flag; body and parameters are dropped in every case.
     */
    private void deleteFile(boolean force) {
        if (file != null && mode == 1 && (force || !cancelled) && file.exists()) {
            if (!file.delete()) {
                Log.e("ArchiSevilla", "Can´t delete binary file "+file);
            }
        }
        body = null;
        params = null;
    }

    /**
     * If the server under-reported the length, contentLength grows with the data, e.g. declared
     * 1000 but 1200 received gives 1200, so progress stays at 1. The counters advance even when
     * the write then fails.
     */
    boolean writeChunk(byte[] chunk, int readBytes) {

        bytesWritten += readBytes;

        if (bytesWritten > contentLength) {
            contentLength = bytesWritten;
        }

        try {
            output.write(chunk, 0, readBytes);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * The stream is closed before the file is deleted.
     */
    public void discard() {
        closeStream();
        deleteFile(true);
    }

    public void closeStream() {

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e("ArchiSevilla", "Can´t close response stream");
            }
            output = null;
        }
    }

    int getContentLength() {
        return contentLength;
    }

    int getErrorCode() {
        return errorCode;
    }

    public String getString(String param, String defaultValue) {
        return (params != null) ? params.getString(param, defaultValue) : defaultValue;
    }

    @Override
    protected void finalize() throws Throwable {
        // The output stream is closed when the object is collected; the binary file is kept so
        // downloaded data can persist.
        closeStream();
        super.finalize();
    }

    public boolean getBoolean(String param, boolean defaultValue) {
        return (params != null) ? params.getBoolean(param, defaultValue) : defaultValue;
    }

    public double getDouble(String param, double defaultValue) {
        return (params != null) ? params.getDouble(param, defaultValue) : defaultValue;
    }

    public float getFloat(String param, float defaultValue) {
        return (params != null) ? params.getFloat(param, defaultValue) : defaultValue;
    }

    public int getInt(String param, int defaultValue) {
        return (params != null) ? params.getInt(param, defaultValue) : defaultValue;
    }

    public long getLong(String param, long defaultValue) {
        return (params != null) ? params.getLong(param, defaultValue) : defaultValue;
    }

    public ParamMap getParams() {
        return params;
    }

    byte[] getBody() {
        return body;
    }

    int getStatusCode() {
        return statusCode;
    }

    boolean isValid() {
        return valid;
    }

    /**
     * Mode 0 requires a root element "respuesta" whose value attribute sets validity; each direct
     * child named "param" with both id and value adds an entry, and every child is skipped to its
     * end tag so nested content is not read. The loop ends at the root's end tag.
     */
    void parseResponse() {

        if (mode == 0) {

            String bodyString;

            try {
                bodyString = ((ByteArrayOutputStream)output).toString("UTF-8");

                //XML parser
                XmlPullParser xmlParser = Xml.newPullParser();
                XmlAttributeReader attributeReader = new XmlAttributeReader(xmlParser);
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlParser.setInput(new StringReader(bodyString));
                xmlParser.nextTag();
                xmlParser.require(XmlPullParser.START_TAG, null, "respuesta");
                valid = attributeReader.getBoolean("value", false);

                params = new ParamMap();

                while (xmlParser.next() != XmlPullParser.END_TAG) {

                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    if (xmlParser.getName().equals("param")) {

                        String id = attributeReader.getString("id", null);
                        if (id != null) {
                            String value = attributeReader.getString("value", null);
                            if (value != null) {
                                // Ids are lowercased; ParamMap lookups ignore case.
                                params.put(id.toLowerCase(), value);
                            }
                        }
                    }

                    attributeReader.skipTag();
                }
                // A valid reply has error code 0; an invalid one uses its "cod" parameter, e.g.
                // cod="12" gives 12, or -1 when absent.
                errorCode = (valid) ? 0 : getInt("cod", -1);

            } catch (UnsupportedEncodingException e) {
                valid = false;
                Log.e("ArchiSevilla", "Can´t read response ByteArray");
            } catch (XmlPullParserException e) {
                valid = false;
                Log.e("ArchiSevilla", "Can´t parse text response");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // With a file the data is already on disk, so only fileless binary replies keep a
            // body.
            if (file == null) {
                try {
                    body = ((ByteArrayOutputStream) output).toByteArray();
                } catch (OutOfMemoryError e) {
                    //Ask to free twice the buffered size
                    MemoryManager.getInstance().reclaimMemory(((ByteArrayOutputStream) output).size() * 2);
                }
            }
        }

        // Closing also flushes a file sink, so the file is complete once parsing returns.
        closeStream();
    }

    /**
     * For status 400 or above it returns before the content length is read and leaves no sink.
     */
    void open(HttpURLConnection connection) throws IOException {

        statusCode = connection.getResponseCode();
        bytesWritten = 0;
        valid = (statusCode < HttpURLConnection.HTTP_BAD_REQUEST);

        if (!valid) {
            return;
        }

        contentLength = connection.getContentLength();

        //check for response status
        if (mode == 1) {
            // A non-zero error header makes the reply invalid with that code; otherwise the
            // validity header, defaulting to 1, decides, and 0 gives error code -1.
            errorCode = connection.getHeaderFieldInt("cr-response-error", 0);
            if (errorCode == 0) {
                boolean responseValid = connection.getHeaderFieldInt("cr-response-valid", 1) != 0;
                valid = responseValid;
                if (!valid) {
                    errorCode = -1;
                }
            } else {
                valid = false;
            }
            bytesWritten = connection.getHeaderFieldInt("cr-response-offset", bytesWritten);
            // For example, offset 4096 and size 8192 give contentLength 12288, so progress starts
            // at one third; without these headers the offset stays 0 and the declared length is
            // kept.
            contentLength = bytesWritten + connection.getHeaderFieldInt("cr-response-size", contentLength);
        }

        // An unknown length of -1 becomes 0.
        if (contentLength < 0) {
            contentLength = 0;
        }
        //The declared length is only a sizing hint; the in-memory buffer grows with the data actually received
        output = (mode == 0 || file == null) ? new ByteArrayOutputStream(Math.min(contentLength, 8192)) : (valid) ? new FileOutputStream(file, true) : null;
    }

    public float getProgress() {
        return (float)bytesWritten / (float)contentLength;
    }

    /**
     * Unlike discard, keeps the file when the response was marked cancelled.
     */
    void reset() {
        deleteFile(false);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

/*
 * Sends one form request over HttpURLConnection and hands the result to a DownloadListener.
 * start() runs a DownloadTask on the shared AsyncTask thread pool. The task builds a POST body
 * from the parameters (or a GET when there are none), adds and stores a session cookie shared by
 * all requests, and streams the reply into a DownloadResponse. Connect and read failures are
 * retried after a delay through the ServerLink retry policy; other failures reach onError with an
 * error kind. A caller must win the policy with acquirePolicy before start, and may call
 * createSentSignal so that waitUntilSent blocks until releaseSentSignal runs.
 */
package app.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * Encapsulates the information needed to send a request to the server
 */
public class DownloadRequest {

    /**
     * private subclass of AsyncTask in charge of performing the network request in a background thread
     */
    private class DownloadTask extends AsyncTask<URL, Float, DownloadResponse> {

        /**
         * Error kinds set by doInBackground: 1 protocol error, 2 failure opening or preparing the
         * connection, 3 HTTP status of 400 or more, 4 reply parsed as invalid, 6 disk write
         * failure; 0 means success.
         */
        private int errorKind;
        /**
         * Marks connect, timeout and read failures, which onPostExecute turns into a delayed retry
         * instead of an error report.
         */
        private boolean failed;

        @Override
        protected DownloadResponse doInBackground(URL... paramsURL) {

            // Evaluated once per run on the background thread, so wantsProgress is called off the
            // thread that receives the other callbacks.
            boolean reportProgress = (listener != null && listener.wantsProgress(DownloadRequest.this));

            errorKind = 0;
            failed = false;

            // A null result from a cancelled run reaches onCancelled, which then has no response
            // to discard.
            if (isCancelled()) {
                return null;
            }

            // Open network connection
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection)paramsURL[0].openConnection();
            } catch (IOException e1) {
                Log.e("ArchiSevilla", "Error preparing URL Connection");
                errorKind = 2;
                return null;
            }

            DownloadResponse response;

            try {
                // configureConnection may already write the POST body, so connect and timeout
                // errors can surface here and are treated as retryable.
                configureConnection(connection);
            } catch (ProtocolException e1) {
                Log.e("ArchiSevilla", "Incorrect protocol for URL Connection");
                errorKind = 1;
                connection.disconnect();
                return null;
            } catch (ConnectException | SocketTimeoutException e) {
                Log.e("ArchiSevilla", "Connect Exception: " + e.getMessage());
                failed = true;
                connection.disconnect();
                return null;
            } catch (Exception e) {
                Log.e("ArchiSevilla", "Error preparing URL Connection");
                errorKind = 2;
                connection.disconnect();
                return null;
            }

            // Created only after configuration succeeds; in binary mode with an output file the
            // response appends to that file.
            response = new DownloadResponse(requestType, outputFile);

            try {

                if (isCancelled()) {
                    return null;
                }

                // The cookie is read after connect so the Set-Cookie header of this reply is
                // available; the stored value is used by every later request.
                connection.connect();
                if (!skipCookies) {
                    storeCookie(connection);
                }
                // Reads the status code and headers and opens the response's output sink.
                response.open(connection);

                // The response is returned rather than null so that onCancelled can discard its
                // stream and file.
                if (isCancelled()) {
                    connection.disconnect();
                    return response;
                }

                //check the status code before attempting to read from network
                if (response.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    //Notify with initial progress (zero if unknown)
                    long nextUpdate = 0;
                    // In binary mode this length already includes the offset the server reports,
                    // so ratios cover the whole file.
                    int length = response.getContentLength();

                    if (reportProgress) {
                        nextUpdate = System.currentTimeMillis() + 200;
                        //Resumed downloads start from the bytes already on disk
                        publishProgress((length > 0) ? (float)resumeOffset / (float)length : 0.0f);
                    }

                    //Read buffer sized to the response length, between 64 and 8192 bytes
                    int length2 = Math.max(length, 64);
                    // For example, a length of 0 gives a 64-byte buffer, 500 gives 500, and 100000
                    // gives 8192.
                    byte[] bytes = new byte[(length2 > 8192) ? 8192 : length2];

                    // Create a buffered input stream for reading the input stream from the Internet
                    InputStream stream = new BufferedInputStream(connection.getInputStream());

                    boolean fileError = false;
                    try {
                        int readbytes;
                        while ((readbytes = stream.read(bytes)) != -1) {

                            if (isCancelled()) {
                                stream.close();
                                connection.disconnect();
                                return response;
                            }

                            // writeChunk returns false only when the sink throws while writing.
                            if (!response.writeChunk(bytes, readbytes)) {
                                fileError = true;
                                Log.e("ArchiSevilla", "Error writing response to disk");
                                errorKind = 6;
                                break;
                            }

                            // Progress is published at most once every 200 ms to limit callbacks
                            // to the listener.
                            if (reportProgress && nextUpdate <= System.currentTimeMillis()) {
                                publishProgress(response.getProgress());
                                nextUpdate = System.currentTimeMillis() + 200;
                            }
                        }

                    } catch (IOException e) {
                        // Marking the response cancelled means a later reset keeps the partial
                        // file.
                        failed = true;
                        response.setCancelled(true);
                        Log.e("ArchiSevilla", "Error reading Response from Network: " + e.getMessage());
                    }

                    stream.close();
                    connection.disconnect();

                    // A disk error deletes the file through discard; a read failure only closes
                    // the stream, leaving the partial data for a resumed retry.
                    if (fileError || failed) {
                        if (fileError) {
                            response.discard();
                        } else {
                            response.closeStream();
                        }
                        return null;
                    }

                    // Turns buffered text into the validity flag and parameters, or buffered
                    // binary into the body, and closes the sink.
                    response.parseResponse();

                    if (reportProgress) {
                        publishProgress(1.0f);
                    }

                    // The response is still returned so onPostExecute can read the server's error
                    // code from it.
                    if (!response.isValid()) {
                        errorKind = 4;
                    }

                } else {
                    // No body is read for status 400 or above; the status becomes the error code.
                    errorKind = 3;
                }

            } catch (IOException e) {
                Log.e("ArchiSevilla", "Error Downloading Request: " + e.getMessage());
                // Covers failures from connect, open and getInputStream; these are retried like
                // connect failures.
                failed = true;
                return null;
            }

            return response;
        }

        /**
         * Discarding deletes any partial file regardless of the cancelled flag, reports the
         * request as not succeeded and wakes any waiter before notifying the listener.
         */
        @Override
        protected void onCancelled(DownloadResponse data) {
            if (data != null) {
                data.discard();
            }
            task = null;
            succeeded = false;
            releaseSentSignal();
            if (listener != null) {
                listener.onCancelled(DownloadRequest.this);
            }
        }

        @Override
        protected void onPostExecute(DownloadResponse data) {

            //if cancelled, just notify the cancellation
            if (isCancelled()) {
                // A cancelled run is reported only as a cancellation, never as success or error.
                onCancelled(data);
                return;
            }

            task = null;

            // The sent signal is not released on this path, so a waiter keeps blocking until the
            // retry finishes or fails.
            if (failed) {
                //Retry after a delay
                scheduleRetry();
                return;
            }

            // succeeded is set before the signal is released so waitUntilSent reads the final
            // value.
            succeeded = (errorKind == 0);
            releaseSentSignal();

            if (listener != null) {
                if (succeeded) {
                    listener.onSuccess(DownloadRequest.this, data);
                } else {
                    // Kind 4 reports the server's error code and kind 3 the HTTP status; both have
                    // a response. Kinds 1, 2 and 6 return null data, so the code stays 0 and no
                    // params are passed.
                    int code = 0;
                    if (errorKind == 4) {
                        code = data.getErrorCode();
                    } else if (errorKind == 3) {
                        code = data.getStatusCode();
                    }
                    listener.onError(DownloadRequest.this, errorKind, code, data != null ? data.getParams() : null);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            if (listener != null) {
                listener.onProgress(DownloadRequest.this, progress[0]);
            }
        }

        private DownloadTask() { }
    }

    /**
     * 0 selects text replies parsed as XML, 1 binary; it also picks the GET Content-Type and the
     * URL asked from the retry policy.
     */
    private int requestType;
    private DownloadListener listener;
    private boolean succeeded;
    private int errorCode;
    private DownloadTask task;
    /**
     * Delay before a retry, not a connection timeout; the connection timeouts are set in
     * configureConnection.
     */
    private int timeoutMs;
    private int maxAttempts;
    private boolean retrying;
    private Handler handler;
    private boolean allowRetry;
    private URL url;
    private boolean multipart;
    private boolean stopped;
    /**
     * Copy of the caller's map; configureConnection adds or removes the "posicion" entry on it.
     * Null or empty means a GET.
     */
    private HashMap<String, String> params;
    private boolean resume;
    private boolean cancelled;
    /**
     * Shared by every request, so requests run concurrently on the thread pool.
     */
    private static Executor executor = defaultExecutor();
    private boolean skipCookies;
    /**
     * Static, so one cookie is shared by all requests; only applyCookie and storeCookie touch it,
     * both under the class lock.
     */
    private static String sessionCookie = null;
    /**
     * Held exclusively from acquirePolicy until releaseSentSignal clears it; start does nothing
     * without it.
     */
    private ServerLink retryPolicy;
    private Semaphore sentSignal;
    private File outputFile;
    /**
     * Bytes already on disk when a resumed request was configured, used for the first progress
     * report.
     */
    private long resumeOffset;

    public DownloadRequest(int requestType, int maxAttempts, HashMap<String, String> params) {

        this.params = (params != null) ? new HashMap<>(params) : null;
        this.requestType = requestType;
        this.stopped = false;
        this.outputFile = null;
        this.maxAttempts = maxAttempts;
        this.resume = false;
        this.cancelled = false;
        this.allowRetry = true;
        this.url = null;
        this.succeeded = false;
        this.retrying = false;
        this.multipart = false;

        //Delay before retrying
        this.timeoutMs = 1000;

        this.errorCode = 0;
        this.skipCookies = false;
        this.resumeOffset = 0;
    }

    private static Executor defaultExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * The Handler is created on the calling thread's looper, which is the thread running
     * onPostExecute. After timeoutMs the policy is asked to take the request again; with no policy
     * or a refusal the listener gets error kind 5 and waiters are released. cancel removes a
     * pending retry.
     */
    private void scheduleRetry() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retryPolicy == null || !retryPolicy.offer(DownloadRequest.this)) {
                    if (listener != null) {
                        listener.onError(DownloadRequest.this, 5, 0, null);
                    }
                    releaseSentSignal();
                }
            }
        }, timeoutMs);
    }

    /**
     * Timeouts are 5 s to connect and 10 s to read. With resume and an output file, the file
     * length is sent as "posicion", e.g. a 4096-byte file sends posicion=4096; in every other case
     * the partial file is deleted so the download starts from zero.
     */
    private void configureConnection(HttpURLConnection connection) throws IOException {

        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);

        if (!skipCookies) {
            applyCookie(connection);
        }

        if (params != null) {
            if (resume) {
                if (outputFile != null) {
                    resumeOffset = outputFile.length();
                    params.put("posicion", Long.toString(resumeOffset));
                } else {
                    deletePartialFile();
                    params.remove("posicion");
                }
            } else {
                deletePartialFile();
                params.remove("posicion");
            }
        } else {
            deletePartialFile();
        }

        // Writing the body to the output stream implicitly connects, which is why connect errors
        // can surface from this method.
        if (params != null && params.size() > 0) {

            //POST
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");

            StringBuilder paramsBuilder = new StringBuilder();

            if (multipart) {
                // The boundary is fixed; each part is preceded by CRLF, two dashes, the boundary
                // and CRLF, and values are written without encoding.
                String boundary = "--1238238467";
                String boundaryTag = "\r\n--" + boundary + "\r\n";
                String endTag = "\r\n--" + boundary + "--\r\n";
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    paramsBuilder.append(boundaryTag);
                    paramsBuilder.append("Content-Disposition: form-data; name=\"");
                    paramsBuilder.append(entry.getKey());
                    paramsBuilder.append("\"\r\n\r\n");
                    paramsBuilder.append(entry.getValue());
                }
                paramsBuilder.append(endTag);

            } else {

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                boolean first = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {

                    if (!first) {
                        paramsBuilder.append("&");
                    } else {
                        first = false;
                    }

                    paramsBuilder.append(entry.getKey());
                    paramsBuilder.append("=");
                    // Only values are URL-encoded; keys are appended as given.
                    paramsBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }

            byte[] paramsArray = paramsBuilder.toString().getBytes("UTF-8");

            // The length is the byte count of the UTF-8 body, which differs from the character
            // count for non-ASCII values.
            connection.setRequestProperty("Content-Length", Integer.toString(paramsArray.length));

            connection.getOutputStream().write(paramsArray);
            connection.getOutputStream().flush();

        } else {

            //GET
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", (requestType == 0) ? "text/plain" : "application/octet-stream");
            connection.setRequestProperty("charset", "utf-8");
        }
    }

    /**
     * Synchronized static methods lock on the class, so applyCookie and storeCookie never overlap
     * across requests.
     */
    private synchronized static void applyCookie(HttpURLConnection connection) {

        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
    }

    private synchronized static void storeCookie(HttpURLConnection connection) {

        String sessionCookieHeader = connection.getHeaderField("Set-Cookie");
        if (sessionCookieHeader != null) {
            int end = sessionCookieHeader.indexOf(";");
            // Keeps only the part before the first semicolon, e.g. "SID=abc; Path=/" is stored as
            // "SID=abc".
            sessionCookie = (end >= 0) ? sessionCookieHeader.substring(0, end) : sessionCookieHeader;
        }
    }

    /**
     * Takes alternating keys and values; an odd count returns null and pairs with a null value are
     * dropped, e.g. ("a","1","b",null) gives {a=1}.
     */
    public static HashMap<String, String> createParams(String... params) {
        if (params.length % 2 != 0) {
            Log.e("ArchiSevilla", "Incorrect number of parameters for JGDMRequest.createParams");
            return null;
        }

        int count = params.length / 2;
        HashMap<String, String> outerParams = new HashMap<>(count, 1.0f);
        for (int i = 0; i < count * 2; i += 2) {
            if (params[i+1] != null) {
                outerParams.put(params[i], params[i+1]);
            }
        }

        return outerParams;
    }

    public void addParam(String param, String value) {
        params.put(param, value);
    }

    public void removeParam(String param) {
        params.remove(param);
    }

    public void setSkipCookies(boolean skipCookies) {
        this.skipCookies = skipCookies;
    }

    /**
     * A running task is cancelled with interruption and the listener hears of it later through
     * onCancelled; with no task the listener is told at once and waiters are released here.
     */
    public void cancel() {

        cancelled = true;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (task != null) {
            task.cancel(true);
        } else {
            releaseSentSignal();
            if (listener != null) {
                listener.onCancelled(this);
            }
        }
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Returns silently without a retry policy; an explicit URL overrides the one the policy gives
     * for the request type.
     */
    public void start() {

        succeeded = false;

        //A retry policy is needed to start
        if (retryPolicy == null) {
            return;
        }

        task = new DownloadTask();
        task.executeOnExecutor(executor, (url != null) ? url : retryPolicy.getUrl(requestType));
    }

    public DownloadListener getListener() {
        return listener;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    /**
     * Creates the semaphore only while a policy is held, so it must follow acquirePolicy; without
     * it waitUntilSent returns immediately.
     */
    public void createSentSignal() {
        if (retryPolicy != null) {
            sentSignal = new Semaphore(0);
        }
    }

    /**
     * One permit wakes one waiter; clearing the field makes later calls no-ops, and the policy is
     * given up at the same time.
     */
    private synchronized void releaseSentSignal() {
        if (sentSignal != null) {
            sentSignal.release();
            sentSignal = null;
        }
        retryPolicy = null;
    }

    /**
     * The field is copied because releaseSentSignal nulls it. The release happens in callbacks on
     * the thread that delivers AsyncTask results, so the waiting thread must be another one; an
     * interruption returns the current succeeded value without waiting further.
     */
    public boolean waitUntilSent() {
        Semaphore signal = sentSignal;
        if (signal != null) {
            try {
                signal.acquire();
            } catch (InterruptedException e) {
                Log.e("ArchiSevilla", "Thread interrupted waiting for sent");
            }
        }
        return succeeded;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public boolean canRetry(int code, boolean retrying) {
        return maxAttempts <= code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasParam(String param) {
        return params.containsKey(param);
    }

    private void deletePartialFile() {
        if (outputFile != null && outputFile.exists()) {
            if (!outputFile.delete()) {
                Log.e("ArchiSevilla", "Can´t delete partially downloaded file " + outputFile);
            }
        }
    }

    /**
     * Synchronized so only the first caller takes the policy; true means this caller now owns the
     * request until releaseSentSignal.
     */
    public synchronized boolean acquirePolicy(ServerLink retryPolicy) {

        if (this.retryPolicy == null) {
            this.retryPolicy = retryPolicy;
            return true;
        }

        return false;
    }

}

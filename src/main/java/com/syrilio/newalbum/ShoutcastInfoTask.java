/*
 * Fetches a stream server's 7.html page with one HTTP GET on a background thread, parses it with
 * ShoutcastInfo.parse and reports the result on the main thread. doInBackground saves the URI and
 * an error code in fields that onPostExecute reads afterwards, so each instance serves one run.
 * The parent class gets no callback, and onPostExecute here replaces the parent's tag callback.
 */
package com.syrilio.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast v1 stream server's /7.html status page. On a failure the callback gets
 * onError(uri, code), then ShoutcastInfo.empty(): code -1 when the page could not be read, -2
 * when the server answered with another status than 200, -3 when the page is no status line.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_HTTP_STATUS = -2;
    static final int ERROR_PARSE = -3;

    /**
     * Without a browser's User-Agent a Shoutcast server sends the stream instead of the page.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MS = 5000;

    private final Callback callback;
    private String uri;
    private int errorCode;

    ShoutcastInfoTask(Callback callback) {
        // No TrackInfoTask callback is passed; results go only through this class's own Callback.
        super(null);
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        // A trailing slash is dropped before /7.html is added, so the path never holds a double
        // slash.
        String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; an unreachable host or a timeout throws
            // IOException here and ends in ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            // Parse returns null when the body has no seven-field line whose first six fields are
            // integers.
            ShoutcastInfo info = ShoutcastInfo.parse(readAll(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_PARSE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            // Runs on every path, including the early returns and the IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback == null) {
            return;
        }
        // errorCode stays 0 only when parsing succeeded, so a null info is always swapped for the
        // empty instance before onShoutcastInfo.
        if (errorCode != 0) {
            callback.onError(uri, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // Closing in finally frees the stream even when a read fails.
            in.close();
        }
    }
}

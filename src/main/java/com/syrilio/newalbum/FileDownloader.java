package com.syrilio.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time (an intent without an action is a
 * download). The body is written to TO_PATH + ".part" and renamed when complete, so TO_PATH only
 * ever holds a whole file. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) under
 * "com.syrilio.newalbum.FileDownloader.broadcast.", each with the request's extras (FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...); AudioCacheService shows the
 * progress in its download notification. CANCEL (FROM_URI, TIMESTAMP) is caught in onStartCommand
 * and stops the running or queued download of that URI requested before TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.syrilio.newalbum.extra.";
    private static final String CANCEL = "com.syrilio.newalbum.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URI -> time of its latest cancel request; a download requested at or before it is
     * cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel requests are handled here, before they would wait behind the running download.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, so the service stops once the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", "No source or destination"));
            return;
        }
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + toPath));
            return;
        }
        if (isCancelled(intent)) {
            send(broadcast("CANCELLED", intent));
            return;
        }
        send(broadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType;
            } else {
                cancelled = copy(connection, partFile, intent);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (error == null && !cancelled && (!file.exists() || file.delete()) && partFile.renameTo(file)) {
            send(broadcast("DOWNLOADED", intent));
            return;
        }
        partFile.delete();
        if (cancelled) {
            send(broadcast("CANCELLED", intent));
        } else {
            send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error != null ? error : "Cannot write " + toPath));
        }
    }

    /**
     * Copies the response body to file, with a PROGRESS broadcast at most every half second;
     * returns true when a cancel came in between two reads.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
        long total = connection.getContentLength();
        long progress = 0;
        long lastReport = 0;
        file.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                if (isCancelled(intent)) {
                    return true;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    lastReport = now;
                    send(broadcast("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            send(broadcast("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                    .putExtra(EXTRA + "TOTAL_BYTES", total > 0 ? total : progress));
            return false;
        } finally {
            out.close();
            in.close();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent("com.syrilio.newalbum.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}

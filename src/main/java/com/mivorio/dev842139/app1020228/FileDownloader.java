/*
 * Download requests are handled one after another on the service's worker thread, while
 * onStartCommand records each cancel as soon as it arrives. The worker checks the shared cancels
 * map before connecting and again before writing each buffer. A request cancelled before it starts
 * gets only CANCELLED. Any other gets DOWNLOADING, possibly some PROGRESS, then ERROR, CANCELLED
 * or DOWNLOADED. Cancel intents are queued too but get no reply.
 */
package com.mivorio.dev842139.app1020228;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".tmp" and moves it to TO_PATH when complete, one
 * download at a time. Replies with the FileDownloader broadcasts AudioCacheService listens to,
 * each carrying the request's extras. A CANCEL action stops the download of its FROM_URI that was
 * requested before the cancel's TIMESTAMP, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Every broadcast action and extra name is built from these prefixes, e.g. BROADCAST +
     * "ERROR", so senders and receivers must spell them alike.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1020228.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev842139.app1020228.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev842139.app1020228.extra.";

    /** Cancel time by URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, since the queue would only reach it after the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts from now, so it stops every request of that URI
            // stamped up to this moment; the entry stays in the map afterwards.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel covers requests stamped at or before it: with a cancel at 1500, requests stamped
     * 1000 or 1500 are cancelled and one stamped 2000 is not.
     */
    private boolean isCancelled(String fromURI, long timestamp) {
        Long cancelled = cancels.get(fromURI);
        return cancelled != null && cancelled >= timestamp;
    }

    /**
     * The request's extras are copied first and the new ones laid over them, so every reply still
     * carries FROM_URI, TO_PATH and TIMESTAMP of its request.
     */
    private void reply(String action, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * getContentLengthLong gives -1 for an unknown length, which is sent as TOTAL_BYTES 0.
     */
    private void progress(Intent request, long bytes, long total) {
        reply("PROGRESS", request, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
    }

    private void error(Intent request, String message) {
        reply("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP is stamped 0, so any cancel of its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromURI, timestamp)) {
            reply("CANCELLED", intent, null);
            return;
        }
        reply("DOWNLOADING", intent, null);
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes go on; a 304 or a 404 ends the request with ERROR.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                error(intent, getString(R.string.download_failed_http, code, fromURI));
                return;
            }
            // e.g. "text/html; charset=utf-8" is checked as "text/html"
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // The type is lowercased with a fixed locale, so the refused list must hold
                // lowercase types to match.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    error(intent, getString(R.string.download_refused_type, mime, fromURI));
                    return;
                }
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // This is the uptime of the last PROGRESS broadcast; updates go out at most every 500
            // ms, plus once after the loop with the final count.
            long reported = SystemClock.uptimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromURI, timestamp)) {
                        // The stream is closed before the delete because the file is still open
                        // for writing; try-with-resources closing it again does nothing more.
                        out.close();
                        temp.delete();
                        reply("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (SystemClock.uptimeMillis() - reported >= 500) {
                        reported = SystemClock.uptimeMillis();
                        progress(intent, bytes, total);
                    }
                }
            }
            progress(intent, bytes, total);
            File target = new File(toPath);
            // Any older file at TO_PATH is removed first because File.renameTo can fail when the
            // target exists; a failed move becomes the IOException below.
            target.delete();
            if (!temp.renameTo(target))
                throw new IOException(getString(R.string.download_not_moved, toPath));
            reply("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // This drops the partial file; the message falls back to toString when the exception
            // has none.
            temp.delete();
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}

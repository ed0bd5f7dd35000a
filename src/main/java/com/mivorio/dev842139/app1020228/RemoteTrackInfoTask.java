package com.mivorio.dev842139.app1020228;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast-style status page (/7.html on the stream's
 * server: "current,status,peak,max,unique,bitrate,title"). A page that cannot be read as such is
 * reported to onError with -3, a server that does not answer with -1; either way the listener
 * then gets DownloadResult.none(), so the screen can show what it has.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, DownloadResult> {

    public interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onError(String uri, int code);
    }

    private final DownloadListener listener;
    private String uri;
    /**
     * Set on every path that returns null, and read only when the result is null.
     */
    private int errorCode;

    public RemoteTrackInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Kept for onPostExecute, which reports errors with the URI the task was given.
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast servers send the page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s to connect and 15 s per read; a timeout is an IOException and ends as -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The server answers, but without a status page.
                    errorCode = -3;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // A chunk is read before the size is checked, so reading stops once 64 KB are held
                // and the page is at most 64 KB plus one 4 KB chunk.
                while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                    out.write(buffer, 0, count);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        DownloadResult result = parse(page);
        if (result == null) {
            errorCode = -3;
        }
        return result;
    }

    private static DownloadResult parse(String page) {
        // Tags are stripped first: "<html><body>5,1,10,100,4,128,Song</body></html>" leaves
        // "5,1,10,100,4,128,Song".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives the title
        // "A, B". Six numbers are required and the title is optional.
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            result.title = fields[6].trim();
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The error goes out first, and the listener still gets a result, so onDownloaded never
        // sees null.
        if (result == null) {
            listener.onError(uri, errorCode);
            result = DownloadResult.none();
        }
        listener.onDownloaded(result);
    }
}

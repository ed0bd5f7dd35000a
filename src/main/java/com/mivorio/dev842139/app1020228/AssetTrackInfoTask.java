/*
 * Extracts tags from one asset-backed audio file and hands the result to a callback.
 * doInBackground points a MediaMetadataRetriever at the byte range the descriptor covers and
 * leaves the parsing to LocalTrackInfoTask.readTags. Its finally block releases the retriever and
 * closes the descriptor, so the task takes ownership of the descriptor it is given. onPostExecute
 * passes the TrackInfo to the callback, or null when a RuntimeException was thrown.
 */
package com.mivorio.dev842139.app1020228;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of an asset file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return LocalTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            LocalTrackInfoTask.release(retriever);
            try {
                file.close();
            } catch (java.io.IOException e) {
                // nothing left to do with the descriptor
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}

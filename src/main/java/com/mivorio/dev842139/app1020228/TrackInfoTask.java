package com.mivorio.dev842139.app1020228;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so a screen can keep and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

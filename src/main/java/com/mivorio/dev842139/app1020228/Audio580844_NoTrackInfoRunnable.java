/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

final class Audio580844_NoTrackInfoRunnable
    implements Runnable
{

    private final Audio580844 activity;

    Audio580844_NoTrackInfoRunnable(Audio580844 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio580844.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes dialog 3 from the held activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

final class Audio580776_NoTrackInfoRunnable
        implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio580776_NoTrackInfoRunnable(Audio580776 activity)
    {
        this.activity = activity;
    }

    final Audio580776 activity;
}

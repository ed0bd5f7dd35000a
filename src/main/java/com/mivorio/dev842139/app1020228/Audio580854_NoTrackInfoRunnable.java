/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * fields change.
 */
package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

final class Audio580854_NoTrackInfoRunnable
    implements Runnable
{

    final Audio580854 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio580854_NoTrackInfoRunnable(Audio580854 activity)
    {
        this.activity = activity;
    }
}

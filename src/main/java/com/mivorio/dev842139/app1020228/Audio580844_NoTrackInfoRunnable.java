package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the failure text instead of a track info dialog.
 */
final class Audio580844_NoTrackInfoRunnable
    implements Runnable
{

    private final Audio580844 this$0;

    Audio580844_NoTrackInfoRunnable(Audio580844 audio580844)
    {
        this.this$0 = audio580844;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

/**
 * Failure path that closes the progress dialog and shows a long toast.
 */
final class Audio580776_NoTrackInfoRunnable
        implements Runnable {

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio580776_NoTrackInfoRunnable(Audio580776 audio580776)
    {
        this$0 = audio580776;
    }

    final Audio580776 this$0;
}

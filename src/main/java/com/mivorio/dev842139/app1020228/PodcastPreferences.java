package com.mivorio.dev842139.app1020228;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Tracks are streamed: the app has no setting for another player.
     */
    static PlayerType getPlayerType(Context context)
    {
        // The context is unused: every call gets STREAM.
        return PlayerType.STREAM;
    }
}

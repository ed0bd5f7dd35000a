package com.mivorio.dev842139.app1020228;

import android.os.Environment;

/**
 * Whether cached files can be read and new ones downloaded.
 */
final class CacheConditions
{
    private CacheConditions()
    {
    }

    static boolean isStorageReady()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean canDownload()
    {
        // True only with mounted external storage and a network connection together.
        return isStorageReady() && NetworkState.isConnected();
    }
}

package com.mivorio.dev842139.app1020228;

/**
 * How the screens' tracks are played.
 */
enum PlayerType
{
    /**
     * The only type, so every track is streamed.
     */
    STREAM
}

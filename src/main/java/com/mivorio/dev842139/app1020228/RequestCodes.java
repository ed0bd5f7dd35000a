package com.mivorio.dev842139.app1020228;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code each call.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}

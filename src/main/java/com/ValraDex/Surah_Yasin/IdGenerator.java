package com.ValraDex.Surah_Yasin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ for the whole run of the app, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() { }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}

/*
 * Adds nanoseconds from any thread into one shared counter and logs the sum in whole milliseconds.
 * reset, add and log all use that one counter, so reset has to run before a reload's adds for log
 * to show only that reload.
 */
package com.veldara.mysticmonstrosityfixes;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Time spent downscaling atlas sprites during one client resource reload. Sprites load in
 * parallel, so the total is added atomically.
 */
public final class AtlasDownscalingTiming {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicLong NANOS = new AtomicLong();

    private AtlasDownscalingTiming() {
    }

    public static void add(long nanos) {
        NANOS.addAndGet(nanos);
    }

    public static void reset() {
        NANOS.set(0L);
    }

    public static void log() {
        // Integer division truncates, so 1,999,999 ns logs as 1 ms and anything under a
        // millisecond logs as 0.
        LOGGER.info("Atlas downscaling took {} ms this resource reload", NANOS.get() / 1_000_000L);
    }
}

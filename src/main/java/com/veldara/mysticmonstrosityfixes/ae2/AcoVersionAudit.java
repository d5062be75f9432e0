/*
 * Counts skipped audits with an atomic counter. Only the call that moves it from 0 to 1 logs, even
 * when several threads arrive together.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Records each time the crafting optimizer's AE2 version audit is skipped; logs the first one.
 */
public final class AcoVersionAudit {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicInteger BYPASSED = new AtomicInteger();

    private AcoVersionAudit() {
    }

    public static void notifyBypassed() {
        // The count rises before the log line. Any Throwable, including one from logging, is
        // dropped, so callers never fail here.
        try {
            if (BYPASSED.getAndIncrement() == 0) {
                LOGGER.info("Skipped ACO's AE2 version requirement in its experimental audit");
            }
        } catch (Throwable ignored) {
        }
    }

    public static int bypassCount() {
        return BYPASSED.get();
    }
}

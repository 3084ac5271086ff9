package com.syrilio.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, one new code per call.
 */
final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}

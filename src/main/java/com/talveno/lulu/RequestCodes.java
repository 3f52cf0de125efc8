package com.talveno.lulu;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for pending intents, a new one on each call. */
final class RequestCodes {
    /**
     * The first code handed out is 1001. Atomic so two threads never get the same code.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}

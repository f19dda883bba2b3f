/*
 * Lets a P2P request that got a 401 wait for a new ticket before a single retry, with time and
 * pausing supplied by the caller.
 */
package com.dalsalin.node;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** After a 401, waits once, for up to six seconds, for a changed ticket. */
public final class P2pAuthRetry {
    public interface Pause { void run() throws InterruptedException; }

    private boolean used;

    public String awaitChanged(int statusCode, String previousTicket,
                               Supplier<String> currentTicket, BooleanSupplier active,
                               LongSupplier monotonicMs, Pause pause)
            throws InterruptedException {
        // Each instance retries once: a later 401, or any other status, returns null at once.
        if (statusCode != 401 || used) return null;
        used = true;
        long deadline = monotonicMs.getAsLong() + 6_000L;
        // Returns the first non-empty ticket that differs from previousTicket, or null on timeout
        // or when active turns false. The ticket is read before the deadline check, so one
        // appearing at the last check still counts.
        while (active.getAsBoolean()) {
            String ticket = currentTicket.get();
            if (ticket != null && !ticket.isEmpty() && !ticket.equals(previousTicket)) return ticket;
            if (monotonicMs.getAsLong() >= deadline) return null;
            pause.run();
        }
        return null;
    }
}

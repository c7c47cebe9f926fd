package com.calberel.utils.domain;

import java.util.Random;

/**
 * Generates the uids of stored objects: 12 upper-case base-36 characters, unique across calls and
 * threads. A uid is the current time in milliseconds followed by a sequence within that
 * millisecond, so later uids sort after earlier ones and a restart does not repeat earlier uids.
 */
public class UidGen {

    /** Values per millisecond: the last four base-36 digits. */
    private static final long PER_MILLI = 36L * 36L * 36L * 36L;

    private static final Random random = new Random();

    private static long last = 0L;

    private UidGen() {
    }

    /**
     * Each millisecond starts its sequence at a random point in the lower half of its range, which
     * makes clashes between two processes unlikely. Within one process every value is greater than
     * the one before, so uids never repeat even when more than PER_MILLI are drawn in a
     * millisecond. The values fit in 12 characters until the year 2059.
     */
    public static synchronized String getUid() {
        long next = System.currentTimeMillis() * PER_MILLI + random.nextInt((int) (PER_MILLI / 2));
        if (next <= last) {
            next = last + 1;
        }
        last = next;
        StringBuilder uid = new StringBuilder(Long.toString(next, 36).toUpperCase());
        while (uid.length() < 12) {
            uid.insert(0, '0');
        }
        return uid.toString();
    }
}

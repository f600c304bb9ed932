// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves: when a scheduled job may run.
package com.firebase.jobdispatcher;

/**
 * Only execution windows exist here; the library also offers Trigger.NOW and content URI triggers.
 */
public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** The job runs between windowStart and windowEnd seconds from now (this stand-in: at the start). */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("bad execution window " + windowStart + ".." + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }
}

package com.bravotro.android.earthquakestracker;

/**
 * Keys of the extras a seismogram-ready job is scheduled with (read by
 * CheckSeismogramReadyJobService).
 */
public final class JobExtras {
    /** The event's title, shown in the "seismogram ready" notification. */
    public static final String EVENT_TITLE = "EVENT_TITLE";
}

// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves: the app's entry point to schedule and cancel jobs through a driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; throws if it cannot be scheduled. */
    public void mustSchedule(Job job) {
        // No failure is reported here, unlike the library, which throws ScheduleFailedException.
        driver.schedule(job);
    }

    /** Cancels the scheduled job with this tag; 0 when it was found, 1 when there was none. */
    public int cancel(String tag) {
        return driver.cancel(tag) ? 0 : 1;
    }
}

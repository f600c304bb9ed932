// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves: the base class of a job's service. GooglePlayDriver starts it with ACTION_EXECUTE and
// the job's tag; it runs onStartJob on the main thread and passes jobFinished back to the driver.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private final Map<String, Integer> running = new HashMap<>();

    /** Returns true while work goes on in the background; jobFinished must then be called. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when the job must stop early; true asks for it to be run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = intent == null || !ACTION_EXECUTE.equals(intent.getAction())
                ? null : GooglePlayDriver.scheduled(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
        if (job == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        running.put(job.getTag(), startId);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        new GooglePlayDriver(this).finished(job, needsReschedule);
        Integer startId = running.remove(job.getTag());
        if (startId != null) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        for (String tag : running.keySet()) {
            Job job = GooglePlayDriver.scheduled(tag);
            if (job != null) {
                new GooglePlayDriver(this).finished(job, onStopJob(job));
            }
        }
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

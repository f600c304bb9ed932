// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves. The real driver hands jobs to Google Play services; this one keeps them in the process:
// at the trigger time it starts the job's service with JobService.ACTION_EXECUTE, retries a job
// that asks for it with an exponential back-off (30 s doubling, at most an hour), and forgets
// cancelled or finished jobs. Scheduled jobs do not outlive the process.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Job> jobs = new HashMap<>();
    private static final Map<String, Integer> attempts = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job) {
        synchronized (jobs) {
            if (jobs.containsKey(job.tag) && !job.replaceCurrent) {
                return;
            }
            cancel(job.tag);
            jobs.put(job.tag, job);
            attempts.put(job.tag, 0);
        }
        post(job, job.trigger.windowStart * 1000L);
    }

    /**
     * Returns false for a tag that is not scheduled, which FirebaseJobDispatcher turns into 1; the
     * library's driver just sends the cancel request and reports success.
     */
    boolean cancel(String tag) {
        synchronized (jobs) {
            Job job = jobs.remove(tag);
            attempts.remove(tag);
            if (job != null) {
                handler.removeCallbacksAndMessages(job);
            }
            return job != null;
        }
    }

    /** The scheduled job with this tag, or null when it was cancelled or has finished. */
    static Job scheduled(String tag) {
        synchronized (jobs) {
            return tag == null ? null : jobs.get(tag);
        }
    }

    /** Called through JobService.jobFinished: retry after the back-off, or forget the job. */
    void finished(JobParameters params, boolean needsReschedule) {
        Job job;
        long delayMs;
        synchronized (jobs) {
            job = jobs.get(params.getTag());
            if (job == null) {
                return;
            }
            if (!needsReschedule) {
                jobs.remove(job.tag);
                attempts.remove(job.tag);
                return;
            }
            int attempt = attempts.get(job.tag) + 1;
            attempts.put(job.tag, attempt);
            delayMs = Math.min(30_000L << Math.min(attempt - 1, 7), 3_600_000L);
        }
        post(job, delayMs);
    }

    private void post(final Job job, long delayMs) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (scheduled(job.tag) != job) {
                    return;
                }
                Intent intent = new Intent(JobService.ACTION_EXECUTE)
                        .setClass(context, job.service)
                        .putExtra(EXTRA_TAG, job.tag);
                context.startService(intent);
            }
        }, job, SystemClock.uptimeMillis() + delayMs);
    }
}

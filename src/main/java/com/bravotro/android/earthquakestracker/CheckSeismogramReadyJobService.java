package com.bravotro.android.earthquakestracker;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starting a new job cancels any earlier check task. A cancelled AsyncTask does not run
 * onPostExecute, so onStartJob finishes the earlier job itself and asks for it to run again.
 */
public class CheckSeismogramReadyJobService extends JobService {

    public static String logTag = "tagjob";
    /**
     * Static, so a single task is tracked across all service instances and job tags. Starting one
     * event's check cancels another event's check that is still in flight.
     */
    private static SeismogramStatusTask currentTask = null;
    String channelId = "seismoready";

    private void createSeismogramChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + RawIds.notification_sound);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, "Seismogram Ready", importance);
            channel.setDescription("Notify when a seismogram is ready for viewing.");
            // On API 26+ the sound comes from the channel, not from the builder's setSound.
            channel.setSound(soundUri, audioAttributes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(logTag, "CheckSeismoJobService: onStartJob:" + params.getTag());

        Log.d(logTag, "Called on main thread");

        // cancel any previous task so we don't have multiple running at the same time
        if (currentTask != null) {
            currentTask.cancel(true);
            if (currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                jobFinished(currentTask.params, true);
            }
        }

        // store the newly-started task
        currentTask = new SeismogramStatusTask(params);
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // let the system know we have more work to do
        return true;
    }

    // this is run once the JobScheduler decides you should stop (not through any action on your
    // part)
    @Override
    public boolean onStopJob(JobParameters params) {
        // this just cancels the current AsyncTask if it is running and belongs to this job
        if (currentTask != null && currentTask.params.getTag().equals(params.getTag())) {
            currentTask.cancel(true);
        }
        Log.i(logTag, "CheckSeismoJobService: onStopJob");
        // Returning true asks the dispatcher to reschedule the job after it was stopped.
        return true;
    }

    class SeismogramStatusTask extends AsyncTask {

        JobParameters params;

        SeismogramStatusTask(JobParameters params) {
            this.params = params;
        }

        @SuppressLint("WrongThread")
        @Override
        protected Object doInBackground(Object[] objects) {
            String resultStr = null;
            // The job tag is the event id and builds both the status URL and the notification id.
            String seismogramLink = "http://android.quaketracker.example/earthquake/seismo_img/" + params.getTag() + "/status";

            // On Lollipop and later the whole response body is read. Older devices read only the
            // first line and use a 60000 ms (1000 * 60) connect timeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    OkHttpClient mClient = new OkHttpClient();
                    Request request = new Request.Builder().url(seismogramLink).build();
                    Response cResponse = mClient.newCall(request).execute();
                    if (cResponse.isSuccessful()) {
                        String body = Objects.requireNonNull(cResponse.body()).string();
                        cResponse.close();
                        resultStr = body;
                        Log.i(logTag, "CheckSeismoJobService: onStartJob read http:" + resultStr);
                    } else {
                        Log.i(logTag, "CheckSeismoJobService: onStartJob read http:Error");
                    }
                } catch (Exception e) {
                    Log.d(logTag, e.toString());
                }
            }else{
                try {
                    //Grab the first line of the status page
                    URL url = new URL(seismogramLink);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(1000 * 60);
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputStr = bufReader.readLine();
                    bufReader.close();
                    resultStr = inputStr;

                    Log.i(logTag, "CheckSeismoJobService: onStartJob read http:" + resultStr);
                } catch (Exception e) {
                    Log.d(logTag, e.toString());
                }
            }

            return resultStr;
        }

        @Override
        protected void onPostExecute(Object aObject) {

            // A null result means the request failed, got a non-success response, or threw. The
            // job is then finished without a retry, its stored status is cleared, and its tag is
            // cancelled so it does not run again.
            if (aObject == null) {
                //break if data was not availble.
                try {
                    // if job was not set as periodic job execute this to delete jobs
                    jobFinished(params, false);
                    removeJobStatus(params.getTag());
                    cancelJob(params.getTag());
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String result = (String) aObject;
            // Only the part before the first hyphen counts as the status, so "working-3" gives
            // "working". With no hyphen the whole body, without surrounding white space, must
            // match a status word.
            String statusStr = result.trim().split("\\-")[0];
            String notifTitle = params.getExtras().getString(JobExtras.EVENT_TITLE);
            // This must be read before setJobStatus overwrites it. It is "" on the first poll, so
            // the first poll always counts as a change and always broadcasts.
            String previousStatus = getJobStatus(params.getTag());
            setJobStatus(params.getTag(), statusStr);

            /**
             * status list:
             * working
             * done
             * nodata
             * tryagain5minutes
             * postponed
             * requesting
             * refresh
             */

            if (statusStr.equals("working") ||
                    statusStr.equals("tryagain5minutes") ||
                    statusStr.equals("requesting") ||
                    statusStr.equals("postponed") ||
                    statusStr.equals("refresh")
            ) {
                //postpone=true events may be recurrent.
                jobFinished(params, true);
                Log.i(logTag, "CheckSeismoJobService: onPostExecute: Status: " + statusStr + " - jobFinished:true");
            } else if (statusStr.equals("done") || statusStr.equals("nodata")) {
                String statusInfo = "";

                // A finished job whose previous poll said "refresh" gets the update text instead
                // of the default notification text.
                if (previousStatus.equals("refresh")) {
                    statusInfo = "Seismogram data was updated.";
                }
                Log.i(logTag, "CheckSeismoJobService: onPostExecute: Status: " + statusStr + " - jobFinished:false - send Notif. CancelJob:" + params.getTag());

                showSeismogramNotification(params.getExtras().getString(JobExtras.EVENT_TITLE), params.getTag(), statusStr, statusInfo);
                jobFinished(params, false);
                removeJobStatus(params.getTag());
                cancelJob(params.getTag());
            } else {
                // A status outside both lists ends the job as a failed request does.
                jobFinished(params, false);
                removeJobStatus(params.getTag());
                cancelJob(params.getTag());
            }

            //broadcast a refresh - if status is updated
            if (!previousStatus.equals(statusStr)) {
                String eventURL = "http://android.quakeapp.example/earthquake/get_seismo.php?id=" + params.getTag();
                // The event URL is part of the action string, so only receivers registered for
                // this exact event's action get the refresh.
                Intent refreshIntent = new Intent("INTENT_REFRESH" + eventURL);
                refreshIntent.putExtra("REFRESH", "refresh");
                refreshIntent.putExtra("URL", eventURL);
                LocalBroadcastManager.getInstance(CheckSeismogramReadyJobService.this).sendBroadcast(refreshIntent);

                Log.i(logTag, "CheckSeismoJobService: Broadcast intent to refresh: oldStatus:" + previousStatus + " - status:" + statusStr);
            } else {
                Log.i(logTag, "CheckSeismoJobService: Skip Broadcast intent status equal");
            }

            Log.i(logTag, "CheckSeismoJobService: onStartJob- OnPost-final: " + statusStr + " | Event:" + notifTitle + " | ID: " + params.getTag());
        }
    }


    public void cancelJob(String cancelJobTag) {
        GooglePlayDriver driver = new GooglePlayDriver(CheckSeismogramReadyJobService.this);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
        dispatcher.cancel(cancelJobTag);
    }

    /**
     * Schedules the check of an event's seismogram, to be called when the event's seismogram page
     * is opened (EqMainActivity.showSeismogram). The tag is the event id; the first check runs a
     * minute later, and the job is run again while the server reports work in progress.
     */
    public static void scheduleCheck(Context context, long eventId, String eventTitle) {
        Bundle extras = new Bundle();
        extras.putString(JobExtras.EVENT_TITLE, eventTitle);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(CheckSeismogramReadyJobService.class)
                .setTag(String.valueOf(eventId))
                .setTrigger(Trigger.executionWindow(60, 120))
                .setReplaceCurrent(true)
                .setExtras(extras)
                .build());
    }

    public void showSeismogramNotification(String eventTitle, String eventID, String statusStr, String statusInfo) {

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + RawIds.notification_sound);
        String eventURL = "http://android.quakeapp.example/earthquake/get_seismo.php?id=" + eventID;
        final String PACKAGE_NAME = getApplicationContext().getPackageName();
        final String mainActivity = getApplicationContext().getResources().getString(StringIds.main_activity_class);

        Intent intent = new Intent();
        // The class name is the package name followed directly by the string resource, so that
        // resource must begin with the separating dot.
        intent.setComponent(new ComponentName(PACKAGE_NAME, PACKAGE_NAME + mainActivity));
        intent.putExtra("webViewSeismograph.URL.app", eventURL);

        // The event id must parse as an int, or a NumberFormatException is thrown. As the request
        // code it keeps each event's PendingIntent and its URL extra separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                Integer.parseInt(eventID),
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        String notifContent = "";
        if (statusInfo.equals("")) {
            if (statusStr.equals("done")) {
                notifContent = "Seismograms and plots are ready for viewing.";
            } else{
                    notifContent = "Cannot find data for this event";
            }
        } else {
            notifContent = statusInfo;
        }

        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(CheckSeismogramReadyJobService.this, channelId)
                        .setSmallIcon(DrawableIds.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableIds.notification_icon))
                        .setContentTitle(notifContent)
                        .setContentText(eventTitle + " seismogram.")
                        .setPriority(1)
                        .setContentIntent(pendingIntent)
                        .setSound(soundUri)
                        .setAutoCancel(true);


        // Since android Oreo notification channel is needed.
        createSeismogramChannel();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CheckSeismogramReadyJobService.this);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(Integer.parseInt(eventID), notifyBuilder.build());
    }

    public void removeJobStatus(String eventId) {
        SharedPreferences sharedPreferences = getSharedPreferences("jobStatusPref", MODE_PRIVATE);
        sharedPreferences.edit().remove(eventId).apply();
    }

    public String getJobStatus(String eventId) {
        //get job status
        SharedPreferences sharedPreferences = getSharedPreferences("jobStatusPref", MODE_PRIVATE);
        // An absent key returns "", so callers can call equals on the result without a null check.
        return sharedPreferences.getString(eventId, "");
    }

    public void setJobStatus(String eventId, String status) {
        //save job status
        SharedPreferences sharedPreferences = getSharedPreferences("jobStatusPref", MODE_PRIVATE);
        SharedPreferences.Editor jobStatus = sharedPreferences.edit();
        jobStatus.putString(eventId, status);
        // The commit() method writes the data synchronously and returns true if success.
        // The apply() method writes the data asynchronously.
        jobStatus.apply();
    }

}

/*
 * Turns each start intent into one spoken sentence and plays the sentences in order through a
 * single TextToSpeech engine. onStartCommand builds the text and puts it in pending; until the
 * engine reports ready in onInit, texts wait there, and afterwards speakPending hands them to the
 * engine with QUEUE_ADD. queued counts utterances handed over and not yet finished; the progress
 * listener counts it down and the service stops when it reaches zero. onDestroy stops and shuts
 * down the engine, so stopping the service also ends any speech.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import com.bravotro.android.earthquakestracker.DrawableIds;
import com.bravotro.android.earthquakestracker.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks a pushed earthquake with TextToSpeech (EqMessagingService starts it for voice alerts).
 * Extras: "text" the push message (JSON), "isupdate", "hasAntipode" and "oldMag" (the magnitude
 * before an update, 0 when unknown). It runs in the foreground while it speaks and stops itself
 * when the queue is spoken or the speech engine is unavailable.
 */
public class SpeechIntentService extends Service implements TextToSpeech.OnInitListener {
    static final String CHANNEL_ID = "voice_alerts";
    static final int NOTIFICATION_ID = 40;

    private TextToSpeech tts;
    /**
     * Set only by a successful onInit; before that, every new text waits in pending.
     */
    private boolean ready;
    /**
     * Texts waiting for the engine; emptied by speakPending, or dropped when the engine fails to
     * start.
     */
    private final List<String> pending = new ArrayList<>();
    /**
     * Utterances handed to the engine whose onDone or onError has not come yet.
     */
    private int queued;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first, before the text is built or the engine starts, so the
        // service is in the foreground for every start, including one that ends at once.
        startForeground(NOTIFICATION_ID, buildNotification());
        String speech = intent == null ? null : buildSpeech(intent.getStringExtra("text"),
                intent.getBooleanExtra("isupdate", false),
                intent.getBooleanExtra("hasAntipode", false),
                intent.getFloatExtra("oldMag", 0f));
        if (speech != null) {
            pending.add(speech);
        }
        // The engine is created once per service life; later starts reuse it, and its start result
        // arrives through onInit.
        if (tts == null) {
            tts = new TextToSpeech(this, this);
        } else if (ready) {
            speakPending();
        }
        // Stops at once only when nothing waits or plays: for example a deletion (speech null)
        // before any engine exists, or an unparsable message once the engine is ready. A text
        // queued while the engine is still starting keeps the service alive until onInit speaks
        // it.
        if (pending.isEmpty() && queued == 0 && (ready || speech == null)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        // A failed engine start drops everything waiting and ends the service without speaking.
        if (status != TextToSpeech.SUCCESS) {
            pending.clear();
            stopSelf();
            return;
        }
        ready = true;
        // Both end callbacks count down, so an utterance that fails does not keep the service
        // running.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished();
            }

            @Override
            public void onError(String utteranceId) {
                finished();
            }
        });
        speakPending();
    }

    /**
     * synchronized because the progress callbacks run on another thread and also change queued.
     * Each text gets the id "quake" plus the running count, e.g. quake1 and quake2 for two texts.
     */
    private synchronized void speakPending() {
        for (String speech : pending) {
            queued++;
            tts.speak(speech, TextToSpeech.QUEUE_ADD, null, "quake" + queued);
        }
        pending.clear();
    }

    private synchronized void finished() {
        // The count drops before the test; when the last handed-over utterance ends it reaches 0
        // and the service stops.
        if (--queued <= 0) {
            stopSelf();
        }
    }

    /**
     * What to say for a pushed event: its magnitude, region and depth, or the magnitude revision
     * of an update; null for a deletion or a message that does not parse.
     */
    String buildSpeech(String message, boolean isUpdate, boolean hasAntipode, float oldMag) {
        if (message == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(message);
            JSONObject data = o.optJSONObject("data");
            JSONObject properties = data == null ? null : data.optJSONObject("properties");
            // A "delete" action, or a message without data.properties, gives no speech.
            if ("delete".equals(o.optString("action")) || properties == null) {
                return null;
            }
            double mag = EqUtils.round(properties.optDouble("mag"), 1);
            // With an empty "auth" the raw flynn_region goes to translateRegion; otherwise it goes
            // through normalizeRegion first.
            String region = properties.optString("auth").equals("")
                    ? EqUtils.translateRegion(properties.optString("flynn_region"), this)
                    : EqUtils.translateRegion(EqUtils.normalizeRegion(properties.optString("flynn_region")), this);
            // A missing depth is spoken as 0.
            double depthKm = properties.optDouble("depth", 0);
            // Imperial multiplies the km by AppConfig.milesPerKm and rounds to a whole number;
            // metric rounds the km, e.g. 10.6 km is spoken as 11.
            String depth = AppConfig.unitSystem.equals("imperial")
                    ? getString(R.string.speechDepthMiles, (int) Math.round(depthKm * AppConfig.milesPerKm))
                    : getString(R.string.speechDepthKm, (int) Math.round(depthKm));
            String text;
            // A revision sentence needs a known old magnitude that differs by at least 0.05: old
            // 4.3 and new 4.5 give the revised sentence. Old 4.5 against 4.5 differs only by float
            // rounding, so it falls to the updated-event sentence.
            if (isUpdate && oldMag != 0 && Math.abs(oldMag - mag) >= 0.05) {
                text = getString(R.string.speechMagnitudeRevised, magnitude(oldMag), magnitude(mag), region);
            } else if (isUpdate) {
                text = getString(R.string.speechUpdatedEvent, magnitude(mag), region, depth);
            } else {
                text = getString(R.string.speechNewEvent, magnitude(mag), region, depth);
            }
            // The antipode sentence is appended after a single space.
            return hasAntipode ? text + " " + getString(R.string.speechAntipode) : text;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String magnitude(double mag) {
        // Locale.US keeps a point as the decimal separator, e.g. "4.5" and never "4,5", whatever
        // the device language.
        return String.format(Locale.US, "%.1f", mag);
    }

    private Notification buildNotification() {
        // Channels exist only from Android O. This one is created once, at low importance and with
        // no sound, so the foreground notification does not sound over the speech.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.speechChannelName), NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(DrawableIds.notification_icon)
                .setContentTitle(getString(R.string.speechNotificationText))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // tts stays null when no start ever created the engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}

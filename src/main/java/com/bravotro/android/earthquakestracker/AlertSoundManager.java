/*
 * Keeps one SoundPool holding the eight configured alert sounds and plays them at the configured
 * volume. The constructor loads them, loadSounds replaces the pool whenever the URIs change, and
 * release frees it. After release, play and stopSound do nothing until loadSounds runs again. A
 * sound given by URI is loaded on demand and started from the load-complete callback through
 * pendingSoundId. streamId keeps the last started stream for stopSound.
 */
package com.bravotro.android.earthquakestracker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;

import com.bravotro.android.earthquakestracker.utils.AppConfig;

import java.io.IOException;

/**
 * Plays the eight alert sounds (AppConfig.markerUriOne … markerUriEight) at the sound
 * volume AppConfig.soundVolume (0-100), and gives the voice volume AppConfig.voiceVolume as the
 * speech volume. The main screen registers itself as its settings listener.
 */
public class AlertSoundManager {

    /** Implemented by the main screen, which speaks the text it is given. */
    public interface SettingsChangeListener {
        void onZoneSelected(String zoneName);

        void onFilterChanged(String filterName);

        void onSearchQuery(String query);
    }

    private final Context context;
    private SoundPool soundPool;
    /**
     * Sample ids of the eight configured sounds in AppConfig order. 0 marks one that could not be
     * opened.
     */
    private final int[] soundIds = new int[8];
    /**
     * Sample id waiting to be played once its load finishes; 0 means none is waiting.
     */
    private int pendingSoundId;
    private int streamId;
    private SettingsChangeListener settingsChangeListener;

    public AlertSoundManager(Context context) {
        this.context = context;
        loadSounds(context);
    }

    /** The voice volume as the 0..1 factor TextToSpeech takes. */
    public static float getVolume() {
        return AppConfig.voiceVolume / 100f;
    }

    public void setSettingsChangeListener(SettingsChangeListener listener) {
        settingsChangeListener = listener;
    }

    /**
     * Loads the eight alert sounds from their URIs, replacing the ones loaded before. A content
     * URI that the app may not read throws SecurityException.
     */
    public void loadSounds(Context context) {
        // Drops the previous pool first, so its samples are freed before the new ones load.
        release();
        // Only one stream can play at a time.
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Loads finish asynchronously, and the eight preloaded sounds report here too. So
                // only the sample that play asked for starts, and only if it loaded successfully
                // (status 0).
                if (status == 0 && sampleId == pendingSoundId) {
                    pendingSoundId = 0;
                    start(sampleId);
                }
            }
        });
        String[] uris = {AppConfig.markerUriOne, AppConfig.markerUriTwo, AppConfig.markerUriThree,
                AppConfig.markerUriFour, AppConfig.markerUriFive, AppConfig.markerUriSix,
                AppConfig.markerUriSeven, AppConfig.markerUriEight};
        for (int i = 0; i < uris.length; i++) {
            soundIds[i] = load(context, uris[i]);
        }
    }

    private int load(Context context, String uriText) {
        Uri uri = Uri.parse(uriText);
        // The app's own sounds are android.resource://<package>/<resource id>.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            // The last path segment must be a numeric resource id; anything else throws
            // NumberFormatException.
            return soundPool.load(context, Integer.parseInt(uri.getLastPathSegment()), 1);
        }
        try (AssetFileDescriptor file = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return soundPool.load(file, 1);
        } catch (IOException e) {
            // A URI that cannot be opened yields 0, the same id kept for a sound that failed to
            // open.
            return 0;
        }
    }

    /**
     * Plays a sound once at the sound volume: the alert sound number index (0-7) when soundUri is
     * "", otherwise the sound at soundUri as soon as it is loaded.
     */
    public void play(String soundUri, int index) {
        if (soundPool == null) return;
        // soundUri must not be null, and index must be 0–7 or the array lookup throws.
        if (soundUri.equals("")) {
            start(soundIds[index]);
        } else {
            pendingSoundId = load(context, soundUri);
        }
    }

    private void start(int soundId) {
        // Example: soundVolume 60 gives 0.6 on both channels. The play call uses priority 1, no
        // loop (0) and normal rate 1.
        float volume = AppConfig.soundVolume / 100f;
        streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }

    /** Stops the sound that is playing. */
    public void stopSound() {
        if (soundPool != null) soundPool.stop(streamId);
    }

    /** Frees the loaded sounds; loadSounds loads them again. */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}

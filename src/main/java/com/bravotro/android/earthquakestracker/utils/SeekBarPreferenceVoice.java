/*
 * Works like the sound slider, but the release handler speaks a phrase through TextToSpeech. The
 * engine is created on first bind and starts asynchronously, so onStopTrackingTouch speaks only
 * after onInit has set ttsReady. speak picks the API 21 Bundle call or the older HashMap call, and
 * both pass AlertSoundManager.getVolume() as the utterance volume. shutdownTts releases and clears
 * the engine, so a later bind builds a new one.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.bravotro.android.earthquakestracker.AlertSoundManager;
import com.bravotro.android.earthquakestracker.ResourceIds;
import com.bravotro.android.earthquakestracker.LayoutIds;

import java.util.HashMap;

/**
 * Integer slider preference. Releasing the thumb stores the value in AppConfig.voiceVolume and speaks
 * a test phrase at the alert volume.
 */
public class SeekBarPreferenceVoice extends Preference implements
        OnSeekBarChangeListener
{

    private SeekBar seekBar;
    private int progressValue;
    private TextToSpeech tts;
    boolean ttsReady = false;

    public SeekBarPreferenceVoice(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setLayoutResource(LayoutIds.seekBarPreference );
        
    }

    public SeekBarPreferenceVoice(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SeekBarPreferenceVoice(Context context)
    {
        this(context, null, 0);
    }
    
    /**
     * The volume goes in as a float, and the utterance id is null.
     */
    @TargetApi(21)
	private void speakWithBundle(String text, int queueMode) {
		Bundle params = new Bundle();
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, AlertSoundManager.getVolume());
		tts.speak(text, queueMode, params, null);
	}

	@SuppressWarnings("deprecation")
    private void speak(String text, int queueMode) {
		if (Build.VERSION.SDK_INT >= 21) {
			speakWithBundle(text, queueMode);
		} else {
			speakLegacy(text, queueMode);
		}
	}
	@SuppressWarnings("deprecation")
    private void speakLegacy(String text, int queueMode) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(AlertSoundManager.getVolume()));
		tts.speak(text, queueMode, params);
	}

    /**
     * Initialisation is asynchronous. ttsReady becomes true only if onInit reports SUCCESS, so
     * speech before that is skipped. onBindView calls it the first time the slider is shown.
     */
    public void initTts(Context context) {
        ttsReady = false;
        // The engine is created with getContext(), not with the context argument.
        tts = new TextToSpeech(getContext(), new OnInitListener()
        {

            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                }
            }
        });
    }

    public void setProgressValue(int progress) {
        if (shouldPersist())
            persistInt(progress);

        if (progress != progressValue) {
            progressValue = progress;
            notifyChanged();
        }
    }
    
    /**
     * Does nothing when no engine exists. Afterwards tts is null and ttsReady is false, so the
     * next bind or initTts starts a new engine.
     */
    public void shutdownTts(Context context) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        seekBar = (SeekBar) view.findViewById(ResourceIds.seekBar );
        // The progress is set before the listener is attached, so binding never reaches
        // onProgressChanged.
        seekBar.setProgress(progressValue);
        seekBar.setOnSeekBarChangeListener(this);
        // Speech is started once, at first bind, so the test phrase can be spoken on release.
        if (tts == null)
            initTts(getContext());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        
        return a.getInt(index, 0);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser)
    {
        if (!fromUser)
            return;
        
        setProgressValue(progress);
        setSummary(progress + "");
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Restoring falls back to the current progressValue; otherwise the XML default (0 if
        // unset) is used.
        setProgressValue(restore ? getPersistedInt(progressValue) : (Integer) defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // The volume is stored even when speech isn't ready. QUEUE_ADD places the phrase after any
        // speech already playing instead of cutting it off.
        AppConfig.voiceVolume = progressValue;
        if (ttsReady) {
			speak("Voice volume test!", TextToSpeech.QUEUE_ADD);
        }
    }
}

/*
 * Shows an integer preference as a SeekBar from a layout resource. The persisted value or XML
 * default sets progressValue, binding pushes it into the bar, and each user drag step is persisted
 * and shown as the summary. The AlertSoundManager for the test sound is created on first bind, so
 * the release handler depends on the view having been bound.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.bravotro.android.earthquakestracker.AlertSoundManager;
import com.bravotro.android.earthquakestracker.ResourceIds;
import com.bravotro.android.earthquakestracker.LayoutIds;

/**
 * Integer slider preference. Releasing the thumb stores the value in AppConfig.soundVolume and
 * plays a test sound.
 */
public class SeekBarPreference extends Preference implements
        OnSeekBarChangeListener
{

	private SeekBar seekBar;
	private int progressValue;
	AlertSoundManager volumeTester;

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setLayoutResource(LayoutIds.seekBarPreference );
	}

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SeekBarPreference(Context context)
	{
		this(context, null, 0);
	}

	/**
	 * Persists on every call when persistence is on, but calls notifyChanged only when the value
	 * differs.
	 */
	public void setProgressValue(int progress) {
		if (shouldPersist())
			persistInt(progress);

		if (progress != progressValue) {
			progressValue = progress;
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		seekBar = (SeekBar) view.findViewById(ResourceIds.seekBar );
		seekBar.setOnSeekBarChangeListener(this);
		// The listener is already attached, so this programmatic setProgress reaches
		// onProgressChanged with fromUser false and is ignored.
		seekBar.setProgress(progressValue);
		if (volumeTester == null)
			volumeTester = new AlertSoundManager(getContext());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{

		// The XML default is read as an integer, 0 if absent; onSetInitialValue casts it to
		// Integer.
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
		// When restoring, the current progressValue is the fallback if nothing has been persisted.
		setProgressValue(restore ? getPersistedInt(progressValue) : (Integer) defaultValue);
	}

	@Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    	AppConfig.soundVolume = progressValue;
    	volumeTester.play("", 0);
    }
}

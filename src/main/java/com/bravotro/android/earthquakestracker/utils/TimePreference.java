/*
 * A dialog preference that picks an hour and minute and keeps them in one Calendar. On start, the
 * stored long is restored into that calendar. When the dialog opens, the picker is loaded from the
 * calendar. On OK, the picked hour and minute go back into it and are persisted and shown as the
 * summary through setTime.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A time-of-day preference: a TimePicker dialog that stores the chosen time as epoch millis
 * (a long, 0 while unset) and shows it as its summary.
 */
public class TimePreference extends DialogPreference {
    /**
     * Starts at the moment the preference is created, so an unset preference opens its picker at
     * the current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stores the time and shows it in the summary. */
    public void setTime(long millis) {
        calendar.setTimeInMillis(millis);
        persistLong(millis);
        // The summary follows the device's 12- or 24-hour setting.
        setSummary(DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // The default value is ignored; only a stored non-zero time is restored, so an unset
        // preference shows no summary.
        long stored = getPersistedLong(0);
        if (stored != 0) {
            setTime(stored);
        }
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        return picker;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Only hour and minute change; the date stays that of the calendar (the stored time or
            // the creation time), so the stored millis carry that date too.
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
            // A change listener can veto the new time; then nothing is stored and the summary
            // stays as it was.
            if (callChangeListener(calendar.getTimeInMillis())) {
                setTime(calendar.getTimeInMillis());
            }
        }
    }
}

/*
 * Builds and shows, from its constructor, a dialog summarising the two alert slots. Each slot line
 * comes from slot, which reads the stored values through keys that are string resources and fills
 * the alertSlotSummary format. The two lines are joined with a blank line between them.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.StringIds;

/**
 * The settings panel's alert button: building one shows a dialog with the two alert slots as they
 * are stored (on/off, minimum magnitude, and/or, depth).
 */
public class AlertDialogHelper {

    public AlertDialogHelper(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored magnitudes default to 3.0 for the proximity slot and 5.5 for the worldwide slot
        // when never set.
        String text = slot(context, prefs, StringIds.proximityAlertLabel, StringIds.alertsEnabledKey,
                StringIds.firstMagnitudeKey, "3.0", StringIds.magnitudeLogicKey, StringIds.firstDepthKey)
                + "\n\n" + slot(context, prefs, StringIds.worldWideAlertLabel, StringIds.secondDepthToggleKey,
                StringIds.secondMagnitudeKey, "5.5", StringIds.depthLogicKey, StringIds.secondDepthKey);
        new AlertDialog.Builder(context).setTitle(StringIds.alertSummaryTitle).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private static String slot(Context context, SharedPreferences prefs, int label, int onKey, int magnitudeKey,
                               String magnitudeDefault, int logicKey, int depthKey) {
        // An unset or empty depth is shown as the noneSummary text.
        String depth = prefs.getString(context.getString(depthKey), "");
        // alertSlotSummary takes five arguments in this order: label, on/off text, magnitude,
        // logic and depth. An unset switch counts as on, and an unset logic as "and".
        return context.getString(StringIds.alertSlotSummary, context.getString(label),
                context.getString(prefs.getBoolean(context.getString(onKey), true) ? StringIds.alertSlotOn : StringIds.alertSlotOff),
                prefs.getString(context.getString(magnitudeKey), magnitudeDefault),
                prefs.getString(context.getString(logicKey), "and"),
                depth.equals("") ? context.getString(StringIds.noneSummary) : depth);
    }
}

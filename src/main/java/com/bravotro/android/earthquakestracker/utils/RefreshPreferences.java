/*
 * Tracks whether cached data should be refreshed, using a stored flag and an expiry time that
 * lasts 24 hours. needsRefresh returns true once that time has passed, whatever the flag says;
 * otherwise it returns the flag. setNeedsRefresh stores the flag and restarts the 24-hour window.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class RefreshPreferences {

    public static boolean needsRefresh(Context context){
        if (context == null){
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so nothing stored means a refresh is needed.
        boolean needs = preferences.getBoolean("needsRefresh",true);
        if (isExpired(context)){
            return true;
        } else {
            return needs;
        }
    }

    private static boolean isExpired(Context context){
        if (context == null){
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored time the default of -1 is always in the past, so data counts as expired
        // until setNeedsRefresh has run once.
        long exp = preferences.getLong("needsRefreshExpTimeKey",-1);
        return System.currentTimeMillis() > exp;
    }

    public static void setNeedsRefresh(Context context, boolean b){
        if (context == null){
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("needsRefresh",b);
        //set a refresh interval of 24h
        editor.putLong("needsRefreshExpTimeKey",System.currentTimeMillis()+ (1000L *60*60*24));
        editor.apply();
    }
}

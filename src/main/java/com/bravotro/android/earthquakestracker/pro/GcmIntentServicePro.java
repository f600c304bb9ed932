/*
 * Receives refreshed push-messaging tokens. A non-empty token is saved to private preferences with
 * the app version code, a not-yet-sent flag and an expiry time four days ahead. When grid mode is
 * enabled, the token is also forwarded in a local broadcast. onNewToken calls saveRegistrationId
 * first, then assigns EqMainActivity.RECEIVE_JSON_ACTION before building the broadcast, so local
 * receivers must register for that action string.
 */
package com.bravotro.android.earthquakestracker.pro;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.EqMessagingService;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.AppConfig;

import java.sql.Timestamp;

public class GcmIntentServicePro extends EqMessagingService {
    String tag = "regid";

    public void saveRegistrationId(Context context, String regId, boolean sentToServer) {
        if (context == null) return;
        // Preferences are opened through this service, not through the passed context; the context
        // is used only for the null check and the version code.
        final SharedPreferences prefs = getSharedPreferences(
                EqMainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        int appVersion = EqMainActivity.getVersionCode(context);
        Log.v(tag, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putBoolean("wasSentToServer", sentToServer);
        // AlarmManager.INTERVAL_DAY is 86,400,000 ms, so the expiry lies 345,600,000 ms after the
        // current time.
        long expirationTime = System.currentTimeMillis() + 4 * AlarmManager.INTERVAL_DAY;
        Log.v(tag, "Setting registration expiry time to "
                + new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // commit writes synchronously, so the values are stored before onNewToken goes on to
        // broadcast.
        editor.commit();
    }

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);

        Log.e("NEW_TOKEN", "token refreshed");

        // A null token becomes empty. An empty token is not saved, but it is still broadcast when
        // grid mode is on.
        if (token == null) {
            token = "";
        }
        if (!token.equals("")) saveRegistrationId(this, token, false);
        Log.d(tag, "Refreshed token received");
        // The static action must be set here, before it is used to build the Intent below.
        EqMainActivity.RECEIVE_JSON_ACTION = getString(R.string.RECEIVE_JSON);
        if (AppConfig.isGridEnabled) {
            Intent pushNotification = new Intent(EqMainActivity.RECEIVE_JSON_ACTION);
            pushNotification.putExtra("regid",token);
            LocalBroadcastManager.getInstance(GcmIntentServicePro.this).sendBroadcast(pushNotification);
        }
    }

}

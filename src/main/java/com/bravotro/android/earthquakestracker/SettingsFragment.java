/*
 * Settings screen with buttons that open four settings activities, an alert dialog, and a location
 * picker whose choice is summarised in a text view. Each settings activity is started from the
 * host activity with request code 11, so the result goes to that activity, not to this fragment.
 * The location button builds a dialog from a custom layout and passes it to LocationPickerDialog,
 * whose isSaved reports whether a choice was stored. When the dialog is cancelled after a save,
 * the summary text is refreshed.
 */
package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravotro.android.earthquakestracker.utils.AlertDialogHelper;
import com.bravotro.android.earthquakestracker.utils.LocationPickerDialog;
import com.bravotro.android.earthquakestracker.utils.SettingsAlerts;
import com.bravotro.android.earthquakestracker.utils.SettingsGeneral;
import com.bravotro.android.earthquakestracker.utils.SettingsNotification;
import com.bravotro.android.earthquakestracker.utils.SettingsVoice;

public class SettingsFragment extends Fragment {
    private AlertDialogHelper alertDialogHelper;
    /**
     * Context of the container, captured in onCreateView and used to build the settings intents.
     */
    private Context context;
    LocationPickerDialog dialogHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created, and onViewCreated is not called.
        if (container == null) {
            return null;
        }
        context = container.getContext();
        return inflater.inflate(LayoutIds.settingsFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button general = (Button) view.findViewById(ResourceIds.generalSettingsButton);
        Button notification = (Button) view.findViewById(ResourceIds.notificationSettingsButton);
        Button alerts = (Button) view.findViewById(ResourceIds.alertsSettingsButton);
        Button voice = (Button) view.findViewById(ResourceIds.voiceSettingsButton);
        Button alertDialog = (Button) view.findViewById(ResourceIds.alertDialogButton);
        Button locationBtn = (Button) view.findViewById(ResourceIds.locationButton);
        TextView summaryText = (TextView) view.findViewById(ResourceIds.locationSummary);
        // Fills in the summary with the stored location before any button is pressed.
        LocationPickerDialog.updateSummary(getContext(), summaryText);

        general.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsGeneral.class);
                // Started through the activity with request code 11, the same code used for all
                // four settings screens.
                getActivity().startActivityForResult(intent, 11);
            }
        });
        notification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsNotification.class);
                getActivity().startActivityForResult(intent, 11);
            }
        });
        alerts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsAlerts.class);
                getActivity().startActivityForResult(intent, 11);
            }
        });
        voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsVoice.class);
                getActivity().startActivityForResult(intent, 11);
            }
        });
        alertDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new AlertDialogHelper for the current context and keeps it
                // in the field.
                alertDialogHelper = new AlertDialogHelper(getContext());
            }
        });
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                // Reloads settings through EqMainActivity before the picker layout is inflated.
                EqMainActivity.loadSettings(context);
                View dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(LayoutIds.locationPickerDialog, null);
                AlertDialog.Builder builder = EqMainActivity.createAlertDialogBuilder(context);
                builder.setTitle(context.getString(StringIds.locationTitle));
                builder.setView(dialogView);
                Dialog dialog = builder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // dialogHelper is assigned right after show, so it is already set by the
                        // time the user can cancel.
                        if (dialogHelper.isSaved()) {
                            LocationPickerDialog.updateSummary(getContext(), summaryText);
                        }
                    }
                });
                dialog.show();
                // The helper gets both the inflated picker view and the dialog that is now
                // showing.
                dialogHelper = new LocationPickerDialog(getContext(), dialogView, dialog);
            }
        });
    }
}

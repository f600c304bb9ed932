/*
 * Binds each ZoneStructv2 of the list to a row view and reuses recycled rows. Colour, text and box
 * state are read from the zone on every bind. Ticking the box writes isActive into that same zone
 * object, saves the whole zone list through ListZoneActivity and redraws the list.
 */
package com.bravotro.android.earthquakestracker.zones;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.StringIds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;

import java.util.List;

/**
 * Rows of the zones list: the state colour from ListZoneActivity.CheckAll, the name, the
 * magnitudes and radius, and a box that turns the zone on or off. Ticking a box saves the zones
 * and sets ListZoneActivity.checkBoxDisEnableAll to "all on" or not.
 */
public class ZoneDataAdapter extends ArrayAdapter<ZoneStructv2> {

    private final int layout;

    public ZoneDataAdapter(Context context, int layout, List<ZoneStructv2> zones) {
        super(context, layout, zones);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; otherwise the adapter's single layout is
        // inflated.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        final ZoneStructv2 zone = getItem(position);
        Context ctx = getContext();

        // CheckAll's result indexes these four colours, so it must be 0 to 3 or the lookup throws.
        int[] stateColours = {Color.RED, Color.YELLOW, Color.GREEN, Color.GRAY};
        row.findViewById(R.id.zoneStatusView).setBackgroundColor(stateColours[ListZoneActivity.CheckAll(zone)]);

        ((TextView) row.findViewById(R.id.zoneNameText)).setText(zone.zoneName);
        // Any unit system other than "metric" shows the localized miles unit; the radius number is
        // shown as stored.
        String unit = AppConfig.unitSystem.equals("metric") ? "km" : ctx.getString(StringIds.milesUnit);
        ((TextView) row.findViewById(R.id.zoneDetailsText)).setText(
                ctx.getString(StringIds.messageMagLabel) + " " + ListZoneActivity.getMagValue(zone.minMagMessage, false, ctx)
                        + ", " + ctx.getString(StringIds.soundMagLabel) + " " + ListZoneActivity.getMagValue(zone.minMagSound, false, ctx)
                        + ", " + ctx.getString(StringIds.voiceMagLabel) + " " + ListZoneActivity.getMagValue(zone.minMagVoice, false, ctx)
                        + ", " + ctx.getString(R.string.zoneRadiusText) + " " + zone.zoneRadius + " " + unit);

        CheckBox active = row.findViewById(R.id.zoneActiveCheckBox);
        // Clearing the listener first matters on a recycled row: otherwise setChecked would fire
        // the previous zone's listener and change and save that zone.
        active.setOnCheckedChangeListener(null);
        active.setChecked(zone.isActive);
        active.setOnCheckedChangeListener((box, isChecked) -> {
            zone.isActive = isChecked;
            // The save uses the application context.
            ListZoneActivity.SaveZonesArrayToSD(ctx.getApplicationContext());
            // Redraws the rows so the state colour follows the new isActive.
            notifyDataSetChanged();
            // The box above the list is ticked when every zone is on; its own listener saves and
            // refreshes the panels.
            if (ListZoneActivity.checkBoxDisEnableAll != null)
                ListZoneActivity.checkBoxDisEnableAll.setChecked(
                        ListZoneActivity.getCheckedItemCount() == ListZoneActivity.myZonesArray.size());
        });
        return row;
    }
}

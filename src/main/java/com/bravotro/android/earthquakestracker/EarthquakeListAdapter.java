/*
 * Feeds a list of MyOverlay earthquake records into RecyclerView rows, inflating one layout per
 * row and filling its views from each overlay's EqDataStruct. Binding also reads static AppConfig
 * settings: unit system, date and time patterns, refresh state, connectivity and the moon toggle.
 * A row therefore changes its look when those settings change and it is rebound. Taps go to one
 * static ItemActionListener, which must be set through setItemClickListener before any row is
 * tapped. After binding, a long press stores the row's position in selectedPosition and lets the
 * platform open the holder's context menu, so a menu handler can read that position back through
 * getSelectedPosition.
 */
package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;

import java.util.List;

import moon.MoonSample;

public class EarthquakeListAdapter extends RecyclerView.Adapter<EarthquakeListAdapter.EarthquakeViewHolder> {
    /**
     * Public and replaceable; a null list shows as zero rows, and a caller that swaps or edits it
     * must still notify the adapter for rows to refresh.
     */
    public List<MyOverlay> overlays;
    /**
     * Static, so every adapter instance and every holder share it; the last setItemClickListener
     * call on any adapter wins.
     */
    private static ItemActionListener clickListener;
    /**
     * Layout resource inflated for every row whatever the view type; it must contain the
     * ResourceIds views that the holder looks up.
     */
    private final int layoutId;
    private final Context context;
    /**
     * Adapter position of the last long-pressed row, 0 until a long press happens.
     */
    private int selectedPosition;

    /**
     * Stores the caller's list reference itself, so later changes to that list appear once the
     * adapter is notified.
     */
    public EarthquakeListAdapter(Context context, int layoutId, List<MyOverlay> newOverlays) {
        this.overlays = newOverlays;
        this.layoutId = layoutId;
        this.context = context;
    }

    @Override
    public EarthquakeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView while leaving attachment to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new EarthquakeViewHolder(view);
    }

    /**
     * Sets the magnitude view's background according to the magnitude range.
     */
    public void setMagBackground(EarthquakeViewHolder holder, EqDataStruct eqDataStruct) {
        // Bands are half-open, [n, n+1), with 9.0 and above as the last band. A magnitude below
        // 1.0 takes the first band, so a reused row never keeps another quake's colour.
        if (eqDataStruct.mag < 2.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag1to2));
        } else if (eqDataStruct.mag >= 2.0 && eqDataStruct.mag < 3.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag2to3));
        } else if (eqDataStruct.mag >= 3.0 && eqDataStruct.mag < 4.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag3to4));
        } else if (eqDataStruct.mag >= 4.0 && eqDataStruct.mag < 5.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag4to5));
        } else if (eqDataStruct.mag >= 5.0 && eqDataStruct.mag < 6.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag5to6));
        } else if (eqDataStruct.mag >= 6.0 && eqDataStruct.mag < 7.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag6to7));
        } else if (eqDataStruct.mag >= 7.0 && eqDataStruct.mag < 8.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag7to8));
        } else if (eqDataStruct.mag >= 8.0 && eqDataStruct.mag < 9.0) {
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag8to9));
        } else if (eqDataStruct.mag >= 9.0) {
            // A NaN magnitude fails every comparison in this chain, so it leaves the previous
            // background in place.
            holder.magView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.bgMag9plus));
        }
    }

    /**
     * Writes the shared static listener, which the holders call without a null check.
     */
    public void setItemClickListener(ItemActionListener listener1) {
        clickListener = listener1;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty list instead of an exception.
        if (overlays == null) return 0;
        return overlays.size();
    }

    @Override
    public void onBindViewHolder(EarthquakeViewHolder holder, int position) {
        // Overlay shown in this row
        MyOverlay myOverlay = overlays.get(position);

        // The listener set below replaces the holder itself as the long-click listener, so after
        // binding a long press only records the position. Returning false leaves the press
        // unconsumed, so the context menu still opens.
        holder.itemView.setLongClickable(true);
        // Set longClick listener for ContextMenu
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setSelectedPosition(holder.getAdapterPosition()); // Remember the long-pressed position for the context menu
                return false;
            }
        });

        // Set mag trend icon
        if (Double.compare(myOverlay.eqDataStruct.magIni, 0.0) != 0) {
            // Reached only when magIni is non-zero, because a zero magIni hides the trend as if no
            // initial value existed. An initial 4.2 revised to 4.5 compares below mag, so the up
            // arrow and "(4.2)" show; equal values hide both.
            if (Double.compare(myOverlay.eqDataStruct.magIni, myOverlay.eqDataStruct.mag) != 0) {
                if (Double.compare(myOverlay.eqDataStruct.magIni, myOverlay.eqDataStruct.mag) < 0) {
                    holder.trendIcon.setVisibility(View.VISIBLE);
                    holder.trendIcon.setImageResource(DrawableIds.trendUp);
                    holder.initialMagView.setText("(" + myOverlay.eqDataStruct.magIni + ")");
                } else if (Double.compare(myOverlay.eqDataStruct.magIni, myOverlay.eqDataStruct.mag) > 0) {
                    holder.trendIcon.setVisibility(View.VISIBLE);
                    holder.trendIcon.setImageResource(DrawableIds.trendDown);
                    holder.initialMagView.setText("(" + myOverlay.eqDataStruct.magIni + ")");
                } else {
                    holder.trendIcon.setVisibility(View.GONE);
                    holder.initialMagView.setText("");
                }
            } else {
                holder.trendIcon.setVisibility(View.GONE);
                holder.initialMagView.setText("");
            }
        } else {
            holder.initialMagView.setText("");
            holder.trendIcon.setVisibility(View.GONE);
        }

        double depth;
        // Any unitSystem other than "metric" shows miles; the factor 0.62137 turns a 10 km depth
        // into 6.2137, which EqUtils.round with one place and formatNumber show as "6.2mi".
        if (AppConfig.unitSystem.equals("metric")) {
            holder.depthView.setText(EqUtils.formatNumber(EqUtils.round(myOverlay.eqDataStruct.depth, 1)) + "km");
        } else {
            depth = EqUtils.round(myOverlay.eqDataStruct.depth * .62137, 1);
            holder.depthView.setText(EqUtils.formatNumber(depth) + "mi");
        }
        holder.regionView.setText(myOverlay.eqDataStruct.flynn_region);
        holder.magView.setText(EqUtils.round(myOverlay.eqDataStruct.mag, 1) + " " + myOverlay.eqDataStruct.magtype);
        // The pattern joins the configured date and time formats with a space, and the UTC suffix
        // is literal text.
        holder.timeView.setText(DateFormatter.format(myOverlay.eqDataStruct.time, AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + " UTC");
        // Relative time in minutes, up to one week back, no extra format flags
        String timeAgoTxt = String.valueOf(DateUtils.getRelativeDateTimeString(context, myOverlay.eqDataStruct.time.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

        // Matches only this exact English text, so the app's zero-minutes string replaces the
        // system phrasing only when it reads exactly that way.
        if (timeAgoTxt.equals("0 minutes ago")) {
            timeAgoTxt = context.getString(StringIds.timeAgoZero);
        }

        // The character class makes '*' literal in the regex split, so "abc*def" gives "abc",
        // which is appended straight after the relative time with no separator. An ID made only of
        // asterisks splits to an empty array, and the length check skips it.
        String[] parts = myOverlay.eqDataStruct.tsunamiID.split("[*]"); // Get tsunami ID only
        String eqEventId;
        if (parts.length > 0) {
            eqEventId = parts[0];
            timeAgoTxt += eqEventId;
        }

        holder.timeAgoView.setText(timeAgoTxt);

        int focusedPos;
        // While refreshing, loadCount names the highlighted row, otherwise eventCount does. The
        // row whose position equals it gets the selected container background, and every row gets
        // its magnitude colour either way.
        if (AppConfig.isRefreshing) {
            focusedPos = AppConfig.loadCount;
        } else {
            focusedPos = AppConfig.eventCount;
        }

        // Change background color if event is selected and init backgrounds
        if (focusedPos == position) {
            setMagBackground(holder, myOverlay.eqDataStruct);
            holder.container.setBackgroundResource(DrawableIds.selectedItemBackground);
        } else {
            // Set mag colored background
            setMagBackground(holder, myOverlay.eqDataStruct);
            holder.container.setBackgroundResource(DrawableIds.itemBackground);
        }

        // Set mag icon
        if (myOverlay.eqDataStruct.mag <= 4.9) {
            // Bands are closed at the top: 4.9 takes the low icon, 6.9 the medium one and 7.0 the
            // high one.
            holder.magIcon.setImageResource(DrawableIds.magIconLow);
        } else if (myOverlay.eqDataStruct.mag > 4.9 && myOverlay.eqDataStruct.mag <= 6.9) {
            holder.magIcon.setImageResource(DrawableIds.magIconMedium);
        } else if (myOverlay.eqDataStruct.mag > 6.9) {
            holder.magIcon.setImageResource(DrawableIds.magIconHigh);
        }

        // Text Style
        if (myOverlay.eqDataStruct.mag < 4.5) {
            // Each band sets both typeface and colour, so a recycled row never keeps another row's
            // style. 5.9 through 6.9 is bold italic in the strong colour, and above 6.9 is plain
            // bold in the strong colour.
            holder.magView.setTypeface(Typeface.DEFAULT);
            holder.regionView.setTypeface(Typeface.DEFAULT);
            holder.magView.setTextColor(context.getResources().getColor(ColorIds.textNormal));
            holder.regionView.setTextColor(context.getResources().getColor(ColorIds.textNormal));
        } else if (myOverlay.eqDataStruct.mag >= 4.5 && myOverlay.eqDataStruct.mag < 5.9) {
            holder.magView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.regionView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.magView.setTextColor(context.getResources().getColor(ColorIds.textNormal));
            holder.regionView.setTextColor(context.getResources().getColor(ColorIds.textNormal));
        } else if (myOverlay.eqDataStruct.mag >= 5.9 && myOverlay.eqDataStruct.mag <= 6.9) {
            holder.magView.setTypeface(null, Typeface.BOLD_ITALIC);
            holder.regionView.setTypeface(null, Typeface.BOLD_ITALIC);
            holder.magView.setTextColor(context.getResources().getColor(ColorIds.textStrong));
            holder.regionView.setTextColor(context.getResources().getColor(ColorIds.textStrong));
        } else if (myOverlay.eqDataStruct.mag > 6.9) {
            holder.magView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.regionView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.magView.setTextColor(context.getResources().getColor(ColorIds.textStrong));
            holder.regionView.setTextColor(context.getResources().getColor(ColorIds.textStrong));
        }

        // Set auth
        if (myOverlay.eqDataStruct.auth.equals("")) {
            // An empty authority falls back to the USGS label; auth must not be null, since equals
            // is called on it.
            holder.authView.setText("USGS");
        } else {
            holder.authView.setText(myOverlay.eqDataStruct.auth);
        }

        // Alert icon for antipode pairs, or for mag >= 5 events at most two hours old
        if (myOverlay.eqDataStruct.antipodePairIndex == 1) {
            // An antipode pair takes priority over recency. Otherwise a quake of magnitude 5.0 or
            // more, shown while connected, gets the recent icon for 7,200,000 ms, that is two
            // hours, after its time.
            holder.alertIcon.setVisibility(View.VISIBLE);
            holder.alertIcon.setImageResource(DrawableIds.antipodeIcon);
        } else if (AppConfig.isConnected && Double.compare(myOverlay.eqDataStruct.mag, 5.0) >= 0) {
            // A 5.2 event that is 90 minutes old shows the icon; at two hours and one minute the
            // icon is hidden.
            if (System.currentTimeMillis() - myOverlay.eqDataStruct.time.getTime() <= 7200000L) {
                holder.alertIcon.setVisibility(View.VISIBLE);
                holder.alertIcon.setImageResource(DrawableIds.recentQuakeIcon);
            } else {
                holder.alertIcon.setVisibility(View.GONE);
            }
        } else {
            holder.alertIcon.setVisibility(View.GONE);
        }

        // Show Moon icon and adjust alpha
        if (myOverlay.eqDataStruct.isMoon == 1 && AppConfig.isMoonEnabled) {
            // The icon needs both the event's isMoon flag and the global moon setting; when
            // getMoonPhase returns null, the icon's visibility and image stay as they were.
            MoonSample m = null;
            m = EqUtils.getMoonPhase(context, myOverlay.eqDataStruct.time, false, "24");
            if (m != null) {
                holder.moonIcon.setVisibility(View.VISIBLE);
                holder.moonIcon.setImageResource(m.imageRes);

                // Adjust opacity by moon elevation
                float alpha = (float) (myOverlay.eqDataStruct.moonElevation / 45.0);
                // An elevation of 45 or more gives full opacity: 30 gives about 0.67, while 60
                // gives 1.33 and is capped at 1.
                if (Float.compare(alpha, 1.0f) > 0) {
                    alpha = 1.0f;
                }
                holder.moonIcon.setAlpha(alpha);
            }
        } else {
            holder.moonIcon.setVisibility(View.GONE);
        }
    }

    /***
     *    ViewHolder object contains each of the layout's views, each UI component's
     *    state, and information about its place within the RecyclerView.
     */
    public static class EarthquakeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, View.OnCreateContextMenuListener {
        // Row views
        TextView magView;
        TextView regionView;
        TextView depthView;
        TextView timeView;
        TextView timeAgoView;
        TextView authView;
        ImageView magIcon;
        ConstraintLayout container;
        ImageView trendIcon;
        TextView initialMagView;
        ImageView alertIcon;
        ImageView moonIcon;

        /**
         * Looks up every row view once when the holder is created, so binding never searches the
         * view tree. It then registers the holder as click, long-click and context-menu listener
         * for the whole row.
         */
        EarthquakeViewHolder(View itemView) {
            super(itemView);
            magView = (TextView) itemView.findViewById(ResourceIds.magText);
            regionView = (TextView) itemView.findViewById(ResourceIds.regionText);
            depthView = (TextView) itemView.findViewById(ResourceIds.depthText);
            timeView = (TextView) itemView.findViewById(ResourceIds.timeText);
            timeAgoView = (TextView) itemView.findViewById(ResourceIds.timeAgoText);
            authView = (TextView) itemView.findViewById(ResourceIds.authText);
            magIcon = (ImageView) itemView.findViewById(ResourceIds.magIcon);
            container = (ConstraintLayout) itemView.findViewById(ResourceIds.itemContainer);
            trendIcon = (ImageView) itemView.findViewById(ResourceIds.trendIcon);
            initialMagView = (TextView) itemView.findViewById(ResourceIds.initialMagText);
            alertIcon = (ImageView) itemView.findViewById(ResourceIds.alertIcon);
            moonIcon = (ImageView) itemView.findViewById(ResourceIds.moonIcon);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

        }

        // Handle view clicks
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the item is being removed
            // or before layout catches up, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The menu item ids are ResourceIds.shareMenuItem and ResourceIds.showOnMapMenuItem, which
            // the menu selection handler must match.
            contextMenu.setHeaderTitle("Select Action");
            // Both items use group 0 and order 0, so they appear in the order they are added.
            contextMenu.add(0, ResourceIds.shareMenuItem, 0, "Share Event");
            contextMenu.add(0, ResourceIds.showOnMapMenuItem, 0, "Info & Wave Arrival Time");
        }

        // Handle view longClicks
        @Override
        public boolean onLongClick(View v) {
            // Runs only until onBindViewHolder replaces this long-click listener; returning false
            // lets the context menu open after it.
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return false;
        }
    }

    // Dedicated callback that a wrapping Activity or Fragment can implement
    // to respond to view events generated by this RecyclerView.Adapter.
    public interface ItemActionListener {
        /**
         * Both callbacks receive the adapter position from getAdapterPosition and the row view
         * that was pressed.
         */
        void onItemLongClick(int position, View v);

        void onItemClick(int position, View v);
    }

}

/*
 * Writes quakes into one SQLite table and reads them back as per-period bins for the chart.
 * refreshBins rebuilds the table in a single transaction and addEarthquake upserts one row.
 * getEnergyBins and getMagnitudeBins each pass one list to fill, which reads the rows in time
 * order. fill keeps a period start and the next period's start in step through periodStart and
 * advance, appends a bin through addBins for every period crossed, and adds each quake to the last
 * bin only.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravotro.android.earthquakestracker.EarthquakeChartFragment;
import com.bravotro.android.earthquakestracker.EqDataStruct;
import com.bravotro.android.earthquakestracker.EqMessagingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The statistics chart's store: a SQLite table of quakes (id, time, magnitude). refreshBins fills
 * it again from the listed quakes (EqMessagingService.overlays, whose semaphore the caller holds)
 * and addEarthquake adds one quake (a quake with a known id replaces its old row). The bins are
 * made when read, for the chart's current grouping (EarthquakeChartFragment.groupBy: 0 day,
 * 1 week from Monday, 2 month, 3 year, in UTC): one bin per period from the first quake's period
 * to the last one's, empty periods included, in time order.
 */
public class EarthquakeDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "quakes";

    public EarthquakeDatabase(Context context) {
        // Database file earthquake_chart.db at schema version 1; a null factory gives the default
        // cursors.
        super(context, "earthquake_chart.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY id is the row key, so there is one row per quake id.
        db.execSQL("CREATE TABLE " + TABLE
                + " (id INTEGER PRIMARY KEY, time INTEGER NOT NULL, mag REAL NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // there is only version 1
    }

    public void refreshBins() {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting and refilling inside one transaction means a failure part-way through rolls
        // back to the old rows.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            List<MyOverlay> overlays = EqMessagingService.overlays;
            if (overlays != null) {
                for (MyOverlay overlay : overlays) {
                    insert(db, overlay.eqDataStruct);
                }
            }
            // Without this call endTransaction rolls back, undoing the delete as well.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addEarthquake(EqDataStruct quake) {
        // Runs outside any transaction, so the single row is committed on its own.
        insert(getWritableDatabase(), quake);
    }

    private static void insert(SQLiteDatabase db, EqDataStruct quake) {
        ContentValues values = new ContentValues();
        values.put("id", quake.id);
        // Epoch milliseconds, compared by fill with Calendar times; quake.time must not be null.
        values.put("time", quake.time.getTime());
        values.put("mag", quake.mag);
        // CONFLICT_REPLACE drops the old row with the same id first, so adding a quake again
        // updates its time and magnitude instead of failing.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<EnergyBin> getEnergyBins() {
        ArrayList<EnergyBin> bins = new ArrayList<EnergyBin>();
        fill(bins, null);
        return bins;
    }

    public ArrayList<MagnitudeBin> getMagnitudeBins() {
        ArrayList<MagnitudeBin> bins = new ArrayList<MagnitudeBin>();
        fill(null, bins);
        return bins;
    }

    /** Energy released by a quake, log10 E = 1.5 M + 4.8 (E in joules). */
    private static long joules(double mag) {
        // Example: M 6 gives 10^13.8, about 6.3e13 J; M 9 gives 10^18.3, about 2.0e18 J, so a few
        // M 9 quakes in one bin reach Long.MAX_VALUE (about 9.2e18). Math.round returns
        // Long.MAX_VALUE for anything larger.
        return Math.round(Math.pow(10, 1.5 * mag + 4.8));
    }

    /** Walks the stored quakes in time order and adds one bin per period to the given lists. */
    private void fill(ArrayList<EnergyBin> energyBins, ArrayList<MagnitudeBin> magnitudeBins) {
        // groupBy is read once, so all bins of one call share one grouping; values other than 1, 2
        // or 3 act as days.
        int group = EarthquakeChartFragment.groupBy;
        Calendar period = null;
        Calendar next = null;
        // Rows must come in ascending time, because a quake only ever goes into the last bin; an
        // empty table gives no bins.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"time", "mag"},
                null, null, null, null, "time");
        try {
            while (cursor.moveToNext()) {
                long time = cursor.getLong(0);
                double mag = cursor.getDouble(1);
                // The first row fixes the first period; from here on, next always holds the start
                // of the period after it.
                if (period == null) {
                    period = periodStart(time, group);
                    next = (Calendar) period.clone();
                    advance(next, group);
                    addBins(energyBins, magnitudeBins, period);
                }
                // Steps over empty periods: with daily bins, a quake three days after the previous
                // one adds three bins, the first two staying empty.
                while (time >= next.getTimeInMillis()) {
                    advance(period, group);
                    advance(next, group);
                    addBins(energyBins, magnitudeBins, period);
                }
                if (energyBins != null) {
                    EnergyBin bin = energyBins.get(energyBins.size() - 1);
                    bin.count++;
                    bin.total += mag;
                    long joules = joules(mag);
                    // Saturating add: once the sum would pass Long.MAX_VALUE it stays there
                    // instead of wrapping to a negative number.
                    bin.energy = Long.MAX_VALUE - bin.energy < joules ? Long.MAX_VALUE
                            : bin.energy + joules;
                }
                if (magnitudeBins != null) {
                    MagnitudeBin bin = magnitudeBins.get(magnitudeBins.size() - 1);
                    // floor puts 5.0 to 5.9 in count5 and every magnitude of 9 or more in count9;
                    // a quake below 2 raises no count, but its period still has a bin.
                    int band = (int) Math.floor(mag);
                    if (band >= 9) {
                        bin.count9++;
                    } else if (band == 8) {
                        bin.count8++;
                    } else if (band == 7) {
                        bin.count7++;
                    } else if (band == 6) {
                        bin.count6++;
                    } else if (band == 5) {
                        bin.count5++;
                    } else if (band == 4) {
                        bin.count4++;
                    } else if (band == 3) {
                        bin.count3++;
                    } else if (band == 2) {
                        bin.count2++;
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static void addBins(ArrayList<EnergyBin> energyBins,
                                ArrayList<MagnitudeBin> magnitudeBins, Calendar period) {
        // All four fields come from the period's first instant in UTC; WEEK_OF_YEAR follows the
        // ISO settings made in periodStart, which the clone used for next also carries.
        int day = period.get(Calendar.DAY_OF_MONTH);
        int week = period.get(Calendar.WEEK_OF_YEAR);
        int month = period.get(Calendar.MONTH) + 1;
        int year = period.get(Calendar.YEAR);
        if (energyBins != null) {
            EnergyBin bin = new EnergyBin();
            bin.day = day;
            bin.week = week;
            bin.month = month;
            bin.year = year;
            energyBins.add(bin);
        }
        if (magnitudeBins != null) {
            MagnitudeBin bin = new MagnitudeBin();
            bin.day = day;
            bin.week = week;
            bin.month = month;
            bin.year = year;
            magnitudeBins.add(bin);
        }
    }

    private static Calendar periodStart(long time, int group) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // Monday as first day and four days in the first week give ISO week numbers.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (group == 1) {
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 is the number of days
            // since Monday: Monday 2 gives 0, Sunday 1 gives 6, going back to the Monday before.
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (group == 2) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else if (group == 3) {
            c.set(Calendar.DAY_OF_YEAR, 1);
        }
        return c;
    }

    private static void advance(Calendar c, int group) {
        if (group == 1) {
            // Calendar.add carries across month and year ends, and adding a month to the 1st
            // always lands on the next 1st.
            c.add(Calendar.DAY_OF_MONTH, 7);
        } else if (group == 2) {
            c.add(Calendar.MONTH, 1);
        } else if (group == 3) {
            c.add(Calendar.YEAR, 1);
        } else {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}

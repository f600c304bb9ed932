/*
 * A plain holder of per-band quake counts and the date fields of one chart period; it is filled
 * and read elsewhere and has no logic of its own.
 */
package com.bravotro.android.earthquakestracker.utils;

/**
 * The quakes of one chart period (see EarthquakeDatabase) counted per magnitude band: count2 is
 * [2, 3), count3 is [3, 4) ... count8 is [8, 9) and count9 is 9 and above; quakes below 2 are in
 * no band. day, week, month and year name the period's first day (UTC; month 1 to 12, ISO week
 * number).
 */
public class MagnitudeBin {
    public int count2;
    public int count3;
    public int count4;
    public int count5;
    public int count6;
    public int count7;
    public int count8;
    public int count9;
    public int day;
    public int week;
    public int month;
    public int year;
}

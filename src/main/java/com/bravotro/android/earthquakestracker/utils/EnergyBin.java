/*
 * Plain mutable holder filled by EarthquakeDatabase.fill: addBins sets the period fields, and each
 * quake adds to count, total and energy.
 */
package com.bravotro.android.earthquakestracker.utils;

/**
 * The quakes of one chart period (see EarthquakeDatabase): how many, the sum of their magnitudes
 * (total / count is their mean magnitude) and their released energy in joules. day, week, month
 * and year name the period's first day (UTC; month 1 to 12, ISO week number).
 */
public class EnergyBin {
    public long energy;
    public int count;
    public double total;
    public int day;
    public int week;
    public int month;
    public int year;
}

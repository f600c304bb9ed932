/*
 * Declares UnusedMarkerB, a final class with no fields or methods.
 */
package com.bravotro.android.earthquakestracker;

public final class UnusedMarkerB {
}

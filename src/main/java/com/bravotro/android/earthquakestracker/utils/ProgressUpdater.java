package com.bravotro.android.earthquakestracker.utils;

/**
 * The type of three EqMainActivity fields that no code uses; it has no members.
 */
public class ProgressUpdater {
}

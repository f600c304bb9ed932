package com.bravotro.android.earthquakestracker;

/**
 * The type of an EqMainActivity field that no code uses; it has no members.
 */
class BackgroundUpdateTask {
}

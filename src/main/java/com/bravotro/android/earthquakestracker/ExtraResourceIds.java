package com.bravotro.android.earthquakestracker;

/**
 * Compile-time constant; readers keep a copied number until they are recompiled.
 */
public final class ExtraResourceIds {
    // Generated resource identifier
    public static final int resourceId = 2131623937;
}

package com.bravotro.android.earthquakestracker;

/**
 * Compile-time constant; readers keep a copied number until they are recompiled.
 */
public final class MiscResourceIds {
    // Generated resource identifier
    public static final int resourceId = 2131886082;
}

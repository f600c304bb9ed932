/*
 * Holds one int constant, themeStyle, assigned once in a static initializer.
 */
package com.bravotro.android.earthquakestracker;

public final class ThemeIds {
    public static final int themeStyle;

    static {
        themeStyle = 2130772014;
    }
}

package com.bravotro.android.earthquakestracker;

public final class ExtraResourceIds {
    // The options menu of the main screen
    public static final int resourceId = R.menu.main_menu;
}

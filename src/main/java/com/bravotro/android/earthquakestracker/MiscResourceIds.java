package com.bravotro.android.earthquakestracker;

public final class MiscResourceIds {
    // The dialog theme of the zones and alert settings screens
    public static final int resourceId = R.style.AlertDialogTheme;
}

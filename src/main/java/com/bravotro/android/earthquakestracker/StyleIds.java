package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class StyleIds {
    // Dialog theme of the main screen (EqMainActivity.createAlertDialogBuilder)
    public static final int alertDialogTheme = R.style.alertDialogTheme;
}

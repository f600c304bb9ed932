package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class LayoutIds {
    public static final int myWebView = R.layout.my_web_view;
    public static final int tsunamiInfo = R.layout.tsunami_info;
}

package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class ViewIds {
}

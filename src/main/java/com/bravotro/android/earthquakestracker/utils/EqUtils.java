package com.bravotro.android.earthquakestracker.utils;

public final class EqUtils {
}

package com.bravotro.android.earthquakestracker.utils;

/**
 * InternetChecker calls only onResult; it never calls onCancelled or onStarted.
 */
public interface Callback<T> {
    void onCancelled();
    void onResult(T result);
    void onStarted();
}

package com.bravotro.android.earthquakestracker.utils;

/**
 * InternetChecker calls only onResult; it never calls onStart2 or onComplete.
 */
public interface Callback<T> {
    void onStart2();
    void onResult(T result);
    void onComplete();
}

package com.elderen.android.sdk.shared.utils;

/**
 * A runnable whose errors reach the caller, unlike Runnable's.
 */
@FunctionalInterface
public interface SafeRunnable {
    void run() throws Exception;
}

package com.elderen.android.sdk.shared.helpers;

import androidx.annotation.StringRes;

import com.elderen.android.sdk.ElderenPlatform;

/**
 * Text of any value for display and messages. A null value (or one whose toString is null) gives
 * the fallback: "" by default, or the given text or string resource.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String defaultValue) {
        String text = value != null ? value.toString() : null;
        return text != null ? text : defaultValue;
    }

    public static String toString(Object value, @StringRes int defaultResId) {
        String text = value != null ? value.toString() : null;
        return text != null ? text : ElderenPlatform.instance().getContext().getString(defaultResId);
    }
}

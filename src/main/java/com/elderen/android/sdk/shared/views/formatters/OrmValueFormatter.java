/*
 * Sets the contract each value formatter fills: text for display, raw text, parsing text back into
 * the value type, and an emptiness test. defaultValue returns null unless a subclass overrides it.
 */
package com.elderen.android.sdk.shared.views.formatters;

public abstract class OrmValueFormatter<T> {
    public abstract String viewFormat(T value);
    public abstract String rawFormat(T value);
    public abstract T parse(String value);
    public abstract boolean isEmpty(T value);
    public T defaultValue() {
        return null;
    };
}

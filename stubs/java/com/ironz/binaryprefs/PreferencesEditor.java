/*
 * Stand-in for com.ironz:binaryprefs (not served here): the editor of Preferences. See
 * BinaryPreferencesBuilder. Only the members the app calls.
 */
package com.ironz.binaryprefs;

public interface PreferencesEditor {
    PreferencesEditor putByteArray(String key, byte[] value);

    PreferencesEditor remove(String key);

    /**
     * Writes at once and tells whether the write succeeded.
     */
    boolean commit();

    /**
     * Writes in the background.
     */
    void apply();
}

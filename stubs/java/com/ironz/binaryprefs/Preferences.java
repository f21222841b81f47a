/*
 * Stand-in for com.ironz:binaryprefs (not served here): preferences that hold byte arrays, kept
 * in Android's SharedPreferences. See BinaryPreferencesBuilder. Only the members the app calls.
 */
package com.ironz.binaryprefs;

public interface Preferences {
    PreferencesEditor edit();

    byte[] getByteArray(String key, byte[] defValue);

    boolean contains(String key);
}

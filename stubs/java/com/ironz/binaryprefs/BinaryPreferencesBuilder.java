/*
 * Stand-in for com.ironz:binaryprefs (not served here): builds Preferences that hand on to
 * Android's SharedPreferences of the same name, with byte arrays stored as Base64 text. Only the
 * members the app calls.
 */
package com.ironz.binaryprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class BinaryPreferencesBuilder {
    private final Context context;
    private String name = "default";

    public BinaryPreferencesBuilder(Context context) {
        this.context = context;
    }

    public BinaryPreferencesBuilder name(String name) {
        this.name = name;
        return this;
    }

    public Preferences build() {
        // Unlike binaryprefs, which writes each preference to its own file, this stub keeps every
        // value in Android's private SharedPreferences file of this name, so data written by the
        // real library is not read here, nor the other way round.
        return new SharedPreferencesAdapter(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private static class SharedPreferencesAdapter implements Preferences {
        private final SharedPreferences sharedPreferences;

        SharedPreferencesAdapter(SharedPreferences sharedPreferences) {
            this.sharedPreferences = sharedPreferences;
        }

        @Override
        public PreferencesEditor edit() {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            return new PreferencesEditor() {
                @Override
                public PreferencesEditor putByteArray(String key, byte[] value) {
                    editor.putString(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
                    return this;
                }

                @Override
                public PreferencesEditor remove(String key) {
                    editor.remove(key);
                    return this;
                }

                @Override
                public boolean commit() {
                    return editor.commit();
                }

                @Override
                public void apply() {
                    editor.apply();
                }
            };
        }

        @Override
        public byte[] getByteArray(String key, byte[] defValue) {
            String value = sharedPreferences.getString(key, null);
            return value == null ? defValue : Base64.decode(value, Base64.NO_WRAP);
        }

        @Override
        public boolean contains(String key) {
            return sharedPreferences.contains(key);
        }
    }
}

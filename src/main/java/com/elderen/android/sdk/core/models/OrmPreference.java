/*
 * Wraps one SharedPreferences entry, or a small group of derived entries, as a typed value that
 * observers can watch. Each nested subclass fixes a value type and implements get and set against
 * the preferences of a given ClientHelper. The no-argument get and set use the ProjectHelper
 * singleton instead. Every set reads the current value first, writes through an editor with
 * apply(), and then calls notifyChanged. notifyChanged posts the observer callbacks to the main
 * thread through a lazily created Handler. Most reads catch ClassCastException for a stored value
 * of the wrong type, log it and treat the entry as absent.
 */
package com.elderen.android.sdk.core.models;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmObservable;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

public abstract class OrmPreference<T> extends OrmObservable<OrmValueObserver<T>> {
    /**
     * Base key. The model and list variants derive further keys from it by appending suffixes such
     * as ":class", ":id" and ":size".
     */
    protected String key;
    /**
     * Returned by get() whenever the typed read gives null, and written back by reset().
     */
    protected @Nullable
    T defaultValue;
    /**
     * Created on the first notification that has observers and reused after. It is bound to the
     * main looper, so callbacks always run later on the main thread, even when set is called from
     * it.
     */
    private Handler handler;

    public OrmPreference(String key, @Nullable T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @Nullable
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Falls back to defaultValue both when no ProjectHelper exists and when the typed read returns
     * null. The model list and enum set variants return an empty collection for a missing key, so
     * this method never reaches defaultValue for them.
     */
    public @Nullable
    T get() {
        ProjectHelper projectHelper = ProjectHelper.instance();
        T value = projectHelper != null ? get(projectHelper) : null;
        return value == null ? defaultValue : value;
    }

    public void set(@Nullable T value) {
        set(ProjectHelper.instance(), value);
    }

    /**
     * Stores defaultValue rather than deleting the entry. With a null default, the variants that
     * remove keys on null leave the entry absent.
     */
    public void reset() {
        set(ProjectHelper.instance(), defaultValue);
    }

    public void reset(ClientHelper helper) {
        set(helper, defaultValue);
    }

    public abstract @Nullable
    T get(ClientHelper clientHelper);

    /**
     * Every implementation here reads the old value, writes with apply(), and then calls
     * notifyChanged with both values.
     */
    public abstract void set(ClientHelper clientHelper, @Nullable T value);

    /**
     * Posts a single runnable that calls onChange(oldVal, newVal) on each observer. Nothing is
     * compared first, so equal old and new values still notify. With no observers, nothing is
     * posted and no Handler is created.
     */
    final void notifyChanged(T oldVal, T newVal) {
        if (getObservers() != null && !getObservers().isEmpty()) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // The observer collection is iterated when the runnable runs, so the observers present
            // at that moment are the ones called, not those present at set time.
            handler.post(() -> {
                for (OrmValueObserver<T> observer : getObservers()) {
                    observer.onChange(oldVal, newVal);
                }
            });
        }
    }

    public static class OrmStringPreference extends OrmPreference<String> {

        public OrmStringPreference(String key, @Nullable String defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        String get(ClientHelper clientHelper) {
            String result = null;
            try {
                // getString throws ClassCastException when the key holds a non-string value. That
                // case is logged and reads as null, so get() returns defaultValue.
                result = clientHelper.getPreferences().getString(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable String value) {
            String oldVal = get(clientHelper);
            // Per SharedPreferences, putString with null is equivalent to remove, so a null value
            // clears the entry.
            clientHelper.getPreferences().edit().putString(key, value).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmUUIDPreference extends OrmPreference<UUID> {

        public OrmUUIDPreference(String key, @Nullable UUID defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        UUID get(ClientHelper clientHelper) {
            UUID result = null;
            String uuidString = null;
            try {
                uuidString = clientHelper.getPreferences().getString(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            // A missing key yields null without calling idFromString. Present text is converted by
            // OrmHelper.idFromString.
            if (uuidString != null)
                result = OrmHelper.idFromString(uuidString);
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable UUID value) {
            UUID oldVal = get(clientHelper);
            // A null UUID writes a null string, which removes the key.
            clientHelper.getPreferences().edit().putString(key, value != null ? value.toString() : null).apply();
            notifyChanged(oldVal, value);
        }
    }

    /**
     * Stores a reference to one model row, not the row itself: the class's simple name under key +
     * ":class", its id text under key + ":id", and true under the bare key. For key "owner" the
     * entries are "owner", "owner:class" and "owner:id". get() does not read the bare key.
     */
    public static class OrmModelPreference<T extends OrmModel> extends OrmPreference<T> {

        public OrmModelPreference(String key, @Nullable T defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        T get(ClientHelper clientHelper) {
            T result = null;
            String className = null;
            String itemId = null;
            try {
                className = clientHelper.getPreferences().getString(key + ":class", null);
                itemId = clientHelper.getPreferences().getString(key + ":id", null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            // Both parts must be present and non-empty. Otherwise, or when parseModelName or
            // getDao give null, the result stays null.
            if (className != null && !className.isEmpty() && itemId != null && !itemId.isEmpty()) {
                try {
                    Class<T> modelClass = clientHelper.parseModelName(className);
                    if (modelClass != null) {
                        ModelDao dao = clientHelper.getDao(modelClass);
                        if (dao != null) {
                            // Each read runs a database lookup by id, so get and every set hit the
                            // DAO, because set reads the old value first. A SQLException is logged
                            // and reads as null.
                            result = (T) dao.queryForId(itemId);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable T value) {
            // Read before the write, so observers receive the previously referenced row, looked up
            // again from the database.
            T oldVal = get(clientHelper);
            if (value != null) {
                // Only the simple class name is stored, so parseModelName must map that simple
                // name back to the class when reading.
                clientHelper.getPreferences().edit()
                        .putBoolean(key, true)
                        .putString(key + ":class", value.getClass().getSimpleName())
                        .putString(key + ":id", value.getId().toString())
                        .apply();
            } else {
                // All three entries go in one editor, so they are removed together.
                clientHelper.getPreferences().edit()
                        .remove(key)
                        .remove(key + ":class")
                        .remove(key + ":id")
                        .apply();
            }
            notifyChanged(oldVal, value);
        }
    }

    /**
     * Stores references to several models as indexed entries. key + ":size" holds the count, and
     * for each index i the entries key:i:class and key:i:id hold the simple class name and id. A
     * two-item list under "recent" writes recent:size=2, recent:0:class, recent:0:id,
     * recent:1:class and recent:1:id.
     */
    public static class OrmModelListPreference<T extends OrmModel> extends OrmPreference<List<T>> {

        public OrmModelListPreference(String key, @Nullable List<T> defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        List<T> get(ClientHelper clientHelper) {
            // A missing size reads as 0, so this returns an empty list rather than null, and the
            // base get() never substitutes defaultValue for this type.
            int listSize = clientHelper.getPreferences().getInt(key + ":size", 0);
            List<T> result = new ArrayList<>(listSize);

            if (listSize > 0) {
                for (int i = 0; i < listSize; i++) {
                    String className = clientHelper.getPreferences().getString(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "class"), null);
                    String itemId = clientHelper.getPreferences().getString(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "id"), null);

                    // Positions with a missing or empty part are skipped, so the returned list can
                    // be shorter than the stored size and later items move down. For example, size
                    // 3 with index 1 cleared gives a two-item list.
                    if (className != null && !className.isEmpty() && itemId != null && !itemId.isEmpty()) {
                        try {
                            Class<T> modelClass = clientHelper.parseModelName(className);
                            if (modelClass != null) {
                                ModelDao dao = clientHelper.getDao(modelClass);
                                if (dao != null) {
                                    // Each resolved position costs one queryForId call. A
                                    // SQLException at one index is logged, and the loop continues
                                    // with the next index.
                                    result.add((T) dao.queryForId(itemId));
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable List<T> value) {
            // Read first so observers get the previous list and the null branch knows how many
            // indexes to clear.
            List<T> oldVal = get(clientHelper);
            if (value != null) {
                // One editor collects the marker, the size and every index entry, and apply()
                // commits them together.
                SharedPreferences.Editor editor = clientHelper.getPreferences().edit();
                editor.putBoolean(key, true);
                // The size counts null items too. Their index entries are removed, so get()
                // skips those positions. Entries past a shorter new size stay stored but are never
                // read, because size bounds the loop.
                editor.putInt(key + ":size", value.size());

                for (int i = 0; i < value.size(); i++) {
                    OrmModel item = value.get(i);
                    if (item != null) {
                        editor.putString(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "class"), item.getClass().getSimpleName())
                                .putString(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "id"), item.getId().toString());
                    } else {
                        editor.remove(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "class"))
                                .remove(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "id"));
                    }
                }

                editor.apply();
            } else if (oldVal != null) {
                // For a null value, entries are removed for indexes below the size of the list
                // just read, which counts only the positions get() could resolve.
                SharedPreferences.Editor editor = clientHelper.getPreferences().edit();
                editor.remove(key);
                editor.remove(key + ":size");

                for (int i = 0; i < oldVal.size(); i++) {
                    editor.remove(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "class"))
                            .remove(String.format(Locale.getDefault(), "%s:%s:%s", key, i, "id"));
                }

                editor.apply();
            }

            notifyChanged(oldVal, value);
        }
    }

    public static class OrmBooleanPreference extends OrmPreference<Boolean> {

        public OrmBooleanPreference(String key, @Nullable Boolean defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        Boolean get(ClientHelper clientHelper) {
            Boolean result = null;
            // If the key holds another type, getBoolean throws ClassCastException and the result
            // is null rather than defaultValue; get() then still falls back to defaultValue. The
            // false passed to getBoolean is never used, since contains was checked first.
            try {
                // A missing key reads as defaultValue, which may be null.
                result = clientHelper.getPreferences().contains(key) ? (Boolean) clientHelper.getPreferences().getBoolean(key, false) : defaultValue;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Boolean value) {
            Boolean oldVal = get(clientHelper);
            // putBoolean unboxes value, so a null value removes the key instead.
            if (value != null) clientHelper.getPreferences().edit().putBoolean(key, value).apply();
            else clientHelper.getPreferences().edit().remove(key).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmFloatPreference extends OrmPreference<Float> {

        public OrmFloatPreference(String key, @Nullable Float defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        Float get(ClientHelper clientHelper) {
            Float result = null;
            // A key stored with another type makes getFloat throw ClassCastException, which is
            // logged and yields null.
            try {
                // A missing key reads as defaultValue, which may be null, as in the boolean
                // variant.
                result = clientHelper.getPreferences().contains(key) ? (Float) clientHelper.getPreferences().getFloat(key, 0f) : defaultValue;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Float value) {
            Float oldVal = get(clientHelper);
            // putFloat unboxes value, so a null value removes the key instead.
            if (value != null) clientHelper.getPreferences().edit().putFloat(key, value).apply();
            else clientHelper.getPreferences().edit().remove(key).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmIntPreference extends OrmPreference<Integer> {

        public OrmIntPreference(String key, @Nullable Integer defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        Integer get(ClientHelper clientHelper) {
            Integer result = null;
            // An entry written with putLong or putFloat is not read as an int. getInt throws
            // ClassCastException and this returns null.
            try {
                // A missing key reads as defaultValue, which may be null.
                result = clientHelper.getPreferences().contains(key) ? (Integer) clientHelper.getPreferences().getInt(key, 0) : defaultValue;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Integer value) {
            Integer oldVal = get(clientHelper);
            // putInt unboxes value, so a null value removes the key instead.
            if (value != null) clientHelper.getPreferences().edit().putInt(key, value).apply();
            else clientHelper.getPreferences().edit().remove(key).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmLongPreference extends OrmPreference<Long> {

        public OrmLongPreference(String key, @Nullable Long defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        Long get(ClientHelper clientHelper) {
            Long result = null;
            // Values stored by OrmIntPreference under the same key are not widened. getLong throws
            // ClassCastException and this returns null.
            try {
                // A missing key reads as defaultValue, which may be null.
                result = clientHelper.getPreferences().contains(key) ? (Long) clientHelper.getPreferences().getLong(key, 0L) : defaultValue;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Long value) {
            Long oldVal = get(clientHelper);
            // putLong unboxes value, so a null value removes the key instead.
            if (value != null) clientHelper.getPreferences().edit().putLong(key, value).apply();
            else clientHelper.getPreferences().edit().remove(key).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmStringSetPreference extends OrmPreference<Set<String>> {

        public OrmStringSetPreference(String key, @Nullable Set<String> defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        Set<String> get(ClientHelper clientHelper) {
            Set<String> result = null;
            try {
                // The SharedPreferences contract says the returned set must not be modified, so
                // callers should copy it before changing it.
                result = clientHelper.getPreferences().getStringSet(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Set<String> value) {
            Set<String> oldVal = get(clientHelper);
            // putStringSet with null is equivalent to remove, so a null value clears the entry.
            clientHelper.getPreferences().edit().putStringSet(key, value).apply();
            notifyChanged(oldVal, value);
        }
    }

    /**
     * Stores the constant's name() under the key, so renaming a constant makes old stored values
     * read as null.
     */
    public static class OrmEnumPreference<T extends Enum> extends OrmPreference<T> {
        /**
         * Needed by Enum.valueOf, because the generic type parameter is erased at run time.
         */
        private Class<T> dataClass;

        public OrmEnumPreference(Class<T> dataClass, String key, @Nullable T defaultValue) {
            super(key, defaultValue);
            this.dataClass = dataClass;
        }

        @Override
        public @Nullable
        T get(ClientHelper clientHelper) {
            T result = null;
            String data = null;
            try {
                data = clientHelper.getPreferences().getString(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            // Enum.valueOf throws IllegalArgumentException for a stored name that no longer exists
            // in dataClass; such a name reads as absent.
            try {
                if (data != null && !data.isEmpty()) result = (T) Enum.valueOf(dataClass, data);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable T value) {
            T oldVal = get(clientHelper);
            // A null value writes a null string, which removes the key. getEnumName is only
            // reached for non-null values.
            clientHelper.getPreferences().edit().putString(key, value != null ? getEnumName(value) : null).apply();
            notifyChanged(oldVal, value);
        }

        private String getEnumName(@Nullable T value) {
            return value.name();
        }
    }

    /**
     * Stores the names of the set's constants as a string set.
     */
    public static class OrmEnumSetPreference<T extends Enum> extends OrmPreference<Set<T>> {
        private Class<T> dataClass;

        public OrmEnumSetPreference(Class<T> dataClass, String key, @Nullable Set<T> defaultValue) {
            super(key, defaultValue);
            this.dataClass = dataClass;
        }

        @Override
        public @Nullable
        Set<T> get(ClientHelper clientHelper) {
            Set<T> result = null;
            try {
                // A missing key reads as an empty set, so get() returns an empty set rather than
                // defaultValue. Only a ClassCastException from getStringSet leaves the result
                // null.
                Set<String> data = clientHelper.getPreferences().getStringSet(key, new HashSet<String>());

                result = new HashSet<>();
                for (String enumId : data) {
                    // An unknown stored name throws IllegalArgumentException and is skipped.
                    try {
                        result.add((T) Enum.valueOf(dataClass, enumId));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Set<T> value) {
            Set<T> oldVal = get(clientHelper);

            Set<String> data = null;
            if (value != null) {
                // For example, {A, B} is stored as the strings "A" and "B". A null set leaves data
                // null, and putStringSet with null removes the key.
                data = new HashSet<>(value.size());
                for (T item : value) {
                    data.add(getEnumName(item));
                }
            }

            clientHelper.getPreferences().edit().putStringSet(key, data).apply();
            notifyChanged(oldVal, value);
        }

        private String getEnumName(@Nullable T value) {
            return value.name();
        }
    }

    /**
     * Stores the enumeration's getId() text and rebuilds the value with OrmEnumeration.enumById on
     * read.
     */
    public static class OrmEnumerationPreference<T extends OrmEnumeration> extends OrmPreference<T> {
        private Class<T> dataClass;

        public OrmEnumerationPreference(Class<T> dataClass, String key, @Nullable T defaultValue) {
            super(key, defaultValue);
            this.dataClass = dataClass;
        }

        @Override
        public @Nullable
        T get(ClientHelper clientHelper) {
            T result = null;
            String data = null;
            try {
                data = clientHelper.getPreferences().getString(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            // Missing or empty text gives null without calling enumById.
            if (data != null && !data.isEmpty()) result = OrmEnumeration.enumById(dataClass, data);
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable T value) {
            T oldVal = get(clientHelper);
            clientHelper.getPreferences().edit().putString(key, value != null ? value.getId() : null).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmEnumerationSetPreference<T extends OrmEnumeration> extends OrmPreference<Set<T>> {
        private Class<T> dataClass;

        public OrmEnumerationSetPreference(Class<T> dataClass, String key, @Nullable Set<T> defaultValue) {
            super(key, defaultValue);
            this.dataClass = dataClass;
        }

        @Override
        public @Nullable
        Set<T> get(ClientHelper clientHelper) {
            Set<T> result = null;
            try {
                // As in the enum set variant, a missing key reads as an empty set, not
                // defaultValue.
                Set<String> data = clientHelper.getPreferences().getStringSet(key, new HashSet<String>());

                result = new HashSet<>();
                for (String enumId : data) {
                    // Each stored id goes through enumById, and its result is added as returned.
                    // Unlike the enum set variant, no per-item exception is caught in this loop.
                    result.add(OrmEnumeration.enumById(dataClass, enumId));
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Set<T> value) {
            Set<T> oldVal = get(clientHelper);

            Set<String> data = null;
            if (value != null) {
                data = new HashSet<>(value.size());
                for (T item : value) {
                    // Ids are collected into a fresh HashSet, so equal ids from different items
                    // collapse into one entry.
                    data.add(item.getId());
                }
            }

            clientHelper.getPreferences().edit().putStringSet(key, data).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmUriPreference extends OrmPreference<Uri> {

        public OrmUriPreference(String key, @Nullable Uri defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        Uri get(ClientHelper clientHelper) {
            Uri result = null;
            // This read has no ClassCastException handling, so a key holding a non-string value
            // makes getString throw to the caller.
            String value = clientHelper.getPreferences().getString(key, null);
            if (value != null && !value.isEmpty()) {
                // Missing or empty text reads as null; anything else goes through Uri.parse.
                result = Uri.parse(value);
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable Uri value) {
            Uri oldVal = get(clientHelper);
            // The text written is whatever StringHelper.toString returns for the value, and get()
            // reads it back with Uri.parse.
            clientHelper.getPreferences().edit().putString(key, StringHelper.toString(value)).apply();
            notifyChanged(oldVal, value);
        }
    }

    public static class OrmDateTimePreference extends OrmPreference<DateTime> {

        public OrmDateTimePreference(String key, @Nullable DateTime defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public @Nullable
        DateTime get(ClientHelper clientHelper) {
            DateTime result = null;
            String dateTimeText = clientHelper.getPreferences().getString(key, null);
            if (dateTimeText != null && !dateTimeText.isEmpty()) {
                // Joda's DateTime.parse reads ISO-8601 text and throws IllegalArgumentException on
                // text it cannot parse. Nothing here catches that exception, so it reaches the
                // caller of get.
                result = DateTime.parse(dateTimeText);
            }
            return result;
        }

        @Override
        public void set(ClientHelper clientHelper, @Nullable DateTime value) {
            // The old value is read first, so stored text that cannot be parsed makes set throw
            // before anything is written.
            DateTime oldVal = get(clientHelper);
            clientHelper.getPreferences().edit().putString(key, StringHelper.toString(value)).apply();
            notifyChanged(oldVal, value);
        }
    }
}

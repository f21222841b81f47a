/*
 * Keeps a process-wide registry of enumeration-like values, grouped by each value's runtime class
 * and keyed by id. Subclasses declare constants through register, and callers later find them with
 * enumById or list them with enumListByType. Each value carries four strings that travel through a
 * Parcel in a fixed order.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class OrmEnumeration implements Parcelable, Serializable {
    /*********************************************************************
     * STATIC SECTION
     *******************************************************************/
    private static HashMap<Class<? extends OrmEnumeration>, LinkedHashMap<String, ? extends OrmEnumeration>> enumMap;

    static {
        // The outer key is the exact runtime class of a registered item. The inner LinkedHashMap
        // keeps items in registration order, so listings follow the order in which constants were
        // declared.
        enumMap = new HashMap<>();
    }

    /**
     * Files the item under item.getClass() and returns it unchanged, so a constant can be declared
     * in one call. A later item with the same id replaces the earlier one, but LinkedHashMap keeps
     * that key's original position.
     */
    protected static <T extends OrmEnumeration> T register(T item) {
        Class<? extends OrmEnumeration> type = item.getClass();
        LinkedHashMap<String, OrmEnumeration> itemMap = (LinkedHashMap<String, OrmEnumeration>) enumMap.get(type);
        if (itemMap == null) {
            itemMap = new LinkedHashMap<>();
            enumMap.put(type, itemMap);
        }

        itemMap.put(item.id, item);
        return item;
    }

    /**
     * Matches only the exact class passed, not its superclasses, so items registered by a subclass
     * are found only under that subclass. Returns null when the type has nothing registered or the
     * id is unknown.
     */
    public static <T extends OrmEnumeration> T enumById(final Class<T> type, String id) {
        LinkedHashMap<String, T> map = (LinkedHashMap<String, T>) enumMap.get(type);
        if (map != null) {
            return map.get(id);
        }

        return null;
    }

    /**
     * Expects the type to have been registered at least once. The result is a fresh copy in
     * registration order, so callers may change it without touching the registry.
     */
    public static <T extends OrmEnumeration> List<T> enumListByType(Class<T> type) {
        LinkedHashMap<String, T> map = (LinkedHashMap<String, T>) enumMap.get(type);
        return new ArrayList<>(map.values());
    }


    /*********************************************************************
     * NON-STATIC SECTION
     *******************************************************************/
    String fieldName;
    String id;
    String name;
    String description;

    protected OrmEnumeration(String fieldName, String id, String name, String description) {
        this.fieldName = fieldName;
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Reads the four strings in the same order that writeToParcel writes them, so both sides must
     * change together.
     */
    public OrmEnumeration(Parcel source) {
        fieldName = ParcelableHelper.readString(source);
        id = ParcelableHelper.readString(source);
        name = ParcelableHelper.readString(source);
        description = ParcelableHelper.readString(source);
    }

    public static final transient Creator<OrmEnumeration> CREATOR = new Creator<OrmEnumeration>() {
        @Override
        public OrmEnumeration createFromParcel(Parcel source) {
            // Builds a new plain OrmEnumeration from the parcel, not the instance held in the
            // registry.
            return new OrmEnumeration(source);
        }

        @Override
        public OrmEnumeration[] newArray(int size) {
            return new OrmEnumeration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, fieldName);
        ParcelableHelper.write(dest, id);
        ParcelableHelper.write(dest, name);
        ParcelableHelper.write(dest, description);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        return o.getClass().isAssignableFrom(this.getClass()) && id.equals(((OrmEnumeration) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldName, id, name, description);
    }

    @Override
    public String toString() {
        return description;
    }
}

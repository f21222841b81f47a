/*
 * Defines a closed set of three assembly status values, each held as a shared static instance with
 * a code, a key, a short name and a full name. Each constant is built with the four-argument
 * constructor and passed through register, and the returned value becomes the constant. The Parcel
 * constructor and CREATOR rebuild a value from a parcel by handing the parcel to OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmAssemblyStatus extends OrmEnumeration {
    protected OrmAssemblyStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    /**
     * Each key is the assembly_statuses prefix plus the code in lower case, and here the short and
     * full names are the same text.
     */
    public static final OrmAssemblyStatus Created = register(new OrmAssemblyStatus("Created", "assembly_statuses.created", "Создан", "Создан"));
    public static final OrmAssemblyStatus Binded = register(new OrmAssemblyStatus("Binded", "assembly_statuses.binded", "Прикреплен", "Прикреплен"));
    public static final OrmAssemblyStatus Assembled = register(new OrmAssemblyStatus("Assembled", "assembly_statuses.assembled", "Собран", "Собран"));

    /**
     * Android looks up this static field by name to read an OrmAssemblyStatus back from a parcel.
     * createFromParcel always builds a new object, so an unparcelled value is never the same
     * reference as Created, Binded or Assembled.
     */
    public static final Parcelable.Creator<OrmAssemblyStatus> CREATOR = new Parcelable.Creator<OrmAssemblyStatus>() {
        public OrmAssemblyStatus createFromParcel(Parcel in) {
            return new OrmAssemblyStatus(in);
        }

        public OrmAssemblyStatus[] newArray(int size) {
            return new OrmAssemblyStatus[size];
        }
    };

    public OrmAssemblyStatus(Parcel in) {
        super(in);
    }
}

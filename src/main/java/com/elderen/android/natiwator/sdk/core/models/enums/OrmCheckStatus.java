/*
 * Defines three check statuses as shared static constants: a printed check, a deferred check, and
 * a deferred check with a reserve. Each constant goes through register when the class is
 * initialized. Parcel support rebuilds a value through the base class.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmCheckStatus extends OrmEnumeration {
    protected OrmCheckStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public static final OrmCheckStatus Closed = register(new OrmCheckStatus("Closed", "check_statuses.closed", "Пробит", "Пробит"));
    public static final OrmCheckStatus Pending = register(new OrmCheckStatus("Pending", "check_statuses.pending", "Отложен", "Отложен"));
    /**
     * In the short name the words are run together, ОтложенСРезервированием, and the full name
     * spaces them out. The key pending_with_reserve is the snake-case form of the code.
     */
    public static final OrmCheckStatus PendingWithReserve = register(new OrmCheckStatus("PendingWithReserve", "check_statuses.pending_with_reserve", "ОтложенСРезервированием", "Отложен с резервированием"));

    /**
     * Android uses this field to unparcel the status. createFromParcel always makes a new object,
     * so compare it with Closed, Pending or PendingWithReserve by value, not by reference.
     */
    public static final Parcelable.Creator<OrmCheckStatus> CREATOR = new Parcelable.Creator<OrmCheckStatus>() {
        public OrmCheckStatus createFromParcel(Parcel in) {
            return new OrmCheckStatus(in);
        }

        public OrmCheckStatus[] newArray(int size) {
            return new OrmCheckStatus[size];
        }
    };

    public OrmCheckStatus(Parcel in) {
        super(in);
    }
}

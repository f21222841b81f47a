/*
 * Defines the two states of a cash register shift, open and closed, as shared static constants.
 * Each constant is built by the protected constructor and passed through register. The Parcel
 * constructor and CREATOR rebuild a value from a parcel through OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы кассовых смен
 */
public final class OrmCashRegisterShiftStatus extends OrmEnumeration {
    protected OrmCashRegisterShiftStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    /**
     * The keys follow the cash_register_shift_statuses prefix plus the lower-cased code, and the
     * short and full names match.
     */
    public static final OrmCashRegisterShiftStatus Open = register(new OrmCashRegisterShiftStatus("Open", "cash_register_shift_statuses.open", "Открыта", "Открыта"));
    public static final OrmCashRegisterShiftStatus Closed = register(new OrmCashRegisterShiftStatus("Closed", "cash_register_shift_statuses.closed", "Закрыта", "Закрыта"));

    /**
     * createFromParcel always allocates a new instance, so a shift status taken from a parcel is a
     * different object from Open or Closed even when it carries the same data.
     */
    public static final Parcelable.Creator<OrmCashRegisterShiftStatus> CREATOR = new Parcelable.Creator<OrmCashRegisterShiftStatus>() {
        @Override
        public OrmCashRegisterShiftStatus createFromParcel(Parcel in) {
            return new OrmCashRegisterShiftStatus(in);
        }

        @Override
        public OrmCashRegisterShiftStatus[] newArray(int size) {
            return new OrmCashRegisterShiftStatus[size];
        }
    };

    public OrmCashRegisterShiftStatus(Parcel in) {
        super(in);
    }
}

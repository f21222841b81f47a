/*
 * Defines the two kinds of cash order, deposit into the register and payout from it, as shared
 * static constants. Each constant passes through register, and the returned value is stored. A
 * value read from a parcel is rebuilt by handing the parcel to OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Типы документов кассовых документов
 */
public final class OrmCashRegisterCashOrderType extends OrmEnumeration {
    protected OrmCashRegisterCashOrderType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    /**
     * Внесение
     */
    public static final OrmCashRegisterCashOrderType Income = register(new OrmCashRegisterCashOrderType("Income", "cash_register_cash_order_types.income", "Внесение", "Внесение"));
    /**
     * Выплата
     */
    public static final OrmCashRegisterCashOrderType Outcome = register(new OrmCashRegisterCashOrderType("Outcome", "cash_register_cash_order_types.outcome", "Выплата", "Выплата"));

    /**
     * Required by the Parcelable contract. createFromParcel always returns a new object, so
     * compare an unparcelled value with Income or Outcome by its fields, not by reference.
     */
    public static final Parcelable.Creator<OrmCashRegisterCashOrderType> CREATOR = new Parcelable.Creator<OrmCashRegisterCashOrderType>() {
        @Override
        public OrmCashRegisterCashOrderType createFromParcel(Parcel in) {
            return new OrmCashRegisterCashOrderType(in);
        }

        @Override
        public OrmCashRegisterCashOrderType[] newArray(int size) {
            // Returns an array of the requested size in which every slot is null, as the
            // Parcelable.Creator contract requires.
            return new OrmCashRegisterCashOrderType[size];
        }
    };

    public OrmCashRegisterCashOrderType(Parcel in) {
        super(in);
    }
}

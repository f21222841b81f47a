/*
 * Defines three cash register kinds, namely a fiscal registrar, a standalone cash machine and an
 * offline cash machine, as shared static constants. Each constant is created with a code, key,
 * short name and full name and passed through register. Parcel support hands all reading to
 * OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Типы касс
 */
public final class OrmCashRegisterType extends OrmEnumeration {
    protected OrmCashRegisterType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    /**
     * Фискальный регистратор
     */
    public static final OrmCashRegisterType Fiscal = register(new OrmCashRegisterType("Fiscal", "cash_register_types.fiscal", "ФискальныйРегистратор", "Фискальный регистратор"));
    /**
     * Автономная ККМ
     */
    public static final OrmCashRegisterType Standalone = register(new OrmCashRegisterType("Standalone", "cash_register_types.standalone", "АвтономнаяККМ", "Автономная ККМ"));
    /**
     * ККМ Offline
     */
    public static final OrmCashRegisterType Offline = register(new OrmCashRegisterType("Offline", "cash_register_types.offline", "ККМOffline", "ККМ Offline"));

    /**
     * createFromParcel always returns a new object, never one of Fiscal, Standalone or Offline, so
     * reference equality with those constants does not hold after unparcelling.
     */
    public static final Parcelable.Creator<OrmCashRegisterType> CREATOR = new Parcelable.Creator<OrmCashRegisterType>() {
        @Override
        public OrmCashRegisterType createFromParcel(Parcel in) {
            return new OrmCashRegisterType(in);
        }

        @Override
        public OrmCashRegisterType[] newArray(int size) {
            return new OrmCashRegisterType[size];
        }
    };


    /**
     * No fields are added here, so the whole parcel payload is read by OrmEnumeration.
     */
    public OrmCashRegisterType(Parcel in) {
        super(in);
    }

}

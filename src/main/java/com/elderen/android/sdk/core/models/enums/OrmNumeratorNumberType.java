/*
 * Declares the two predefined numerator number types, String and Number, as registered
 * OrmEnumeration constants with keys under "numerator_number_types." and identical long and short
 * display text, leaving all parceling to the base class.
 */
package com.elderen.android.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Тип номера
 * Перечисление: Строка, Число
 * Предопределенные
 * 2 записи
 */
public final class OrmNumeratorNumberType extends OrmEnumeration {

    public static final Parcelable.Creator<OrmNumeratorNumberType> CREATOR = new Parcelable.Creator<OrmNumeratorNumberType>() {
        public OrmNumeratorNumberType createFromParcel(Parcel source) {
            return new OrmNumeratorNumberType(source);
        }

        public OrmNumeratorNumberType[] newArray(int size) {
            return new OrmNumeratorNumberType[size];
        }
    };

    /**
     * Имя предопределенного значения: String
     */
    public static final OrmNumeratorNumberType String = register(new OrmNumeratorNumberType(
        "String", "numerator_number_types.string", "Строка", "Строка"));

    /**
     * Имя предопределенного значения: Number
     */
    public static final OrmNumeratorNumberType Number = register(new OrmNumeratorNumberType(
        "Number", "numerator_number_types.number", "Число", "Число"));

    /**
     * Within this class, a simple name String or Number in an expression resolves to the constant,
     * because Java prefers a variable to a type there; here String stands in type position, so it
     * still means java.lang.String.
     */
    protected OrmNumeratorNumberType(String name, String key, String displayValue, String displayValueShort) {
        super(name, key, displayValue, displayValueShort);
    }

    public OrmNumeratorNumberType(Parcel in) {
        super(in);
    }
}

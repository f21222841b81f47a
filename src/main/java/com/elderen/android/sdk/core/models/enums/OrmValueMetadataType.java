/*
 * Declares the six predefined metadata value types (Relation, String, Number, Boolean, Array,
 * Date) as registered OrmEnumeration constants with keys under "value_types." and identical long
 * and short display text. CREATOR and the Parcel constructor rebuild instances only through the
 * base class.
 */
package com.elderen.android.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Тип значения метаданных
 * Перечисление: Связь, Строка, Число, Булево, Массив, Дата
 * 6 записей
 */
public final class OrmValueMetadataType extends OrmEnumeration {

    /**
     * Android looks up this public static CREATOR by name; createFromParcel always makes a new
     * object, so a value read from a Parcel is a separate instance from the matching constant.
     */
    public static final Parcelable.Creator<OrmValueMetadataType> CREATOR = new Parcelable.Creator<OrmValueMetadataType>() {
        public OrmValueMetadataType createFromParcel(Parcel source) {
            return new OrmValueMetadataType(source);
        }

        public OrmValueMetadataType[] newArray(int size) {
            return new OrmValueMetadataType[size];
        }
    };

    /**
     * Имя предопределенного значения: Relation
     */
    public static final OrmValueMetadataType Relation = register(new OrmValueMetadataType("Relation",
            "value_types.relation", "Связь", "Связь"));

    /**
     * Имя предопределенного значения: String
     */
    public static final OrmValueMetadataType String = register(new OrmValueMetadataType("String",
            "value_types.string", "Строка", "Строка"));

    /**
     * Имя предопределенного значения: Number
     */
    public static final OrmValueMetadataType Number = register(new OrmValueMetadataType("Number",
            "value_types.number", "Число", "Число"));

    /**
     * Имя предопределенного значения: Boolean
     */
    public static final OrmValueMetadataType Boolean = register(new OrmValueMetadataType("Boolean",
            "value_types.boolean", "Булево", "Булево"));

    /**
     * Имя предопределенного значения: Array
     */
    public static final OrmValueMetadataType Array = register(new OrmValueMetadataType("Array",
            "value_types.array", "Массив", "Массив"));

    /**
     * Имя предопределенного значения: Date
     */
    public static final OrmValueMetadataType Date = register(new OrmValueMetadataType("Date",
            "value_types.date", "Дата", "Дата"));

    /**
     * Inside this class the simple names String, Number, Boolean and Date used in an expression
     * resolve to the constants, since Java prefers a variable to a type there; in type position,
     * as with these parameters, String still means java.lang.String.
     */
    protected OrmValueMetadataType(String name, String key, String displayValue, String displayValueShort) {
        super(name, key, displayValue, displayValueShort);
    }

    public OrmValueMetadataType(Parcel in) {
        super(in);
    }
}

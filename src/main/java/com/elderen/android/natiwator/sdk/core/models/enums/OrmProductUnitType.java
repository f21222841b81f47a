/*
 * Declares the nine unit-type values used for product units, from Weight to Package, as statically
 * created instances of the shared enumeration base. Each value is built with the protected
 * four-string constructor and passed through the inherited register call when the class first
 * initializes, in declaration order. The Parcel constructor and CREATOR let an instance be written
 * and restored through Android's Parcel mechanism.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmProductUnitType extends OrmEnumeration {
    
    /**
     * Where name and full name differ, as for Piece, the name is the words joined without spaces
     * and the full name keeps them spaced.
     */
    public static final OrmProductUnitType Weight = register(new OrmProductUnitType("Weight", "unit_types.weight", "Вес", "Вес"));    public static final OrmProductUnitType Volume = register(new OrmProductUnitType("Volume", "unit_types.volume", "Объем", "Объем"));    public static final OrmProductUnitType Area = register(new OrmProductUnitType("Area", "unit_types.area", "Площадь", "Площадь"));    public static final OrmProductUnitType Length = register(new OrmProductUnitType("Length", "unit_types.length", "Длина", "Длина"));    public static final OrmProductUnitType Time = register(new OrmProductUnitType("Time", "unit_types.time", "Время", "Время"));    public static final OrmProductUnitType Piece = register(new OrmProductUnitType("Piece", "unit_types.piece", "КоличествоШтук", "Количество штук"));    public static final OrmProductUnitType Information = register(new OrmProductUnitType("Information", "unit_types.information", "Информация", "Информация"));    public static final OrmProductUnitType Engineering = register(new OrmProductUnitType("Engineering", "unit_types.engineering", "Техническая", "Техническая"));    public static final OrmProductUnitType Package = register(new OrmProductUnitType("Package", "unit_types.package", "Упаковка", "Упаковка"));    
    protected OrmProductUnitType(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmProductUnitType(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmProductUnitType> CREATOR = new Parcelable.Creator<OrmProductUnitType>() {
        // Unparceling always allocates a new object through the Parcel constructor rather than
        // returning one of the static constants.
        @Override public OrmProductUnitType createFromParcel(Parcel parcel) {return new OrmProductUnitType(parcel);}
        @Override public OrmProductUnitType[] newArray(int size) {return new OrmProductUnitType[size];}
    };

}

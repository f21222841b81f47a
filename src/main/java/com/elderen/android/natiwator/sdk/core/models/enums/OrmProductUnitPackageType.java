/*
 * Defines three fixed package-type values (Final, Unpacking, Compound) as instances of the shared
 * enumeration base. Each is built from a code, a dotted localization key, a short name and a full
 * name, then handed to the inherited register call. Parcelable support lets the values be written
 * into and read back from an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmProductUnitPackageType extends OrmEnumeration {
    
    /**
     * The code string matches each field name, and the unit_package_types. key prefix groups these
     * values.
     */
    public static final OrmProductUnitPackageType Final = register(new OrmProductUnitPackageType("Final", "unit_package_types.final", "Конечная", "Конечная"));    public static final OrmProductUnitPackageType Unpacking = register(new OrmProductUnitPackageType("Unpacking", "unit_package_types.unpacking", "Распаковка", "Распаковка"));    public static final OrmProductUnitPackageType Compound = register(new OrmProductUnitPackageType("Compound", "unit_package_types.compound", "Составная", "Составная"));    
    protected OrmProductUnitPackageType(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmProductUnitPackageType(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmProductUnitPackageType> CREATOR = new Parcelable.Creator<OrmProductUnitPackageType>() {
        @Override public OrmProductUnitPackageType createFromParcel(Parcel parcel) {return new OrmProductUnitPackageType(parcel);}
        @Override public OrmProductUnitPackageType[] newArray(int size) {return new OrmProductUnitPackageType[size];}
    };

}

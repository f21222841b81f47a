/*
 * Declares one product package type, Marking, as an OrmEnumeration constant passed through
 * register, with a CREATOR and a Parcel constructor so it can be written to and rebuilt from a
 * Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmProductPackageType extends OrmEnumeration {

    public static final OrmProductPackageType Marking = register(new OrmProductPackageType("Marking", "product_package_types.marking", "МаркированныйТовар", "Маркированный товар"));
    public static final Parcelable.Creator<OrmProductPackageType> CREATOR = new Parcelable.Creator<OrmProductPackageType>() {
        public OrmProductPackageType createFromParcel(Parcel parcel) {
            // Builds a new object each time, so the result is never the Marking constant itself
            // under ==.
            return new OrmProductPackageType(parcel);
        }

        public OrmProductPackageType[] newArray(int size) {
            return new OrmProductPackageType[size];
        }
    };

    protected OrmProductPackageType(String name, String key, String alias, String title) {
        super(name, key, alias, title);
    }

    public OrmProductPackageType(Parcel parcel) {
        super(parcel);
    }
}

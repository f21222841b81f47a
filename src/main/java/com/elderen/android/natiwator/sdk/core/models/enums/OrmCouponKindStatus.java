/*
 * Defines three coupon kind statuses, valid, not valid and closed, as shared static constants.
 * Each is built by the protected constructor and passed through register. Parcel support rebuilds
 * a value by passing the parcel to OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы видов купонов
 */
public final class OrmCouponKindStatus extends OrmEnumeration {
    protected OrmCouponKindStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public static final OrmCouponKindStatus Valid = register(new OrmCouponKindStatus("Valid", "coupon_kind_statuses.valid", "Действует", "Действует"));
    /**
     * The short name НеДействует has no space, while the full name is spaced as Не действует, and
     * the key is the code in lower case.
     */
    public static final OrmCouponKindStatus Invalid = register(new OrmCouponKindStatus("Invalid", "coupon_kind_statuses.invalid", "НеДействует", "Не действует"));
    public static final OrmCouponKindStatus Closed = register(new OrmCouponKindStatus("Closed", "coupon_kind_statuses.closed", "Закрыт", "Закрыт"));

    /**
     * Android reads this field to unparcel the status. createFromParcel always makes a new object,
     * so it is never the same reference as Valid, Invalid or Closed.
     */
    public static final Parcelable.Creator<OrmCouponKindStatus> CREATOR = new Parcelable.Creator<OrmCouponKindStatus>() {
        public OrmCouponKindStatus createFromParcel(Parcel in) {
            return new OrmCouponKindStatus(in);
        }

        public OrmCouponKindStatus[] newArray(int size) {
            return new OrmCouponKindStatus[size];
        }
    };

    public OrmCouponKindStatus(Parcel in) {
        super(in);
    }
}

/*
 * Defines two coupon statuses, valid and cancelled, as shared static constants. Each passes
 * through register, and a value read from a parcel is rebuilt through OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы купонов
 */
public final class OrmCouponStatus extends OrmEnumeration {
    protected OrmCouponStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public static final OrmCouponStatus Valid = register(new OrmCouponStatus("Valid", "coupon_statuses.valid", "Действует", "Действует"));
    public static final OrmCouponStatus Canceled = register(new OrmCouponStatus("Canceled", "coupon_statuses.canceled", "Аннулирована", "Аннулирована"));

    /**
     * createFromParcel always allocates a new object, so an unparcelled coupon status is a
     * different reference from Valid or Canceled and must be compared by value.
     */
    public static final Parcelable.Creator<OrmCouponStatus> CREATOR = new Parcelable.Creator<OrmCouponStatus>() {
        public OrmCouponStatus createFromParcel(Parcel in) {
            return new OrmCouponStatus(in);
        }

        public OrmCouponStatus[] newArray(int size) {
            return new OrmCouponStatus[size];
        }
    };

    public OrmCouponStatus(Parcel in) {
        super(in);
    }
}

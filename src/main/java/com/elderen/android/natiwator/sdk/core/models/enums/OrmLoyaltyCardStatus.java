/*
 * Defines the two loyalty card states, Valid and Canceled, as register-wrapped OrmEnumeration
 * instances that can be restored from an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmLoyaltyCardStatus extends OrmEnumeration {

    public static final OrmLoyaltyCardStatus Valid = register(new OrmLoyaltyCardStatus("Valid", "loyalty_card_statuses.valid", "Действует", "Действует"));
    /**
     * The name and fullName are the same single word here, so the compact and spaced forms do not
     * differ.
     */
    public static final OrmLoyaltyCardStatus Canceled = register(new OrmLoyaltyCardStatus("Canceled", "loyalty_card_statuses.canceled", "Аннулирована", "Аннулирована"));

    protected OrmLoyaltyCardStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmLoyaltyCardStatus(Parcel in) {
        super(in);
    }

    /**
     * Each createFromParcel call returns a fresh instance, not the Valid or Canceled constant.
     */
    public static final Parcelable.Creator<OrmLoyaltyCardStatus> CREATOR = new Parcelable.Creator<OrmLoyaltyCardStatus>() {
        @Override
        public OrmLoyaltyCardStatus createFromParcel(Parcel in) {
            return new OrmLoyaltyCardStatus(in);
        }

        @Override
        public OrmLoyaltyCardStatus[] newArray(int size) {
            return new OrmLoyaltyCardStatus[size];
        }
    };
}

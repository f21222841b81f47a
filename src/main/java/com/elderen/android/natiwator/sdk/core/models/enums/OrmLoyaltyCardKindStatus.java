/*
 * Defines three loyalty card kind statuses, Valid, Invalid and Closed, as register-wrapped
 * OrmEnumeration instances that can be rebuilt from an Android Parcel through CREATOR and the
 * superclass constructor.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmLoyaltyCardKindStatus extends OrmEnumeration {

    /**
     * The codes and names here are the same as in OrmPartnerContractStatus, but the keys use the
     * loyalty_card_kind_statuses prefix. The two classes also produce separate objects, so their
     * Valid values are distinct references.
     */
    public static final OrmLoyaltyCardKindStatus Valid = register(new OrmLoyaltyCardKindStatus("Valid", "loyalty_card_kind_statuses.valid", "Действует", "Действует"));
    public static final OrmLoyaltyCardKindStatus Invalid = register(new OrmLoyaltyCardKindStatus("Invalid", "loyalty_card_kind_statuses.invalid", "НеДействует", "Не действует"));
    public static final OrmLoyaltyCardKindStatus Closed = register(new OrmLoyaltyCardKindStatus("Closed", "loyalty_card_kind_statuses.closed", "Закрыт", "Закрыт"));

    protected OrmLoyaltyCardKindStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmLoyaltyCardKindStatus(Parcel in) {
        super(in);
    }

    /**
     * Unparcelling always builds a new object rather than returning Valid, Invalid or Closed.
     */
    public static final Parcelable.Creator<OrmLoyaltyCardKindStatus> CREATOR = new Parcelable.Creator<OrmLoyaltyCardKindStatus>() {
        @Override
        public OrmLoyaltyCardKindStatus createFromParcel(Parcel in) {
            return new OrmLoyaltyCardKindStatus(in);
        }

        @Override
        public OrmLoyaltyCardKindStatus[] newArray(int size) {
            return new OrmLoyaltyCardKindStatus[size];
        }
    };
}

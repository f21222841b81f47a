/*
 * Defines three partner contract statuses, Valid, Invalid and Closed, as register-wrapped
 * OrmEnumeration instances built from a code, a partner_contract_statuses key, a compact name and
 * a spaced name. The Parcel constructor and CREATOR support Android parcelling.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPartnerContractStatus extends OrmEnumeration {

    /**
     * The strings match OrmLoyaltyCardKindStatus except for the key prefix. These are still
     * separate objects of a different class.
     */
    public static final OrmPartnerContractStatus Valid = register(new OrmPartnerContractStatus("Valid", "partner_contract_statuses.valid", "Действует", "Действует"));
    public static final OrmPartnerContractStatus Invalid = register(new OrmPartnerContractStatus("Invalid", "partner_contract_statuses.invalid", "НеДействует", "Не действует"));
    public static final OrmPartnerContractStatus Closed = register(new OrmPartnerContractStatus("Closed", "partner_contract_statuses.closed", "Закрыт", "Закрыт"));

    protected OrmPartnerContractStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmPartnerContractStatus(Parcel in) {
        super(in);
    }

    /**
     * Unparcelled values are new objects, never the constants declared above.
     */
    public static final Parcelable.Creator<OrmPartnerContractStatus> CREATOR = new Parcelable.Creator<OrmPartnerContractStatus>() {
        @Override
        public OrmPartnerContractStatus createFromParcel(Parcel in) {
            return new OrmPartnerContractStatus(in);
        }

        @Override
        public OrmPartnerContractStatus[] newArray(int size) {
            return new OrmPartnerContractStatus[size];
        }
    };
}

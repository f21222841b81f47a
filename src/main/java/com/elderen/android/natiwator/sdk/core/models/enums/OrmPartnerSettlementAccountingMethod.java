/*
 * Defines a fixed set of two settlement accounting values. Each static constant is built from four
 * strings (system name, dotted id, description, presentation) and passed through the inherited
 * register call while the class initializes, in declaration order. The Parcel constructor and
 * CREATOR let values be written to and rebuilt from an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPartnerSettlementAccountingMethod extends OrmEnumeration {
    /**
     * Not public, so code outside this package gets values only from the constants below or from a
     * Parcel; the superclass receives the strings in exactly this order.
     */
    protected OrmPartnerSettlementAccountingMethod(String systemName, String id, String description, String presentation) {
        super(systemName, id, description, presentation);
    }

    public static final OrmPartnerSettlementAccountingMethod ByDocuments = register(new OrmPartnerSettlementAccountingMethod(
            "ByDocuments",
            "partner_settlement_accounting_methods.by_documents",
            "ПоДокументам",
            "По документам"));

    public static final OrmPartnerSettlementAccountingMethod ByContracts = register(new OrmPartnerSettlementAccountingMethod(
            "ByContracts",
            "partner_settlement_accounting_methods.by_contracts",
            "ПоДоговору",
            "По договору"));

    /**
     * Android finds this static field by name when unparceling; createFromParcel always builds a
     * new object, so it is never identical (==) to ByDocuments or ByContracts.
     */
    public static final Parcelable.Creator<OrmPartnerSettlementAccountingMethod> CREATOR = new Parcelable.Creator<OrmPartnerSettlementAccountingMethod>() {
        @Override
        public OrmPartnerSettlementAccountingMethod createFromParcel(Parcel in) {
            return new OrmPartnerSettlementAccountingMethod(in);
        }

        @Override
        public OrmPartnerSettlementAccountingMethod[] newArray(int size) {
            return new OrmPartnerSettlementAccountingMethod[size];
        }
    };

    /**
     * Delegates all reading to the superclass, so field order in the Parcel is defined there.
     */
    public OrmPartnerSettlementAccountingMethod(Parcel in) {
        super(in);
    }
}

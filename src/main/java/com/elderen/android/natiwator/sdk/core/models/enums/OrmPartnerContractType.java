/*
 * Lists five partner contract types: with a supplier, a customer, a committent, a commission
 * agent, or other. Each is a register-wrapped OrmEnumeration instance built from a code, a
 * partner_contract_types key, a compact name and a spaced name, and the class can be rebuilt from
 * an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPartnerContractType extends OrmEnumeration {

    /**
     * The compact name is the spaced fullName with the spaces removed, for example СПоставщиком
     * and С поставщиком.
     */
    public static final OrmPartnerContractType WithSupplier = register(new OrmPartnerContractType("WithSupplier", "partner_contract_types.with_supplier", "СПоставщиком", "С поставщиком"));
    public static final OrmPartnerContractType WithCustomer = register(new OrmPartnerContractType("WithCustomer", "partner_contract_types.with_customer", "СКлиентом", "С клиентом"));
    public static final OrmPartnerContractType WithCommittent = register(new OrmPartnerContractType("WithCommittent", "partner_contract_types.with_committent", "СКомитентом", "С комитентом"));
    public static final OrmPartnerContractType WithCommissionAgent = register(new OrmPartnerContractType("WithCommissionAgent", "partner_contract_types.with_commission_agent", "СКомиссионером", "С комиссионером"));
    public static final OrmPartnerContractType Other = register(new OrmPartnerContractType("Other", "partner_contract_types.other", "Прочее", "Прочее"));

    /**
     * The class is final, so only code in this package can call this protected constructor to make
     * values beyond the five declared here.
     */
    protected OrmPartnerContractType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmPartnerContractType(Parcel in) {
        super(in);
    }

    /**
     * createFromParcel builds a new instance each time, so a received type never has the same
     * reference as WithSupplier or the other constants.
     */
    public static final Parcelable.Creator<OrmPartnerContractType> CREATOR = new Parcelable.Creator<OrmPartnerContractType>() {
        @Override
        public OrmPartnerContractType createFromParcel(Parcel in) {
            return new OrmPartnerContractType(in);
        }

        @Override
        public OrmPartnerContractType[] newArray(int size) {
            return new OrmPartnerContractType[size];
        }
    };
}

/*
 * Lists the VAT rate choices, no VAT and the 0, 5, 7, 10, 20 and 22 percent rates, as registered
 * instances of the shared enumeration base. Each carries a code, a vat_rates. key, and a name
 * identical to its full name. Parcelable support lets a rate be sent and restored through an
 * Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmVatRate extends OrmEnumeration {
    
    /**
     * For numeric rates the code is Vat followed by the percentage, so Vat20 has key
     * vat_rates.vat20 and name 20%. NoVat is the only value whose name is text rather than a
     * percentage.
     */
    public static final OrmVatRate NoVat = register(new OrmVatRate("NoVat", "vat_rates.no_vat", "БезНДС", "Без НДС"));    public static final OrmVatRate Vat0 = register(new OrmVatRate("Vat0", "vat_rates.vat0", "0%", "0%"));    public static final OrmVatRate Vat5 = register(new OrmVatRate("Vat5", "vat_rates.vat5", "5%", "5%"));    public static final OrmVatRate Vat7 = register(new OrmVatRate("Vat7", "vat_rates.vat7", "7%", "7%"));    public static final OrmVatRate Vat10 = register(new OrmVatRate("Vat10", "vat_rates.vat10", "10%", "10%"));    public static final OrmVatRate Vat20 = register(new OrmVatRate("Vat20", "vat_rates.vat20", "20%", "20%"));    public static final OrmVatRate Vat22 = register(new OrmVatRate("Vat22", "vat_rates.vat22", "22%", "22%"));    
    protected OrmVatRate(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmVatRate(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmVatRate> CREATOR = new Parcelable.Creator<OrmVatRate>() {
        @Override public OrmVatRate createFromParcel(Parcel parcel) {return new OrmVatRate(parcel);}
        @Override public OrmVatRate[] newArray(int size) {return new OrmVatRate[size];}
    };

}

/*
 * Enumerates six taxation regimes as instances of the shared enumeration base: OSN, two USN
 * variants, ENVD, ESN and Patent. Each instance carries a code, a taxation_types. key, a compact
 * name and a spaced full name, and is passed through register while the class initializes. The
 * Parcel constructor and CREATOR let values travel inside an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmTaxationType extends OrmEnumeration {
    
    /**
     * Abbreviated codes keep their letters in the key but lower-cased, with underscores between
     * words, so USNIncomeOutcome maps to taxation_types.usn_income_outcome.
     */
    public static final OrmTaxationType OSN = register(new OrmTaxationType("OSN", "taxation_types.osn", "Общая", "Общая"));    public static final OrmTaxationType USNIncome = register(new OrmTaxationType("USNIncome", "taxation_types.usn_income", "УпрощеннаяДоход", "Упрощенная доход"));    public static final OrmTaxationType USNIncomeOutcome = register(new OrmTaxationType("USNIncomeOutcome", "taxation_types.usn_income_outcome", "УпрощеннаяДоходМинусРасход", "Упрощенная доход минус расход"));    public static final OrmTaxationType ENVD = register(new OrmTaxationType("ENVD", "taxation_types.envd", "ЕдиныйНалогНаВмененныйДоход", "Единый налог на вмененный доход"));    public static final OrmTaxationType ESN = register(new OrmTaxationType("ESN", "taxation_types.esn", "ЕдиныйСельскохозяйственныйНалог", "Единый сельскохозяйственный налог"));    public static final OrmTaxationType Patent = register(new OrmTaxationType("Patent", "taxation_types.patent", "ПатентнаяСистемаНалогообложения", "Патентная система налогообложения"));    
    protected OrmTaxationType(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    /**
     * This class reads nothing from the parcel itself; restoring the fields is left entirely to
     * the base constructor.
     */
    public OrmTaxationType(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmTaxationType> CREATOR = new Parcelable.Creator<OrmTaxationType>() {
        @Override public OrmTaxationType createFromParcel(Parcel parcel) {return new OrmTaxationType(parcel);}
        @Override public OrmTaxationType[] newArray(int size) {return new OrmTaxationType[size];}
    };

}

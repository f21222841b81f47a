/*
 * Lists three rounding policies as registered instances of the shared enumeration base: by
 * arithmetic rules, always in favor of the client, and always in favor of the enterprise.
 * Parcelable support lets a chosen option be passed in a Parcel and rebuilt.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmRoundingOption extends OrmEnumeration {
    
    /**
     * Each constant is assigned the value returned by register. Each key is rounding_options. plus
     * the code in snake case, so AlwaysInFavorOfTheClient becomes
     * rounding_options.always_in_favor_of_the_client.
     */
    public static final OrmRoundingOption ByArithmeticRules = register(new OrmRoundingOption("ByArithmeticRules", "rounding_options.by_arithmetic_rules", "По арифметическим правилам", "По арифметическим правилам"));    public static final OrmRoundingOption AlwaysInFavorOfTheClient = register(new OrmRoundingOption("AlwaysInFavorOfTheClient", "rounding_options.always_in_favor_of_the_client", "ВсегдаВПользуКлиента", "Всегда в пользу клиента"));    public static final OrmRoundingOption AlwaysInFavorOfTheEnterprise = register(new OrmRoundingOption("AlwaysInFavorOfTheEnterprise", "rounding_options.always_in_favor_of_the_enterprise", "ВсегдаВПользуПредприятия", "Всегда в пользу предприятия"));    
    protected OrmRoundingOption(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmRoundingOption(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmRoundingOption> CREATOR = new Parcelable.Creator<OrmRoundingOption>() {
        @Override public OrmRoundingOption createFromParcel(Parcel parcel) {return new OrmRoundingOption(parcel);}
        @Override public OrmRoundingOption[] newArray(int size) {return new OrmRoundingOption[size];}
    };

}

/*
 * Defines the three ways a gift card kind's validity can be set: without restrictions, limited by
 * date and limited by period. Each way is a register-wrapped OrmEnumeration instance carrying a
 * code, a gift_card_kind_validity_types key, a compact name and a spaced name. Android parcelling
 * goes through the Parcel constructor and CREATOR.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmGiftCardKindValidityType extends OrmEnumeration {

    /**
     * In every constant the compact name is the spaced fullName with the spaces removed, for
     * example БезОграничений and Без ограничений.
     */
    public static final OrmGiftCardKindValidityType WithoutRestrictions = register(new OrmGiftCardKindValidityType("WithoutRestrictions", "gift_card_kind_validity_types.without_restrictions", "БезОграничений", "Без ограничений"));
    public static final OrmGiftCardKindValidityType LimitedByDate = register(new OrmGiftCardKindValidityType("LimitedByDate", "gift_card_kind_validity_types.limited_by_date", "ОграниченоПоДате", "Ограничено по дате"));
    public static final OrmGiftCardKindValidityType LimitedByPeriod = register(new OrmGiftCardKindValidityType("LimitedByPeriod", "gift_card_kind_validity_types.limited_by_period", "ОграниченоПоПериоду", "Ограничено по периоду"));

    protected OrmGiftCardKindValidityType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmGiftCardKindValidityType(Parcel in) {
        super(in);
    }

    /**
     * createFromParcel returns a new instance, so == against these constants does not match
     * received values.
     */
    public static final Parcelable.Creator<OrmGiftCardKindValidityType> CREATOR = new Parcelable.Creator<OrmGiftCardKindValidityType>() {
        @Override
        public OrmGiftCardKindValidityType createFromParcel(Parcel in) {
            return new OrmGiftCardKindValidityType(in);
        }

        @Override
        public OrmGiftCardKindValidityType[] newArray(int size) {
            return new OrmGiftCardKindValidityType[size];
        }
    };
}

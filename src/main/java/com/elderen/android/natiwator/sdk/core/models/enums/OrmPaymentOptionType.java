/*
 * Lists the five payment option kinds as registered constants, each with a system name, an id
 * under the "payment_option_types." prefix, a description and a presentation. Values are created
 * in declaration order while the class initializes. Instances cross component boundaries through
 * the Parcel constructor and CREATOR.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPaymentOptionType extends OrmEnumeration {
    /**
     * Reachable only within this class and package; the four arguments go to the superclass
     * unchanged and in this order.
     */
    protected OrmPaymentOptionType(String name, String id, String description, String presentation) {
        super(name, id, description, presentation);
    }

    /**
     * For this value the description and presentation are the same string, as they are for Cash,
     * Cashless and GiftCard.
     */
    public static final OrmPaymentOptionType Acquiring = register(new OrmPaymentOptionType(
            "Acquiring",
            "payment_option_types.acquiring",
            "Эквайринг",
            "Эквайринг"));

    public static final OrmPaymentOptionType Cash = register(new OrmPaymentOptionType(
            "Cash",
            "payment_option_types.cash",
            "Наличные",
            "Наличные"));

    public static final OrmPaymentOptionType Cashless = register(new OrmPaymentOptionType(
            "Cashless",
            "payment_option_types.cashless",
            "Безналичные",
            "Безналичные"));

    public static final OrmPaymentOptionType GiftCard = register(new OrmPaymentOptionType(
            "GiftCard",
            "payment_option_types.gift_card",
            "Сертификат",
            "Сертификат"));

    /**
     * The only value here whose description and presentation differ: the description has no space,
     * the presentation has one.
     */
    public static final OrmPaymentOptionType PartnerSettlement = register(new OrmPaymentOptionType(
            "PartnerSettlement",
            "payment_option_types.partner_settlement",
            "ЛицевойСчёт",
            "Лицевой счёт"));

    /**
     * createFromParcel returns a fresh instance rather than one of the constants above, so
     * comparing the result with == against them is false.
     */
    public static final Parcelable.Creator<OrmPaymentOptionType> CREATOR = new Parcelable.Creator<OrmPaymentOptionType>() {
        @Override
        public OrmPaymentOptionType createFromParcel(Parcel in) {
            return new OrmPaymentOptionType(in);
        }

        @Override
        public OrmPaymentOptionType[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null, as the
            // Parcelable.Creator contract expects.
            return new OrmPaymentOptionType[size];
        }
    };

    public OrmPaymentOptionType(Parcel in) {
        super(in);
    }
}

/*
 * Lists three ways of setting a price: manual entry, a markup on another price type, or a markup
 * on the receipt price. Each is a static constant built from four strings and passed through the
 * inherited register call as the class initializes. CREATOR and the Parcel constructor let values
 * be parceled.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPricingOption extends OrmEnumeration {
    /**
     * Not public; outside this package only the constants and Parcel rebuilding produce instances.
     */
    protected OrmPricingOption(String name, String id, String description, String presentation) {
        super(name, id, description, presentation);
    }

    public static final OrmPricingOption Manual = register(new OrmPricingOption(
            "Manual",
            "pricing_options.manual",
            "Вручную",
            "Вручную"));

    /**
     * The id converts the camel-case system name to snake_case under the "pricing_options."
     * prefix, giving "pricing_options.pricing_by_another_price_type".
     */
    public static final OrmPricingOption PricingByAnotherPriceType = register(new OrmPricingOption(
            "PricingByAnotherPriceType",
            "pricing_options.pricing_by_another_price_type",
            "НаценкаНаДругойВидЦен",
            "Наценка на другой вид цен"));

    public static final OrmPricingOption PricingByReceiptPrice = register(new OrmPricingOption(
            "PricingByReceiptPrice",
            "pricing_options.pricing_by_receipt_price",
            "НаценкаНаЦенуПоступления",
            "Наценка на цену поступления"));

    /**
     * The object createFromParcel returns is new, so identity comparison with Manual or either
     * markup constant fails.
     */
    public static final Parcelable.Creator<OrmPricingOption> CREATOR = new Parcelable.Creator<OrmPricingOption>() {
        @Override
        public OrmPricingOption createFromParcel(Parcel in) {
            return new OrmPricingOption(in);
        }

        @Override
        public OrmPricingOption[] newArray(int size) {
            return new OrmPricingOption[size];
        }
    };

    /**
     * Field reading is left to the superclass.
     */
    public OrmPricingOption(Parcel in){super(in);}
}

/*
 * Defines a price type catalog entry that ORMLite stores in the price_type table and that Android
 * can pass between components as a Parcelable. Each column name is kept in a FIELD_ constant,
 * which serves both the @DatabaseField mapping and the name each setter passes to
 * notifyFieldChanged together with the old and new value. The Parcel constructor reads the
 * OrmCatalog part and then these fields in exactly the order writeToParcel writes them, so the two
 * must change together. Singular and plural display names come from string resources through the
 * ElderenPlatform context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPriceTypeStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Rows of price_type are reached through PriceTypeDao, which ORMLite creates for this entity from
 * the daoClass setting.
 */
@DatabaseTable(daoClass = PriceTypeDao.class, tableName = "price_type")
public class OrmPriceType extends OrmCatalog {

    /**
     * Android looks up this public static CREATOR to rebuild an OrmPriceType from a Parcel.
     * createFromParcel hands the parcel to the Parcel constructor, and newArray returns a typed
     * array of the requested size whose slots are null.
     */
    public static final transient Parcelable.Creator<OrmPriceType> CREATOR = new Parcelable.Creator<OrmPriceType>() {
        public OrmPriceType createFromParcel(Parcel source) {
            return new OrmPriceType(source);
        }

        public OrmPriceType[] newArray(int size) {
            return new OrmPriceType[size];
        }
    };

    /**
     * Each name is both a database column name and the key passed to notifyFieldChanged, so
     * renaming a constant changes the schema column and the change notice together.
     */
    public static final String FIELD_PRICING_OPTION = "pricing_option";
    public static final String FIELD_BASE_PRICE_TYPE = "base_price_type";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_DISCOUNT_MARKUP_PERCENT = "discount_markup_percent";
    public static final String FIELD_ROUND_OFF = "round_off";
    public static final String FIELD_ROUNDING_ACCURACY = "rounding_accuracy";
    public static final String FIELD_ROUNDING_PSYCHOLOGICAL = "rounding_psychological";
    public static final String FIELD_ROUNDING_OPTION = "rounding_option";
    public static final String FIELD_USE_WHEN_SELLING_TO_CUSTOMERS = "use_when_selling_to_customers";
    public static final String FIELD_USE_WHEN_MAKE_BASED_ON = "use_when_make_based_on";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_PRICE_INCLUDE_VAT = "price_include_vat";

    /**
     * The initial values are what a new, unsaved price type starts with. ORMLite creates loaded
     * rows through the no-argument constructor and then sets these fields from the stored columns.
     */
    @DatabaseField(columnName = FIELD_PRICING_OPTION)
    private OrmPricingOption pricingOption = OrmPricingOption.Manual;

    @DatabaseField(columnName = FIELD_DISCOUNT_MARKUP_PERCENT)
    private OrmDecimal discountMarkupPercent = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_ROUND_OFF)
    private boolean roundOff = false;

    @DatabaseField(columnName = FIELD_ROUNDING_ACCURACY)
    private OrmDecimal roundingAccuracy = OrmDecimal.valueOf("0.01");

    @DatabaseField(columnName = FIELD_ROUNDING_PSYCHOLOGICAL)
    private OrmDecimal roundingPsychological = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_ROUNDING_OPTION)
    private OrmRoundingOption roundingOption  = OrmRoundingOption.ByArithmeticRules;

    @DatabaseField(columnName = FIELD_USE_WHEN_SELLING_TO_CUSTOMERS)
    private boolean useWhenSellingToCustomers = true;

    @DatabaseField(columnName = FIELD_USE_WHEN_MAKE_BASED_ON)
    private boolean useWhenMakeBasedOn = false;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmPriceTypeStatus status = OrmPriceTypeStatus.Valid;

    @DatabaseField(columnName = FIELD_PRICE_INCLUDE_VAT)
    private boolean priceIncludeVat = false;

    /**
     * A reference to another price type of the same table. Only that row's id is stored in
     * base_price_type. With foreignAutoRefresh, ORMLite reads the referenced row with an extra
     * query whenever this one is loaded.
     */
    @DatabaseField(columnName = FIELD_BASE_PRICE_TYPE,
                   foreign = true, foreignAutoRefresh = true)
    private OrmPriceType basePriceType;

    /**
     * Stored as the id of a currency row and, like basePriceType, refreshed from its own table on
     * load.
     */
    @DatabaseField(columnName = FIELD_CURRENCY,
                   foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    /**
     * ORMLite needs this no-argument constructor to create objects for the rows it reads.
     */
    public OrmPriceType() {
    }

    /**
     * Restores state in the same sequence writeToParcel used: OrmCatalog data through super(in),
     * then pricingOption, basePriceType and currency. This sequence differs from the field
     * declarations, so a new field must be read at the same position where it is written, not
     * where it is declared.
     */
    public OrmPriceType(Parcel in) {
        super(in);
        this.pricingOption = ParcelableHelper.readParcelable(in, OrmPricingOption.class.getClassLoader());
        // The base price type is read as a nested Parcelable with OrmPriceType's class loader, so
        // it arrives as an object, not as an id.
        this.basePriceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        this.currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        this.discountMarkupPercent = ParcelableHelper.readDecimal(in);
        this.roundOff = ParcelableHelper.readBoolean(in);
        this.roundingAccuracy = ParcelableHelper.readDecimal(in);
        this.roundingPsychological = ParcelableHelper.readDecimal(in);
        this.roundingOption = ParcelableHelper.readParcelable(in, OrmRoundingOption.class.getClassLoader());
        this.useWhenSellingToCustomers = ParcelableHelper.readBoolean(in);
        this.useWhenMakeBasedOn = ParcelableHelper.readBoolean(in);
        this.status = ParcelableHelper.readParcelable(in, OrmPriceTypeStatus.class.getClassLoader());
        this.priceIncludeVat = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, so the OrmCatalog data sits at the front of the parcel,
        // where super(in) in the Parcel constructor expects it.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, pricingOption, flags);
        ParcelableHelper.write(dest, basePriceType, flags);
        ParcelableHelper.write(dest, currency, flags);
        // Decimals and booleans use helper overloads without flags. They pair with readDecimal and
        // readBoolean at the same positions in the constructor.
        ParcelableHelper.write(dest, discountMarkupPercent);
        ParcelableHelper.write(dest, roundOff);
        ParcelableHelper.write(dest, roundingAccuracy);
        ParcelableHelper.write(dest, roundingPsychological);
        ParcelableHelper.write(dest, roundingOption, flags);
        ParcelableHelper.write(dest, useWhenSellingToCustomers);
        ParcelableHelper.write(dest, useWhenMakeBasedOn);
        ParcelableHelper.write(dest, status, flags);
        ParcelableHelper.write(dest, priceIncludeVat);
    }

    public OrmPricingOption getPricingOption() {
        return pricingOption;
    }

    /**
     * Every setter in this class follows this pattern: keep the old value, assign the new one,
     * then call notifyFieldChanged with the column name, old value and new value. No setter checks
     * for equality, so setting an equal value still produces a notice.
     */
    public void setPricingOption(OrmPricingOption pricingOption) {
        OrmPricingOption oldValue = this.pricingOption;
        this.pricingOption = pricingOption;
        notifyFieldChanged(FIELD_PRICING_OPTION, oldValue, pricingOption);
    }

    public OrmPriceType getBasePriceType() {
        return basePriceType;
    }

    public void setBasePriceType(OrmPriceType basePriceType) {
        OrmPriceType oldValue = this.basePriceType;
        this.basePriceType = basePriceType;
        notifyFieldChanged(FIELD_BASE_PRICE_TYPE, oldValue, basePriceType);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmDecimal getDiscountMarkupPercent() {
        return discountMarkupPercent;
    }

    public void setDiscountMarkupPercent(OrmDecimal discountMarkupPercent) {
        OrmDecimal oldValue = this.discountMarkupPercent;
        this.discountMarkupPercent = discountMarkupPercent;
        notifyFieldChanged(FIELD_DISCOUNT_MARKUP_PERCENT, oldValue, discountMarkupPercent);
    }

    public boolean isRoundOff() {
        return roundOff;
    }

    public void setRoundOff(boolean roundOff) {
        boolean oldValue = this.roundOff;
        this.roundOff = roundOff;
        notifyFieldChanged(FIELD_ROUND_OFF, oldValue, roundOff);
    }

    public OrmDecimal getRoundingAccuracy() {
        return roundingAccuracy;
    }

    public void setRoundingAccuracy(OrmDecimal roundingAccuracy) {
        OrmDecimal oldValue = this.roundingAccuracy;
        this.roundingAccuracy = roundingAccuracy;
        notifyFieldChanged(FIELD_ROUNDING_ACCURACY, oldValue, roundingAccuracy);
    }

    public OrmDecimal getRoundingPsychological() {
        return roundingPsychological;
    }

    public void setRoundingPsychological(OrmDecimal roundingPsychological) {
        OrmDecimal oldValue = this.roundingPsychological;
        this.roundingPsychological = roundingPsychological;
        notifyFieldChanged(FIELD_ROUNDING_PSYCHOLOGICAL, oldValue, roundingPsychological);
    }

    public OrmRoundingOption getRoundingOption() {
        return roundingOption;
    }

    public void setRoundingOption(OrmRoundingOption roundingOption) {
        OrmRoundingOption oldValue = this.roundingOption;
        this.roundingOption = roundingOption;
        notifyFieldChanged(FIELD_ROUNDING_OPTION, oldValue, roundingOption);
    }

    public boolean isUseWhenSellingToCustomers() {
        return useWhenSellingToCustomers;
    }

    public void setUseWhenSellingToCustomers(boolean useWhenSellingToCustomers) {
        boolean oldValue = this.useWhenSellingToCustomers;
        this.useWhenSellingToCustomers = useWhenSellingToCustomers;
        notifyFieldChanged(FIELD_USE_WHEN_SELLING_TO_CUSTOMERS, oldValue, useWhenSellingToCustomers);
    }

    public boolean isUseWhenMakeBasedOn() {
        return useWhenMakeBasedOn;
    }

    public void setUseWhenMakeBasedOn(boolean useWhenMakeBasedOn) {
        boolean oldValue = this.useWhenMakeBasedOn;
        this.useWhenMakeBasedOn = useWhenMakeBasedOn;
        notifyFieldChanged(FIELD_USE_WHEN_MAKE_BASED_ON, oldValue, useWhenMakeBasedOn);
    }

    public OrmPriceTypeStatus getStatus() {
        return status;
    }

    public void setStatus(OrmPriceTypeStatus status) {
        OrmPriceTypeStatus oldValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    public boolean isPriceIncludeVat() {
        return priceIncludeVat;
    }

    public void setPriceIncludeVat(boolean priceIncludeVat) {
        boolean oldValue = this.priceIncludeVat;
        this.priceIncludeVat = priceIncludeVat;
        notifyFieldChanged(FIELD_PRICE_INCLUDE_VAT, oldValue, priceIncludeVat);
    }

    /**
     * The name comes from the platform context's resources on each call, so ElderenPlatform must
     * already be initialized. The text follows the current locale.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(
                R.string.catalog_price_type);
    }

    /**
     * Uses the same lookup as getCanonicalName, but reads the plural string resource.
     */
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(
                R.string.catalog_price_type_plural);
    }

}

/*
 * Maps one row of the product_price table through ORMLite as an information register. It holds a
 * price per product, feature, unit and price type, which are the four indexed dimensions. Currency
 * and price are resources: currency is an unindexed foreign reference, and price starts at
 * OrmCurrencyNumber.ZERO. Its owners are the price-setting document class and the product class.
 * Parcel reading and writing cover the base part and then the six fields in one fixed order, and
 * the setters report old and new values through notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Цены продукции.
 */
@DatabaseTable(daoClass = ProductPriceDao.class, tableName = "product_price")
@ModelConfig(owners = {
        OrmSettingPricesOfProducts.class,
        OrmProduct.class
})
public class OrmProductPrice extends OrmInformationRegister {

    // These are the keys passed to notifyFieldChanged. Their order here does not match the parcel
    // order; only the parcel order matters for serialization.
    public final static String
            FIELD_PRODUCT = "product",
            FIELD_FEATURE = "feature",
            FIELD_UNIT = "unit",
            FIELD_PRICE_TYPE = "price_type",
            FIELD_PRICE = "price",
            FIELD_CURRENCY = "currency";

    @Override
    public String getCanonicalName() {
        // Resolved on every call from string resources through the platform context.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_price);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_price_plural);
    }

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmProductUnit unit;

    // Price type is the fourth indexed dimension. A row's price applies to the combination of all
    // four dimensions.
    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmPriceType priceType;

    // Unlike the dimensions, this foreign reference has no index. foreignAutoRefresh still loads
    // the currency object along with the row.
    @DatabaseField(columnName = "currency", foreign = true, foreignAutoRefresh = true)
    @Property(resource = true)
    private OrmCurrency currency;

    // The ZERO default means a new row holds a price before setPrice is ever called.
    @DatabaseField(columnName = "price")
    @Property(resource = true)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    public OrmProductPrice() {
    }

    // Fields are read in write order: the base part, then product, feature, unit, price type and
    // currency, and finally price. Price uses readCurrency, which pairs with write(dest,
    // OrmCurrencyNumber).
    public OrmProductPrice(Parcel in) {
        super(in);
        product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
        feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
        unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        price = ParcelableHelper.readCurrency(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super.writeToParcel must stay first to line up with super(in). Any new field needs the
        // same slot in both methods.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, product, flags);
        ParcelableHelper.write(dest, feature, flags);
        ParcelableHelper.write(dest, unit, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, price);
    }

    // These methods satisfy the Parcelable contract. createFromParcel builds through the Parcel
    // constructor, and newArray only allocates the array.
    public static final Parcelable.Creator<OrmProductPrice> CREATOR = new Parcelable.Creator<OrmProductPrice>() {
        @Override
        public OrmProductPrice createFromParcel(Parcel in) {
            return new OrmProductPrice(in);
        }

        @Override
        public OrmProductPrice[] newArray(int size) {
            return new OrmProductPrice[size];
        }
    };

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        // Captured before the assignment so the notification can carry the previous reference.
        OrmProduct oldValue = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public void setFeature(OrmProductFeature feature) {
        OrmProductFeature oldValue = this.feature;
        this.feature = feature;
        notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    public void setUnit(OrmProductUnit unit) {
        OrmProductUnit oldValue = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, oldValue, unit);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber oldValue = this.price;
        // trim() is called on the argument, so a null price throws NullPointerException. The field
        // holds the result of trim(), not the argument itself.
        this.price = price.trim();
        // The notification reports price as it was passed in, while the field holds price.trim().
        notifyFieldChanged(FIELD_PRICE, oldValue, price);
    }

}

/*
 * Virtual model for choosing a product. It maps onto the same "product" table as OrmProduct, is
 * loaded through ProductSelectionItemDao, and adds a price plus in-stock and in-reserve quantities
 * to the inherited product fields. These extra values travel through a Parcel after the inherited
 * ones, and setting any of them raises a field-change notification under its FIELD_* column name.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Пункт выбора ТМЦ (Вирт.)
 */
@DatabaseTable(tableName = "product", daoClass = ProductSelectionItemDao.class)
@ModelConfig(virtual = true)
public class ProductSelectionItem
        extends OrmProduct {


    public static final String FIELD_PRICE = "price";
    public static final String FIELD_IN_STOCK = "in_stock";
    public static final String FIELD_IN_RESERVE = "in_reserve";

    /**
     * All three numbers start at ZERO rather than null, so a freshly built item reads as zero
     * price and zero quantities until the DAO or a setter fills them in.
     */
    @DatabaseField(columnName = FIELD_PRICE)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_IN_STOCK)
    private OrmDecimal inStock = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_IN_RESERVE)
    private OrmDecimal inReserve = OrmDecimal.ZERO;

    public static final Parcelable.Creator<ProductSelectionItem> CREATOR = new Parcelable.Creator<ProductSelectionItem>() {
        @Override
        public ProductSelectionItem createFromParcel(Parcel in) {
            return new ProductSelectionItem(in);
        }

        @Override
        public ProductSelectionItem[] newArray(int size) {
            return new ProductSelectionItem[size];
        }
    };

    public ProductSelectionItem() {
        super();
    }

    /**
     * Reads in exactly the order writeToParcel writes: inherited fields first, then price, inStock
     * and inReserve. Swapping any two reads would silently move values between fields.
     */
    public ProductSelectionItem(Parcel in) {
        super(in);

        price = ParcelableHelper.readCurrency(in);
        inStock = ParcelableHelper.readDecimal(in);
        inReserve = ParcelableHelper.readDecimal(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, price);
        ParcelableHelper.write(dest, inStock);
        ParcelableHelper.write(dest, inReserve);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    /**
     * Stores the trimmed form of the argument, and a null argument throws NullPointerException at
     * trim before the field changes. The notification carries the argument as passed, not the
     * stored trimmed value.
     */
    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber oldPrice = this.price;
        this.price = price.trim();
        notifyFieldChanged(FIELD_PRICE, oldPrice, price);
    }

    public OrmDecimal getInStock() {
        return inStock;
    }

    /**
     * Unlike setPrice, the quantity setters store the argument unchanged, so a null is accepted
     * here.
     */
    public void setInStock(OrmDecimal inStock) {
        OrmDecimal oldInStock = this.inStock;
        this.inStock = inStock;
        notifyFieldChanged(FIELD_IN_STOCK, oldInStock, inStock);
    }

    public OrmDecimal getInReserve() {
        return inReserve;
    }

    public void setInReserve(OrmDecimal inReserve) {
        OrmDecimal oldInReserve = this.inReserve;
        this.inReserve = inReserve;
        notifyFieldChanged(FIELD_IN_RESERVE, oldInReserve, inReserve);
    }

    /**
     * Display names come from Android string resources through the platform context, so the
     * ElderenPlatform instance must be set up before either name method is called.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance()
                .getContext()
                .getString(R.string.model_product_selection_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance()
                .getContext()
                .getString(R.string.model_product_selection_item_plural);
    }
}

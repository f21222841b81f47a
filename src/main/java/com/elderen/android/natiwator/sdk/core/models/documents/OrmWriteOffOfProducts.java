/*
 * Models a product write-off document stored with ORMLite in table write_off_of_products, holding
 * references to organization, price type, currency, warehouse and recount, plus a total amount and
 * a collection of product lines kept in a nested table. Both the document and its line class write
 * superclass state to an Android Parcel first, then each field in a fixed order that their Parcel
 * constructors read back in the same order. Setters capture the old value and pass it with the new
 * one to notifyFieldChanged under the matching column-name constant. The line collection is loaded
 * lazily through a DAO once the document has an id. Static helpers on the line class compute price
 * times quantity, sum or store those amounts, and pick the most recently updated line that matches
 * a product.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Списание продуктов.
 */
@DatabaseTable(tableName = "write_off_of_products", daoClass = WriteOffOfProductsDao.class)
public class OrmWriteOffOfProducts extends OrmDocument {

    /**
     * Parcelable entry point that delegates to the Parcel constructor, so any change to the field
     * order there must be mirrored in writeToParcel.
     */
    public final static transient Parcelable.Creator<OrmWriteOffOfProducts> CREATOR = new Parcelable.Creator<OrmWriteOffOfProducts>() {

        @Override
        public OrmWriteOffOfProducts createFromParcel(Parcel parcel) {
            return new OrmWriteOffOfProducts(parcel);
        }

        @Override
        public OrmWriteOffOfProducts[] newArray(int size) {
            return new OrmWriteOffOfProducts[size];
        }
    };

    /**
     * Each constant serves as both the ORMLite column name and the field name passed to
     * notifyFieldChanged, so renaming one changes the stored column and the reported field
     * together.
     */
    public final static String FIELD_ORGANIZATION = "organization";
    public final static String FIELD_PRICE_TYPE = "price_type";
    public final static String FIELD_CURRENCY = "currency";
    public final static String FIELD_WAREHOUSE = "warehouse";
    public final static String FIELD_AMOUNT = "amount";
    public final static String FIELD_RECOUNT_OF_PRODUCTS = "recount_of_products";

    /**
     * With foreignAutoRefresh, ORMLite loads the referenced organization row whenever this
     * document is read, not just its id.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = FIELD_RECOUNT_OF_PRODUCTS, foreign = true, foreignAutoRefresh = true)
    private OrmRecountOfProducts recountOfProducts;

    /**
     * Starts at ZERO so a new document has a non-null amount; the Parcel constructor replaces it
     * with whatever readCurrency returns.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    /**
     * Not an ORMLite column; it stays null until getProductItemList loads or creates it, or
     * setProductItemList assigns it.
     */
    @DatabaseRelation(persist = true, relationClass = OrmProductItem.class)
    private OrmCollection<OrmProductItem> productItemList;

    public OrmWriteOffOfProducts() {
        super();
    }

    /**
     * Reads superclass state first, then the fields in exactly the order writeToParcel writes
     * them; any mismatch shifts every later read. The list reader also receives this document.
     */
    public OrmWriteOffOfProducts(Parcel parcel) {
        super(parcel);
        this.organization = ParcelableHelper.readParcelable(parcel, OrmOrganization.class.getClassLoader());
        this.priceType = ParcelableHelper.readParcelable(parcel, OrmPriceType.class.getClassLoader());
        this.currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
        this.warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
        this.recountOfProducts = ParcelableHelper.readParcelable(parcel, OrmRecountOfProducts.class.getClassLoader());
        this.amount = ParcelableHelper.readCurrency(parcel);
        this.productItemList = ParcelableHelper.readParcelableList(parcel, OrmProductItem.class.getClassLoader(), this);
    }

    /**
     * Write order must stay identical to the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        ParcelableHelper.write(parcel, this.organization, flags);
        ParcelableHelper.write(parcel, this.priceType, flags);
        ParcelableHelper.write(parcel, this.currency, flags);
        ParcelableHelper.write(parcel, this.warehouse, flags);
        ParcelableHelper.write(parcel, this.recountOfProducts, flags);
        ParcelableHelper.write(parcel, this.amount);
        ParcelableHelper.write(parcel, this.productItemList, flags);
    }

    /**
     * Организация.
     */
    public OrmOrganization getOrganization() {
        return this.organization;
    }

    /**
     * The old value is captured before assignment so the change notification can carry both old
     * and new values.
     */
    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        this.notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    /**
     * Тип цен.
     */
    public OrmPriceType getPriceType() {
        return this.priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        this.notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    /**
     * Валюта.
     */
    public OrmCurrency getCurrency() {
        return this.currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        this.notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    /**
     * Склад.
     */
    public OrmWarehouse getWarehouse() {
        return this.warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        this.notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    /**
     * Пересчет товаров.
     */
    public OrmRecountOfProducts getRecountOfProducts() {
        return this.recountOfProducts;
    }

    public void setRecountOfProducts(OrmRecountOfProducts recountOfProducts) {
        OrmRecountOfProducts oldValue = this.recountOfProducts;
        this.recountOfProducts = recountOfProducts;
        this.notifyFieldChanged(FIELD_RECOUNT_OF_PRODUCTS, oldValue, recountOfProducts);
    }

    /**
     * Сумма.
     */
    public OrmCurrencyNumber getAmount() {
        return this.amount;
    }

    /**
     * Stores amount.trim() but notifies with the argument as passed; a null argument throws
     * NullPointerException from trim() before anything is assigned.
     */
    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount.trim();
        this.notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    /**
     * Коллекция строк.
     */
    public OrmCollection<OrmProductItem> getProductItemList() {
        // Loads lines only for a document that has an id and no cached list, querying the item DAO
        // for rows belonging to this document. On SQLException it prints the trace and returns a
        // fresh empty collection without caching it, so the next call tries the query again.
        if (this.productItemList == null && this.getId() != null) {
            try {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmProductItem.class);
                this.productItemList = new OrmCollection<OrmProductItem>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
                return new OrmCollection<OrmProductItem>();
            }
        }
        // An unsaved document gets an empty collection that is cached, so lines added through the
        // returned object stay on this document. Once cached, it is not reloaded even if an id is
        // assigned later.
        if (this.productItemList == null) {
            this.productItemList = new OrmCollection<OrmProductItem>();
        }
        return this.productItemList;
    }

    /**
     * Replaces the cached collection outright; passing null makes the next getProductItemList call
     * reload from the database, or create an empty collection if there is still no id.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    /**
     * The display name comes from Android string resources through the platform context, so it
     * follows the device locale.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_write_off_of_products);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_write_off_of_products_plural);
    }

    /**
     * One row per product line of a write-off document, with its own table and DAO.
     */
    @DatabaseTable(tableName = "write_off_of_products.product_item", daoClass = WriteOffOfProductsProductItemDao.class)
    public static class OrmProductItem extends OrmDocumentItem {

        public final static transient Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {

            @Override
            public OrmProductItem createFromParcel(Parcel parcel) {
                return new OrmProductItem(parcel);
            }

            @Override
            public OrmProductItem[] newArray(int size) {
                return new OrmProductItem[size];
            }
        };

        public final static String FIELD_PRODUCT = "product";
        public final static String FIELD_FEATURE = "feature";
        public final static String FIELD_UNIT = "unit";
        public final static String FIELD_SERIES = "series";
        public final static String FIELD_SERIAL_NUMBER = "serial_number";
        public final static String FIELD_PRICE = "price";
        public final static String FIELD_QUANTITY = "quantity";
        public final static String FIELD_AMOUNT = "amount";

        /**
         * Product and series are indexed columns, unlike feature, unit and serial number.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;

        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;

        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
        private OrmSerialNumber serialNumber;

        /**
         * Price, quantity and amount all default to zero so a new line has non-null values for
         * arithmetic.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal quantity = OrmDecimal.ZERO;

        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        public OrmProductItem() {
            super();
        }

        /**
         * Mirrors writeToParcel: superclass state, five references, then price, quantity and
         * amount as currency, decimal and currency.
         */
        public OrmProductItem(Parcel parcel) {
            super(parcel);
            this.product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(parcel, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
            this.series = ParcelableHelper.readParcelable(parcel, OrmProductSeries.class.getClassLoader());
            this.serialNumber = ParcelableHelper.readParcelable(parcel, OrmSerialNumber.class.getClassLoader());
            this.price = ParcelableHelper.readCurrency(parcel);
            this.quantity = ParcelableHelper.readDecimal(parcel);
            this.amount = ParcelableHelper.readCurrency(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            ParcelableHelper.write(parcel, this.product, flags);
            ParcelableHelper.write(parcel, this.feature, flags);
            ParcelableHelper.write(parcel, this.unit, flags);
            ParcelableHelper.write(parcel, this.series, flags);
            ParcelableHelper.write(parcel, this.serialNumber, flags);
            ParcelableHelper.write(parcel, this.price);
            ParcelableHelper.write(parcel, this.quantity);
            ParcelableHelper.write(parcel, this.amount);
        }

        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> toCollection) {
            OrmCurrencyNumber totalAmount = OrmCurrencyNumber.ZERO;
            if (toCollection != null && !toCollection.isEmpty()) {
                for (OrmProductItem item : toCollection) {
                    totalAmount = totalAmount.add(fetchAmount(item));
                }
            }
            return totalAmount;
        }

        /**
         * Recomputes from price and quantity, ignoring the line's stored amount; a null item
         * throws NullPointerException.
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem item) {
            return item.getPrice().multiply(item.getQuantity());
        }

        /**
         * Unlike fetchAmount, this does not check its argument, so a null list throws
         * NullPointerException.
         */
        public static void updateProductItemAmount(List<OrmProductItem> toCollection) {
            for (OrmProductItem item : toCollection) {
                updateProductItemAmount(item);
            }
        }

        /**
         * Goes through setAmount, so the value is trimmed and a FIELD_AMOUNT change is reported
         * for the line.
         */
        public static void updateProductItemAmount(OrmProductItem item) {
            item.setAmount(fetchAmount(item));
        }

        /**
         * Delegates with a null serial number, which only affects matching when the product uses
         * serial numbers.
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> toCollection, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
            if (toCollection != null && !toCollection.isEmpty()) {
                return findProductItem(toCollection, product, feature, unit, null);
            }
            return null;
        }

        /**
         * Scans the collection's update map, whose keys are lines and whose values are their
         * update times. A line matches when its product has the same hashCode as the requested
         * product. The feature is compared only when both sides are non-null, so a missing feature
         * on either side matches any feature. The serial number is compared only if the product
         * uses serial numbers. Unit is never compared. Among matches, the one with the latest
         * update time wins.
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> toCollection, OrmProduct product,
                                                     OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            if (toCollection != null && !toCollection.isEmpty()) {
                OrmProductItem result = null;
                DateTime resultUpdateAt = null;
                for (Map.Entry<OrmWriteOffOfProducts.OrmProductItem, DateTime> entry : toCollection.getUpdateMap().entrySet()) {
                    OrmProductItem key = entry.getKey();
                    DateTime value = entry.getValue();
                    // Entries with no line or a line without a product are skipped rather than
                    // matched.
                    if (key != null && key.getProduct() != null) {
                        boolean isThis = true;
                        // Products are compared by hashCode rather than equals, and a null product
                        // argument throws NullPointerException once any line with a product is
                        // reached.
                        isThis = isThis && product.hashCode() == key.getProduct().hashCode();
                        if (isThis && feature != null && key.getFeature() != null) {
                            isThis = feature.hashCode() == key.getFeature().hashCode();
                        }
                        if (isThis && product.isUseSerialNumbers()) {
                            // Guava Objects.hashCode accepts null, so a null serial number on one
                            // or both sides still produces a comparable hash.
                            isThis = Objects.hashCode(serialNumber) == Objects.hashCode(key.getSerialNumber());
                        }
                        if (isThis) {
                            // The strict isAfter keeps the first match seen when two matches share
                            // the same time. Example: two lines for the same product with earlier
                            // and later update times return the later one regardless of iteration
                            // order.
                            if (resultUpdateAt == null || value.isAfter(resultUpdateAt)) {
                                result = key;
                                resultUpdateAt = value;
                            }
                        }
                    }
                }
                return result;
            }
            return null;
        }

        public OrmProduct getProduct() {
            return this.product;
        }

        public void setProduct(OrmProduct product) {
            OrmProduct oldValue = this.product;
            this.product = product;
            this.notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        public OrmProductFeature getFeature() {
            return this.feature;
        }

        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature oldValue = this.feature;
            this.feature = feature;
            this.notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        public OrmProductUnit getUnit() {
            return this.unit;
        }

        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit oldValue = this.unit;
            this.unit = unit;
            this.notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        public OrmProductSeries getSeries() {
            return this.series;
        }

        public void setSeries(OrmProductSeries series) {
            OrmProductSeries oldValue = this.series;
            this.series = series;
            this.notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public OrmSerialNumber getSerialNumber() {
            return this.serialNumber;
        }

        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber oldValue = this.serialNumber;
            this.serialNumber = serialNumber;
            this.notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
        }

        public OrmCurrencyNumber getPrice() {
            return this.price;
        }

        /**
         * Unlike the amount setters, the notification here carries the trimmed value that was
         * actually stored.
         */
        public void setPrice(OrmCurrencyNumber price) {
            OrmCurrencyNumber oldValue = this.price;
            this.price = price.trim();
            this.notifyFieldChanged(FIELD_PRICE, oldValue, this.price);
        }

        public OrmDecimal getQuantity() {
            return this.quantity;
        }

        /**
         * Quantity is stored and reported as given, with no trimming and no recomputation of
         * amount; call updateProductItemAmount afterwards to keep amount consistent.
         */
        public void setQuantity(OrmDecimal quantity) {
            OrmDecimal oldValue = this.quantity;
            this.quantity = quantity;
            this.notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
        }

        public OrmCurrencyNumber getAmount() {
            return this.amount;
        }

        /**
         * Stores the trimmed amount but notifies with the untrimmed argument, matching the
         * document-level setAmount.
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            this.notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        /**
         * Builds the product text, using an empty string for a missing product, followed by ", "
         * and the feature only when a feature is set; unit, quantity and amounts are not included.
         */
        @Override
        public String toString() {
            String result = "";
            result = result + StringHelper.toString(this.getProduct(), "");
            if (this.feature != null) {
                result = result + ", ";
                result = result + StringHelper.toString(this.feature);
            }
            return result;
        }

        /**
         * The line display name also comes from string resources through the platform context.
         */
        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_write_off_of_products_product_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_write_off_of_products_product_item_plural);
        }
    }
}

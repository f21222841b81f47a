/*
 * Models an incoming-goods posting document stored through ORMLite in the posting_of_products
 * table, with its line items in a nested class stored in their own table. The document references
 * an organization, price type, currency, warehouse and recount document, and holds a total amount.
 * The setters for these fields swap the value and pass the old and new values to
 * notifyFieldChanged under the same name used for the column. Line items are loaded lazily from
 * their DAO the first time a saved document's list is requested. Both classes are Parcelable, and
 * static helpers on the line class compute price-times-quantity amounts and find an existing line
 * to reuse.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsProductItemDao;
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
 * Приходная накладная
 */
@DatabaseTable(daoClass = PostingOfProductsDao.class, tableName = "posting_of_products")
public class OrmPostingOfProducts extends OrmDocument {
    /**
     * These strings serve both as ORMLite column names in the annotations below and as the field
     * names the setters pass to notifyFieldChanged.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_RECOUNT_OF_PRODUCTS = "recount_of_products";
    public static final String FIELD_AMOUNT = "amount";

    /**
     * Организация
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;
    /**
     * Тип цен
     */
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;
    /**
     * Валюта
     */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;
    /**
     * Склад
     */
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;
    /**
     * Пересчет товаров
     */
    @DatabaseField(columnName = FIELD_RECOUNT_OF_PRODUCTS, foreign = true, foreignAutoRefresh = true)
    private OrmRecountOfProducts recountOfProducts;
    /**
     * Сумма
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    /**
     * Табличная часть
     */
    @DatabaseRelation(relationClass = OrmProductItem.class, persist = true)
    private OrmCollection<OrmProductItem> productItemList;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the table; fields keep their
     * initial values, so amount starts at ZERO and references at null.
     */
    public OrmPostingOfProducts() {
    }

    /**
     * Rebuilds a document from a Parcel: base-class state first, then the fields in exactly the
     * order writeToParcel writes them, so reordering either side shifts and corrupts every later
     * value.
     */
    public OrmPostingOfProducts(Parcel in) {
        super(in);

        organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(in, OrmWarehouse.class.getClassLoader());
        recountOfProducts = ParcelableHelper.readParcelable(in, OrmRecountOfProducts.class.getClassLoader());

        amount = ParcelableHelper.readCurrency(in);

        // Whatever the helper returns becomes the cached list, so getProductItemList will not
        // query the database for an unparcelled document unless this is null.
        productItemList = ParcelableHelper.readParcelableList(in, OrmProductItem.class.getClassLoader(), this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base data is written first to match the super(in) call that starts the Parcel
        // constructor.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, recountOfProducts, flags);

        // The amount uses the currency overload and is read back with readCurrency; it sits
        // between the references and the item list on both sides.
        ParcelableHelper.write(dest, amount);

        // The item list goes last, matching its position as the final read in the Parcel
        // constructor.
        ParcelableHelper.write(dest, productItemList, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        // The old reference is kept before overwriting so the notification carries both values;
        // the other reference setters follow the same steps.
        OrmOrganization previousOrganization = this.organization;
        this.organization = organization;

        notifyFieldChanged(FIELD_ORGANIZATION, previousOrganization, organization);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType previousPriceType = this.priceType;
        this.priceType = priceType;

        notifyFieldChanged(FIELD_PRICE_TYPE, previousPriceType, priceType);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency previousCurrency = this.currency;
        this.currency = currency;

        notifyFieldChanged(FIELD_CURRENCY, previousCurrency, currency);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse previousWarehouse = this.warehouse;
        this.warehouse = warehouse;

        notifyFieldChanged(FIELD_WAREHOUSE, previousWarehouse, warehouse);
    }

    public OrmRecountOfProducts getRecountOfProducts() {
        return recountOfProducts;
    }

    public void setRecountOfProducts(OrmRecountOfProducts recountOfProducts) {
        OrmRecountOfProducts previousRecountOfProducts = this.recountOfProducts;
        this.recountOfProducts = recountOfProducts;

        notifyFieldChanged(FIELD_RECOUNT_OF_PRODUCTS, previousRecountOfProducts, recountOfProducts);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber previousAmount = this.amount;
        // The field keeps the trimmed value, while the notification below carries the argument as
        // passed; a null argument throws NullPointerException from trim().
        this.amount = amount.trim();

        notifyFieldChanged(FIELD_AMOUNT, previousAmount, amount);
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        // Only a document with an id queries the DAO for its items; the result is cached in the
        // field, so later calls skip the database.
        if (productItemList == null && getId() != null) {
            try {
                DocumentItemDao<OrmPostingOfProducts, OrmProductItem> dao =
                                ProjectHelper.instance().getDao(OrmProductItem.class);

                productItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                // On SQLException the trace is printed and a fresh empty collection is returned
                // without being stored, so the next call runs the query again.
                e.printStackTrace();
                return new OrmCollection<>();
            }
        }
        // Reached for a document without an id; the empty collection is cached, so once it is set,
        // later calls return it and never query the DAO, even after an id is assigned.
        if (productItemList == null) {
            productItemList = new OrmCollection<>();
        }
        return productItemList;
    }

    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        // Replaces the list without a change notification; passing null lets the next
        // getProductItemList call load from the database again when the document has an id.
        this.productItemList = productItemList;
    }

    @Override
    public String getCanonicalName() {
        // The display name comes from the platform context's string resources, so it follows the
        // resource configuration in effect.
        return ElderenPlatform.instance().getContext().getString(R.string.document_posting_of_products);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_posting_of_products_plural);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final transient Parcelable.Creator<OrmPostingOfProducts> CREATOR =
            new Parcelable.Creator<OrmPostingOfProducts>() {
                @Override
                public OrmPostingOfProducts createFromParcel(Parcel in) {
                    return new OrmPostingOfProducts(in);
                }

                @Override
                public OrmPostingOfProducts[] newArray(int size) {
                    return new OrmPostingOfProducts[size];
                }
            };

//------------------------------------------------------------------------------------------------
//    Inner class
//------------------------------------------------------------------------------------------------

    /**
     * Строка табличной части приходной накладной
     */
    @DatabaseTable(daoClass = PostingOfProductsProductItemDao.class, tableName = "posting_of_products.product_item")
    public static class OrmProductItem extends OrmDocumentItem {
        /**
         * Column names for line rows, also used as the field names in the line setters' change
         * notifications.
         */
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_PRICE = "price";
        public static final String FIELD_QUANTITY = "quantity";
        public static final String FIELD_AMOUNT = "amount";

        /**
         * Номенклатура
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;
        /**
         * Характеристика
         */
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;
        /**
         * Единица измерения
         */
        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;
        /**
         * Серии номенклатуры
         */
        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;
        /**
         * Серийные номера
         */
        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
        private OrmSerialNumber serialNumber;
        /**
         * Цена
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
        /**
         * Количество
         */
        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal quantity = OrmDecimal.ZERO;
        /**
         * Сумма
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /**
         * ORMLite no-argument constructor; price, quantity and amount start at their ZERO
         * constants.
         */
        public OrmProductItem() {
        }

        public OrmProductItem(Parcel in) {
            // Reads base item state, then five references and three numbers in the same order
            // writeToParcel uses below.
            super(in);

            product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
            serialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());

            // Price and amount are read with readCurrency and quantity with readDecimal, matching
            // how each is written.
            price = ParcelableHelper.readCurrency(in);
            quantity = ParcelableHelper.readDecimal(in);
            amount = ParcelableHelper.readCurrency(in);
        }

        /**
         * Вычисляет сумму всех строк
         *
         * @param productItemList Строки
         * @return Сумма всех строк
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> productItemList) {
            // Null and empty lists both give ZERO rather than throwing.
            if (productItemList == null || productItemList.isEmpty()) {
                return OrmCurrencyNumber.ZERO;
            }

            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : productItemList) {
                // Each line's price times quantity is recomputed, so stored line amounts are
                // ignored; e.g. lines of 12.50 × 3 and 5.00 × 2 give 37.50 + 10.00 = 47.50. A null
                // element throws NullPointerException in the single-line overload.
                amount = amount.add(fetchAmount(item));
            }
            return amount;
        }

        /**
         * Вычисляет сумму и возвращает ее
         *
         * @param productItem Строка накладной
         * @return Сумма
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem productItem) {
            // Price times quantity, without reading or changing the line's stored amount; price
            // 12.50 and quantity 3 give 37.50.
            return productItem.getPrice()
                    .multiply(productItem.getQuantity());
        }

        /**
         * Обновляет сумму
         *
         * @param productItemList Строки накладной
         */
        public static void updateProductItemAmount(List<OrmProductItem> productItemList) {
            // The list must be non-null; each line's stored amount is replaced with its recomputed
            // value, which sends one FIELD_AMOUNT notification per line.
            for (OrmProductItem productItem : productItemList) {
                updateProductItemAmount(productItem);
            }
        }

        /**
         * Обновляет сумму
         *
         * @param productItem Строка накладной
         */
        public static void updateProductItemAmount(OrmProductItem productItem) {
            // Stores through setAmount, so the value is trimmed and a change notification is sent.
            productItem.setAmount(fetchAmount(productItem));
        }

        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList,
                                                     OrmProduct product,
                                                     OrmProductFeature feature,
                                                     OrmProductUnit unit) {
            if (productItemList == null || productItemList.isEmpty()) {
                return null;
            }
            // Delegates with a null serial number, so for products that use serial numbers a line
            // matches only when its serial number's Objects.hashCode equals that of null, which is
            // 0.
            return findProductItem(productItemList, product, feature, unit, null);
        }

        /**
         * Ищет последнюю обновленную строку с той же номенклатурой, характеристикой
         * и, при учете серийных номеров, тем же серийным номером
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList,
                                                     OrmProduct product,
                                                     OrmProductFeature feature,
                                                     OrmProductUnit unit,
                                                     OrmSerialNumber serialNumber) {
            if (productItemList == null || productItemList.isEmpty()) {
                return null;
            }

            // Null acts as the marker for no match found yet and is compared by reference in the
            // selection test below.
            DateTime DEFAULT_DATE = null;

            OrmProductItem foundProductItem = null;
            DateTime foundUpdateDateTime = DEFAULT_DATE;

            // Candidates come from the collection's map of item to last update time, not from list
            // order, so only items present in that map can be returned.
            Map<OrmProductItem, DateTime> updateMap
                    = productItemList.getUpdateMap();
            for (Map.Entry<OrmProductItem, DateTime> entry : updateMap.entrySet()) {
                OrmProductItem currentProductItem = entry.getKey();
                DateTime currentUpdateDateTime = entry.getValue();

                // Lines without a product can never match and are skipped before any comparison.
                if (currentProductItem == null || currentProductItem.getProduct() == null) {
                    continue;
                }

                boolean matches = true;

                // Products are compared by hashCode alone; a null product argument throws
                // NullPointerException as soon as any line with a product is reached.
                matches &= product.hashCode() == currentProductItem.getProduct().hashCode();

                // The feature is compared only when both sides have one, so a null feature on
                // either side matches anything; searching with feature F can return a line whose
                // feature is null.
                if (matches && feature != null && currentProductItem.getFeature() != null) {
                    matches &= feature.hashCode() == currentProductItem.getFeature().hashCode();
                }

                // Serial numbers are checked only for products that use them; Objects.hashCode
                // gives 0 for null, so two missing serial numbers compare equal.
                if (matches && product.isUseSerialNumbers()) {
                    matches &= Objects.hashCode(serialNumber) == Objects.hashCode(currentProductItem.getSerialNumber());
                }
                // The first match is taken unconditionally and later matches only if strictly
                // newer; with matches updated at 10:00 and 10:05 the 10:05 line wins, and on equal
                // times the one met first in map iteration stays.
                if (matches && (foundUpdateDateTime == DEFAULT_DATE || currentUpdateDateTime.isAfter(foundUpdateDateTime))) {
                    foundProductItem = currentProductItem;
                    foundUpdateDateTime = currentUpdateDateTime;
                }
            }

            // Null when no line matched.
            return foundProductItem;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes base data, references, then price, quantity and amount, the order the Parcel
            // constructor reads.
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, serialNumber, flags);

            ParcelableHelper.write(dest, price);
            ParcelableHelper.write(dest, quantity);
            ParcelableHelper.write(dest, amount);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
            OrmProduct previousProduct = this.product;
            this.product = product;

            notifyFieldChanged(FIELD_PRODUCT, previousProduct, product);
        }

        public OrmProductFeature getFeature() {
            return feature;
        }

        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature previousFeature = this.feature;
            this.feature = feature;

            notifyFieldChanged(FIELD_FEATURE, previousFeature, feature);
        }

        public OrmProductUnit getUnit() {
            return unit;
        }

        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit previousUnit = this.unit;
            this.unit = unit;

            notifyFieldChanged(FIELD_UNIT, previousUnit, unit);
        }

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(OrmProductSeries series) {
            OrmProductSeries previousSeries = this.series;
            this.series = series;

            notifyFieldChanged(FIELD_SERIES, previousSeries, series);
        }

        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber previousSerialNumber = this.serialNumber;
            this.serialNumber = serialNumber;

            notifyFieldChanged(FIELD_SERIAL_NUMBER, previousSerialNumber, serialNumber);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        public void setPrice(OrmCurrencyNumber price) {
            OrmCurrencyNumber previousPrice = this.price;
            // Unlike the amount setters, both the field and the notification use the trimmed
            // value; a null price throws NullPointerException.
            this.price = price.trim();
            notifyFieldChanged(FIELD_PRICE, previousPrice, this.price);
        }

        public OrmDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(OrmDecimal quantity) {
            OrmDecimal previousQuantity = this.quantity;
            // Quantity is stored as passed, with no trimming.
            this.quantity = quantity;

            notifyFieldChanged(FIELD_QUANTITY, previousQuantity, quantity);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber previousAmount = this.amount;
            // Same as the document's amount setter: the field is trimmed, the notification gets
            // the argument as passed.
            this.amount = amount.trim();

            notifyFieldChanged(FIELD_AMOUNT, previousAmount, amount);
        }

        @Override
        public String toString() {
            // Starts with the product's text via StringHelper, and appends ", " and the feature's
            // text only when a feature is set.
            String result = StringHelper.toString(getProduct(), "");
            if (feature != null) {
                result += ", ";
                result += StringHelper.toString(feature);
                return result;
            }
            return result;
        }

        @Override
        public String getCanonicalName() {
            // Display names come from string resources through the platform context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_posting_of_products_product_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_posting_of_products_product_item_plural);
        }

        /**
         * Android uses this CREATOR to rebuild line items from a Parcel, including those inside a
         * parcelled document's item list.
         */
        public static final transient Parcelable.Creator<OrmProductItem> CREATOR =
                new Parcelable.Creator<OrmProductItem>() {
                    @Override
                    public OrmProductItem createFromParcel(Parcel in) {
                        return new OrmProductItem(in);
                    }

                    @Override
                    public OrmProductItem[] newArray(int size) {
                        return new OrmProductItem[size];
                    }
                };
    }
}

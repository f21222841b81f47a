package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsPriceTypeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Настройка цен номенклатуры
 */
@DatabaseTable(daoClass = SettingPricesOfProductsDao.class, tableName = "setting_prices_of_products")
public class OrmSettingPricesOfProducts extends OrmDocument {
    public static final String FIELD_ORGANIZATION      = "organization";

    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;
    @DatabaseRelation(relationClass = OrmProductItem.class, persist = true)
    private OrmCollection<OrmProductItem> productItemList;
    @DatabaseRelation(relationClass = OrmPriceTypeItem.class, persist = true)
    private OrmCollection<OrmPriceTypeItem> priceTypeItemList;

    /**
     * Создает новый объект Настройка цен номенклатуры
     */
    public OrmSettingPricesOfProducts() {
        super();
    }

    /**
     * Создает новый объект Настройка цен номенклатуры
     * для его создания из переданной в конструктор parcel посылки
     *
     * @param in parcel посылка (в которой хранится сериализованное
     *           состояние каких-либо данных)
     */
    public OrmSettingPricesOfProducts(Parcel in) {
        super(in);

        // These reads must stay in the same order as the writes in writeToParcel, after super(in).
        // Otherwise the fields read the wrong bytes from the parcel.
        this.organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        this.productItemList = ParcelableHelper.readParcelableList(in, OrmProductItem.class.getClassLoader(), this);
        this.priceTypeItemList = ParcelableHelper.readParcelableList(in, OrmPriceTypeItem.class.getClassLoader(), this);
    }

    /**
     * Упаковывает этот объект Настройка цен номенклатуры в
     * {@link Parcel}.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The write order here must match the read order in the Parcel constructor: organization,
        // then product rows, then price type rows.
        ParcelableHelper.write(dest, this.organization, flags);
        ParcelableHelper.write(dest, this.productItemList, flags);
        ParcelableHelper.write(dest, this.priceTypeItemList, flags);
    }

    /**
     * Организация
     */
    public OrmOrganization getOrganization() {
        return organization;
    }
    public void setOrganization(OrmOrganization organization) {
        // The old value is captured before assignment so listeners receive both the previous and
        // the new organization.
        final OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    /**
     * Табличная часть номенклатуры
     */
    public OrmCollection<OrmProductItem> getProductItemList() {
        // The rows are loaded lazily, and only for a document that already has an id. An unsaved
        // document has no rows to query. Once the field is set, later calls return the cached
        // collection without querying again.
        if (productItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmProductItem.class);
                productItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                // A failed query is only logged. An empty collection is returned without being
                // cached, so callers see no rows rather than an exception and the next call retries.
                e.printStackTrace();
                return new OrmCollection<>();
            }
        }
        // This guarantees the getter never returns null for an unsaved document.
        if (productItemList == null) {
            productItemList = new OrmCollection<>();
        }
        return productItemList;
    }
    /**
     * No change notification is sent, unlike the field setters. Setting null makes the next getter
     * call reload from the database, or create an empty collection if the document has no id.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    /**
     * Табличная часть видов цен
     */
    public OrmCollection<OrmPriceTypeItem> getPriceTypeItemList() {
        // Same lazy loading as the product rows: the query runs only for a saved document, and
        // only while the field is still null.
        if (priceTypeItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPriceTypeItem.class);
                priceTypeItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
                return new OrmCollection<>();
            }
        }
        // The getter never returns null, even after a failed query.
        if (priceTypeItemList == null) {
            priceTypeItemList = new OrmCollection<>();
        }
        return priceTypeItemList;
    }
    /**
     * No change notification is sent. Passing null causes a reload on the next getter call.
     */
    public void setPriceTypeItemList(OrmCollection<OrmPriceTypeItem> priceTypeItemList) {
        this.priceTypeItemList = priceTypeItemList;
    }

    /**
     * Название сущности
     *
     * @return Название сущности
     */
    @Override
    public String getCanonicalName() {
        // The name comes from the platform context's string resources, so it follows the device
        // locale.
        return ElderenPlatform.instance().getContext().getString(R.string.document_setting_prices_of_products);
    }

    /**
     * Название сущности во множественном числе
     *
     * @return Название сущности во множественном числе
     */
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_setting_prices_of_products_plural);
    }

    /**
     * Android needs this CREATOR to rebuild the document from a Parcel. It delegates to the Parcel
     * constructor.
     */
    public static final transient Parcelable.Creator<OrmSettingPricesOfProducts> CREATOR = new Parcelable.Creator<OrmSettingPricesOfProducts>() {
        @Override
        public OrmSettingPricesOfProducts createFromParcel(Parcel source) {
            return new OrmSettingPricesOfProducts(source);
        }

        @Override
        public OrmSettingPricesOfProducts[] newArray(int size) {
            return new OrmSettingPricesOfProducts[size];
        }
    };

    /**
     * Табличная часть номенклатуры
     */
    @DatabaseTable(daoClass = SettingPricesOfProductsProductItemDao.class, tableName = "setting_prices_of_products.product_item")
    public static class OrmProductItem extends OrmDocumentItem {
        public static final String FIELD_PRODUCT            = "product";
        public static final String FIELD_FEATURE            = "feature";
        public static final String FIELD_UNIT               = "unit";
        public static final String FIELD_PRICE_TYPE         = "price_type";
        public static final String FIELD_PRICE                  = "price";
        public static final String FIELD_PRICE_CHANGED_MANUALLY = "price_changed_manually";

        /**
         * The product column is indexed because rows are looked up by product.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;
        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;
        @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;
        /**
         * The price starts at ZERO, so a new row never holds a null price unless setPrice(null) is
         * called.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_PRICE_CHANGED_MANUALLY)
        private boolean priceChangedManually = false;

        /**
         * Создает новый объект Табличная часть номенклатуры
         */
        public OrmProductItem() {
            super();
        }

        /**
         * Создает новый объект Табличная часть номенклатуры
         * для его создания из переданной в конструктор parcel посылки
         *
         * @param in parcel посылка (в которой хранится сериализованное
         *           состояние каких-либо данных)
         */
        public OrmProductItem(Parcel in) {
            super(in);

            // The read order must match writeToParcel: product, feature, unit, price type, price,
            // then the manual-change flag.
            this.product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            this.priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
            this.price = ParcelableHelper.readCurrency(in);
            this.priceChangedManually = ParcelableHelper.readBoolean(in);
        }

        /**
         * Упаковывает этот объект Табличная часть номенклатуры в
         * {@link Parcel}.
         *
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written.
         *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // The order must match the Parcel constructor. Adding a field means appending it to
            // both methods at the same position.
            ParcelableHelper.write(dest, this.product, flags);
            ParcelableHelper.write(dest, this.feature, flags);
            ParcelableHelper.write(dest, this.unit, flags);
            ParcelableHelper.write(dest, this.priceType, flags);
            ParcelableHelper.write(dest, this.price);
            ParcelableHelper.write(dest, this.priceChangedManually);
        }

        /**
         * Номенклатура
         */
        public OrmProduct getProduct() {
            return product;
        }
        public void setProduct(OrmProduct product) {
            final OrmProduct oldValue = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        /**
         * Характеристика
         */
        public OrmProductFeature getFeature() {
            return feature;
        }
        public void setFeature(OrmProductFeature feature) {
            final OrmProductFeature oldValue = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        /**
         * Единица
         */
        public OrmProductUnit getUnit() {
            return unit;
        }
        public void setUnit(OrmProductUnit unit) {
            final OrmProductUnit oldValue = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        /**
         * Вид цены
         */
        public OrmPriceType getPriceType() {
            return priceType;
        }
        public void setPriceType(OrmPriceType priceType) {
            final OrmPriceType oldValue = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
        }

        /**
         * Цена
         */
        public OrmCurrencyNumber getPrice() {
            return price;
        }
        public void setPrice(OrmCurrencyNumber price) {
            final OrmCurrencyNumber oldValue = this.price;
            // The trimmed price is stored, and it is also the value passed to listeners. Null is
            // kept as null rather than being reset to ZERO.
            this.price = price != null ? price.trim() : null;
            notifyFieldChanged(FIELD_PRICE, oldValue, this.price);
        }

        /**
         * Цена изменена вручную
         */
        public boolean isPriceChangedManually() {
            return priceChangedManually;
        }
        public void setPriceChangedManually(boolean priceChangedManually) {
            final boolean oldValue = this.priceChangedManually;
            this.priceChangedManually = priceChangedManually;
            notifyFieldChanged(FIELD_PRICE_CHANGED_MANUALLY, oldValue, priceChangedManually);
        }

        /**
         * Возвращает строковое представление этого объекта:
         * номенклатура, характеристика и вид цены через запятую.
         *
         * @return Строковое представление этого объекта
         */
        @Override
        public String toString() {
            // A row without a product starts as an empty string. The result is "product, feature,
            // price type", and each optional part is added only when present. A row with only a
            // product and a price type gives "product, price type".
            String result = StringHelper.toString(product, "");
            if (feature != null) {
                result += ", " + StringHelper.toString(feature);
            }
            if (priceType != null) {
                result += ", " + StringHelper.toString(priceType);
            }
            return result;
        }

        /**
         * Название сущности
         *
         * @return Название сущности
         */
        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_setting_prices_of_products_product_item);
        }

        /**
         * Название сущности во множественном числе
         *
         * @return Название сущности во множественном числе
         */
        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_setting_prices_of_products_product_item_plural);
        }

        /**
         * The CREATOR rebuilds a product row through the Parcel constructor, which keeps the same
         * field order as writeToParcel.
         */
        public static final transient Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {
            @Override
            public OrmProductItem createFromParcel(Parcel source) {
                return new OrmProductItem(source);
            }

            @Override
            public OrmProductItem[] newArray(int size) {
                return new OrmProductItem[size];
            }
        };

        /**
         * Поиск последней актуальной строки в коллекции по номенклатуре и характеристике
         *
         * @param productItemList Коллекция, в которой производится поиск <br /> e.g.: {@link OrmSettingPricesOfProducts#getProductItemList()}
         * @param product         Номенклатура
         * @param feature         Характеристика
         * @param unit            Единица номенклатуры (при сравнении не учитывается)
         * @return Найденная строка в коллекции
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
            // This overload ignores the price type, so it returns the latest row for the product
            // and feature across all price types.
            if (productItemList == null || productItemList.isEmpty()) return null;

            return findProductItem(productItemList, product, feature, unit, null);
        }

        /**
         * Поиск последней актуальной цены в коллекции по тройке номенклатура-характеристика-вид цены
         *
         * @param productItemList Коллекция, в которой производится поиск <br /> e.g.: {@link OrmSettingPricesOfProducts#getProductItemList()}
         * @param product         Номенклатура
         * @param feature         Характеристика
         * @param unit            Единица номенклатуры (при сравнении не учитывается)
         * @param priceType       Вид цены
         * @return Найденная строка в коллекции
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmPriceType priceType) {
            // A null or empty collection gives null without touching the arguments.
            if (productItemList == null || productItemList.isEmpty()) return null;

            OrmProductItem result = null;
            DateTime maxTime = null;
            // The winner is the matching row with the latest time in the collection's update map,
            // not the last row in list order. The unit argument is never compared.
            for (Map.Entry<OrmProductItem, DateTime> productItemEntry : productItemList.getUpdateMap().entrySet()) {
                final OrmProductItem productItem = productItemEntry.getKey();
                final DateTime time = productItemEntry.getValue();
                if (productItem != null && productItem.getProduct() != null) {
                    // Rows are matched by hashCode, not equals, so two different products with the
                    // same hash are treated as the same product. The product argument is
                    // dereferenced here, so it must not be null.
                    boolean dataMatched = product.hashCode() == productItem.getProduct().hashCode();
                    // A feature is compared only when both the argument and the row have one. A
                    // row without a feature matches any requested feature, and a null feature
                    // argument matches rows with any feature.
                    if (dataMatched && feature != null && productItem.getFeature() != null) {
                        dataMatched = feature.hashCode() == productItem.getFeature().hashCode();
                    }
                    // A null price type means any price type matches. The four-argument overload
                    // always passes null here. When a price type is given, Objects.hashCode(null)
                    // is 0, so a row with no price type matches only a price type whose hash is
                    // also 0.
                    if (dataMatched && priceType != null) {
                        dataMatched = Objects.hashCode(priceType) == Objects.hashCode(productItem.getPriceType());
                    }
                    // The strict isAfter keeps the first row met when two rows share the same
                    // time. Which row that is depends on the iteration order of the update map.
                    if (dataMatched && (maxTime == null || time.isAfter(maxTime))) {
                        maxTime = time;
                        result = productItem;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Табличная часть видов цен
     */
    @DatabaseTable(daoClass = SettingPricesOfProductsPriceTypeItemDao.class, tableName = "setting_prices_of_products.price_type_item")
    public static class OrmPriceTypeItem extends OrmDocumentItem {
        public static final String FIELD_PRICE_TYPE = "price_type";

        @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;

        /**
         * Создает новый объект Табличная часть видов цен
         */
        public OrmPriceTypeItem() {
            super();
        }

        /**
         * Создает новый объект Табличная часть видов цен
         * для его создания из переданной в конструктор parcel посылки
         *
         * @param in parcel посылка (в которой хранится сериализованное
         *           состояние каких-либо данных)
         */
        public OrmPriceTypeItem(Parcel in) {
            super(in);

            // This read must follow super(in) to mirror the write order in writeToParcel.
            this.priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        }

        /**
         * Упаковывает этот объект Табличная часть видов цен в
         * {@link Parcel}.
         *
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written.
         *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, this.priceType, flags);
        }

        /**
         * Вид цены
         */
        public OrmPriceType getPriceType() {
            return priceType;
        }
        public void setPriceType(OrmPriceType priceType) {
            final OrmPriceType oldValue = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
        }

        /**
         * Возвращает строковое представление этого объекта (вид цены).
         *
         * @return Строковое представление этого объекта
         */
        @Override
        public String toString() {
            // A null price type gives an empty string.
            return StringHelper.toString(priceType, "");
        }

        /**
         * Название сущности
         *
         * @return Название сущности
         */
        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_setting_prices_of_products_price_type_item);
        }

        /**
         * Название сущности во множественном числе
         *
         * @return Название сущности во множественном числе
         */
        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_setting_prices_of_products_price_type_item_plural);
        }

        /**
         * The CREATOR rebuilds a price type row through the Parcel constructor.
         */
        public static final transient Parcelable.Creator<OrmPriceTypeItem> CREATOR = new Parcelable.Creator<OrmPriceTypeItem>() {
            @Override
            public OrmPriceTypeItem createFromParcel(Parcel source) {
                return new OrmPriceTypeItem(source);
            }

            @Override
            public OrmPriceTypeItem[] newArray(int size) {
                return new OrmPriceTypeItem[size];
            }
        };

        /**
         * Поиск последней актуальной строки в коллекции видов цен
         *
         * @param priceTypeItemList Коллекция, в которой производится поиск <br /> e.g.: {@link OrmSettingPricesOfProducts#getPriceTypeItemList()}
         * @param priceType         Вид цены
         * @return Найденная строка в коллекции
         */
        public static OrmPriceTypeItem findPriceTypeItem(OrmCollection<OrmPriceTypeItem> priceTypeItemList, OrmPriceType priceType) {
            // A null or empty collection gives null before priceType is ever dereferenced.
            if (priceTypeItemList == null || priceTypeItemList.isEmpty()) return null;

            OrmPriceTypeItem result = null;
            DateTime maxTime = null;
            for (Map.Entry<OrmPriceTypeItem, DateTime> priceTypeItemEntry : priceTypeItemList.getUpdateMap().entrySet()) {
                final OrmPriceTypeItem priceTypeItem = priceTypeItemEntry.getKey();
                final DateTime time = priceTypeItemEntry.getValue();
                if (priceTypeItem != null && priceTypeItem.getPriceType() != null) {
                    // The priceType argument is dereferenced, so it must not be null. Rows whose
                    // price type is null are skipped. As above, matching is by hashCode and the
                    // latest update time wins.
                    boolean dataMatched = priceType.hashCode() == priceTypeItem.getPriceType().hashCode();
                    if (dataMatched && (maxTime == null || time.isAfter(maxTime))) {
                        maxTime = time;
                        result = priceTypeItem;
                    }
                }
            }
            return result;
        }
    }
}

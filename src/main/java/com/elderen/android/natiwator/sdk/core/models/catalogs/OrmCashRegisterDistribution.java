package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionProductKindItemDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Основная сущность {@link com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution}
 * Раскладка печати на кассовом аппарате.
 */
@DatabaseTable(daoClass = CashRegisterDistributionDao.class, tableName = "cash_register_distribution")
public class OrmCashRegisterDistribution extends OrmCatalog {
    /**
     * Названия колонок в базе данных.
     */
    public static final String FIELD_INCOME_CASH_ORDER_SECTION_NUMBER = "income_cash_order_section_number";
    /**
     * These constants name the table columns and are also the keys used in change notifications.
     */
    public static final String FIELD_OUTCOME_CASH_ORDER_SECTION_NUMBER = "outcome_cash_order_section_number";
    public static final String FIELD_DEFAULT_CHECK_SECTION_NUMBER = "default_check_section_number";

    /**
     * Конструктор {@link android.os.Parcelable} объектов.
     */
    public static final Parcelable.Creator<OrmCashRegisterDistribution> CREATOR = new Parcelable.Creator<OrmCashRegisterDistribution>() {
        @Override
        public OrmCashRegisterDistribution createFromParcel(Parcel in) {
            return new OrmCashRegisterDistribution(in);
        }

        @Override
        public OrmCashRegisterDistribution[] newArray(int size) {
            return new OrmCashRegisterDistribution[size];
        }
    };

    /**
     * Приходный кассовый ордер. Номер секции.
     * Целое число.
     */
    @DatabaseField(columnName = FIELD_INCOME_CASH_ORDER_SECTION_NUMBER)
    private int incomeCashOrderSectionNumber = 2;

    /**
     * Расходный кассовый ордер. Номер секции.
     * Целое число.
     */
    @DatabaseField(columnName = FIELD_OUTCOME_CASH_ORDER_SECTION_NUMBER)
    private int outcomeCashOrderSectionNumber = 2;

    /**
     * Чек по умолчанию. Номер секции.
     * Целое число.
     */
    @DatabaseField(columnName = FIELD_DEFAULT_CHECK_SECTION_NUMBER)
    private int defaultCheckSectionNumber = 1;

    /**
     * Коллекция сущностей {@link com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution.OrmProductKindItem}
     * Настройки товарных групп.
     * Коллекция {@link com.elderen.android.sdk.core.types.OrmCollection<OrmProductKindItem>}
     */
    @DatabaseRelation(persist = true, relationClass = OrmCashRegisterDistribution.OrmProductKindItem.class)
    private OrmCollection<OrmProductKindItem> productKindItemList;

    /**
     * Конструктор класса.
     */
    public OrmCashRegisterDistribution() {
        // A new distribution starts with the field initialiser values: income and outcome order
        // sections 2 and default check section 1.
        super();
    }

    /**
     * Конструктор класса c указанием {@link android.os.Parcel parcel}.
     *
     * @param parcel Parcel
     */
    public OrmCashRegisterDistribution(Parcel parcel) {
        // Read order is the three section numbers, then the rows, after the base fields. This is
        // the same order writeToParcel uses.
        super(parcel);
        incomeCashOrderSectionNumber = ParcelableHelper.readInt(parcel);
        outcomeCashOrderSectionNumber = ParcelableHelper.readInt(parcel);
        defaultCheckSectionNumber = ParcelableHelper.readInt(parcel);
        // The row list is read with this distribution passed alongside the class loader.
        productKindItemList = ParcelableHelper.readParcelableList(parcel, OrmProductKindItem.class.getClassLoader(), this);
    }
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, incomeCashOrderSectionNumber);
        ParcelableHelper.write(dest, outcomeCashOrderSectionNumber);
        ParcelableHelper.write(dest, defaultCheckSectionNumber);
        // The row collection is written last, so it must also be read last.
        ParcelableHelper.write(dest, productKindItemList, flags);
    }

    /**
     * Возвращает Приходный кассовый ордер. Номер секции.
     *
     * @return int
     */
    public int getIncomeCashOrderSectionNumber() {
        return incomeCashOrderSectionNumber;
    }

    /**
     * Устанавливает значение Приходный кассовый ордер. Номер секции.
     *
     * @param incomeCashOrderSectionNumber int
     */
    public void setIncomeCashOrderSectionNumber(int incomeCashOrderSectionNumber) {
        int oldValue = this.incomeCashOrderSectionNumber;
        this.incomeCashOrderSectionNumber = incomeCashOrderSectionNumber;
        notifyFieldChanged(FIELD_INCOME_CASH_ORDER_SECTION_NUMBER, oldValue, incomeCashOrderSectionNumber);
    }

    /**
     * Возвращает Расходный кассовый ордер. Номер секции.
     *
     * @return int
     */
    public int getOutcomeCashOrderSectionNumber() {
        return outcomeCashOrderSectionNumber;
    }

    /**
     * Устанавливает значение Расходный кассовый ордер. Номер секции.
     *
     * @param outcomeCashOrderSectionNumber int
     */
    public void setOutcomeCashOrderSectionNumber(int outcomeCashOrderSectionNumber) {
        int oldValue = this.outcomeCashOrderSectionNumber;
        this.outcomeCashOrderSectionNumber = outcomeCashOrderSectionNumber;
        notifyFieldChanged(FIELD_OUTCOME_CASH_ORDER_SECTION_NUMBER, oldValue, outcomeCashOrderSectionNumber);
    }

    /**
     * Возвращает Чек по умолчанию. Номер секции.
     *
     * @return int
     */
    public int getDefaultCheckSectionNumber() {
        return defaultCheckSectionNumber;
    }

    /**
     * Устанавливает значение Чек по умолчанию. Номер секции.
     *
     * @param defaultCheckSectionNumber int
     */
    public void setDefaultCheckSectionNumber(int defaultCheckSectionNumber) {
        int oldValue = this.defaultCheckSectionNumber;
        this.defaultCheckSectionNumber = defaultCheckSectionNumber;
        notifyFieldChanged(FIELD_DEFAULT_CHECK_SECTION_NUMBER, oldValue, defaultCheckSectionNumber);
    }

    /**
     * Возвращает Настройки товарных групп.
     *
     * @return OrmCollection<OrmProductKindItem>
     */
    public OrmCollection<OrmProductKindItem> getProductKindItemList() {
        // Rows load lazily, and only once the distribution has an id. An unsaved distribution
        // skips the query and gets an empty collection.
        if (productKindItemList == null && getId() != null) {
            try {
                ObjectItemDao dao = ProjectHelper.instance().getDao(OrmProductKindItem.class);
                productKindItemList = new OrmCollection<OrmProductKindItem>(dao.queryByObject(this));
            } catch (SQLException e) {
                // A failed query is only printed. The field stays null and an empty collection is
                // returned without being stored, so a later call queries again.
                e.printStackTrace();
                return new OrmCollection<OrmProductKindItem>();
            }
        }

        // Заменяем null на пустую коллекцию
        if (productKindItemList == null) {
            // The empty collection is stored in the field, so later calls return it and do not
            // query again while this instance lives.
            productKindItemList = new OrmCollection<OrmProductKindItem>();
        }

        return productKindItemList;
    }

    /**
     * Устанавливает значение Настройки товарных групп.
     *
     * @param productKindItemList OrmCollection<OrmProductKindItem>
     */
    public void setProductKindItemList(OrmCollection<OrmProductKindItem> productKindItemList) {
        // Unlike the scalar setters, this sends no change notification. Passing null lets the next
        // getter call reload the rows from the database if an id is set.
        this.productKindItemList = productKindItemList;
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register_distribution);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register_distribution_plural);
    }

    /**
     * Основная сущность {@link OrmProductKindItem}
     * Табличная часть Настройки товарных групп в РС {@link OrmCashRegisterDistribution}
     */
    @DatabaseTable(daoClass = CashRegisterDistributionProductKindItemDao.class, tableName = "cash_register_distribution.product_kind_item")
    public static class OrmProductKindItem extends OrmObjectItem {
        /**
         * Названия колонок в базе данных.
         */
        public static final String FIELD_PRODUCT_KIND = "product_kind";
        public static final String FIELD_SECTION_NUMBER = "section_number";

        /**
         * Конструктор {@link android.os.Parcelable} объектов.
         */
        public static final Parcelable.Creator<OrmProductKindItem> CREATOR = new Parcelable.Creator<OrmProductKindItem>() {
            @Override
            public OrmProductKindItem createFromParcel(Parcel in) {
                return new OrmProductKindItem(in);
            }

            @Override
            public OrmProductKindItem[] newArray(int size) {
                return new OrmProductKindItem[size];
            }
        };

        /**
         * Группа товаров. Внешний ключ
         */
        @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_PRODUCT_KIND, index = true)
        private OrmProductKind productKind;

        /**
         * Номер секции.
         * Целое число.
         */
        @DatabaseField(columnName = FIELD_SECTION_NUMBER)
        private int sectionNumber;

        /**
         * Конструктор класса.
         */
        public OrmProductKindItem() {
            // A new row has section number 0, because the int field has no initialiser.
            super();
        }

        /**
         * Конструктор класса c указанием {@link android.os.Parcel parcel}.
         *
         * @param parcel Parcel
         */
        public OrmProductKindItem(Parcel parcel) {
            super(parcel);
            productKind = ParcelableHelper.readParcelable(parcel, OrmProductKind.class.getClassLoader());
            sectionNumber = ParcelableHelper.readInt(parcel);
        }

        /**
         * Поиск актуальной строки по списку товарных групп.
         *
         * @param productKindItemList Список товарных групп
         * @param productKind Группа товаров
         * @return OrmProductKindItem
         */
        public static OrmProductKindItem findProductKindItem(OrmCollection<OrmProductKindItem> productKindItemList, OrmProductKind productKind) {
            // Only rows present in the collection's update map are considered. The one with the
            // latest update time for the given product kind wins. The result is null when the
            // product kind is null, the list is null or empty, or nothing matches.
            OrmProductKindItem productKindItem = null;

            DateTime lastDate = null;
            if (productKind != null && productKindItemList != null && !productKindItemList.isEmpty()) {
                for (Map.Entry<OrmProductKindItem, DateTime> entry : productKindItemList.getUpdateMap().entrySet()) {
                    OrmProductKindItem row = entry.getKey();
                    DateTime updateTime = entry.getValue();
                    // Rows match when the product kinds are equal by equals.
                    if (row != null && row.getProductKind() != null && productKind.equals(row.getProductKind())) {
                        // isAfter is strict, so when update times are equal the row met first in
                        // the map's iteration order is kept.
                        if (lastDate == null || updateTime.isAfter(lastDate)) {
                            lastDate = updateTime;
                            productKindItem = row;
                        }
                    }
                }
            }
            return productKindItem;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The base fields are written first, then productKind and sectionNumber, mirroring the
            // Parcel constructor.
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, productKind, flags);
            ParcelableHelper.write(dest, sectionNumber);
        }

        /**
         * Возвращает Группа товаров. Внешний ключ
         *
         * @return OrmProductKind
         */
        public OrmProductKind getProductKind() {
            return productKind;
        }

        /**
         * Устанавливает значение Группа товаров. Внешний ключ
         *
         * @param productKind OrmProductKind
         */
        public void setProductKind(OrmProductKind productKind) {
            OrmProductKind oldValue = this.productKind;
            this.productKind = productKind;
            // The column name is the key passed to listeners for this change.
            notifyFieldChanged(FIELD_PRODUCT_KIND, oldValue, productKind);
        }

        /**
         * Возвращает Номер секции. Целое число
         *
         * @return int
         */
        public int getSectionNumber() {
            return sectionNumber;
        }

        /**
         * Устанавливает значение Номер секции. Целое число
         *
         * @param sectionNumber int
         */
        public void setSectionNumber(int sectionNumber) {
            int oldValue = this.sectionNumber;
            this.sectionNumber = sectionNumber;
            notifyFieldChanged(FIELD_SECTION_NUMBER, oldValue, sectionNumber);
        }

        @Override
        public String getCanonicalName() {
            // Row names come from context string resources, the same as the parent catalog.
            return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register_distribution_product_kind_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register_distribution_product_kind_item_plural);
        }
    }
}

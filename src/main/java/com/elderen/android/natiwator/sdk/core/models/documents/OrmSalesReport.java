/*
 * Models a persisted sales report document: a header row with references to organization, price
 * type, currency, warehouse, cash register and shift, plus six nested item types, each a static
 * class stored in its own table and loaded lazily through its DAO when the header already has an
 * id. The header and all six item classes are Android Parcelables whose Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, after the superclass part. Scalar and
 * reference setters store the new value and then report the old and new values through
 * notifyFieldChanged under the matching column-name constant. Static helpers on the item classes
 * compute line totals (price times quantity less a discount, VAT through VatRateHelper), bind
 * package barcodes to product lines by a product, feature and series key, total payments by option
 * type, and convert prepayments into one currency using rates read from CurrencyRateDao.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportBonusPointOutcomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.elderen.android.natiwator.sdk.markingcode.persisters.ImcParamsPersister;
import com.elderen.android.natiwator.sdk.markingcode.persisters.InfoCheckResultPersister;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.function.TriFunction;
import org.joda.time.DateTime;

@DatabaseTable(
        tableName = "sales_report",
        daoClass = SalesReportDao.class
)
public class OrmSalesReport
        extends OrmDocument {
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_CASH_REGISTER_SHIFT = "cash_register_shift";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_PRICE_TYPE = "price_type";

    /**
     * Android creates instances from a Parcel through this static CREATOR; createFromParcel goes
     * to the Parcel constructor, which must stay in step with writeToParcel.
     */
    public static final Creator<OrmSalesReport> CREATOR = new Creator<OrmSalesReport>() {
        @Override
        public OrmSalesReport createFromParcel(final Parcel in) {
            return new OrmSalesReport(in);
        }

        @Override
        public OrmSalesReport[] newArray(final int size) {
            return new OrmSalesReport[size];
        }
    };

    /**
     * foreignAutoRefresh makes ORMLite load the referenced organization when a report row is read,
     * instead of leaving an object that holds only the id; the other foreign header references
     * below are declared the same way.
     */
    @DatabaseField(
            columnName = FIELD_ORGANIZATION,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmOrganization organization;
    @DatabaseField(
            columnName = FIELD_PRICE_TYPE,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmPriceType priceType;
    @DatabaseField(
            columnName = FIELD_CURRENCY,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmCurrency currency;
    @DatabaseField(
            columnName = FIELD_WAREHOUSE,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmWarehouse warehouse;
    @DatabaseField(
            columnName = FIELD_CASH_REGISTER,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmCashRegister cashRegister;
    @DatabaseField(
            columnName = FIELD_CASH_REGISTER_SHIFT,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmCashRegisterShift cashRegisterShift;
    /**
     * Stored flag only; the static total helpers on OrmProductItem take a flag with the same name
     * as an argument and do not read this field themselves.
     */
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat;
    /**
     * Starts at ZERO so a freshly constructed report returns a non-null amount before anything is
     * set or loaded.
     */
    @DatabaseField(
            columnName = FIELD_AMOUNT
    )
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @DatabaseRelation(relationClass = OrmProductItem.class, persist = true)
    private OrmCollection<OrmProductItem> productItemList;
    @DatabaseRelation(relationClass = OrmPackageBarcodeItem.class, persist = true)
    private OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;
    @DatabaseRelation(relationClass = OrmPaymentItem.class, persist = true)
    private OrmCollection<OrmPaymentItem> paymentItemList;
    @DatabaseRelation(relationClass = OrmPrepayItem.class, persist = true)
    private OrmCollection<OrmPrepayItem> prepayItemList;
    @DatabaseRelation(relationClass = OrmBonusPointIncomeItem.class, persist = true)
    private OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList;
    @DatabaseRelation(relationClass = OrmBonusPointOutcomeItem.class, persist = true)
    private OrmCollection<OrmBonusPointOutcomeItem> bonusPointOutcomeItemList;

    public OrmSalesReport() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them: superclass part first, then the six
     * header references, the VAT flag and amount, then the six item lists. Changing either side
     * without the other shifts every later read.
     */
    public OrmSalesReport(final Parcel in) {
        super(in);

        organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(in, OrmWarehouse.class.getClassLoader());
        cashRegister = ParcelableHelper.readParcelable(in, OrmCashRegister.class.getClassLoader());
        cashRegisterShift = ParcelableHelper.readParcelable(in, OrmCashRegisterShift.class.getClassLoader());
        amountIncludeVat = ParcelableHelper.readBoolean(in);
        amount = ParcelableHelper.readCurrency(in);

        // The report itself is passed to readParcelableList as the owner of the lists read here,
        // one list per item type in write order.
        productItemList = ParcelableHelper.readParcelableList(in, OrmProductItem.class.getClassLoader(), this);
        packageBarcodeItemList = ParcelableHelper.readParcelableList(in, OrmPackageBarcodeItem.class.getClassLoader(), this);
        paymentItemList = ParcelableHelper.readParcelableList(in, OrmPaymentItem.class.getClassLoader(), this);
        prepayItemList = ParcelableHelper.readParcelableList(in, OrmPrepayItem.class.getClassLoader(), this);
        bonusPointIncomeItemList = ParcelableHelper.readParcelableList(in, OrmBonusPointIncomeItem.class.getClassLoader(), this);
        bonusPointOutcomeItemList = ParcelableHelper.readParcelableList(in, OrmBonusPointOutcomeItem.class.getClassLoader(), this);
    }

    /**
     * The write order here is the contract the Parcel constructor relies on; add new fields at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, cashRegister, flags);
        ParcelableHelper.write(dest, cashRegisterShift, flags);
        ParcelableHelper.write(dest, amountIncludeVat);
        ParcelableHelper.write(dest, amount);

        ParcelableHelper.write(dest, productItemList, flags);
        ParcelableHelper.write(dest, packageBarcodeItemList, flags);
        ParcelableHelper.write(dest, paymentItemList, flags);
        ParcelableHelper.write(dest, prepayItemList, flags);
        ParcelableHelper.write(dest, bonusPointIncomeItemList, flags);
        ParcelableHelper.write(dest, bonusPointOutcomeItemList, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * Setter pattern used throughout: keep the old value, assign the new one, then notify with the
     * column-name constant so listeners see both values after the field already holds the new one.
     */
    public void setOrganization(final OrmOrganization organization) {
        final OrmOrganization oldValue = this.organization;

        this.organization = organization;

        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(final OrmPriceType priceType) {
        final OrmPriceType oldValue = this.priceType;

        this.priceType = priceType;

        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(final OrmCurrency currency) {
        final OrmCurrency oldValue = this.currency;

        this.currency = currency;

        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(final OrmWarehouse warehouse) {
        final OrmWarehouse oldValue = this.warehouse;

        this.warehouse = warehouse;

        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(final OrmCashRegister cashRegister) {
        final OrmCashRegister oldValue = this.cashRegister;

        this.cashRegister = cashRegister;

        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
    }

    public OrmCashRegisterShift getCashRegisterShift() {
        return cashRegisterShift;
    }

    public void setCashRegisterShift(final OrmCashRegisterShift cashRegisterShift) {
        final OrmCashRegisterShift oldValue = this.cashRegisterShift;

        this.cashRegisterShift = cashRegisterShift;

        notifyFieldChanged(FIELD_CASH_REGISTER_SHIFT, oldValue, cashRegisterShift);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(final boolean amountIncludeVat) {
        final boolean oldValue = this.amountIncludeVat;

        this.amountIncludeVat = amountIncludeVat;

        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, amountIncludeVat);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    /**
     * trim is called on the argument, so null is not accepted here; pass OrmCurrencyNumber.ZERO to
     * clear the amount.
     */
    public void setAmount(final OrmCurrencyNumber amount) {
        final OrmCurrencyNumber oldValue = this.amount;

        this.amount = amount.trim();

        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    /**
     * Lazy load: when nothing is cached and the report already has an id, the items are queried
     * from the DAO registered for OrmProductItem by this report, wrapped in an OrmCollection and
     * cached. Later database changes are not seen until the field is reset through the setter.
     */
    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmProductItem.class);
                // This assumes the DAO registered for the item class is a DocumentItemDao.
                productItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                // A failed query is only logged; the field stays null and the fallback below
                // returns an empty collection, so callers cannot tell a failure from a report with
                // no items.
                e.printStackTrace();
            }
        }

        // Covers a report with no id yet (not saved) and a failed query: an empty collection is
        // created and cached, so later additions go into this same instance and the getter never
        // returns null.
        if (productItemList == null) {
            productItemList = new OrmCollection<>();
        }

        return productItemList;
    }

    /**
     * No change notification is sent for item lists. Passing null clears the cache, so the next
     * getProductItemList call queries the database again when the report has an id.
     */
    public void setProductItemList(final OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    /**
     * Same lazy load and empty fallback as getProductItemList, using the DAO registered for
     * OrmPackageBarcodeItem.
     */
    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList() {
        if (packageBarcodeItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPackageBarcodeItem.class);
                packageBarcodeItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (packageBarcodeItemList == null) {
            packageBarcodeItemList = new OrmCollection<>();
        }

        return packageBarcodeItemList;
    }

    public void setPackageBarcodeItemList(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList) {
        this.packageBarcodeItemList = packageBarcodeItemList;
    }

    /**
     * Same lazy load and empty fallback as getProductItemList, using the DAO registered for
     * OrmPaymentItem.
     */
    public OrmCollection<OrmPaymentItem> getPaymentItemList() {
        if (paymentItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPaymentItem.class);
                paymentItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (paymentItemList == null) {
            paymentItemList = new OrmCollection<>();
        }

        return paymentItemList;
    }

    public void setPaymentItemList(final OrmCollection<OrmPaymentItem> paymentItemList) {
        this.paymentItemList = paymentItemList;
    }

    /**
     * Same lazy load and empty fallback as getProductItemList, using the DAO registered for
     * OrmPrepayItem.
     */
    public OrmCollection<OrmPrepayItem> getPrepayItemList() {
        if (prepayItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPrepayItem.class);
                prepayItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (prepayItemList == null) {
            prepayItemList = new OrmCollection<>();
        }

        return prepayItemList;
    }

    public void setPrepayItemList(final OrmCollection<OrmPrepayItem> prepayItemList) {
        this.prepayItemList = prepayItemList;
    }

    /**
     * Same lazy load and empty fallback as getProductItemList, using the DAO registered for
     * OrmBonusPointIncomeItem.
     */
    public OrmCollection<OrmBonusPointIncomeItem> getBonusPointIncomeItemList() {
        if (bonusPointIncomeItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmBonusPointIncomeItem.class);
                bonusPointIncomeItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (bonusPointIncomeItemList == null) {
            bonusPointIncomeItemList = new OrmCollection<>();
        }

        return bonusPointIncomeItemList;
    }

    public void setBonusPointIncomeItemList(final OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList) {
        this.bonusPointIncomeItemList = bonusPointIncomeItemList;
    }

    /**
     * Same lazy load and empty fallback as getProductItemList, using the DAO registered for
     * OrmBonusPointOutcomeItem.
     */
    public OrmCollection<OrmBonusPointOutcomeItem> getBonusPointOutcomeItemList() {
        if (bonusPointOutcomeItemList == null && getId() != null) {
            try {
                final DocumentItemDao dao = ProjectHelper.instance().getDao(OrmBonusPointOutcomeItem.class);
                bonusPointOutcomeItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (bonusPointOutcomeItemList == null) {
            bonusPointOutcomeItemList = new OrmCollection<>();
        }

        return bonusPointOutcomeItemList;
    }

    public void setBonusPointOutcomeItemList(final OrmCollection<OrmBonusPointOutcomeItem> bonusPointOutcomeItemList) {
        this.bonusPointOutcomeItemList = bonusPointOutcomeItemList;
    }

    /**
     * Display names come from the platform's Android context string resources, so the text follows
     * the device locale; the plural form below uses a separate resource.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_plural);
    }

    /**
     * One product line of the report, stored in its own table and linked to the report through the
     * OrmDocumentItem base. Besides the stored values it holds static helpers that derive line
     * totals from price, quantity, discount factor and VAT rate.
     */
    @DatabaseTable(
            tableName = "sales_report.product_item",
            daoClass = SalesReportProductItemDao.class
    )
    public static class OrmProductItem
            extends OrmDocumentItem {
        /**
         * Column names shared by the annotations and by notifyFieldChanged, as in the report
         * header.
         */
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_VAT_RATE = "vat_rate";
        public static final String FIELD_PARTNER = "partner";
        public static final String FIELD_CUSTOMER_ORDER = "customer_order";
        public static final String FIELD_MANUAL_DISCOUNT_PERCENT = "manual_discount_percent";
        public static final String FIELD_MANUAL_DISCOUNT_AMOUNT = "manual_discount_amount";
        public static final String FIELD_PRICE = "price";
        public static final String FIELD_QUANTITY = "quantity";
        public static final String FIELD_RESERVE = "reserve";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_VAT_AMOUNT = "vat_amount";
        public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";
        public static final String FIELD_SELLER_TYPE = "seller_type";
        public static final String FIELD_SELLER_ID = "seller_id";

        public static final Creator<OrmProductItem> CREATOR = new Creator<OrmProductItem>() {
            @Override
            public OrmProductItem createFromParcel(final Parcel in) {
                return new OrmProductItem(in);
            }

            @Override
            public OrmProductItem[] newArray(final int size) {
                return new OrmProductItem[size];
            }
        };

        /**
         * index = true adds a database index on the product column; series is indexed the same
         * way, while feature, unit and serial number are not.
         */
        @DatabaseField(
                columnName = FIELD_PRODUCT,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProduct product;
        @DatabaseField(
                columnName = FIELD_FEATURE,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmProductFeature feature;
        @DatabaseField(
                columnName = FIELD_UNIT,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmProductUnit unit;
        @DatabaseField(
                columnName = FIELD_SERIES,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProductSeries series;
        @DatabaseField(
                columnName = FIELD_SERIAL_NUMBER,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmSerialNumber serialNumber;
        /**
         * VAT rate is a plain column holding the enum value, not a foreign reference; a null rate
         * makes the VAT helpers below add no VAT to this line.
         */
        @DatabaseField(columnName = FIELD_VAT_RATE)
        private OrmVatRate vatRate;
        @DatabaseField(
                columnName = FIELD_PARTNER,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmPartner partner;
        @DatabaseField(
                columnName = FIELD_CUSTOMER_ORDER,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmCustomerOrder customerOrder;
        /**
         * Numeric fields start at ZERO, so the total helpers can multiply and add them on a new
         * line without null checks.
         */
        @DatabaseField(
                columnName = FIELD_MANUAL_DISCOUNT_PERCENT
        )
        private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;
        @DatabaseField(
                columnName = FIELD_MANUAL_DISCOUNT_AMOUNT
        )
        private OrmCurrencyNumber manualDiscountAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(
                columnName = FIELD_PRICE
        )
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
        @DatabaseField(
                columnName = FIELD_QUANTITY
        )
        private OrmDecimal quantity = OrmDecimal.ZERO;
        @DatabaseField(
                columnName = FIELD_RESERVE
        )
        private OrmDecimal reserve = OrmDecimal.ZERO;
        /**
         * amount, vatAmount and amountWithVat are stored results; updateProductItemAmount fills
         * them in, and the fetch helpers compute their values afresh from price, quantity and
         * discount factor instead of reading these fields.
         */
        @DatabaseField(
                columnName = FIELD_AMOUNT
        )
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(
                columnName = FIELD_VAT_AMOUNT
        )
        private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(
                columnName = FIELD_AMOUNT_WITH_VAT
        )
        private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

        /**
         * The seller is kept as a type name plus an id instead of a foreign key, so it can point
         * to any model class; both columns are indexed.
         */
        @DatabaseField(columnName = FIELD_SELLER_TYPE, index = true)
        private String sellerType;
        @DatabaseField(columnName = FIELD_SELLER_ID, dataType = DataType.UUID, index = true)
        private UUID sellerId;
        /**
         * Not a database column: a cache for the resolved seller, filled by getSeller or setSeller
         * and carried through the Parcel.
         */
        private OrmModel seller;

        public OrmProductItem() {
        }

        /**
         * Reads in writeToParcel order: references, numeric values, then the seller's type name,
         * id and finally the seller object.
         */
        public OrmProductItem(final Parcel in) {
            super(in);

            product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
            serialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());
            vatRate = ParcelableHelper.readParcelable(in, OrmVatRate.class.getClassLoader());
            partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
            customerOrder = ParcelableHelper.readParcelable(in, OrmCustomerOrder.class.getClassLoader());
            manualDiscountPercent = ParcelableHelper.readDecimal(in);
            manualDiscountAmount = ParcelableHelper.readCurrency(in);
            price = ParcelableHelper.readCurrency(in);
            quantity = ParcelableHelper.readDecimal(in);
            reserve = ParcelableHelper.readDecimal(in);
            amount = ParcelableHelper.readCurrency(in);
            vatAmount = ParcelableHelper.readCurrency(in);
            amountWithVat = ParcelableHelper.readCurrency(in);

            sellerType = ParcelableHelper.readString(in);
            sellerId = ParcelableHelper.readUuid(in);

            // The class loader for the seller object is taken from the class that sellerType
            // names; if the type is null or parseModelName does not resolve it, null is passed to
            // readParcelable.
            ClassLoader sellerClassLoader = null;
            if (sellerType != null) {
                final Class<?> cls = ProjectHelper.instance().parseModelName(sellerType);
                if (cls != null) {
                    sellerClassLoader = cls.getClassLoader();
                }
            }
            seller = ParcelableHelper.readParcelable(in, sellerClassLoader);
        }

        /**
         * Sums the per-line result over the list; a null or empty list gives ZERO. Example: lines
         * at 100 × 2 and 50 × 1 give 250.
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(final List<OrmProductItem> productItemList,
                                                                   final boolean amountIncludeVat) {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if (productItemList != null && !productItemList.isEmpty()) {
                for (final OrmProductItem productItem : productItemList) {
                    amount = amount.add(fetchAmountWithoutDiscount(productItem, amountIncludeVat));
                }
            }

            return amount;
        }

        /**
         * Gross line value before any discount, price multiplied by quantity: price 100 and
         * quantity 2 give 200.
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(final OrmProductItem productItem,
                                                                   final boolean amountIncludeVat) {
            return productItem.getPrice().multiply(productItem.getQuantity());
        }

        /**
         * Sums the per-line discount; a null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchDiscount(final List<OrmProductItem> productItemList,
                                                      final boolean amountIncludeVat) {
            OrmCurrencyNumber discountAmount = OrmCurrencyNumber.ZERO;

            if (productItemList != null && !productItemList.isEmpty()) {
                for (final OrmProductItem productItem : productItemList) {
                    discountAmount = discountAmount.add(fetchDiscount(productItem, amountIncludeVat));
                }
            }

            return discountAmount;
        }

        /**
         * Discount is the gross value multiplied by manualDiscountPercent as stored. Example:
         * price 100, quantity 2 and a stored factor of 0.1 give 200 × 0.1 = 20; a factor of 0
         * gives no discount.
         */
        public static OrmCurrencyNumber fetchDiscount(final OrmProductItem productItem,
                                                      final boolean amountIncludeVat) {
            OrmCurrencyNumber amount = fetchAmountWithoutDiscount(productItem, amountIncludeVat);

            OrmCurrencyNumber discountAmount = OrmCurrencyNumber.ZERO.add(amount.multiply(productItem.manualDiscountPercent));

            return discountAmount;
        }

        /**
         * Sums the discounted line amounts; a null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmount(final List<OrmProductItem> productItemList,
                                                    final boolean amountIncludeVat) {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if (productItemList != null && !productItemList.isEmpty()) {
                for (final OrmProductItem productItem : productItemList) {
                    amount = amount.add(fetchAmount(productItem, amountIncludeVat));
                }
            }

            return amount;
        }

        /**
         * Discounted line amount, gross minus discount. With price 100, quantity 2 and factor 0.1:
         * 200 − 20 = 180.
         */
        public static OrmCurrencyNumber fetchAmount(final OrmProductItem productItem,
                                                    final boolean amountIncludeVat) {
            OrmCurrencyNumber amount = fetchAmountWithoutDiscount(productItem, amountIncludeVat);
            amount = amount.subtract(fetchDiscount(productItem, amountIncludeVat));

            return amount;
        }

        /**
         * Sums per-line VAT; lines without a VAT rate add zero, and a null or empty list gives
         * ZERO.
         */
        public static OrmCurrencyNumber fetchVatAmount(final List<OrmProductItem> productItemList,
                                                       final boolean amountIncludeVat) {
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

            if (productItemList != null && !productItemList.isEmpty()) {
                for (final OrmProductItem productItem : productItemList) {
                    vatAmount = vatAmount.add(fetchVatAmount(productItem, amountIncludeVat));
                }
            }

            return vatAmount;
        }

        /**
         * VAT is taken from the discounted amount, so a discount also lowers VAT; VatRateHelper
         * receives the amountIncludeVat flag to decide how the VAT is derived from that amount. A
         * line with no rate yields ZERO.
         */
        public static OrmCurrencyNumber fetchVatAmount(final OrmProductItem productItem,
                                                       final boolean amountIncludeVat) {
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

            final OrmVatRate vatRate = productItem.getVatRate();
            if (vatRate != null) {
                final OrmCurrencyNumber amount = fetchAmount(productItem, amountIncludeVat);
                vatAmount = VatRateHelper.calcVatAmount(amount, amountIncludeVat, vatRate);
            }

            return vatAmount;
        }

        /**
         * Groups VAT by rate, skipping lines with no rate. LinkedHashMap keeps the order in which
         * rates first appear in the list. The list is iterated without a null check, so it must
         * not be null. Example: two lines at one rate with VAT 10 and 5, and one at another with
         * VAT 3, give two entries, 15 and 3.
         */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(final List<OrmProductItem> productItemList,
                                                                              final boolean amountIncludeVat) {
            final Map<OrmVatRate, OrmCurrencyNumber> vatRateMap = new LinkedHashMap<>();

            for (final OrmProductItem productItem : productItemList) {
                final OrmVatRate vatRate = productItem.getVatRate();

                if (vatRate != null) {
                    // The first line for a rate starts from ZERO because the map has no entry yet.
                    OrmCurrencyNumber vatAmount = Utils.firstNonNull(vatRateMap.get(vatRate), OrmCurrencyNumber.ZERO);
                    vatAmount = vatAmount.add(fetchVatAmount(productItem, amountIncludeVat));
                    vatRateMap.put(vatRate, vatAmount);
                }
            }

            return vatRateMap;
        }

        /**
         * Sums the per-line amount with VAT; a null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(final List<OrmProductItem> productItemList,
                                                           final boolean amountIncludeVat) {
            OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

            if (productItemList != null && !productItemList.isEmpty()) {
                for (final OrmProductItem productItem : productItemList) {
                    amountWithVat = amountWithVat.add(fetchAmountWithVat(productItem, amountIncludeVat));
                }
            }

            return amountWithVat;
        }

        /**
         * Starts from the discounted amount and lets VatRateHelper produce the amount with VAT
         * from it and the flag; with no rate the discounted amount is returned unchanged, e.g.
         * 180.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(final OrmProductItem productItem,
                                                           final boolean amountIncludeVat) {
            OrmCurrencyNumber amountWithVat = fetchAmount(productItem, amountIncludeVat);
            final OrmVatRate vatRate = productItem.getVatRate();
            if (vatRate != null) {
                amountWithVat = VatRateHelper.calcAmountWithVat(amountWithVat, amountIncludeVat, vatRate);
            }

            return amountWithVat;
        }

        /**
         * Recalculates and stores the totals on every line in the list; the list must not be null.
         */
        public static void updateProductItemAmount(final List<OrmProductItem> productItemList,
                                                   final boolean amountIncludeVat) {
            for (final OrmProductItem productItem : productItemList) {
                updateProductItemAmount(productItem, amountIncludeVat);
            }
        }

        /**
         * Writes the derived values into the line's stored fields, each through its setter, so
         * every store also sends a change notification. Every value is recomputed from price,
         * quantity, discount factor and rate, so the order of the four stores does not change the
         * results. Example: price 100, quantity 2, factor 0.1 stores discount 20, amount 180, then
         * VAT and the amount with VAT from 180.
         */
        public static void updateProductItemAmount(final OrmProductItem productItem,
                                                   final boolean amountIncludeVat) {
            final OrmCurrencyNumber amountWithoutDiscount = fetchAmountWithoutDiscount(productItem, amountIncludeVat);
            final OrmCurrencyNumber discount = amountWithoutDiscount.multiply(productItem.getManualDiscountPercent());
            productItem.setManualDiscountAmount(discount);

            // fetchAmount recomputes the discount itself rather than reading the manual discount
            // amount just stored.
            final OrmCurrencyNumber amount = fetchAmount(productItem, amountIncludeVat);
            productItem.setAmount(amount);

            final OrmCurrencyNumber vatAmount = fetchVatAmount(productItem, amountIncludeVat);
            productItem.setVatAmount(vatAmount);

            final OrmCurrencyNumber amountWithVat = fetchAmountWithVat(productItem, amountIncludeVat);
            productItem.setAmountWithVat(amountWithVat);
        }

        /**
         * Unit price after spreading the line discount over the quantity. Example: price 100,
         * quantity 2, discount 20 gives 100 − 20 / 2 = 90.
         */
        public static OrmCurrencyNumber fetchPriceWithDiscount(final OrmProductItem productItem,
                                                               final boolean amountIncludeVat) {
            OrmCurrencyNumber price = productItem.getPrice();

            // The division by quantity relies on OrmCurrencyNumber.divide for a zero quantity;
            // nothing here guards against it.
            OrmCurrencyNumber discount = fetchDiscount(productItem, amountIncludeVat).divide(productItem.getQuantity());
            price = price.subtract(discount);

            return price;
        }

        /**
         * Write order must mirror the Parcel constructor, with the seller type, id and object
         * written last because the reader needs the type name to choose a class loader for the
         * object.
         */
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, serialNumber, flags);
            ParcelableHelper.write(dest, vatRate, flags);
            ParcelableHelper.write(dest, partner, flags);
            ParcelableHelper.write(dest, customerOrder, flags);
            ParcelableHelper.write(dest, manualDiscountPercent);
            ParcelableHelper.write(dest, manualDiscountAmount);
            ParcelableHelper.write(dest, price);
            ParcelableHelper.write(dest, quantity);
            ParcelableHelper.write(dest, reserve);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, vatAmount);
            ParcelableHelper.write(dest, amountWithVat);

            ParcelableHelper.write(dest, sellerType);
            ParcelableHelper.write(dest, sellerId);
            ParcelableHelper.write(dest, seller, flags);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(final OrmProduct product) {
            final OrmProduct oldValue = this.product;

            this.product = product;

            notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        public OrmProductFeature getFeature() {
            return feature;
        }

        public void setFeature(final OrmProductFeature feature) {
            final OrmProductFeature oldValue = this.feature;

            this.feature = feature;

            notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        public OrmProductUnit getUnit() {
            return unit;
        }

        public void setUnit(final OrmProductUnit unit) {
            final OrmProductUnit oldValue = this.unit;

            this.unit = unit;

            notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(final OrmProductSeries series) {
            final OrmProductSeries oldValue = this.series;

            this.series = series;

            notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(final OrmSerialNumber serialNumber) {
            final OrmSerialNumber oldValue = this.serialNumber;

            this.serialNumber = serialNumber;

            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
        }

        public OrmVatRate getVatRate() {
            return vatRate;
        }

        public void setVatRate(final OrmVatRate vatRate) {
            final OrmVatRate oldValue = this.vatRate;

            this.vatRate = vatRate;

            notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
        }

        public OrmPartner getPartner() {
            return partner;
        }

        public void setPartner(final OrmPartner partner) {
            final OrmPartner oldValue = this.partner;

            this.partner = partner;

            notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
        }

        public OrmCustomerOrder getCustomerOrder() {
            return customerOrder;
        }

        public void setCustomerOrder(final OrmCustomerOrder customerOrder) {
            final OrmCustomerOrder oldValue = this.customerOrder;

            this.customerOrder = customerOrder;

            notifyFieldChanged(FIELD_CUSTOMER_ORDER, oldValue, customerOrder);
        }

        public OrmDecimal getManualDiscountPercent() {
            return manualDiscountPercent;
        }

        public void setManualDiscountPercent(final OrmDecimal manualDiscountPercent) {
            final OrmDecimal oldValue = this.manualDiscountPercent;

            this.manualDiscountPercent = manualDiscountPercent;

            notifyFieldChanged(FIELD_MANUAL_DISCOUNT_PERCENT, oldValue, manualDiscountPercent);
        }

        public OrmCurrencyNumber getManualDiscountAmount() {
            return manualDiscountAmount;
        }

        /**
         * trim is called on the argument, so null is not accepted; the same holds for price,
         * amount, VAT amount and amount with VAT.
         */
        public void setManualDiscountAmount(final OrmCurrencyNumber manualDiscountAmount) {
            final OrmCurrencyNumber oldValue = this.manualDiscountAmount;

            this.manualDiscountAmount = manualDiscountAmount.trim();

            notifyFieldChanged(FIELD_MANUAL_DISCOUNT_AMOUNT, oldValue, manualDiscountAmount);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        /**
         * Цена товарного предложения.
         */
        public void setPrice(final OrmCurrencyNumber price) {
            // Stores the trimmed price but notifies with the argument as passed.
            final OrmCurrencyNumber oldValue = this.price;

            this.price = price.trim();

            notifyFieldChanged(FIELD_PRICE, oldValue, price);
        }

        public OrmDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(final OrmDecimal quantity) {
            final OrmDecimal oldValue = this.quantity;

            this.quantity = quantity;

            notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
        }

        public OrmDecimal getReserve() {
            return reserve;
        }

        public void setReserve(final OrmDecimal reserve) {
            final OrmDecimal oldValue = this.reserve;

            this.reserve = reserve;

            notifyFieldChanged(FIELD_RESERVE, oldValue, reserve);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(final OrmCurrencyNumber amount) {
            final OrmCurrencyNumber oldValue = this.amount;

            this.amount = amount.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmCurrencyNumber getVatAmount() {
            return vatAmount;
        }

        public void setVatAmount(final OrmCurrencyNumber vatAmount) {
            final OrmCurrencyNumber oldValue = this.vatAmount;

            this.vatAmount = vatAmount.trim();

            notifyFieldChanged(FIELD_VAT_AMOUNT, oldValue, vatAmount);
        }

        public OrmCurrencyNumber getAmountWithVat() {
            return amountWithVat;
        }

        public void setAmountWithVat(final OrmCurrencyNumber amountWithVat) {
            final OrmCurrencyNumber oldValue = this.amountWithVat;

            this.amountWithVat = amountWithVat.trim();

            notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, oldValue, amountWithVat);
        }

        public String getSellerType() {
            return sellerType;
        }

        public UUID getSellerId() {
            return sellerId;
        }

        /**
         * Resolves the seller lazily: when nothing is cached and both type name and id are set,
         * the type name is turned into a class, the DAO for that class is asked for the row by id,
         * and the result is cached. If the class or DAO cannot be found, null is returned and
         * nothing is cached, so a later call tries again.
         */
        public <T extends OrmModel> T getSeller() throws SQLException {
            if (seller == null && sellerType != null && sellerId != null) {
                final Class<?> cls = ProjectHelper.instance().parseModelName(sellerType);
                if (cls != null) {
                    final Dao dao = ProjectHelper.instance().getDao(cls);
                    if (dao != null) {
                        seller = (OrmModel) dao.queryForId(sellerId);
                    }
                }
            }

            // Unchecked cast: the caller chooses T, so asking for the wrong model type fails with
            // ClassCastException where the result is assigned, not here.
            return (T) seller;
        }

        /**
         * Stores the object and derives both persisted columns from it; null clears both. Two
         * notifications follow, one for the type column and one for the id column.
         */
        public <T extends OrmModel> void setSeller(final T seller) {
            final String oldSellerType = sellerType;
            final UUID oldSellerId = sellerId;

            this.seller = seller;

            if (seller != null) {
                // The simple class name is what getSeller and the Parcel constructor later pass to
                // parseModelName to find the class again.
                sellerType = seller.getClass().getSimpleName();
                sellerId = seller.getId();
            } else {
                sellerType = null;
                sellerId = null;
            }

            notifyFieldChanged(FIELD_SELLER_TYPE, oldSellerType, sellerType);
            notifyFieldChanged(FIELD_SELLER_ID, oldSellerId, sellerId);
        }

        /**
         * Sets the reference by type name and id without an object; the cached seller is dropped
         * so the next getSeller loads the row that matches the new values.
         */
        public void setSeller(final String sellerType, final UUID sellerId) {
            final String oldSellerType = this.sellerType;
            final UUID oldSellerId = this.sellerId;

            this.seller = null;
            this.sellerType = sellerType;
            this.sellerId = sellerId;

            notifyFieldChanged(FIELD_SELLER_TYPE, oldSellerType, sellerType);
            notifyFieldChanged(FIELD_SELLER_ID, oldSellerId, sellerId);
        }

        /**
         * Builds a display line from product, then feature, serial number and article, each added
         * after ", " only when present. Example: a product with feature and article but no serial
         * number gives "Product, Feature, Article". A line with no product starts from an empty
         * string.
         */
        @Override
        public String toString() {
            String text = StringHelper.toString(getProduct(), "");

            if (feature != null) {
                text += ", ";
                text += StringHelper.toString(feature);
            }

            if (serialNumber != null) {
                text += ", ";
                text += StringHelper.toString(serialNumber);
            }

            // An article is appended only when the product exists and its article is non-empty, so
            // an empty article adds no trailing ", ".
            if (product != null && product.getArticle() != null && !product.getArticle().isEmpty()) {
                text += ", ";
                text += StringHelper.toString(product.getArticle());
            }

            return text;
        }

        /**
         * Display names come from string resources through the platform context, as in the report
         * header.
         */
        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_product_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_product_item_plural);
        }
    }

    /**
     * One scanned package barcode of the report, stored in its own table. Items carry product,
     * feature, unit and series, the raw barcode and its GTIN and serial, plus marking-code check
     * data; the static helpers attach them to product lines through the binding key of
     * OrmDocumentItem.
     */
    @DatabaseTable(
            tableName = "sales_report.package_barcode_item",
            daoClass = SalesReportPackageBarcodeItemDao.class
    )
    public static class OrmPackageBarcodeItem
            extends OrmDocumentItem {
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";

        public static final String FIELD_BARCODE = "barcode";
        public static final String FIELD_SERIAL = "serial";
        public static final String FIELD_GTIN = "gtin";
        public static final String FIELD_IMC_PARAMS = "imc_params";
        public static final String FIELD_INFO_CHECK_RESULT = "info_check_result";

        public static final Creator<OrmPackageBarcodeItem> CREATOR = new Creator<OrmPackageBarcodeItem>() {
            @Override
            public OrmPackageBarcodeItem createFromParcel(final Parcel in) {
                return new OrmPackageBarcodeItem(in);
            }

            @Override
            public OrmPackageBarcodeItem[] newArray(final int size) {
                return new OrmPackageBarcodeItem[size];
            }
        };

        @DatabaseField(
                columnName = FIELD_PRODUCT,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProduct product;
        @DatabaseField(
                columnName = FIELD_FEATURE,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProductFeature feature;
        @DatabaseField(
                columnName = FIELD_UNIT,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProductUnit unit;
        @DatabaseField(
                columnName = FIELD_SERIES,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProductSeries series;
        /**
         * barcode, gtin and serial are plain text columns; findPackageBarcodeItem(MarkingCode)
         * matches on gtin and serial, not on the raw barcode.
         */
        @DatabaseField(columnName = FIELD_BARCODE)
        private String barcode;
        @DatabaseField(columnName = FIELD_GTIN)
        private String gtin;
        @DatabaseField(columnName = FIELD_SERIAL)
        private String serial;
        /**
         * ImcParams and InfoCheckResult are not ORMLite types; the named persister classes convert
         * them to and from the column value.
         */
        @DatabaseField(
                columnName = FIELD_IMC_PARAMS,
                persisterClass = ImcParamsPersister.class
        )
        private ImcParams imcParams;
        @DatabaseField(
                columnName = FIELD_INFO_CHECK_RESULT,
                persisterClass = InfoCheckResultPersister.class
        )
        private InfoCheckResult infoCheckResult;

        public OrmPackageBarcodeItem() {
        }

        /**
         * Reads in writeToParcel order: four references, three strings, then the two marking-code
         * objects.
         */
        public OrmPackageBarcodeItem(final Parcel in) {
            super(in);

            product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
            barcode = ParcelableHelper.readString(in);
            gtin = ParcelableHelper.readString(in);
            serial = ParcelableHelper.readString(in);
            imcParams = ParcelableHelper.readParcelable(in, ImcParams.class.getClassLoader());
            infoCheckResult = ParcelableHelper.readParcelable(in, InfoCheckResult.class.getClassLoader());
        }

        /**
         * Hands out package barcodes to product lines that share the same product, feature and
         * series. Nothing happens unless both collections are non-null and non-empty. Product
         * lines are visited in list order, and barcodes keep their list order within a key, so
         * earlier lines take the first barcodes.
         */
        public static void buildBindingKeys(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                            final OrmCollection<OrmProductItem> productItemList) {
            if (packageBarcodeItemList != null && !packageBarcodeItemList.isEmpty() && productItemList != null && !productItemList.isEmpty()) {
                // The key is the concatenated string ids of product, feature and series, with ""
                // for a null part. Example: ids "p1", null, "s2" give "p1s2".
                final TriFunction<OrmProduct, OrmProductFeature, OrmProductSeries, String> toProductItemStringKey = (product, feature, series) ->
                        OrmHelper.extractStringId(product, "") + OrmHelper.extractStringId(feature, "") + OrmHelper.extractStringId(series, "");

                // Null barcode items go under the empty key, which a product line cannot reach
                // because it needs a non-null product to be looked up.
                final ArrayListMultimap<String, OrmPackageBarcodeItem> packageBarcodeItemMap = Utils.indexMutable(packageBarcodeItemList, item ->
                        item != null ? toProductItemStringKey.apply(item.getProduct(), item.getFeature(), item.getSeries()) : "");

                for (final OrmProductItem productItem : productItemList) {
                    final OrmProduct product = productItem.getProduct();
                    // Only lines whose product reports isMarking receive barcodes; other lines are
                    // skipped and leave their matching barcodes for later lines.
                    if (product != null && product.isMarking()) {
                        final List<OrmPackageBarcodeItem> itemList = packageBarcodeItemMap.get(toProductItemStringKey.apply(product, productItem.getFeature(), productItem.getSeries()));
                        if (!itemList.isEmpty()) {
                            // Binds at most the integer value of the quantity and no more barcodes
                            // than remain under the key. Example: quantity 3 with 5 barcodes binds
                            // 3; quantity 3 with 2 barcodes binds 2; quantity 0 binds none.
                            final int len = Math.min(productItem.getQuantity().intValue(), itemList.size());
                            if (len > 0) {
                                for (int k = 0; k < len; k++) {
                                    // The product line is passed to setBindingKey;
                                    // findPackageBarcodeItemList later selects barcodes whose
                                    // binding key equals OrmHelper.extractId of the line.
                                    itemList.get(k).setBindingKey(productItem);
                                }

                                // Drop the bound items so the next product item with the same key takes the following ones
                                Iterables.removeIf(itemList, packageBarcodeItem -> itemList.indexOf(packageBarcodeItem) < len);
                            }
                        }
                    }
                }
            }
        }

        /**
         * True when the number of barcodes bound to the line is at least its quantity. Example:
         * quantity 3 with 2 bound gives false, with 3 or more gives true; quantity 0 gives true
         * even with none bound.
         */
        public static boolean isAllPackageBarcodeItemListed(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                            final OrmProductItem productItem) {
            final OrmCollection<OrmPackageBarcodeItem> itemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
            return productItem.getQuantity().compareTo(OrmDecimal.valueOf(Integer.valueOf(itemList.size()))) <= 0;
        }

        /**
         * Returns the bound barcodes of one product line in collection order, by comparing each
         * binding key with the line's id; the source collection must not be null, since Guava's
         * Collections2.filter rejects null.
         */
        public static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                                      final OrmProductItem productItem) {
            return new OrmCollection<>(Collections2.filter(packageBarcodeItemList,
                    item -> OrmHelper.extractId(productItem).equals(item.getBindingKey())));
        }

        /**
         * Removes the line's barcodes from the given collection in place and returns what was
         * removed; a null or empty collection gives a new empty collection and is left alone.
         */
        public static OrmCollection<OrmPackageBarcodeItem> removePackageBarcodeItemList(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                                        final OrmProductItem productItem) {
            if (packageBarcodeItemList != null && !packageBarcodeItemList.isEmpty()) {
                final OrmCollection<OrmPackageBarcodeItem> itemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
                if (!itemList.isEmpty()) {
                    packageBarcodeItemList.removeAll(itemList);
                }
                return itemList;
            } else {
                return new OrmCollection<>();
            }
        }

        /**
         * Returns the barcode at the given zero-based position among those bound to the line, or
         * null when the collection is null or empty or the position is past the last bound item.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                   final OrmProductItem productItem,
                                                                   final int position) {
            if (packageBarcodeItemList != null && !packageBarcodeItemList.isEmpty()) {
                final OrmCollection<OrmPackageBarcodeItem> itemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
                if (itemList.size() > position) {
                    return itemList.get(position);
                }
            }

            return null;
        }

        /**
         * Finds the first barcode whose GTIN and serial equal those of the marking code; null when
         * the collection is null or empty, the code is null, or nothing matches.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(final OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                   final MarkingCode markingCode) {
            if (packageBarcodeItemList != null && !packageBarcodeItemList.isEmpty()) {
                if (markingCode == null) {
                    return null;
                }

                if (packageBarcodeItemList != null) {
                    for (final OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItemList) {
                        // Objects.equal is null-safe and treats two nulls as equal, so a stored
                        // item with no GTIN and serial matches a code that has neither.
                        if (Objects.equal(packageBarcodeItem.getGtin(), markingCode.getGtin()) && Objects.equal(packageBarcodeItem.getSerial(), markingCode.getSerial())) {
                            return packageBarcodeItem;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, barcode);
            ParcelableHelper.write(dest, gtin);
            ParcelableHelper.write(dest, serial);
            ParcelableHelper.write(dest, imcParams, flags);
            ParcelableHelper.write(dest, infoCheckResult, flags);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(final OrmProduct product) {
            final OrmProduct oldValue = this.product;

            this.product = product;

            notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        public OrmProductFeature getFeature() {
            return feature;
        }

        public void setFeature(final OrmProductFeature feature) {
            final OrmProductFeature oldValue = this.feature;

            this.feature = feature;

            notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        public OrmProductUnit getUnit() {
            return unit;
        }

        public void setUnit(final OrmProductUnit unit) {
            final OrmProductUnit oldValue = this.unit;

            this.unit = unit;

            notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(final OrmProductSeries series) {
            final OrmProductSeries oldValue = this.series;

            this.series = series;

            notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(final String barcode) {
            final String oldValue = this.barcode;

            this.barcode = barcode;

            notifyFieldChanged(FIELD_BARCODE, oldValue, barcode);
        }

        public String getGtin() {
            return gtin;
        }

        public void setGtin(final String gtin) {
            final String oldValue = this.gtin;

            this.gtin = gtin;

            notifyFieldChanged(FIELD_GTIN, oldValue, gtin);
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(final String serial) {
            final String oldValue = this.serial;

            this.serial = serial;

            notifyFieldChanged(FIELD_SERIAL, oldValue, serial);
        }

        public ImcParams getImcParams() {
            return imcParams;
        }

        public void setImcParams(final ImcParams imcParams) {
            final ImcParams oldValue = this.imcParams;

            this.imcParams = imcParams;

            notifyFieldChanged(FIELD_IMC_PARAMS, oldValue, imcParams);
        }

        public InfoCheckResult getInfoCheckResult() {
            return infoCheckResult;
        }

        public void setInfoCheckResult(final InfoCheckResult infoCheckResult) {
            final InfoCheckResult oldValue = this.infoCheckResult;

            this.infoCheckResult = infoCheckResult;

            notifyFieldChanged(FIELD_INFO_CHECK_RESULT, oldValue, infoCheckResult);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_package_barcode_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_package_barcode_item_plural);
        }
    }

    /**
     * One payment line of the report, stored in its own table: a payment option type, optional
     * partner, gift card product and serial number, the paid amount, and separate gift-card amount
     * and reserve columns read by the static totals.
     */
    @DatabaseTable(
            tableName = "sales_report.payment_item",
            daoClass = SalesReportPaymentItemDao.class
    )
    public static class OrmPaymentItem
            extends OrmDocumentItem {
        public static final String FIELD_PAYMENT_OPTION_TYPE = "payment_option_type";
        public static final String FIELD_PARTNER = "partner";
        public static final String FIELD_GIFT_CARD = "gift_card";
        public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_GIFT_CARD_AMOUNT = "gift_card_amount";
        public static final String FIELD_GIFT_CARD_AMOUNT_RESERVE = "gift_card_amount_reserve";

        public static final Creator<OrmPaymentItem> CREATOR = new Creator<OrmPaymentItem>() {
            @Override
            public OrmPaymentItem createFromParcel(final Parcel in) {
                return new OrmPaymentItem(in);
            }

            @Override
            public OrmPaymentItem[] newArray(final int size) {
                return new OrmPaymentItem[size];
            }
        };

        /**
         * Payment option type is a plain enum column; GiftCard selects which amount column the
         * totals read.
         */
        @DatabaseField(columnName = FIELD_PAYMENT_OPTION_TYPE)
        private OrmPaymentOptionType paymentOptionType;
        @DatabaseField(
                columnName = FIELD_PARTNER,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmPartner partner;
        @DatabaseField(
                columnName = FIELD_GIFT_CARD,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmProduct giftCard;
        @DatabaseField(
                columnName = FIELD_GIFT_CARD_SERIAL_NUMBER,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmSerialNumber giftCardSerialNumber;
        /**
         * The three amounts start at ZERO so the totals can add them without null checks.
         */
        @DatabaseField(
                columnName = FIELD_AMOUNT
        )
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(
                columnName = FIELD_GIFT_CARD_AMOUNT
        )
        private OrmCurrencyNumber giftCardAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(
                columnName = FIELD_GIFT_CARD_AMOUNT_RESERVE
        )
        private OrmCurrencyNumber giftCardAmountReserve = OrmCurrencyNumber.ZERO;

        public OrmPaymentItem() {
        }

        /**
         * Reads in writeToParcel order: option type, three references, then the three amounts.
         */
        public OrmPaymentItem(final Parcel in) {
            super(in);

            paymentOptionType = ParcelableHelper.readParcelable(in, OrmPaymentOptionType.class.getClassLoader());
            partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
            giftCard = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            giftCardSerialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());
            amount = ParcelableHelper.readCurrency(in);
            giftCardAmount = ParcelableHelper.readCurrency(in);
            giftCardAmountReserve = ParcelableHelper.readCurrency(in);
        }

        /**
         * Sums the payments of one option type, or of every type when the argument is null. A
         * gift-card line adds its gift-card amount, any other line its amount. Example with null
         * type: cash 100 and a gift card with amount 0 and gift-card amount 50 give 150.
         */
        public static OrmCurrencyNumber fetchAmountByPaymentOptionType(final List<OrmPaymentItem> paymentItemList,
                                                                       final OrmPaymentOptionType paymentOptionType) {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if (paymentItemList != null && !paymentItemList.isEmpty()) {
                for (final OrmPaymentItem paymentItem : paymentItemList) {
                    // Lines whose type differs from the requested one are skipped; lines with a
                    // null type are skipped too unless the requested type is null.
                    if (paymentOptionType != null && !paymentOptionType.equals(paymentItem.getPaymentOptionType())) {
                        continue;
                    }

                    if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                        amount = amount.add(paymentItem.getGiftCardAmount());
                    } else {
                        amount = amount.add(paymentItem.getAmount());
                    }
                }
            }

            return amount;
        }

        /**
         * Adds the amount column of every line regardless of type, so a gift-card line counts only
         * its amount here, not its gift-card amount.
         */
        public static OrmCurrencyNumber fetchAmount(final List<OrmPaymentItem> paymentItemList) {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if (paymentItemList != null && !paymentItemList.isEmpty()) {
                for (final OrmPaymentItem paymentItem : paymentItemList) {
                    amount = amount.add(paymentItem.getAmount());
                }
            }

            return amount;
        }

        /**
         * Adds the gift-card amount of gift-card lines only; other lines and lines with a null
         * type add nothing.
         */
        public static OrmCurrencyNumber fetchGiftCardAmount(final List<OrmPaymentItem> paymentItemList) {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if (paymentItemList != null && !paymentItemList.isEmpty()) {
                for (final OrmPaymentItem paymentItem : paymentItemList) {
                    if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                        amount = amount.add(paymentItem.getGiftCardAmount());
                    }
                }
            }

            return amount;
        }

        /**
         * Adds the gift-card reserve of gift-card lines only, the same way.
         */
        public static OrmCurrencyNumber fetchGiftCardAmountReserve(final List<OrmPaymentItem> paymentItemList) {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if (paymentItemList != null && !paymentItemList.isEmpty()) {
                for (final OrmPaymentItem paymentItem : paymentItemList) {
                    if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                        amount = amount.add(paymentItem.getGiftCardAmountReserve());
                    }
                }
            }

            return amount;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, paymentOptionType, flags);
            ParcelableHelper.write(dest, partner, flags);
            ParcelableHelper.write(dest, giftCard, flags);
            ParcelableHelper.write(dest, giftCardSerialNumber, flags);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, giftCardAmount);
            ParcelableHelper.write(dest, giftCardAmountReserve);
        }

        public OrmPaymentOptionType getPaymentOptionType() {
            return paymentOptionType;
        }

        public void setPaymentOptionType(final OrmPaymentOptionType paymentOptionType) {
            final OrmPaymentOptionType oldValue = this.paymentOptionType;

            this.paymentOptionType = paymentOptionType;

            notifyFieldChanged(FIELD_PAYMENT_OPTION_TYPE, oldValue, paymentOptionType);
        }

        public OrmPartner getPartner() {
            return partner;
        }

        public void setPartner(final OrmPartner partner) {
            final OrmPartner oldValue = this.partner;

            this.partner = partner;

            notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
        }

        public OrmProduct getGiftCard() {
            return giftCard;
        }

        public void setGiftCard(final OrmProduct giftCard) {
            final OrmProduct oldValue = this.giftCard;

            this.giftCard = giftCard;

            notifyFieldChanged(FIELD_GIFT_CARD, oldValue, giftCard);
        }

        public OrmSerialNumber getGiftCardSerialNumber() {
            return giftCardSerialNumber;
        }

        public void setGiftCardSerialNumber(final OrmSerialNumber giftCardSerialNumber) {
            final OrmSerialNumber oldValue = this.giftCardSerialNumber;

            this.giftCardSerialNumber = giftCardSerialNumber;

            notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, giftCardSerialNumber);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(final OrmCurrencyNumber amount) {
            final OrmCurrencyNumber oldValue = this.amount;

            this.amount = amount.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmCurrencyNumber getGiftCardAmount() {
            return giftCardAmount;
        }

        public void setGiftCardAmount(final OrmCurrencyNumber giftCardAmount) {
            final OrmCurrencyNumber oldValue = this.giftCardAmount;

            this.giftCardAmount = giftCardAmount.trim();

            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT, oldValue, giftCardAmount);
        }

        public OrmCurrencyNumber getGiftCardAmountReserve() {
            return giftCardAmountReserve;
        }

        public void setGiftCardAmountReserve(final OrmCurrencyNumber giftCardAmountReserve) {
            final OrmCurrencyNumber oldValue = this.giftCardAmountReserve;

            this.giftCardAmountReserve = giftCardAmountReserve.trim();

            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT_RESERVE, oldValue, giftCardAmountReserve);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_payment_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_payment_item_plural);
        }
    }

    /**
     * One prepayment applied to the report, stored in its own table: partner and contract, two
     * polymorphic references to a document and an order, plus the prepaid amount in its own
     * currency.
     */
    @DatabaseTable(
            tableName = "sales_report.prepay_item",
            daoClass = SalesReportPrepayItemDao.class
    )
    public static class OrmPrepayItem
            extends OrmDocumentItem {
        public static final String FIELD_PARTNER = "partner";
        public static final String FIELD_CONTRACT = "contract";
        public static final String FIELD_DOCUMENT_TYPE = "document_type";
        public static final String FIELD_DOCUMENT_ID = "document_id";
        public static final String FIELD_ORDER_TYPE = "order_type";
        public static final String FIELD_ORDER_ID = "order_id";
        public static final String FIELD_CURRENCY = "currency";
        public static final String FIELD_AMOUNT = "amount";

        public static final Creator<OrmPrepayItem> CREATOR = new Creator<OrmPrepayItem>() {
            @Override
            public OrmPrepayItem createFromParcel(final Parcel in) {
                return new OrmPrepayItem(in);
            }

            @Override
            public OrmPrepayItem[] newArray(final int size) {
                return new OrmPrepayItem[size];
            }
        };

        @DatabaseField(
                columnName = FIELD_PARTNER,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmPartner partner;
        @DatabaseField(
                columnName = FIELD_CONTRACT,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmPartnerContract contract;

        /**
         * Like the seller on product lines, the document and order are each stored as a type name
         * plus a UUID, indexed, so they can point to any document class.
         */
        @DatabaseField(columnName = FIELD_DOCUMENT_TYPE, index = true)
        private String documentType;
        @DatabaseField(columnName = FIELD_DOCUMENT_ID, dataType = DataType.UUID, index = true)
        private UUID documentId;
        /**
         * Not persisted: a cache for the resolved document, filled by getDocument or setDocument
         * and carried through the Parcel; order below works the same way.
         */
        private OrmDocument document;

        @DatabaseField(columnName = FIELD_ORDER_TYPE, index = true)
        private String orderType;
        @DatabaseField(columnName = FIELD_ORDER_ID, dataType = DataType.UUID, index = true)
        private UUID orderId;
        private OrmDocument order;

        @DatabaseField(
                columnName = FIELD_CURRENCY,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmCurrency currency;
        @DatabaseField(
                columnName = FIELD_AMOUNT
        )
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        public OrmPrepayItem() {
        }

        /**
         * Reads partner and contract, then for the document and the order in turn the type name,
         * id and object, then currency and amount, matching writeToParcel.
         */
        public OrmPrepayItem(final Parcel in) {
            super(in);

            partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
            contract = ParcelableHelper.readParcelable(in, OrmPartnerContract.class.getClassLoader());

            documentType = ParcelableHelper.readString(in);
            // The block derives a class loader from documentType through parseModelName and falls
            // back to null when the type is missing or unresolved; the order block repeats this
            // for orderType.
            documentId = ParcelableHelper.readUuid(in);
            {
                ClassLoader documentClassLoader = null;
                if (documentType != null) {
                    final Class<?> cls = ProjectHelper.instance().parseModelName(documentType);
                    if (cls != null) {
                        documentClassLoader = cls.getClassLoader();
                    }
                }
                document = ParcelableHelper.readParcelable(in, documentClassLoader);
            }

            orderType = ParcelableHelper.readString(in);
            orderId = ParcelableHelper.readUuid(in);
            {
                ClassLoader orderClassLoader = null;
                if (orderType != null) {
                    final Class<?> cls = ProjectHelper.instance().parseModelName(orderType);
                    if (cls != null) {
                        orderClassLoader = cls.getClassLoader();
                    }
                }
                order = ParcelableHelper.readParcelable(in, orderClassLoader);
            }

            currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
            amount = ParcelableHelper.readCurrency(in);
        }

        /**
         * Converts every prepayment into the target currency at the given time and sums the
         * results; a null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmount(final List<OrmPrepayItem> prepayItems,
                                                    final DateTime ratesAt,
                                                    final OrmCurrency currency) {
            OrmCurrencyNumber totalPrepayAmount = OrmCurrencyNumber.ZERO;

            if (prepayItems != null && !prepayItems.isEmpty()) {
                try {
                    // The rate lookup list holds the target currency and each prepayment's
                    // currency; null entries are removed next, so a null target currency or items
                    // without currency drop out of the lookup.
                    final List<OrmCurrency> currencies = new ArrayList<>();
                    currencies.add(currency);
                    currencies.addAll(new OrmCollection<>(Iterables.transform(prepayItems, prepayItem -> prepayItem != null ? prepayItem.getCurrency() : null)));
                    Iterables.removeIf(currencies, Predicates.isNull());

                    final CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    // Rates are fetched once for all currencies at ratesAt, and the same map is
                    // reused for every conversion in the loop.
                    final Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(ratesAt, currencies);

                    for (final OrmPrepayItem prepayItem : prepayItems) {
                        // Each amount goes from the item's currency into the target currency
                        // through convertCurrencyRate using the fetched map, then is added to the
                        // total.
                        final OrmCurrencyNumber prepayAmount = currencyRateDao.convertCurrencyRate(
                                prepayItem.getAmount(),
                                currencyRateMap,
                                prepayItem.getCurrency(),
                                currency);
                        totalPrepayAmount = totalPrepayAmount.add(prepayAmount);
                    }
                } catch (SQLException e) {
                    // On SQLException the error is only logged and the method returns the total
                    // built up before the exception, which is ZERO if the rates could not be
                    // fetched.
                    e.printStackTrace();
                }
            }

            return totalPrepayAmount;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, partner, flags);
            ParcelableHelper.write(dest, contract, flags);

            ParcelableHelper.write(dest, documentType);
            ParcelableHelper.write(dest, documentId);
            ParcelableHelper.write(dest, document, flags);

            ParcelableHelper.write(dest, orderType);
            ParcelableHelper.write(dest, orderId);
            ParcelableHelper.write(dest, order, flags);

            ParcelableHelper.write(dest, currency, flags);
            ParcelableHelper.write(dest, amount);
        }

        public OrmPartner getPartner() {
            return partner;
        }

        public void setPartner(final OrmPartner partner) {
            final OrmPartner oldValue = this.partner;

            this.partner = partner;

            notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
        }

        public OrmPartnerContract getContract() {
            return contract;
        }

        public void setContract(final OrmPartnerContract contract) {
            final OrmPartnerContract oldValue = this.contract;

            this.contract = contract;

            notifyFieldChanged(FIELD_CONTRACT, oldValue, contract);
        }

        public String getDocumentType() {
            return documentType;
        }

        public UUID getDocumentId() {
            return documentId;
        }

        /**
         * Resolves the document lazily from its type name and id through the DAO for that class
         * and caches it; returns null without caching when the class or DAO is not found. The cast
         * to T is unchecked, so a wrong requested type fails at the caller.
         */
        public <T extends OrmDocument> T getDocument() throws SQLException {
            if (document == null && documentType != null && documentId != null) {
                final Class<?> cls = ProjectHelper.instance().parseModelName(documentType);
                if (cls != null) {
                    final Dao dao = ProjectHelper.instance().getDao(cls);
                    if (dao != null) {
                        document = (OrmDocument) dao.queryForId(documentId);
                    }
                }
            }

            return (T) document;
        }

        /**
         * Derives type name and id from the document, or clears both for null, and sends one
         * notification per column.
         */
        public <T extends OrmDocument> void setDocument(final T document) {
            final String oldDocumentType = this.documentType;
            final UUID oldDocumentId = this.documentId;

            this.document = document;

            if (document != null) {
                this.documentType = document.getClass().getSimpleName();
                this.documentId = document.getId();
            } else {
                this.documentType = null;
                this.documentId = null;
            }

            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, documentId);
        }

        /**
         * Sets type name and id directly and drops the cached document so the next getDocument
         * loads the matching row.
         */
        public void setDocument(final String documentType, final UUID documentId) {
            final String oldDocumentType = this.documentType;
            final UUID oldDocumentId = this.documentId;

            this.document = null;
            this.documentType = documentType;
            this.documentId = documentId;

            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, documentId);
        }

        public String getOrderType() {
            return orderType;
        }

        public UUID getOrderId() {
            return orderId;
        }

        /**
         * Same lazy resolution and caching as getDocument, using orderType and orderId.
         */
        public <T extends OrmDocument> T getOrder() throws SQLException {
            if (order == null && orderType != null && orderId != null) {
                final Class<?> cls = ProjectHelper.instance().parseModelName(orderType);
                if (cls != null) {
                    final Dao dao = ProjectHelper.instance().getDao(cls);
                    if (dao != null) {
                        order = (OrmDocument) dao.queryForId(orderId);
                    }
                }
            }

            return (T) order;
        }

        /**
         * Same as setDocument for the order reference: simple class name and id from the object,
         * both cleared on null, two notifications.
         */
        public <T extends OrmDocument> void setOrder(final T order) {
            final String oldOrderType = orderType;
            final UUID oldOrderId = orderId;

            this.order = order;

            if (order != null) {
                orderType = order.getClass().getSimpleName();
                orderId = order.getId();
            } else {
                orderType = null;
                orderId = null;
            }

            notifyFieldChanged(FIELD_ORDER_TYPE, oldOrderType, orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldOrderId, orderId);
        }

        /**
         * Sets the order by type name and id and clears the cached order so it is reloaded on
         * demand.
         */
        public void setOrder(final String orderType, final UUID orderId) {
            final String oldOrderType = this.orderType;
            final UUID oldOrderId = this.orderId;

            this.order = null;
            this.orderType = orderType;
            this.orderId = orderId;

            notifyFieldChanged(FIELD_ORDER_TYPE, oldOrderType, orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldOrderId, orderId);
        }

        public OrmCurrency getCurrency() {
            return currency;
        }

        public void setCurrency(final OrmCurrency currency) {
            final OrmCurrency oldValue = this.currency;

            this.currency = currency;

            notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        /**
         * trim is called on the argument, so null is not accepted.
         */
        public void setAmount(final OrmCurrencyNumber amount) {
            final OrmCurrencyNumber oldValue = this.amount;

            this.amount = amount.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_prepay_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_prepay_item_plural);
        }
    }

    /**
     * One bonus-point accrual of the report, stored in its own table: partner, loyalty program,
     * validity window and amount.
     */
    @DatabaseTable(
            tableName = "sales_report.bonus_point_income_item",
            daoClass = SalesReportBonusPointIncomeItemDao.class
    )
    public static class OrmBonusPointIncomeItem
            extends OrmDocumentItem {
        public static final String FIELD_PARTNER = "partner";
        public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
        public static final String FIELD_STARTED_AT = "started_at";
        public static final String FIELD_EXPIRED_AT = "expired_at";
        public static final String FIELD_AMOUNT = "amount";

        public static final Creator<OrmBonusPointIncomeItem> CREATOR = new Creator<OrmBonusPointIncomeItem>() {
            @Override
            public OrmBonusPointIncomeItem createFromParcel(final Parcel in) {
                return new OrmBonusPointIncomeItem(in);
            }

            @Override
            public OrmBonusPointIncomeItem[] newArray(final int size) {
                return new OrmBonusPointIncomeItem[size];
            }
        };

        @DatabaseField(
                columnName = FIELD_PARTNER,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmPartner partner;
        @DatabaseField(
                columnName = FIELD_LOYALTY_PROGRAM,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmLoyaltyProgram loyaltyProgram;
        /**
         * startedAt and expiredAt are stored as given; nothing in this class checks that the start
         * precedes the end.
         */
        @DatabaseField(columnName = FIELD_STARTED_AT)
        private DateTime startedAt;
        @DatabaseField(columnName = FIELD_EXPIRED_AT)
        private DateTime expiredAt;
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        public OrmBonusPointIncomeItem() {
        }

        /**
         * Reads in writeToParcel order: two references, two dates, then the amount.
         */
        public OrmBonusPointIncomeItem(final Parcel in) {
            super(in);

            partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
            loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());
            startedAt = ParcelableHelper.readDate(in);
            expiredAt = ParcelableHelper.readDate(in);
            amount = ParcelableHelper.readCurrency(in);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, partner, flags);
            ParcelableHelper.write(dest, loyaltyProgram, flags);
            ParcelableHelper.write(dest, startedAt);
            ParcelableHelper.write(dest, expiredAt);
            ParcelableHelper.write(dest, amount);
        }

        public OrmPartner getPartner() {
            return partner;
        }

        public void setPartner(final OrmPartner partner) {
            final OrmPartner oldValue = this.partner;

            this.partner = partner;

            notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
        }

        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }

        public void setLoyaltyProgram(final OrmLoyaltyProgram loyaltyProgram) {
            final OrmLoyaltyProgram oldValue = this.loyaltyProgram;

            this.loyaltyProgram = loyaltyProgram;

            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, loyaltyProgram);
        }

        public DateTime getStartedAt() {
            return startedAt;
        }

        public void setStartedAt(final DateTime startedAt) {
            final DateTime oldValue = this.startedAt;

            this.startedAt = startedAt;

            notifyFieldChanged(FIELD_STARTED_AT, oldValue, startedAt);
        }

        public DateTime getExpiredAt() {
            return expiredAt;
        }

        public void setExpiredAt(final DateTime expiredAt) {
            final DateTime oldValue = this.expiredAt;

            this.expiredAt = expiredAt;

            notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, expiredAt);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        /**
         * trim is called on the argument, so null is not accepted.
         */
        public void setAmount(final OrmCurrencyNumber amount) {
            final OrmCurrencyNumber oldValue = this.amount;

            this.amount = amount.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_bonus_point_income_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_bonus_point_income_item_plural);
        }
    }

    /**
     * One bonus-point spending of the report, stored in its own table: partner, loyalty program,
     * payment time, spent amount and a reserve amount.
     */
    @DatabaseTable(
            tableName = "sales_report.bonus_point_outcome_item",
            daoClass = SalesReportBonusPointOutcomeItemDao.class
    )
    public static class OrmBonusPointOutcomeItem
            extends OrmDocumentItem {
        public static final String FIELD_PARTNER = "partner";
        public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_RESERVE = "reserve";
        public static final String FIELD_PAID_AT = "paid_at";

        public static final Creator<OrmBonusPointOutcomeItem> CREATOR = new Creator<OrmBonusPointOutcomeItem>() {
            @Override
            public OrmBonusPointOutcomeItem createFromParcel(final Parcel in) {
                return new OrmBonusPointOutcomeItem(in);
            }

            @Override
            public OrmBonusPointOutcomeItem[] newArray(final int size) {
                return new OrmBonusPointOutcomeItem[size];
            }
        };

        @DatabaseField(
                columnName = FIELD_PARTNER,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmPartner partner;
        @DatabaseField(
                columnName = FIELD_LOYALTY_PROGRAM,
                foreign = true,
                foreignAutoRefresh = true,
                index = true
        )
        private OrmLoyaltyProgram loyaltyProgram;
        /**
         * Payment time column; null until set.
         */
        @DatabaseField(columnName = FIELD_PAID_AT)
        private DateTime paidAt;
        @DatabaseField(
                columnName = FIELD_AMOUNT
        )
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        /**
         * reserve is a separate currency column from amount and starts at ZERO like it.
         */
        @DatabaseField(
                columnName = FIELD_RESERVE
        )
        private OrmCurrencyNumber reserve = OrmCurrencyNumber.ZERO;

        public OrmBonusPointOutcomeItem() {
        }

        /**
         * Reads partner, loyalty program, payment time, amount and reserve in the order
         * writeToParcel writes them.
         */
        public OrmBonusPointOutcomeItem(final Parcel in) {
            super(in);

            partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
            loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());
            paidAt = ParcelableHelper.readDate(in);
            amount = ParcelableHelper.readCurrency(in);
            reserve = ParcelableHelper.readCurrency(in);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, partner, flags);
            ParcelableHelper.write(dest, loyaltyProgram, flags);
            ParcelableHelper.write(dest, paidAt);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, reserve);
        }

        public OrmPartner getPartner() {
            return partner;
        }

        public void setPartner(final OrmPartner partner) {
            final OrmPartner oldValue = this.partner;

            this.partner = partner;

            notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
        }

        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }

        public void setLoyaltyProgram(final OrmLoyaltyProgram loyaltyProgram) {
            final OrmLoyaltyProgram oldValue = this.loyaltyProgram;

            this.loyaltyProgram = loyaltyProgram;

            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, loyaltyProgram);
        }

        public DateTime getPaidAt() {
            return paidAt;
        }

        public void setPaidAt(final DateTime paidAt) {
            final DateTime oldValue = this.paidAt;

            this.paidAt = paidAt;

            notifyFieldChanged(FIELD_PAID_AT, oldValue, paidAt);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(final OrmCurrencyNumber amount) {
            final OrmCurrencyNumber oldValue = this.amount;

            this.amount = amount.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmCurrencyNumber getReserve() {
            return reserve;
        }

        /**
         * trim is called on the argument, so null is not accepted; the same holds for setAmount
         * above.
         */
        public void setReserve(final OrmCurrencyNumber reserve) {
            final OrmCurrencyNumber oldValue = this.reserve;

            this.reserve = reserve.trim();

            notifyFieldChanged(FIELD_RESERVE, oldValue, reserve);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_bonus_point_outcome_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_bonus_point_outcome_item_plural);
        }
    }
}

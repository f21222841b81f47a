/*
 * Models a sales check as an ORMLite document with six child tables, and lets the whole graph
 * travel through Android parcels. The outer class holds header fields, a seller reference that can
 * point to any model class, and six item collections that load from their DAOs on first access;
 * header setters report old and new values through notifyFieldChanged. Nested item classes map
 * their own tables and write their fields into parcels in a fixed order. Static helpers on the
 * item classes total amounts, discounts, VAT and payments, bind marking barcodes to product lines
 * and find items by key, and updateProductItemAmount writes the derived line amounts back.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.elderen.android.natiwator.sdk.markingcode.persisters.ImcParamsPersister;
import com.elderen.android.natiwator.sdk.markingcode.persisters.InfoCheckResultPersister;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.function.TriFunction;
import org.joda.time.DateTime;

/**
 * Header row of the check table, with CheckDao as its ORMLite DAO. The check's type decides which
 * controller, display name and plural name it reports. The six item collections are filled on
 * demand by querying their own DAOs with this check, so an unsaved check with a null id starts
 * each collection empty.
 */
@DatabaseTable(daoClass = CheckDao.class, tableName = "check")
public class OrmCheck extends OrmDocument {

    /**
     * Column names. The same strings are the keys handed to notifyFieldChanged, so renaming one
     * changes both the schema column and the name of the change event.
     */
    public static final String FIELD_ARCHIVED = "archived";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_LOYALTY_CARD = "loyalty_card";
    public static final String FIELD_COUPON = "coupon";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_SALES_REPORT = "sales_report";
    public static final String FIELD_CUSTOMER_ORDER = "customer_order";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_SELLER_TYPE = "seller_type";
    public static final String FIELD_SELLER_ID = "seller_id";
    public static final String FIELD_CLOSED = "closed";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_BONUS_POINT_REFUND = "bonus_point_refund";
    public static final String FIELD_BONUS_POINT_REFUND_CONVERTED = "bonus_point_refund_converted";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_DISCOUNTS_CALCULATED = "discounts_calculated";
    public static final String FIELD_CASH_REGISTER_SHIFT = "cash_register_shift";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";

    /**
     * Money fields start at ZERO rather than null, so arithmetic on a fresh check works. Their
     * setters call trim on the argument, so passing null throws.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_BONUS_POINT_REFUND)
    private OrmCurrencyNumber bonusPointRefund = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_BONUS_POINT_REFUND_CONVERTED)
    private OrmCurrencyNumber bonusPointRefundConverted = OrmCurrencyNumber.ZERO;
    /**
     * Header flag that callers pass as isHeaderAmountIncludeVat to the product item VAT helpers.
     * It tells VatRateHelper whether line amounts already contain VAT.
     */
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat = false;
    @DatabaseField(columnName = FIELD_ARCHIVED)
    private boolean archived;
    /**
     * Each foreign reference stores the referenced row's id in its column. With foreignAutoRefresh
     * set, ORMLite loads the full referenced object whenever this check is read.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true)
    private OrmPartnerContract contract;
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;
    @DatabaseField(columnName = FIELD_LOYALTY_CARD, foreign = true, foreignAutoRefresh = true)
    private OrmLoyaltyCard loyaltyCard;
    @DatabaseField(columnName = FIELD_COUPON, foreign = true, foreignAutoRefresh = true)
    private OrmCoupon coupon;
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;
    @DatabaseField(columnName = FIELD_SALES_REPORT, foreign = true, foreignAutoRefresh = true)
    private OrmSalesReport salesReport;
    @DatabaseField(columnName = FIELD_CUSTOMER_ORDER, foreign = true, foreignAutoRefresh = true)
    private OrmCustomerOrder customerOrder;
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegister cashRegister;
    /**
     * The seller can be an instance of any model class, so it is kept as two indexed columns: the
     * class's simple name and the row UUID. getSeller turns this pair back into an object.
     */
    @DatabaseField(columnName = FIELD_SELLER_TYPE, index = true)
    private String sellerType;
    @DatabaseField(columnName = FIELD_SELLER_ID, dataType = DataType.UUID, index = true)
    private UUID sellerId;
    /**
     * Not a column. It caches the resolved seller, is filled by setSeller or lazily by getSeller,
     * and is carried in the parcel so the receiver does not have to query again.
     */
    private OrmModel seller;
    @DatabaseField(columnName = FIELD_CLOSED)
    private boolean closed;
    @DatabaseField(columnName = FIELD_CLOSED_AT)
    private DateTime closedAt;
    /**
     * A null type is allowed. getController then picks the refund controller, and the display
     * names fall back to the generic check strings.
     */
    @DatabaseField(columnName = FIELD_TYPE)
    private OrmCheckType type;
    @DatabaseField(columnName = FIELD_STATUS)
    private OrmCheckStatus status;
    @DatabaseField(columnName = FIELD_DISCOUNTS_CALCULATED)
    private boolean discountsCalculated;
    @DatabaseField(columnName = FIELD_CASH_REGISTER_SHIFT, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegisterShift cashRegisterShift;

    /**
     * Child rows stored in separate tables. Each field stays null until its getter loads it or a
     * setter assigns it, and persist = true marks it to be saved together with the check.
     */
    @DatabaseRelation(relationClass = OrmProductItem.class, persist = true)
    private OrmCollection<OrmProductItem> productItemList;
    @DatabaseRelation(relationClass = OrmPackageBarcodeItem.class, persist = true)
    private OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;
    @DatabaseRelation(relationClass = OrmPaymentItem.class, persist = true)
    private OrmCollection<OrmPaymentItem> paymentItemList;
    @DatabaseRelation(relationClass = OrmPrepayItem.class, persist = true)
    private OrmCollection<OrmPrepayItem> prepayItemList;
    @DatabaseRelation(relationClass = OrmLoyaltyPolicyItem.class, persist = true)
    private OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList;
    @DatabaseRelation(relationClass = OrmBonusPointIncomeItem.class, persist = true)
    private OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList;

    /**
     * Default constructor
     */
    public OrmCheck() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * moved in one method must be changed the same way in the other, or every later value is read
     * from the wrong position.
     */
    public OrmCheck(Parcel in) {
        super(in);
        this.archived = ParcelableHelper.readBoolean(in);
        this.organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        this.partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
        this.contract = ParcelableHelper.readParcelable(in, OrmPartnerContract.class.getClassLoader());
        this.currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        this.loyaltyCard = ParcelableHelper.readParcelable(in, OrmLoyaltyCard.class.getClassLoader());
        this.coupon = ParcelableHelper.readParcelable(in, OrmCoupon.class.getClassLoader());
        this.priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        this.warehouse = ParcelableHelper.readParcelable(in, OrmWarehouse.class.getClassLoader());
        this.salesReport = ParcelableHelper.readParcelable(in, OrmSalesReport.class.getClassLoader());
        this.customerOrder = ParcelableHelper.readParcelable(in, OrmCustomerOrder.class.getClassLoader());
        this.cashRegister = ParcelableHelper.readParcelable(in, OrmCashRegister.class.getClassLoader());
        this.sellerType = ParcelableHelper.readString(in);
        this.sellerId = ParcelableHelper.readUuid(in);
        // sellerType is read before seller because the class loader for the seller object comes
        // from the class it names. A null or unknown type gives a null loader.
        Class<? extends OrmModel> sellerClass = sellerType != null ? ProjectHelper.instance().parseModelName(sellerType) : null;
        this.seller = ParcelableHelper.readParcelable(in, sellerClass != null ? sellerClass.getClassLoader() : null);
        this.closed = ParcelableHelper.readBoolean(in);
        this.closedAt = ParcelableHelper.readDate(in);
        this.amount = ParcelableHelper.readCurrency(in);
        this.bonusPointRefund = ParcelableHelper.readCurrency(in);
        this.bonusPointRefundConverted = ParcelableHelper.readCurrency(in);
        this.type = ParcelableHelper.readParcelable(in, OrmCheckType.class.getClassLoader());
        this.status = ParcelableHelper.readParcelable(in, OrmCheckStatus.class.getClassLoader());
        this.discountsCalculated = ParcelableHelper.readBoolean(in);
        this.cashRegisterShift = ParcelableHelper.readParcelable(in, OrmCashRegisterShift.class.getClassLoader());
        this.amountIncludeVat = ParcelableHelper.readBoolean(in);

        // Item lists are read last, after all header fields. Each read receives this check as well
        // as the item class loader.
        this.productItemList = ParcelableHelper.readParcelableList(in, OrmProductItem.class.getClassLoader(), this);
        this.packageBarcodeItemList = ParcelableHelper.readParcelableList(in, OrmPackageBarcodeItem.class.getClassLoader(), this);
        this.paymentItemList = ParcelableHelper.readParcelableList(in, OrmPaymentItem.class.getClassLoader(), this);
        this.prepayItemList = ParcelableHelper.readParcelableList(in, OrmPrepayItem.class.getClassLoader(), this);
        this.loyaltyPolicyItemList = ParcelableHelper.readParcelableList(in, OrmLoyaltyPolicyItem.class.getClassLoader(), this);
        this.bonusPointIncomeItemList = ParcelableHelper.readParcelableList(in, OrmBonusPointIncomeItem.class.getClassLoader(), this);
    }

    /**
     * Android rebuilds checks from parcels through this creator, which hands the parcel to the
     * parcel constructor.
     */
    public static final Parcelable.Creator<OrmCheck> CREATOR = new Parcelable.Creator<OrmCheck>() {
        @Override
        public OrmCheck createFromParcel(Parcel in) {
            return new OrmCheck(in);
        }

        @Override
        public OrmCheck[] newArray(int size) {
            return new OrmCheck[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its own fields first, matching super(in), which reads them first
        // in the constructor.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.archived);
        ParcelableHelper.write(dest, this.organization, flags);
        ParcelableHelper.write(dest, this.partner, flags);
        ParcelableHelper.write(dest, this.contract, flags);
        ParcelableHelper.write(dest, this.currency, flags);
        ParcelableHelper.write(dest, this.loyaltyCard, flags);
        ParcelableHelper.write(dest, this.coupon, flags);
        ParcelableHelper.write(dest, this.priceType, flags);
        ParcelableHelper.write(dest, this.warehouse, flags);
        ParcelableHelper.write(dest, this.salesReport, flags);
        ParcelableHelper.write(dest, this.customerOrder, flags);
        ParcelableHelper.write(dest, this.cashRegister, flags);
        // sellerType is written before the seller object so the reader can choose the class loader
        // before it reads that object.
        ParcelableHelper.write(dest, this.sellerType);
        ParcelableHelper.write(dest, this.sellerId);
        ParcelableHelper.write(dest, this.seller, flags);
        ParcelableHelper.write(dest, this.closed);
        ParcelableHelper.write(dest, this.closedAt);
        ParcelableHelper.write(dest, this.amount);
        ParcelableHelper.write(dest, this.bonusPointRefund);
        ParcelableHelper.write(dest, this.bonusPointRefundConverted);
        ParcelableHelper.write(dest, this.type, flags);
        ParcelableHelper.write(dest, this.status, flags);
        ParcelableHelper.write(dest, this.discountsCalculated);
        ParcelableHelper.write(dest, this.cashRegisterShift, flags);
        ParcelableHelper.write(dest, this.amountIncludeVat);

        ParcelableHelper.write(dest, productItemList, flags);
        ParcelableHelper.write(dest, packageBarcodeItemList, flags);
        ParcelableHelper.write(dest, paymentItemList, flags);
        ParcelableHelper.write(dest, prepayItemList, flags);
        ParcelableHelper.write(dest, loyaltyPolicyItemList, flags);
        ParcelableHelper.write(dest, bonusPointIncomeItemList, flags);
    }

    /**
     * Only Income and Outcome checks use the "OrmCheck" controller. IncomeRefund, OutcomeRefund,
     * any other type and a null type all resolve to "OrmCheckRefund" through ProjectHelper.
     */
    @Override
    public <D extends OrmModel, T extends ModelController<D>> T getController() {
        String modelName;
        if (OrmCheckType.Income.equals(type) || OrmCheckType.Outcome.equals(type)) {
            modelName = "OrmCheck";
        } else {
            modelName = "OrmCheckRefund";
        }
        return ProjectHelper.instance().getController(modelName);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        // Each header setter saves the old value first, so notifyFieldChanged receives both sides
        // of the change under the column name.
        boolean oldValue = this.archived;
        this.archived = archived;
        notifyFieldChanged(FIELD_ARCHIVED, oldValue, archived);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmPartnerContract getContract() {
        return contract;
    }

    public void setContract(OrmPartnerContract contract) {
        OrmPartnerContract oldValue = this.contract;
        this.contract = contract;
        notifyFieldChanged(FIELD_CONTRACT, oldValue, contract);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmLoyaltyCard getLoyaltyCard() {
        return loyaltyCard;
    }

    public void setLoyaltyCard(OrmLoyaltyCard loyaltyCard) {
        OrmLoyaltyCard oldValue = this.loyaltyCard;
        this.loyaltyCard = loyaltyCard;
        notifyFieldChanged(FIELD_LOYALTY_CARD, oldValue, loyaltyCard);
    }

    public OrmCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(OrmCoupon coupon) {
        OrmCoupon oldValue = this.coupon;
        this.coupon = coupon;
        notifyFieldChanged(FIELD_COUPON, oldValue, coupon);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmSalesReport getSalesReport() {
        return salesReport;
    }

    public void setSalesReport(OrmSalesReport salesReport) {
        OrmSalesReport oldValue = this.salesReport;
        this.salesReport = salesReport;
        notifyFieldChanged(FIELD_SALES_REPORT, oldValue, salesReport);
    }

    public OrmCustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(OrmCustomerOrder customerOrder) {
        OrmCustomerOrder oldValue = this.customerOrder;
        this.customerOrder = customerOrder;
        notifyFieldChanged(FIELD_CUSTOMER_ORDER, oldValue, customerOrder);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldValue = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
    }

    public String getSellerType() {
        return sellerType;
    }

    public UUID getSellerId() {
        return sellerId;
    }

    /**
     * Resolves the seller lazily. When nothing is cached and both type and id are set, it turns
     * the simple class name into a model class, gets that class's DAO and queries the row by id.
     * The result is cached, even when it is null. A missing class or DAO leaves the cache empty
     * and returns null. The cast to T is unchecked, so a caller expecting the wrong type gets a
     * ClassCastException where it assigns the result.
     */
    public <T extends OrmModel> T getSeller() throws SQLException {
        if (seller == null && sellerType != null && sellerId != null) {
            Class<? extends OrmModel> sellerClass = ProjectHelper.instance().parseModelName(sellerType);
            if (sellerClass != null) {
                Dao dao = ProjectHelper.instance().getDao(sellerClass);
                if (dao != null) {
                    // A SQLException from this query reaches the caller, and nothing is cached.
                    this.seller = (OrmModel) dao.queryForId(sellerId);
                }
            }
        }
        return (T) this.seller;
    }

    /**
     * Keeps the object and derives the stored columns from it: its simple class name and its id.
     * getSeller and the parcel constructor later pass that same simple name to parseModelName, so
     * it must stay resolvable there. Passing null clears both columns. Two change events fire, one
     * per column.
     */
    public <T extends OrmModel> void setSeller(T seller) {
        String oldType = this.sellerType;
        UUID oldValue = this.sellerId;
        this.seller = seller;
        if (seller != null) {
            this.sellerType = seller.getClass().getSimpleName();
            this.sellerId = seller.getId();
        } else {
            this.sellerType = null;
            this.sellerId = null;
        }
        notifyFieldChanged(FIELD_SELLER_TYPE, oldType, this.sellerType);
        notifyFieldChanged(FIELD_SELLER_ID, oldValue, this.sellerId);
    }

    /**
     * Sets the columns directly and drops the cached object, so the next getSeller queries the DAO
     * for the new type and id.
     */
    public void setSeller(String sellerType, UUID sellerId) {
        String oldType = this.sellerType;
        UUID oldValue = this.sellerId;
        this.seller = null;
        this.sellerType = sellerType;
        this.sellerId = sellerId;
        notifyFieldChanged(FIELD_SELLER_TYPE, oldType, sellerType);
        notifyFieldChanged(FIELD_SELLER_ID, oldValue, sellerId);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        boolean oldValue = this.closed;
        this.closed = closed;
        notifyFieldChanged(FIELD_CLOSED, oldValue, closed);
    }

    public DateTime getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(DateTime closedAt) {
        DateTime oldValue = this.closedAt;
        this.closedAt = closedAt;
        notifyFieldChanged(FIELD_CLOSED_AT, oldValue, closedAt);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        // The field receives the trimmed number, while the change event carries the argument as it
        // was passed.
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public OrmCurrencyNumber getBonusPointRefund() {
        return bonusPointRefund;
    }

    public void setBonusPointRefund(OrmCurrencyNumber bonusPointRefund) {
        OrmCurrencyNumber oldValue = this.bonusPointRefund;
        this.bonusPointRefund = bonusPointRefund.trim();
        notifyFieldChanged(FIELD_BONUS_POINT_REFUND, oldValue, bonusPointRefund);
    }

    public OrmCurrencyNumber getBonusPointRefundConverted() {
        return bonusPointRefundConverted;
    }

    public void setBonusPointRefundConverted(OrmCurrencyNumber bonusPointRefundConverted) {
        OrmCurrencyNumber oldValue = this.bonusPointRefundConverted;
        this.bonusPointRefundConverted = bonusPointRefundConverted.trim();
        notifyFieldChanged(FIELD_BONUS_POINT_REFUND_CONVERTED, oldValue, bonusPointRefundConverted);
    }

    public OrmCheckType getType() {
        return type;
    }

    public void setType(OrmCheckType type) {
        OrmCheckType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmCheckStatus getStatus() {
        return status;
    }

    public void setStatus(OrmCheckStatus status) {
        OrmCheckStatus oldValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    public boolean isDiscountsCalculated() {
        return discountsCalculated;
    }

    public void setDiscountsCalculated(boolean discountsCalculated) {
        boolean oldValue = this.discountsCalculated;
        this.discountsCalculated = discountsCalculated;
        notifyFieldChanged(FIELD_DISCOUNTS_CALCULATED, oldValue, discountsCalculated);
    }

    public OrmCashRegisterShift getCashRegisterShift() {
        return cashRegisterShift;
    }

    public void setCashRegisterShift(OrmCashRegisterShift cashRegisterShift) {
        OrmCashRegisterShift oldValue = this.cashRegisterShift;
        this.cashRegisterShift = cashRegisterShift;
        notifyFieldChanged(FIELD_CASH_REGISTER_SHIFT, oldValue, cashRegisterShift);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, amountIncludeVat);
    }

    /**
     * On the first call for a check that has an id, loads the product lines and caches the wrapped
     * query result. Later calls return that same collection, so edits made to it are what gets
     * persisted with the check.
     */
    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null && getId() != null) {
            try {
                DocumentItemDao daoDocumentItem = ProjectHelper.instance().getDao(OrmProductItem.class);
                // The DAO is looked up by item class through ProjectHelper, and queryByObject is
                // given the check itself.
                this.productItemList = new OrmCollection<>(daoDocumentItem.queryByObject(this));
            } catch (SQLException e) {
                // On SQLException the error is printed and an empty collection is returned without
                // being cached.
                e.printStackTrace();
                return new OrmCollection<>();
            }
        }

        // A check without an id never queries. It gets an empty collection that is cached, so
        // lines added before the first save live here.
        if (productItemList == null) {
            productItemList = new OrmCollection<>();
        }
        return productItemList;
    }

    /**
     * Replaces the cached collection without any change event. Setting null makes the next getter
     * query again, or create an empty list for an unsaved check.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    /**
     * Loads the same way as the product lines, but a SQLException leaves the field null and falls
     * through to the block below. That block caches an empty collection, so later calls return it
     * without querying again.
     */
    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList() {
        if (packageBarcodeItemList == null && getId() != null) {
            try {
                DocumentItemDao daoDocumentItem = ProjectHelper.instance().getDao(OrmPackageBarcodeItem.class);
                this.packageBarcodeItemList = new OrmCollection<>(daoDocumentItem.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (packageBarcodeItemList == null) {
            packageBarcodeItemList = new OrmCollection<>();
        }
        return packageBarcodeItemList;
    }

    public void setPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList) {
        this.packageBarcodeItemList = packageBarcodeItemList;
    }

    /**
     * Payment lines. Loading and failure handling are the same as in getPackageBarcodeItemList.
     */
    public OrmCollection<OrmPaymentItem> getPaymentItemList() {
        if (paymentItemList == null && getId() != null) {
            try {
                DocumentItemDao daoDocumentItem = ProjectHelper.instance().getDao(OrmPaymentItem.class);
                this.paymentItemList = new OrmCollection<>(daoDocumentItem.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (paymentItemList == null) {
            paymentItemList = new OrmCollection<>();
        }
        return paymentItemList;
    }

    public void setPaymentItemList(OrmCollection<OrmPaymentItem> paymentItemList) {
        this.paymentItemList = paymentItemList;
    }

    /**
     * Prepayment lines. Lazy loading and failure handling are the same as in
     * getPackageBarcodeItemList.
     */
    public OrmCollection<OrmPrepayItem> getPrepayItemList() {
        if (prepayItemList == null && getId() != null) {
            try {
                DocumentItemDao daoDocumentItem = ProjectHelper.instance().getDao(OrmPrepayItem.class);
                this.prepayItemList = new OrmCollection<>(daoDocumentItem.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (prepayItemList == null) {
            prepayItemList = new OrmCollection<>();
        }
        return prepayItemList;
    }

    public void setPrepayItemList(OrmCollection<OrmPrepayItem> prepayItemList) {
        this.prepayItemList = prepayItemList;
    }

    /**
     * Loyalty policy lines. Lazy loading and failure handling are the same as in
     * getPackageBarcodeItemList.
     */
    public OrmCollection<OrmLoyaltyPolicyItem> getLoyaltyPolicyItemList() {
        if (loyaltyPolicyItemList == null && getId() != null) {
            try {
                DocumentItemDao daoDocumentItem = ProjectHelper.instance().getDao(OrmLoyaltyPolicyItem.class);
                this.loyaltyPolicyItemList = new OrmCollection<>(daoDocumentItem.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (loyaltyPolicyItemList == null) {
            loyaltyPolicyItemList = new OrmCollection<>();
        }
        return loyaltyPolicyItemList;
    }

    public void setLoyaltyPolicyItemList(OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList) {
        this.loyaltyPolicyItemList = loyaltyPolicyItemList;
    }

    /**
     * Bonus point income lines. Lazy loading and failure handling are the same as in
     * getPackageBarcodeItemList.
     */
    public OrmCollection<OrmBonusPointIncomeItem> getBonusPointIncomeItemList() {
        if (bonusPointIncomeItemList == null && getId() != null) {
            try {
                DocumentItemDao daoDocumentItem = ProjectHelper.instance().getDao(OrmBonusPointIncomeItem.class);
                this.bonusPointIncomeItemList = new OrmCollection<>(daoDocumentItem.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (bonusPointIncomeItemList == null) {
            bonusPointIncomeItemList = new OrmCollection<>();
        }
        return bonusPointIncomeItemList;
    }

    public void setBonusPointIncomeItemList(OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList) {
        this.bonusPointIncomeItemList = bonusPointIncomeItemList;
    }

    /**
     * Chooses the display name from the type. Each of the four known types maps to its own string
     * resource, and a null or any other type falls back to the generic check name.
     */
    @Override
    public String getCanonicalName() {
        Context context = ElderenPlatform.instance().getContext();
        if (type != null) {
            if (type.equals(OrmCheckType.Income)) {
                return context.getString(R.string.enum_check_type_income);
            } else if (type.equals(OrmCheckType.IncomeRefund)) {
                return context.getString(R.string.enum_check_type_income_refund);
            } else if (type.equals(OrmCheckType.Outcome)) {
                return context.getString(R.string.enum_check_type_outcome);
            } else if (type.equals(OrmCheckType.OutcomeRefund)) {
                return context.getString(R.string.enum_check_type_outcome_refund);
            }
        }

        return context.getString(R.string.document_check);
    }

    /**
     * Plural form, with the same type-to-resource mapping and fallback as getCanonicalName.
     */
    @Override
    public String getCanonicalPluralName() {
        Context context = ElderenPlatform.instance().getContext();
        if (type != null) {
            if (type.equals(OrmCheckType.Income)) {
                return context.getString(R.string.enum_check_type_income_plural);
            } else if (type.equals(OrmCheckType.IncomeRefund)) {
                return context.getString(R.string.enum_check_type_income_refund_plural);
            } else if (type.equals(OrmCheckType.Outcome)) {
                return context.getString(R.string.enum_check_type_outcome_plural);
            } else if (type.equals(OrmCheckType.OutcomeRefund)) {
                return context.getString(R.string.enum_check_type_outcome_refund_plural);
            }
        }

        return context.getString(R.string.document_check_plural);
    }

    /**
     * One product line of a check. It stores inputs (product, price, quantity, discount percents,
     * bonus point movements, VAT rate) and derived outputs (discount amounts, amount, VAT amount,
     * amount with VAT). The static fetch methods compute the outputs from the inputs, and
     * updateProductItemAmount stores them.
     */
    @DatabaseTable(daoClass = CheckProductItemDao.class, tableName = "check.product_item")
    public static class OrmProductItem extends OrmDocumentItem {

        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_VAT_RATE = "vat_rate";
        public static final String FIELD_PRICE_TYPE = "price_type";
        public static final String FIELD_CUSTOMER_ORDER = "customer_order";
        public static final String FIELD_TAXATION_TYPE = "taxation_type";
        public static final String FIELD_PRICE = "price";
        public static final String FIELD_QUANTITY = "quantity";
        public static final String FIELD_RESERVE = "reserve";
        public static final String FIELD_MANUAL_DISCOUNT_PERCENT = "manual_discount_percent";
        public static final String FIELD_MANUAL_DISCOUNT_AMOUNT = "manual_discount_amount";
        public static final String FIELD_AUTO_DISCOUNT_PERCENT = "auto_discount_percent";
        public static final String FIELD_AUTO_DISCOUNT_AMOUNT = "auto_discount_amount";
        public static final String FIELD_BONUS_POINT_INCOME = "bonus_point_income";
        public static final String FIELD_BONUS_POINT_INCOME_CONVERTED = "bonus_point_income_converted";
        public static final String FIELD_BONUS_POINT_OUTCOME = "bonus_point_outcome";
        public static final String FIELD_BONUS_POINT_OUTCOME_CONVERTED = "bonus_point_outcome_converted";
        public static final String FIELD_BONUS_POINT_OUTCOME_RESERVE = "bonus_point_outcome_reserve";
        public static final String FIELD_BONUS_POINT_OUTCOME_RESERVE_CONVERTED = "bonus_point_outcome_reserve_converted";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_VAT_AMOUNT = "vat_amount";
        public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";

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
         * When the rate is null, the VAT helpers return zero VAT for this line, and the amount
         * with VAT equals the discounted amount.
         */
        @DatabaseField(columnName = FIELD_VAT_RATE)
        private OrmVatRate vatRate;

        @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;

        @DatabaseField(columnName = FIELD_CUSTOMER_ORDER, foreign = true, foreignAutoRefresh = true)
        private OrmCustomerOrder customerOrder;

        @DatabaseField(columnName = FIELD_TAXATION_TYPE)
        private OrmTaxationType taxationType;

        /**
         * Unit price. fetchAmountWithoutDiscount multiplies it by quantity to get the line base.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        /**
         * Quantity is an OrmDecimal, and its setter does not trim it. buildBindingKeys truncates
         * it to an int when it decides how many marking barcodes the line takes.
         */
        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal quantity = OrmDecimal.ZERO;
        @DatabaseField(columnName = FIELD_RESERVE)
        private OrmDecimal reserve = OrmDecimal.ZERO;

        /**
         * Discount percents are multiplied directly into the base amount, so they act as
         * fractions. For example, 0.1 on a base of 200 gives a discount of 20.
         */
        @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_PERCENT)
        private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;

        @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_AMOUNT)
        private OrmCurrencyNumber manualDiscountAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_PERCENT)
        private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;

        @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_AMOUNT)
        private OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME)
        private OrmCurrencyNumber bonusPointIncome = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME_CONVERTED)
        private OrmCurrencyNumber bonusPointIncomeConverted = OrmCurrencyNumber.ZERO;

        /**
         * Only bonusPointOutcomeConverted enters the line amount, through fetchDiscount. The other
         * bonus fields are only totalled by the fetchBonusPoint helpers.
         */
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME)
        private OrmCurrencyNumber bonusPointOutcome = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_CONVERTED)
        private OrmCurrencyNumber bonusPointOutcomeConverted = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_RESERVE)
        private OrmCurrencyNumber bonusPointOutcomeReserve = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_RESERVE_CONVERTED)
        private OrmCurrencyNumber bonusPointOutcomeReserveConverted = OrmCurrencyNumber.ZERO;
        /**
         * Stored results of updateProductItemAmount. No fetch method reads them back; each one
         * recomputes from the input fields.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_VAT_AMOUNT)
        private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

        /**
         * Default constructor
         */
        public OrmProductItem() {
        }

        /**
         * Reads in the order writeToParcel writes. Money fields use readCurrency and quantity-like
         * fields use readDecimal, and each must stay paired with its matching write call.
         */
        public OrmProductItem(Parcel in) {
            super(in);
            this.product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            this.series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
            this.serialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());
            this.vatRate = ParcelableHelper.readParcelable(in, OrmVatRate.class.getClassLoader());
            this.priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
            this.customerOrder = ParcelableHelper.readParcelable(in, OrmCustomerOrder.class.getClassLoader());
            this.taxationType = ParcelableHelper.readParcelable(in, OrmTaxationType.class.getClassLoader());
            this.price = ParcelableHelper.readCurrency(in);
            this.quantity = ParcelableHelper.readDecimal(in);
            this.reserve = ParcelableHelper.readDecimal(in);
            this.manualDiscountPercent = ParcelableHelper.readDecimal(in);
            this.manualDiscountAmount = ParcelableHelper.readCurrency(in);
            this.autoDiscountPercent = ParcelableHelper.readDecimal(in);
            this.autoDiscountAmount = ParcelableHelper.readCurrency(in);
            this.bonusPointIncome = ParcelableHelper.readCurrency(in);
            this.bonusPointIncomeConverted = ParcelableHelper.readCurrency(in);
            this.bonusPointOutcome = ParcelableHelper.readCurrency(in);
            this.bonusPointOutcomeConverted = ParcelableHelper.readCurrency(in);
            this.bonusPointOutcomeReserve = ParcelableHelper.readCurrency(in);
            this.bonusPointOutcomeReserveConverted = ParcelableHelper.readCurrency(in);
            this.amount = ParcelableHelper.readCurrency(in);
            this.vatAmount = ParcelableHelper.readCurrency(in);
            this.amountWithVat = ParcelableHelper.readCurrency(in);
        }

        public static final Creator<OrmProductItem> CREATOR = new Creator<OrmProductItem>() {
            @Override
            public OrmProductItem createFromParcel(Parcel in) {
                return new OrmProductItem(in);
            }

            @Override
            public OrmProductItem[] newArray(int size) {
                return new OrmProductItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, this.product, flags);
            ParcelableHelper.write(dest, this.feature, flags);
            ParcelableHelper.write(dest, this.unit, flags);
            ParcelableHelper.write(dest, this.series, flags);
            ParcelableHelper.write(dest, this.serialNumber, flags);
            ParcelableHelper.write(dest, this.vatRate, flags);
            ParcelableHelper.write(dest, this.priceType, flags);
            ParcelableHelper.write(dest, this.customerOrder, flags);
            ParcelableHelper.write(dest, this.taxationType, flags);
            ParcelableHelper.write(dest, this.price);
            ParcelableHelper.write(dest, this.quantity);
            ParcelableHelper.write(dest, this.reserve);
            ParcelableHelper.write(dest, this.manualDiscountPercent);
            ParcelableHelper.write(dest, this.manualDiscountAmount);
            ParcelableHelper.write(dest, this.autoDiscountPercent);
            ParcelableHelper.write(dest, this.autoDiscountAmount);
            ParcelableHelper.write(dest, this.bonusPointIncome);
            ParcelableHelper.write(dest, this.bonusPointIncomeConverted);
            ParcelableHelper.write(dest, this.bonusPointOutcome);
            ParcelableHelper.write(dest, this.bonusPointOutcomeConverted);
            ParcelableHelper.write(dest, this.bonusPointOutcomeReserve);
            ParcelableHelper.write(dest, this.bonusPointOutcomeReserveConverted);
            ParcelableHelper.write(dest, this.amount);
            ParcelableHelper.write(dest, this.vatAmount);
            ParcelableHelper.write(dest, this.amountWithVat);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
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

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(OrmProductSeries series) {
            OrmProductSeries oldValue = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber oldValue = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
        }

        public OrmVatRate getVatRate() {
            return vatRate;
        }

        public void setVatRate(OrmVatRate vatRate) {
            OrmVatRate oldValue = this.vatRate;
            this.vatRate = vatRate;
            notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
        }

        public OrmPriceType getPriceType() {
            return priceType;
        }

        public void setPriceType(OrmPriceType priceType) {
            OrmPriceType oldValue = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
        }

        public OrmCustomerOrder getCustomerOrder() {
            return customerOrder;
        }

        public void setCustomerOrder(OrmCustomerOrder customerOrder) {
            OrmCustomerOrder oldValue = this.customerOrder;
            this.customerOrder = customerOrder;
            notifyFieldChanged(FIELD_CUSTOMER_ORDER, oldValue, customerOrder);
        }

        public OrmTaxationType getTaxationType() {
            return taxationType;
        }

        public void setTaxationType(OrmTaxationType taxationType) {
            OrmTaxationType oldValue = this.taxationType;
            this.taxationType = taxationType;
            notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        /**
         * Price is trimmed when stored, like every OrmCurrencyNumber setter here. Quantity and the
         * percents are stored unchanged.
         */
        public void setPrice(OrmCurrencyNumber price) {
            OrmCurrencyNumber oldValue = this.price;
            this.price = price.trim();
            notifyFieldChanged(FIELD_PRICE, oldValue, price);
        }

        public OrmDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(OrmDecimal quantity) {
            OrmDecimal oldValue = this.quantity;
            this.quantity = quantity;
            notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
        }

        public OrmDecimal getReserve() {
            return reserve;
        }

        public void setReserve(OrmDecimal reserve) {
            OrmDecimal oldValue = this.reserve;
            this.reserve = reserve;
            notifyFieldChanged(FIELD_RESERVE, oldValue, reserve);
        }

        public OrmDecimal getManualDiscountPercent() {
            return manualDiscountPercent;
        }

        public void setManualDiscountPercent(OrmDecimal manualDiscountPercent) {
            OrmDecimal oldValue = this.manualDiscountPercent;
            this.manualDiscountPercent = manualDiscountPercent;
            notifyFieldChanged(FIELD_MANUAL_DISCOUNT_PERCENT, oldValue, manualDiscountPercent);
        }

        public OrmCurrencyNumber getManualDiscountAmount() {
            return manualDiscountAmount;
        }

        public void setManualDiscountAmount(OrmCurrencyNumber manualDiscountAmount) {
            OrmCurrencyNumber oldValue = this.manualDiscountAmount;
            this.manualDiscountAmount = manualDiscountAmount.trim();
            notifyFieldChanged(FIELD_MANUAL_DISCOUNT_AMOUNT, oldValue, manualDiscountAmount);
        }

        public OrmDecimal getAutoDiscountPercent() {
            return autoDiscountPercent;
        }

        public void setAutoDiscountPercent(OrmDecimal autoDiscountPercent) {
            OrmDecimal oldValue = this.autoDiscountPercent;
            this.autoDiscountPercent = autoDiscountPercent;
            notifyFieldChanged(FIELD_AUTO_DISCOUNT_PERCENT, oldValue, autoDiscountPercent);
        }

        public OrmCurrencyNumber getAutoDiscountAmount() {
            return autoDiscountAmount;
        }

        public void setAutoDiscountAmount(OrmCurrencyNumber autoDiscountAmount) {
            OrmCurrencyNumber oldValue = this.autoDiscountAmount;
            this.autoDiscountAmount = autoDiscountAmount.trim();
            notifyFieldChanged(FIELD_AUTO_DISCOUNT_AMOUNT, oldValue, autoDiscountAmount);
        }

        public OrmCurrencyNumber getBonusPointIncome() {
            return bonusPointIncome;
        }

        public void setBonusPointIncome(OrmCurrencyNumber bonusPointIncome) {
            OrmCurrencyNumber oldValue = this.bonusPointIncome;
            this.bonusPointIncome = bonusPointIncome.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_INCOME, oldValue, bonusPointIncome);
        }

        public OrmCurrencyNumber getBonusPointIncomeConverted() {
            return bonusPointIncomeConverted;
        }

        public void setBonusPointIncomeConverted(OrmCurrencyNumber bonusPointIncomeConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointIncomeConverted;
            this.bonusPointIncomeConverted = bonusPointIncomeConverted.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_INCOME_CONVERTED, oldValue, bonusPointIncomeConverted);
        }

        public OrmCurrencyNumber getBonusPointOutcome() {
            return bonusPointOutcome;
        }

        public void setBonusPointOutcome(OrmCurrencyNumber bonusPointOutcome) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcome;
            this.bonusPointOutcome = bonusPointOutcome.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME, oldValue, bonusPointOutcome);
        }

        public OrmCurrencyNumber getBonusPointOutcomeConverted() {
            return bonusPointOutcomeConverted;
        }

        public void setBonusPointOutcomeConverted(OrmCurrencyNumber bonusPointOutcomeConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeConverted;
            this.bonusPointOutcomeConverted = bonusPointOutcomeConverted.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_CONVERTED, oldValue, bonusPointOutcomeConverted);
        }

        public OrmCurrencyNumber getBonusPointOutcomeReserve() {
            return bonusPointOutcomeReserve;
        }

        public void setBonusPointOutcomeReserve(OrmCurrencyNumber bonusPointOutcomeReserve) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeReserve;
            this.bonusPointOutcomeReserve = bonusPointOutcomeReserve.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_RESERVE, oldValue, bonusPointOutcomeReserve);
        }

        public OrmCurrencyNumber getBonusPointOutcomeReserveConverted() {
            return bonusPointOutcomeReserveConverted;
        }

        public void setBonusPointOutcomeReserveConverted(OrmCurrencyNumber bonusPointOutcomeReserveConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeReserveConverted;
            this.bonusPointOutcomeReserveConverted = bonusPointOutcomeReserveConverted.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_RESERVE_CONVERTED, oldValue, bonusPointOutcomeReserveConverted);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmCurrencyNumber getVatAmount() {
            return vatAmount;
        }

        public void setVatAmount(OrmCurrencyNumber vatAmount) {
            OrmCurrencyNumber oldValue = this.vatAmount;
            this.vatAmount = vatAmount.trim();
            notifyFieldChanged(FIELD_VAT_AMOUNT, oldValue, vatAmount);
        }

        public OrmCurrencyNumber getAmountWithVat() {
            return amountWithVat;
        }

        public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
            OrmCurrencyNumber oldValue = this.amountWithVat;
            this.amountWithVat = amountWithVat.trim();
            notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, oldValue, amountWithVat);
        }

        /**
         * Sums bonusPointIncome over the lines. A null or empty list gives ZERO, and elements must
         * be non-null. The three methods below do the same for the other bonus fields.
         */
        public static OrmCurrencyNumber fetchBonusPointIncome(List<OrmProductItem> productItems) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (productItems != null && !productItems.isEmpty()) {
                for (OrmProductItem item : productItems) {
                    result = result.add(item.getBonusPointIncome());
                }
            }
            return result;
        }

        public static OrmCurrencyNumber fetchBonusPointIncomeConverted(List<OrmProductItem> productItems) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (productItems != null && !productItems.isEmpty()) {
                for (OrmProductItem item : productItems) {
                    result = result.add(item.getBonusPointIncomeConverted());
                }
            }
            return result;
        }

        public static OrmCurrencyNumber fetchBonusPointOutcome(List<OrmProductItem> productItems) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (productItems != null && !productItems.isEmpty()) {
                for (OrmProductItem item : productItems) {
                    result = result.add(item.getBonusPointOutcome());
                }
            }
            return result;
        }

        public static OrmCurrencyNumber fetchBonusPointOutcomeConverted(List<OrmProductItem> productItems) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (productItems != null && !productItems.isEmpty()) {
                for (OrmProductItem item : productItems) {
                    result = result.add(item.getBonusPointOutcomeConverted());
                }
            }
            return result;
        }

        /**
         * Сумма по строкам документа без учета скидок.
         *
         * @param documentItemList строки документа
         * @param isHeaderAmountIncludeVat <i>Цена включает НДС</i> в шапке документа
         * @return сумма по строкам документа без учета скидок
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(List<OrmProductItem> documentItemList, boolean isHeaderAmountIncludeVat) {
            // Each line's base is trimmed before it is added, so the total is built from the same
            // trimmed form the setters store.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (documentItemList != null && !documentItemList.isEmpty()) {
                for (OrmProductItem productItem : documentItemList) {
                    result = result.add(fetchAmountWithoutDiscount(productItem, isHeaderAmountIncludeVat).trim());
                }
            }
            return result;
        }

        public static OrmCurrencyNumber fetchAmountWithoutDiscount(OrmProductItem documentItem, boolean isHeaderAmountIncludeVat) {
            // The line base is price times quantity, for example 100 × 2 = 200. No discount or VAT
            // is applied here.
            return documentItem.getPrice().multiply(documentItem.getQuantity());
        }

        /**
         * Сумма скидки по строкам документа.
         */
        public static OrmCurrencyNumber fetchDiscount(List<OrmProductItem> documentItemList, boolean isHeaderAmountIncludeVat) {
            // Totals the line discounts. A null or empty list gives ZERO.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (documentItemList != null && !documentItemList.isEmpty()) {
                for (OrmProductItem checkItem : documentItemList) {
                    // Each line's discount is trimmed before it joins the total.
                    result = result.add(fetchDiscount(checkItem, isHeaderAmountIncludeVat).trim());
                }
            }
            return result;
        }

        /**
         * Сумма скидки по строке документа.
         */
        public static OrmCurrencyNumber fetchDiscount(OrmProductItem documentItem, boolean isHeaderAmountIncludeVat) {
            // The discount is the sum of three parts computed from the undiscounted base. Example:
            // price 100 and quantity 2 give a base of 200; manual 0.1 adds 20, auto 0.05 adds 10,
            // and a converted bonus outflow of 15 adds 15, for a total of 45. Both percent parts
            // are taken from the same base, not one after the other.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            // сумма по строке документа без скидок
            OrmCurrencyNumber calculatedAmount = fetchAmountWithoutDiscount(documentItem, isHeaderAmountIncludeVat);
            result = result.add(calculatedAmount.multiply(documentItem.manualDiscountPercent));
            result = result.add(calculatedAmount.multiply(documentItem.autoDiscountPercent));
            result = result.add(documentItem.bonusPointOutcomeConverted);
            return result;
        }

        /**
         * Сумма по строкам документа с учетом скидок.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> documentItemList, boolean isHeaderAmountIncludeVat) {
            // Totals the discounted line amounts. A null or empty list gives ZERO.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (documentItemList != null && !documentItemList.isEmpty()) {
                for (OrmProductItem checkItem : documentItemList) {
                    result = result.add(fetchAmount(checkItem, isHeaderAmountIncludeVat).trim());
                }
            }
            return result;
        }

        /**
         * Сумма по строке документа с учетом скидок.
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem documentItem, boolean isHeaderAmountIncludeVat) {
            // The line amount is the base minus the discount. With the numbers above, 200 − 45 =
            // 155.
            OrmCurrencyNumber calculatedAmount = fetchAmountWithoutDiscount(documentItem, isHeaderAmountIncludeVat);
            return calculatedAmount.subtract(fetchDiscount(documentItem, isHeaderAmountIncludeVat));
        }

        /**
         * Сумма НДС по строкам документа.
         *
         * @param documentItemList список строк документа
         * @param isHeaderAmountIncludeVat <i>Цена включает НДС</i> в шапке документа
         * @return суммарный НДС по списку строк документа по всем типам НДС
         */
        public static OrmCurrencyNumber fetchVatAmount(List<OrmProductItem> documentItemList, boolean isHeaderAmountIncludeVat) {
            // Totals VAT over all lines, whatever their rates. A null or empty list gives ZERO.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (documentItemList != null && !documentItemList.isEmpty()) {
                for (OrmProductItem checkItem : documentItemList) {
                    // Each line's VAT is trimmed before it is added. fetchVatAmountByRate, by
                    // contrast, adds untrimmed values.
                    result = result.add(fetchVatAmount(checkItem, isHeaderAmountIncludeVat).trim());
                }
            }
            return result;
        }

        /**
         * VAT is computed on the discounted amount, not on the base. VatRateHelper.calcVatAmount
         * receives the header flag so it can tell whether that amount already includes VAT.
         */
        public static OrmCurrencyNumber fetchVatAmount(OrmProductItem documentItem, boolean isHeaderAmountIncludeVat) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            OrmVatRate documentItemVatRate = documentItem.getVatRate();
            // A line without a VAT rate contributes ZERO.
            if (documentItemVatRate != null) {
                OrmCurrencyNumber calculatedAmount = fetchAmount(documentItem, isHeaderAmountIncludeVat);
                result = VatRateHelper.calcVatAmount(calculatedAmount, isHeaderAmountIncludeVat, documentItemVatRate);
            }
            return result;
        }

        /**
         * Суммы НДС по ставкам НДС.
         * @param checkItemList строки чека
         * @param isHeaderAmountIncludeVat <i>Цена включает НДС</i> в шапке документа
         * @return сумма НДС по строкам документа для каждой ставки НДС
         */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<OrmProductItem> checkItemList, boolean isHeaderAmountIncludeVat) {
            // The list must be non-null, since it is iterated without a check. LinkedHashMap keeps
            // rates in the order they first appear among the lines, and lines without a rate are
            // left out of the map.
            Map<OrmVatRate, OrmCurrencyNumber> result = new LinkedHashMap<>();
            for (OrmProductItem checkItem : checkItemList) {
                OrmVatRate vatRate = checkItem.getVatRate();
                if (vatRate != null) {
                    // The running total for this rate, or ZERO the first time the rate is seen.
                    OrmCurrencyNumber currentRate = Utils.firstNonNull(new OrmCurrencyNumber[]{result.get(vatRate), OrmCurrencyNumber.ZERO});
                    // суммы НДС по строкам складываются без округления
                    result.put(vatRate, currentRate.add(fetchVatAmount(checkItem, isHeaderAmountIncludeVat)));
                }
            }
            return result;
        }

        /**
         * Each line's amount with VAT is trimmed before it is added. A null or empty list gives
         * ZERO.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(List<OrmProductItem> documentItemList, boolean isHeaderAmountIncludeVat) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (documentItemList != null && !documentItemList.isEmpty()) {
                for (OrmProductItem checkItem : documentItemList) {
                    result = result.add(fetchAmountWithVat(checkItem, isHeaderAmountIncludeVat).trim());
                }
            }
            return result;
        }

        /**
         * Starts from the discounted amount. With a VAT rate, VatRateHelper.calcAmountWithVat
         * derives the gross amount using the header flag.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(OrmProductItem documentItem, boolean isHeaderAmountIncludeVat) {
            OrmCurrencyNumber calculatedAmount = fetchAmount(documentItem, isHeaderAmountIncludeVat);
            OrmCurrencyNumber result = calculatedAmount;
            OrmVatRate documentItemVatRate = documentItem.getVatRate();
            // Without a rate, the discounted amount is returned unchanged.
            if (documentItemVatRate != null) {
                result = VatRateHelper.calcAmountWithVat(calculatedAmount, isHeaderAmountIncludeVat, documentItemVatRate);
            }
            return result;
        }

        /**
         * Recomputes every line in the list, which must be non-null. Each line fires its own
         * change events.
         */
        public static void updateProductItemAmount(List<OrmProductItem> documentItemList, boolean isHeaderAmountIncludeVat) {
            for (OrmProductItem productItem : documentItemList) {
                updateProductItemAmount(productItem, isHeaderAmountIncludeVat);
            }
        }

        /**
         * Writes the five derived fields from the current inputs. The order of the five setters
         * does not change the values, because each fetch call reads only price, quantity,
         * percents, converted bonus outflow and VAT rate, never the stored outputs. Example: a
         * base of 200 with manual 0.1 and auto 0.05 stores 20 and 10 as the two discount amounts.
         */
        public static void updateProductItemAmount(OrmProductItem productItem, boolean isHeaderAmountIncludeVat) {
            productItem.setManualDiscountAmount(fetchAmountWithoutDiscount(productItem, isHeaderAmountIncludeVat).multiply(productItem.getManualDiscountPercent()));
            productItem.setAutoDiscountAmount(fetchAmountWithoutDiscount(productItem, isHeaderAmountIncludeVat).multiply(productItem.getAutoDiscountPercent()));
            productItem.setAmount(fetchAmount(productItem, isHeaderAmountIncludeVat));
            productItem.setVatAmount(fetchVatAmount(productItem, isHeaderAmountIncludeVat));
            productItem.setAmountWithVat(fetchAmountWithVat(productItem, isHeaderAmountIncludeVat));
        }

        /**
         * Unit price after the whole line discount is spread over the quantity. Price 100,
         * quantity 2 and discount 45 give 100 − 22.5 = 77.5. The quantity is the divisor, so it
         * must be nonzero.
         */
        public static OrmCurrencyNumber fetchPriceWithDiscount(OrmProductItem productItem, boolean isHeaderAmountIncludeVat) {
            return productItem.price.subtract(fetchDiscount(productItem, isHeaderAmountIncludeVat).divide(productItem.quantity));
        }

        /**
         * Calls the five-argument form with a null serial number. For products that use serial
         * numbers, only lines without a serial number then match. A null or empty list returns
         * null.
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature productFeature, OrmProductUnit unit) {
            OrmProductItem result = null;
            if (productItemList != null && !productItemList.isEmpty()) {
                result = findProductItem(productItemList, product, productFeature, unit, null);
            }
            return result;
        }

        /**
         * Scans the collection's update map, which pairs each line with its last update time.
         * Returns the most recently updated line that matches, or null when none matches or the
         * list is null or empty.
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature productFeature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            OrmProductItem result = null;
            if (productItemList != null && !productItemList.isEmpty()) {
                DateTime lastUpdate = null;
                for (Map.Entry<OrmProductItem, DateTime> entry : productItemList.getUpdateMap().entrySet()) {
                    OrmProductItem item = entry.getKey();
                    DateTime dateTime = entry.getValue();
                    // Entries without a line, or whose line has no product, are skipped.
                    if (item == null || item.getProduct() == null) {
                        continue;
                    }
                    // Products are compared by hash code, so the product argument must be
                    // non-null.
                    boolean contains = product.hashCode() == item.getProduct().hashCode();
                    // The feature narrows the match only when both the argument and the line have
                    // one. A line without a feature, or a call without one, matches any feature.
                    if (contains && productFeature != null && item.getFeature() != null) {
                        contains = productFeature.hashCode() == item.getFeature().hashCode();
                    }
                    // Serial numbers count only for products flagged to use them. Objects.hashCode
                    // treats two nulls alike, so a null argument matches only lines without a
                    // serial number.
                    if (contains && product.isUseSerialNumbers()) {
                        contains = Objects.hashCode(serialNumber) == Objects.hashCode(item.getSerialNumber());
                    }
                    // Among matches, a later timestamp wins. An equal timestamp keeps the line
                    // found first.
                    if (contains && (lastUpdate == null || dateTime.isAfter(lastUpdate))) {
                        lastUpdate = dateTime;
                        result = item;
                    }
                }
            }
            return result;
        }

        /**
         * Uses the same matching rules as findProductItem, but returns every match in iteration
         * order instead of only the most recent one. The list and its elements must be non-null.
         */
        public static OrmCollection<OrmProductItem> findProductItemList(OrmCollection<OrmProductItem> productItemList,
                                                                        OrmProduct product, OrmProductFeature productFeature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            OrmCollection<OrmProductItem> result = new OrmCollection<>();
            for (OrmProductItem item : productItemList) {
                if (item.getProduct() == null) {
                    continue;
                }
                boolean contains = product.hashCode() == item.getProduct().hashCode();
                if (contains && productFeature != null && item.getFeature() != null) {
                    contains = productFeature.hashCode() == item.getFeature().hashCode();
                }
                if (contains && product.isUseSerialNumbers()) {
                    contains = Objects.hashCode(serialNumber) == Objects.hashCode(item.getSerialNumber());
                }
                if (contains) {
                    result.add(item);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // Builds a display label from the product text, followed by the feature, serial number
            // and article, each after a comma when present. For example, a product with a feature
            // and an article renders as "product, feature, article".
            StringBuilder builder = new StringBuilder();
            // маркируемый товар помечается префиксом
            if (product != null && product.isMarking()) {
                builder.append("[\u041c] ");
            }
            // StringHelper.toString with a "" fallback prints nothing for a missing product, and
            // the other parts still follow.
            builder.append(StringHelper.toString(getProduct(), ""));
            if (feature != null) {
                builder.append(", ");
                builder.append(StringHelper.toString(feature));
            }
            if (serialNumber != null) {
                builder.append(", ");
                builder.append(StringHelper.toString(serialNumber));
            }
            // The article is appended only when it is non-null and non-empty.
            if (product != null && product.getArticle() != null && !product.getArticle().isEmpty()) {
                builder.append(", ");
                builder.append(StringHelper.toString(product.getArticle()));
            }
            return builder.toString();
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_product_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_product_item_plural);
        }
    }

    /**
     * One scanned marking barcode of a check. It records the product, feature, unit and series it
     * belongs to, the raw barcode, its GTIN and serial, and validation data. buildBindingKeys ties
     * each barcode to a product line through the inherited binding key, and the find helpers
     * select barcodes by that key or by GTIN and serial.
     */
    @DatabaseTable(daoClass = CheckPackageBarcodeItemDao.class, tableName = "check.package_barcode_item")
    public static class OrmPackageBarcodeItem extends OrmDocumentItem {
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_BARCODE = "barcode";
        public static final String FIELD_GTIN = "gtin";
        public static final String FIELD_SERIAL = "serial";
        public static final String FIELD_IMC_PARAMS = "imc_params";
        public static final String FIELD_INFO_CHECK_RESULT = "info_check_result";

        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductUnit unit;

        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;

        /**
         * findPackageBarcodeItem(MarkingCode) matches on gtin and serial. The raw barcode string
         * does not take part in that lookup.
         */
        @DatabaseField(columnName = FIELD_BARCODE)
        private String barcode;

        @DatabaseField(columnName = FIELD_GTIN)
        private String gtin;

        @DatabaseField(columnName = FIELD_SERIAL)
        private String serial;

        /**
         * These two values are stored through custom ORMLite persister classes rather than a
         * built-in column type.
         */
        @DatabaseField(columnName = FIELD_IMC_PARAMS, persisterClass = ImcParamsPersister.class)
        private ImcParams imcParams;

        @DatabaseField(columnName = FIELD_INFO_CHECK_RESULT, persisterClass = InfoCheckResultPersister.class)
        private InfoCheckResult infoCheckResult;

        /**
         * Default constructor
         */
        public OrmPackageBarcodeItem() {
        }

        /**
         * Reads in the same order that writeToParcel writes.
         */
        public OrmPackageBarcodeItem(Parcel in) {
            super(in);
            this.product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            this.series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
            this.barcode = ParcelableHelper.readString(in);
            this.gtin = ParcelableHelper.readString(in);
            this.serial = ParcelableHelper.readString(in);
            this.imcParams = ParcelableHelper.readParcelable(in, ImcParams.class.getClassLoader());
            this.infoCheckResult = ParcelableHelper.readParcelable(in, InfoCheckResult.class.getClassLoader());
        }

        public static final Creator<OrmPackageBarcodeItem> CREATOR = new Creator<OrmPackageBarcodeItem>() {
            @Override
            public OrmPackageBarcodeItem createFromParcel(Parcel in) {
                return new OrmPackageBarcodeItem(in);
            }

            @Override
            public OrmPackageBarcodeItem[] newArray(int size) {
                return new OrmPackageBarcodeItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, this.product, flags);
            ParcelableHelper.write(dest, this.feature, flags);
            ParcelableHelper.write(dest, this.unit, flags);
            ParcelableHelper.write(dest, this.series, flags);
            ParcelableHelper.write(dest, this.barcode);
            ParcelableHelper.write(dest, this.gtin);
            ParcelableHelper.write(dest, this.serial);
            ParcelableHelper.write(dest, this.imcParams, flags);
            ParcelableHelper.write(dest, this.infoCheckResult, flags);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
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

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(OrmProductSeries series) {
            OrmProductSeries oldValue = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            String oldValue = this.barcode;
            this.barcode = barcode;
            notifyFieldChanged(FIELD_BARCODE, oldValue, barcode);
        }

        public String getGtin() {
            return gtin;
        }

        public void setGtin(String gtin) {
            String oldValue = this.gtin;
            this.gtin = gtin;
            notifyFieldChanged(FIELD_GTIN, oldValue, gtin);
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            String oldValue = this.serial;
            this.serial = serial;
            notifyFieldChanged(FIELD_SERIAL, oldValue, serial);
        }

        public ImcParams getImcParams() {
            return imcParams;
        }

        public void setImcParams(ImcParams imcParams) {
            ImcParams oldValue = this.imcParams;
            this.imcParams = imcParams;
            notifyFieldChanged(FIELD_IMC_PARAMS, oldValue, imcParams);
        }

        public InfoCheckResult getInfoCheckResult() {
            return infoCheckResult;
        }

        public void setInfoCheckResult(InfoCheckResult infoCheckResult) {
            InfoCheckResult oldValue = this.infoCheckResult;
            this.infoCheckResult = infoCheckResult;
            notifyFieldChanged(FIELD_INFO_CHECK_RESULT, oldValue, infoCheckResult);
        }

        /**
         * Assigns binding keys from marking product lines to barcode rows. Each marking line takes
         * up to its integer quantity of barcodes from the front of its group. Barcodes it takes
         * leave the group, so a later line with the same key takes the next ones. Example: lines
         * with quantities 2 and 3 and four matching barcodes bind 2 and then 2. Nothing happens if
         * either list is null or empty.
         */
        public static void buildBindingKeys(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmCollection<OrmProductItem> productItemList) {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty() || productItemList == null || productItemList.isEmpty()) {
                return;
            }

            // сгруппировать позиции по номенклатуре, характеристике, серии
            TriFunction<OrmProduct, OrmProductFeature, OrmProductSeries, String> productKeyProvider = (product, productFeature, series) ->
                    OrmHelper.extractStringId(product, "") + OrmHelper.extractStringId(productFeature, "") + OrmHelper.extractStringId(series, "");

            // Missing ids contribute empty strings, so a barcode without a feature or series
            // groups with lines that also lack them. Multimaps.index gives an immutable multimap,
            // and copying it into an ArrayListMultimap makes the groups mutable for the removal
            // below.
            ListMultimap<String, OrmPackageBarcodeItem> groupedPackageBarCodeItems = ArrayListMultimap.create(Multimaps.index(packageBarcodeItemList, item -> {
                if (item != null) {
                    return productKeyProvider.apply(item.getProduct(), item.getFeature(), item.getSeries());
                }
                return "";
            }));

            for (OrmProductItem productItem : productItemList) {
                OrmProduct product = productItem.getProduct();
                // Only lines whose product is flagged as marking take barcodes. All other lines
                // are skipped.
                if (product == null || !product.isMarking()) {
                    continue;
                }

                String key = productKeyProvider.apply(product, productItem.getFeature(), productItem.getSeries());

                // A copy of the group is taken so the binding loop reads a stable list while the
                // group itself is shortened afterwards.
                OrmCollection<OrmPackageBarcodeItem> filteredPackageBarcodeItems = new OrmCollection<>(groupedPackageBarCodeItems.get(key));
                if (filteredPackageBarcodeItems.isEmpty()) {
                    continue;
                }

                // intValue truncates, so a quantity of 2.7 binds at most 2 barcodes. Zero or
                // negative quantities bind none and leave the group intact.
                final int copyCount = Math.min(productItem.getQuantity().intValue(), filteredPackageBarcodeItems.size());
                if (copyCount > 0) {
                    for (int i = 0; i < copyCount; i++) {
                        OrmPackageBarcodeItem packageBarcodeItem = filteredPackageBarcodeItems.get(i);
                        packageBarcodeItem.setBindingKey(productItem);
                    }
                    // get(key) on an ArrayListMultimap returns a live view, so clearing this
                    // sublist removes the bound barcodes from the group.
                    groupedPackageBarCodeItems.get(key).subList(0, copyCount).clear();
                }
            }
        }

        /**
         * True when the line has at least as many bound barcodes as its quantity. Quantity 3 with
         * 3 or more bound gives true, and with 2 gives false. Fractional quantities are compared
         * exactly, so 2.5 needs 3.
         */
        public static boolean isAllPackageBarcodeItemListed(OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeItemList, OrmProductItem checkProductItem) {
            OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeSubItemList = findPackageBarcodeItemList(checkPackageBarcodeItemList, checkProductItem);
            return checkProductItem.getQuantity().compareTo(OrmDecimal.valueOf(Integer.valueOf(checkPackageBarcodeSubItemList.size()))) <= 0;
        }

        /**
         * Returns the barcodes whose binding key equals the id OrmHelper.extractId gives for the
         * line, keeping the order of the source collection.
         */
        public static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeItemList, OrmProductItem checkProductItem) {
            return new OrmCollection<>(Collections2.filter(checkPackageBarcodeItemList,
                    item -> OrmHelper.extractId(checkProductItem).equals(item.getBindingKey())));
        }

        /**
         * Removes the line's bound barcodes from the given collection in place and returns them. A
         * null or empty collection yields a new empty collection and nothing is changed.
         */
        public static OrmCollection<OrmPackageBarcodeItem> removePackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeItemList, OrmProductItem checkProductItem) {
            OrmCollection<OrmPackageBarcodeItem> result = new OrmCollection<>();
            if (checkPackageBarcodeItemList != null && !checkPackageBarcodeItemList.isEmpty()) {
                OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeSubItemList = findPackageBarcodeItemList(checkPackageBarcodeItemList, checkProductItem);
                if (!checkPackageBarcodeSubItemList.isEmpty()) {
                    checkPackageBarcodeItemList.removeAll(checkPackageBarcodeSubItemList);
                }
                result = checkPackageBarcodeSubItemList;
            }
            return result;
        }

        /**
         * Returns the barcode at the given position among those bound to the line. Returns null
         * when the position is beyond the bound count or the list is null or empty.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeItemList, OrmProductItem checkProductItem, int packageBarcodeItemIndex) {
            OrmPackageBarcodeItem result = null;
            if (checkPackageBarcodeItemList != null && !checkPackageBarcodeItemList.isEmpty()) {
                OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeSubItemList = findPackageBarcodeItemList(checkPackageBarcodeItemList, checkProductItem);
                if (checkPackageBarcodeSubItemList.size() > packageBarcodeItemIndex) {
                    result = checkPackageBarcodeSubItemList.get(packageBarcodeItemIndex);
                }
            }
            return result;
        }

        /**
         * Returns the first barcode whose GTIN and serial both equal the marking code's, using
         * null-safe equality. Returns null when the list is null or empty, when the code is null,
         * or when nothing matches.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> checkPackageBarcodeItemList, MarkingCode markingCode) {
            OrmPackageBarcodeItem result = null;
            if (checkPackageBarcodeItemList != null && !checkPackageBarcodeItemList.isEmpty()) {
                if (markingCode == null) {
                    return null;
                }

                if (checkPackageBarcodeItemList != null) {
                    for (OrmPackageBarcodeItem checkPackageBarcodeItem : checkPackageBarcodeItemList) {
                        if (Objects.equal(checkPackageBarcodeItem.getGtin(), markingCode.getGtin()) &&
                                Objects.equal(checkPackageBarcodeItem.getSerial(), markingCode.getSerial())) {
                            result = checkPackageBarcodeItem;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_package_barcode_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_package_barcode_item_plural);
        }
    }

    /**
     * One payment line of a check. It holds the payment option type and the amount. For gift card
     * payments it also holds the card product, its serial number, the amount taken from the card
     * and a reserve.
     */
    @DatabaseTable(daoClass = CheckPaymentItemDao.class, tableName = "check.payment_item")
    public static class OrmPaymentItem extends OrmDocumentItem {
        public static final String FIELD_PAYMENT_OPTION_TYPE = "payment_option_type";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_GIFT_CARD = "gift_card";
        public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
        public static final String FIELD_GIFT_CARD_AMOUNT = "gift_card_amount";
        public static final String FIELD_GIFT_CARD_AMOUNT_RESERVE = "gift_card_amount_reserve";

        /**
         * The type decides which amount fetchAmountByPaymentOptionType counts for this line, and
         * it is one of the three keys findPaymentItem matches on.
         */
        @DatabaseField(columnName = FIELD_PAYMENT_OPTION_TYPE)
        private OrmPaymentOptionType paymentOptionType;

        @DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct giftCard;

        @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmSerialNumber giftCardSerialNumber;

        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT)
        private OrmCurrencyNumber giftCardAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT_RESERVE)
        private OrmCurrencyNumber giftCardAmountReserve = OrmCurrencyNumber.ZERO;

        /**
         * Default constructor
         */
        public OrmPaymentItem() {
        }

        /**
         * Reads in the same order that writeToParcel writes.
         */
        public OrmPaymentItem(Parcel in) {
            super(in);
            this.paymentOptionType = ParcelableHelper.readParcelable(in, OrmPaymentOptionType.class.getClassLoader());
            this.giftCard = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            this.giftCardSerialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());
            this.amount = ParcelableHelper.readCurrency(in);
            this.giftCardAmount = ParcelableHelper.readCurrency(in);
            this.giftCardAmountReserve = ParcelableHelper.readCurrency(in);
        }

        public static final Creator<OrmPaymentItem> CREATOR = new Creator<OrmPaymentItem>() {
            @Override
            public OrmPaymentItem createFromParcel(Parcel in) {
                return new OrmPaymentItem(in);
            }

            @Override
            public OrmPaymentItem[] newArray(int size) {
                return new OrmPaymentItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, this.paymentOptionType, flags);
            ParcelableHelper.write(dest, this.giftCard, flags);
            ParcelableHelper.write(dest, this.giftCardSerialNumber, flags);
            ParcelableHelper.write(dest, this.amount);
            ParcelableHelper.write(dest, this.giftCardAmount);
            ParcelableHelper.write(dest, this.giftCardAmountReserve);
        }

        public OrmPaymentOptionType getPaymentOptionType() {
            return paymentOptionType;
        }

        public void setPaymentOptionType(OrmPaymentOptionType paymentOptionType) {
            OrmPaymentOptionType oldValue = this.paymentOptionType;
            this.paymentOptionType = paymentOptionType;
            notifyFieldChanged(FIELD_PAYMENT_OPTION_TYPE, oldValue, paymentOptionType);
        }

        public OrmProduct getGiftCard() {
            return giftCard;
        }

        public void setGiftCard(OrmProduct giftCard) {
            OrmProduct oldValue = this.giftCard;
            this.giftCard = giftCard;
            notifyFieldChanged(FIELD_GIFT_CARD, oldValue, giftCard);
        }

        public OrmSerialNumber getGiftCardSerialNumber() {
            return giftCardSerialNumber;
        }

        public void setGiftCardSerialNumber(OrmSerialNumber giftCardSerialNumber) {
            OrmSerialNumber oldValue = this.giftCardSerialNumber;
            this.giftCardSerialNumber = giftCardSerialNumber;
            notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, giftCardSerialNumber);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmCurrencyNumber getGiftCardAmount() {
            return giftCardAmount;
        }

        public void setGiftCardAmount(OrmCurrencyNumber giftCardAmount) {
            OrmCurrencyNumber oldValue = this.giftCardAmount;
            this.giftCardAmount = giftCardAmount.trim();
            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT, oldValue, giftCardAmount);
        }

        public OrmCurrencyNumber getGiftCardAmountReserve() {
            return giftCardAmountReserve;
        }

        public void setGiftCardAmountReserve(OrmCurrencyNumber giftCardAmountReserve) {
            OrmCurrencyNumber oldValue = this.giftCardAmountReserve;
            this.giftCardAmountReserve = giftCardAmountReserve.trim();
            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT_RESERVE, oldValue, giftCardAmountReserve);
        }

        /**
         * Totals payments of one type, or of all types when the type is null. With a filter set,
         * lines without a type are skipped. Example without a filter: a cash line of 100 plus a
         * gift card line with giftCardAmount 50 total 150.
         */
        public static OrmCurrencyNumber fetchAmountByPaymentOptionType(List<OrmPaymentItem> checkPaymentItemList, OrmPaymentOptionType paymentOptionType) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (checkPaymentItemList != null && !checkPaymentItemList.isEmpty()) {
                for (OrmPaymentItem paymentItem : checkPaymentItemList) {
                    if (paymentOptionType != null && !paymentOptionType.equals(paymentItem.getPaymentOptionType())) {
                        continue;
                    }
                    // Gift card payments count their giftCardAmount instead of amount.
                    if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                        result = result.add(paymentItem.getGiftCardAmount());
                    } else {
                        result = result.add(paymentItem.getAmount());
                    }
                }
            }
            return result;
        }

        /**
         * Totals all payment lines, whatever their type.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmPaymentItem> checkPaymentItemList) {
            return fetchAmountByPaymentOptionType(checkPaymentItemList, null);
        }

        /**
         * Returns the most recently updated payment line whose type, gift card and gift card
         * serial number match the arguments. Returns null if none matches or the list is null or
         * empty.
         */
        public static OrmPaymentItem findPaymentItem(OrmCollection<OrmPaymentItem> checkPaymentItemList, OrmPaymentOptionType paymentOptionType, OrmProduct giftCard, OrmSerialNumber giftCardSerialNumber) {
            OrmPaymentItem result = null;
            if (checkPaymentItemList != null && !checkPaymentItemList.isEmpty()) {
                // The three values are combined into one Guava hash, which accepts nulls, and
                // lines are matched on equal combined hashes. For a payment with null card fields,
                // any line of the same type and no card matches.
                int itemHashCode = Objects.hashCode(paymentOptionType, giftCard, giftCardSerialNumber);
                DateTime lastUpdate = null;
                for (Map.Entry<OrmPaymentItem, DateTime> entry : checkPaymentItemList.getUpdateMap().entrySet()) {
                    OrmPaymentItem item = entry.getKey();
                    DateTime dateTime = entry.getValue();
                    if (item == null) {
                        continue;
                    }
                    int itemHash = Objects.hashCode(item.getPaymentOptionType(), item.getGiftCard(), item.getGiftCardSerialNumber());
                    // Uses the collection's update map to prefer the later timestamp, as
                    // findProductItem does.
                    if (itemHashCode == itemHash && (lastUpdate == null || dateTime.isAfter(lastUpdate))) {
                        lastUpdate = dateTime;
                        result = item;
                    }
                }
            }
            return result;
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_payment_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_payment_item_plural);
        }
    }

    /**
     * A prepayment applied to the check. It links to a document and to an order, each stored as a
     * simple class name plus a UUID, and records the prepayment's currency and amount.
     */
    @DatabaseTable(daoClass = CheckPrepayItemDao.class, tableName = "check.prepay_item")
    public static class OrmPrepayItem extends OrmDocumentItem {

        public static final String FIELD_DOCUMENT_TYPE = "document_type";
        public static final String FIELD_DOCUMENT_ID = "document_id";
        public static final String FIELD_ORDER_TYPE = "order_type";
        public static final String FIELD_ORDER_ID = "order_id";
        public static final String FIELD_CURRENCY = "currency";
        public static final String FIELD_AMOUNT = "amount";

        @DatabaseField(columnName = FIELD_DOCUMENT_TYPE, index = true)
        private String documentType;
        @DatabaseField(columnName = FIELD_DOCUMENT_ID, dataType = DataType.UUID, index = true)
        private UUID documentId;
        /**
         * Not a column. It caches the resolved document and is carried in the parcel; the order
         * field below works the same way.
         */
        private OrmDocument document;

        @DatabaseField(columnName = FIELD_ORDER_TYPE, index = true)
        private String orderType;
        @DatabaseField(columnName = FIELD_ORDER_ID, dataType = DataType.UUID, index = true)
        private UUID orderId;
        private OrmDocument order;

        @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
        private OrmCurrency currency;

        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /**
         * Default constructor
         */
        public OrmPrepayItem() {
        }

        /**
         * For both links, the type string is read before the object because the object's class
         * loader is looked up from it.
         */
        public OrmPrepayItem(Parcel in) {
            super(in);
            this.documentType = ParcelableHelper.readString(in);
            this.documentId = ParcelableHelper.readUuid(in);
            Class<? extends OrmModel> documentClass = documentType != null ? ProjectHelper.instance().parseModelName(this.documentType) : null;
            this.document = ParcelableHelper.readParcelable(in, documentClass != null ? documentClass.getClassLoader() : null);

            this.orderType = ParcelableHelper.readString(in);
            this.orderId = ParcelableHelper.readUuid(in);
            Class<? extends OrmModel> orderClass = orderType != null ? ProjectHelper.instance().parseModelName(this.orderType) : null;
            this.order = ParcelableHelper.readParcelable(in, orderClass != null ? orderClass.getClassLoader() : null);

            this.currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
            this.amount = ParcelableHelper.readCurrency(in);
        }

        public static final Creator<OrmPrepayItem> CREATOR = new Creator<OrmPrepayItem>() {
            @Override
            public OrmPrepayItem createFromParcel(Parcel in) {
                return new OrmPrepayItem(in);
            }

            @Override
            public OrmPrepayItem[] newArray(int size) {
                return new OrmPrepayItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, this.documentType);
            ParcelableHelper.write(dest, this.documentId);
            ParcelableHelper.write(dest, this.document, flags);
            ParcelableHelper.write(dest, this.orderType);
            ParcelableHelper.write(dest, this.orderId);
            ParcelableHelper.write(dest, this.order, flags);
            ParcelableHelper.write(dest, this.currency, flags);
            ParcelableHelper.write(dest, this.amount);
        }

        public String getDocumentType() {
            return documentType;
        }

        public UUID getDocumentId() {
            return documentId;
        }

        /**
         * Resolves the document lazily from the type name and id through ProjectHelper's DAO and
         * caches the result. A missing class or DAO returns null without caching, and a
         * SQLException reaches the caller. The cast to T is unchecked.
         */
        public <T extends OrmDocument> T getDocument() throws SQLException {
            if (document == null && documentType != null && documentId != null) {
                Class<? extends OrmModel> documentClass = ProjectHelper.instance().parseModelName(documentType);
                if (documentClass != null) {
                    Dao dao = ProjectHelper.instance().getDao(documentClass);
                    if (dao != null) {
                        this.document = (OrmDocument) dao.queryForId(documentId);
                    }
                }
            }
            return (T) this.document;
        }

        /**
         * Stores the document's simple class name and id so getDocument can resolve it again.
         * Passing null clears both columns. One change event fires per column.
         */
        public <T extends OrmDocument> void setDocument(T document) {
            String oldType = this.documentType;
            UUID oldValue = this.documentId;
            this.document = document;
            if (document != null) {
                this.documentType = document.getClass().getSimpleName();
                this.documentId = document.getId();
            } else {
                this.documentType = null;
                this.documentId = null;
            }
            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldType, this.documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldValue, this.documentId);
        }

        /**
         * Sets the columns directly and clears the cache, so the next getDocument queries again.
         */
        public void setDocument(String documentType, UUID documentId) {
            String oldType = this.documentType;
            UUID oldValue = this.documentId;
            this.document = null;
            this.documentType = documentType;
            this.documentId = documentId;
            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldType, documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldValue, documentId);
        }

        public String getOrderType() {
            return orderType;
        }

        public UUID getOrderId() {
            return orderId;
        }

        /**
         * Resolves the order link the same lazy way getDocument resolves the document link.
         */
        public <T extends OrmDocument> T getOrder() throws SQLException {
            if (order == null && orderType != null && orderId != null) {
                Class<? extends OrmModel> orderClass = ProjectHelper.instance().parseModelName(orderType);
                if (orderClass != null) {
                    Dao dao = ProjectHelper.instance().getDao(orderClass);
                    if (dao != null) {
                        this.order = (OrmDocument) dao.queryForId(orderId);
                    }
                }
            }
            return (T) this.order;
        }

        /**
         * Stores the order's simple class name and id. Passing null clears both columns.
         */
        public <T extends OrmDocument> void setOrder(T order) {
            String oldType = this.orderType;
            UUID oldValue = this.orderId;
            this.order = order;
            if (order != null) {
                this.orderType = order.getClass().getSimpleName();
                this.orderId = order.getId();
            } else {
                this.orderType = null;
                this.orderId = null;
            }
            notifyFieldChanged(FIELD_ORDER_TYPE, oldType, this.orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldValue, this.orderId);
        }

        /**
         * Replaces the order link by type and id and drops the cached object, so the next getOrder
         * queries again.
         */
        public void setOrder(String orderType, UUID orderId) {
            String oldType = this.orderType;
            UUID oldValue = this.orderId;
            this.order = null;
            this.orderType = orderType;
            this.orderId = orderId;
            notifyFieldChanged(FIELD_ORDER_TYPE, oldType, orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldValue, orderId);
        }

        public OrmCurrency getCurrency() {
            return currency;
        }

        public void setCurrency(OrmCurrency currency) {
            OrmCurrency oldValue = this.currency;
            this.currency = currency;
            notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        /**
         * Sums prepayments converted into conversionCurrency at the rates for conversionDate. It
         * keeps only prepayments whose order's payment option has the given type, or all of them
         * when the type is null. All needed rates are fetched in one DAO call before the loop. A
         * SQLException from the rate fetch or an order lookup is printed, and the sum reached so
         * far is returned.
         */
        public static OrmCurrencyNumber fetchAmountByPaymentOptionType(List<OrmPrepayItem> prepayItemList,
                                                                       OrmPaymentOptionType paymentOptionType,
                                                                       DateTime conversionDate,
                                                                       OrmCurrency conversionCurrency) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (prepayItemList != null && !prepayItemList.isEmpty()) {
                try {

                    // The target currency comes first in the list, followed by each item's
                    // currency. Duplicates stay in the list.
                    List<OrmCurrency> currencyList = new ArrayList<>();
                    currencyList.add(conversionCurrency);
                    currencyList.addAll(new OrmCollection<>(Iterables.transform(prepayItemList, checkPrepayItem -> {
                        if (checkPrepayItem != null) {
                            return checkPrepayItem.getCurrency();
                        }
                        return null;
                    })));
                    // Null entries are dropped before the rates are requested: a missing target
                    // currency, items without a currency, and null items.
                    Iterables.removeIf(currencyList, Predicates.isNull());

                    CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> rateMap = currencyRateDao.fetchCurrencyRates(conversionDate,
                            currencyList);

                    for (OrmPrepayItem checkPrepayItem : prepayItemList) {
                        // getOrder may query the database. The result is used as a customer order
                        // to read its payment option.
                        OrmCustomerOrder customerOrder = checkPrepayItem.getOrder();
                        OrmPaymentOption customerOrderPaymentOption = null;
                        if (customerOrder != null) {
                            customerOrderPaymentOption = customerOrder.getPaymentOption();
                        }
                        OrmPaymentOptionType customerOrderPaymentOptionType = null;
                        if (customerOrderPaymentOption != null) {
                            customerOrderPaymentOptionType = customerOrderPaymentOption.getType();
                        }

                        // With a filter set, a prepayment whose order is missing or has no payment
                        // option never matches, because its type is null.
                        if (paymentOptionType != null && !paymentOptionType.equals(customerOrderPaymentOptionType)) {
                            continue;
                        }
                        // The DAO converts the item amount from the item's currency into the
                        // target currency using the preloaded rate map.
                        result = result.add(currencyRateDao.convertCurrencyRate(
                                checkPrepayItem.getAmount(),
                                rateMap,
                                checkPrepayItem.getCurrency(),
                                conversionCurrency
                        ));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
            return result;
        }

        /**
         * Does the same as fetchAmountByPaymentOptionType with no type filter, except that it
         * never loads the order.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmPrepayItem> prepayItemList, DateTime conversionDate, OrmCurrency conversionCurrency) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (prepayItemList != null && !prepayItemList.isEmpty()) {
                try {
                    List<OrmCurrency> currencyList = new ArrayList<>();
                    currencyList.add(conversionCurrency);
                    currencyList.addAll(new OrmCollection<>(Iterables.transform(prepayItemList, checkPrepayItem -> {
                        if (checkPrepayItem != null) {
                            return checkPrepayItem.getCurrency();
                        }
                        return null;
                    })));
                    // Removes nulls before the rate query, as in fetchAmountByPaymentOptionType.
                    Iterables.removeIf(currencyList, Predicates.isNull());

                    CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> rateMap = currencyRateDao.fetchCurrencyRates(conversionDate, currencyList);

                    for (OrmPrepayItem prepayItem : prepayItemList) {
                        result = result.add(currencyRateDao.convertCurrencyRate(
                                prepayItem.getAmount(),
                                rateMap,
                                prepayItem.getCurrency(),
                                conversionCurrency
                        ));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_prepay_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_prepay_item_plural);
        }
    }

    /**
     * Records a loyalty policy that applied to the check. Besides the inherited item fields, it
     * stores only the policy reference.
     */
    @DatabaseTable(daoClass = CheckLoyaltyPolicyItemDao.class, tableName = "check.loyalty_policy_item")
    public static class OrmLoyaltyPolicyItem extends OrmDocumentItem {
        public static final String FIELD_LOYALTY_POLICY = "loyalty_policy";

        @DatabaseField(columnName = FIELD_LOYALTY_POLICY, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyPolicy loyaltyPolicy;

        /**
         * Default constructor
         */
        public OrmLoyaltyPolicyItem() {
        }

        /**
         * Reads the policy after the superclass fields, matching writeToParcel.
         */
        public OrmLoyaltyPolicyItem(Parcel in) {
            super(in);
            this.loyaltyPolicy = ParcelableHelper.readParcelable(in, OrmLoyaltyPolicy.class.getClassLoader());
        }

        public static final Creator<OrmLoyaltyPolicyItem> CREATOR = new Creator<OrmLoyaltyPolicyItem>() {
            @Override
            public OrmLoyaltyPolicyItem createFromParcel(Parcel in) {
                return new OrmLoyaltyPolicyItem(in);
            }

            @Override
            public OrmLoyaltyPolicyItem[] newArray(int size) {
                return new OrmLoyaltyPolicyItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, this.loyaltyPolicy, flags);
        }

        public OrmLoyaltyPolicy getLoyaltyPolicy() {
            return loyaltyPolicy;
        }

        public void setLoyaltyPolicy(OrmLoyaltyPolicy loyaltyPolicy) {
            OrmLoyaltyPolicy oldValue = this.loyaltyPolicy;
            this.loyaltyPolicy = loyaltyPolicy;
            notifyFieldChanged(FIELD_LOYALTY_POLICY, oldValue, loyaltyPolicy);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_loyalty_policy_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_loyalty_policy_item_plural);
        }
    }

    /**
     * One bonus point accrual produced by the check. It is tied to a loyalty program and
     * optionally to a product, feature and unit, and it holds a validity window and the accrued
     * amount.
     */
    @DatabaseTable(daoClass = CheckBonusPointIncomeItemDao.class, tableName = "check.bonus_point_income_item")
    public static class OrmBonusPointIncomeItem extends OrmDocumentItem {
        public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_STARTED_AT = "started_at";
        public static final String FIELD_EXPIRED_AT = "expired_at";
        public static final String FIELD_AMOUNT = "amount";

        @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyProgram loyaltyProgram;

        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;

        /**
         * Start and end of the accrual's validity window. Both are stored as given; this class
         * does not check which comes first.
         */
        @DatabaseField(columnName = FIELD_STARTED_AT)
        private DateTime startedAt;

        @DatabaseField(columnName = FIELD_EXPIRED_AT)
        private DateTime expiredAt;

        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /**
         * Default constructor
         */
        public OrmBonusPointIncomeItem() {
        }

        /**
         * Reads in the same order that writeToParcel writes.
         */
        public OrmBonusPointIncomeItem(Parcel in) {
            super(in);
            this.loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());
            this.product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            this.startedAt = ParcelableHelper.readDate(in);
            this.expiredAt = ParcelableHelper.readDate(in);
            this.amount = ParcelableHelper.readCurrency(in);
        }

        public static final Creator<OrmBonusPointIncomeItem> CREATOR = new Creator<OrmBonusPointIncomeItem>() {
            @Override
            public OrmBonusPointIncomeItem createFromParcel(Parcel in) {
                return new OrmBonusPointIncomeItem(in);
            }

            @Override
            public OrmBonusPointIncomeItem[] newArray(int size) {
                return new OrmBonusPointIncomeItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, this.loyaltyProgram, flags);
            ParcelableHelper.write(dest, this.product, flags);
            ParcelableHelper.write(dest, this.feature, flags);
            ParcelableHelper.write(dest, this.unit, flags);
            ParcelableHelper.write(dest, this.startedAt);
            ParcelableHelper.write(dest, this.expiredAt);
            ParcelableHelper.write(dest, this.amount);
        }

        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }

        public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram) {
            OrmLoyaltyProgram oldValue = this.loyaltyProgram;
            this.loyaltyProgram = loyaltyProgram;
            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, loyaltyProgram);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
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

        public DateTime getStartedAt() {
            return startedAt;
        }

        public void setStartedAt(DateTime startedAt) {
            DateTime oldValue = this.startedAt;
            this.startedAt = startedAt;
            notifyFieldChanged(FIELD_STARTED_AT, oldValue, startedAt);
        }

        public DateTime getExpiredAt() {
            return expiredAt;
        }

        public void setExpiredAt(DateTime expiredAt) {
            DateTime oldValue = this.expiredAt;
            this.expiredAt = expiredAt;
            notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, expiredAt);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        /**
         * Sums amount over any collection of accruals. A null or empty collection gives ZERO, and
         * elements must be non-null.
         */
        public static OrmCurrencyNumber fetchAmount(Collection<OrmBonusPointIncomeItem> bonusPointIncomeItemList) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (bonusPointIncomeItemList != null && !bonusPointIncomeItemList.isEmpty()) {
                for (OrmBonusPointIncomeItem bonusPointIncomeItem : bonusPointIncomeItemList) {
                    result = result.add(bonusPointIncomeItem.getAmount());
                }
            }
            return result;
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_bonus_point_income_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_check_bonus_point_income_item_plural);
        }
    }

}

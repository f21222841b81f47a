/*
 * Maps a customer order and its four kinds of item rows to database tables through ORMLite
 * annotations, and lets the whole graph travel inside an Android Parcel. The order holds header
 * references and totals, while product, prepayment, loyalty-policy and bonus-income items are
 * nested static classes, each stored in its own table. The order's item-list getters load each
 * list from its DAO on first access when the order already has an id. Every setter except the list
 * setters keeps the old value and reports the change through notifyFieldChanged. The product-item
 * and prepayment classes also hold static helpers that total line amounts, VAT and discounts,
 * convert prepayments into one currency, and search item lists by product attributes or package
 * barcode.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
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
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCustomerOrderStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Класс - Заказ
 */
@DatabaseTable(tableName = "customer_order", daoClass = CustomerOrderDao.class)
public class OrmCustomerOrder extends OrmDocument {
    /**
     * Column names for the order table. The same strings are the keys passed to
     * notifyFieldChanged, so renaming one changes both the stored column and the key that change
     * listeners see.
     */
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_DISCOUNTS_CALCULATED = "discounts_calculated";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_PAYMENT_OPTION = "payment_option";
    public static final String FIELD_LOYALTY_CARD = "loyalty_card";
    public static final String FIELD_COUPON = "coupon";
    public static final String FIELD_DELIVERY_ADDRESS = "delivery_address";
    public static final String FIELD_DETAIL_DELIVERY_ADDRESS = "detail_delivery_address";

    /**
     * Android rebuilds orders from a Parcel through this creator. It must stay public, static and
     * named CREATOR for the Parcelable machinery to find it.
     */
    public static final Parcelable.Creator<OrmCustomerOrder> CREATOR = new Parcelable.Creator<OrmCustomerOrder>() {
        @Override
        public OrmCustomerOrder createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads fields in the same order
            // writeToParcel wrote them.
            return new OrmCustomerOrder(source);
        }

        @Override
        public OrmCustomerOrder[] newArray(int size) {
            // Returns an array of nulls of the requested size; the framework fills it.
            return new OrmCustomerOrder[size];
        }
    };

    /**
     * A new order starts in the Created status. A persisted row overwrites this default when
     * ORMLite reads it.
     */
    @DatabaseField(columnName = FIELD_STATUS)
    private OrmCustomerOrderStatus status = OrmCustomerOrderStatus.Created;

    /**
     * Starts at zero rather than null, so reading the total never needs a null check. The setter
     * stores the trimmed form of whatever it is given.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    /**
     * foreignAutoRefresh makes ORMLite load the referenced organization row whenever the order row
     * is read, so the getter returns a filled object and not just an id holder.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    /**
     * Indexed so that orders can be looked up by partner without a full table scan; it is also
     * refreshed from its own table on load.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartner partner;

    /**
     * Indexed like partner, for lookups of orders by contract.
     */
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartnerContract contract;

    /**
     * The order currency. Prepayment totals are converted into a target currency that callers pass
     * in; this field is the natural candidate, but the helpers take it as an argument.
     */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = FIELD_PAYMENT_OPTION, foreign = true, foreignAutoRefresh = true)
    private OrmPaymentOption paymentOption;

    @DatabaseField(columnName = FIELD_LOYALTY_CARD, foreign = true, foreignAutoRefresh = true)
    private OrmLoyaltyCard loyaltyCard;

    @DatabaseField(columnName = FIELD_COUPON, foreign = true, foreignAutoRefresh = true)
    private OrmCoupon coupon;

    /**
     * A primitive boolean, so a new order starts with false and a Parcel round trip can never turn
     * it into null.
     */
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat;

    /**
     * Stored flag only; nothing shown here clears it when items or prices change, so code that
     * edits lines decides whether to reset it.
     */
    @DatabaseField(columnName = FIELD_DISCOUNTS_CALCULATED)
    private boolean discountsCalculated;

    /**
     * Free-text delivery address kept next to the structured detailDeliveryAddress; the two are
     * set independently and nothing here keeps them in step.
     */
    @DatabaseField(columnName = FIELD_DELIVERY_ADDRESS)
    private String deliveryAddress;

    /**
     * Stored in a single column through whatever persister handles OrmAddressItem, and carried
     * through the Parcel as a Parcelable.
     */
    @DatabaseField(columnName = FIELD_DETAIL_DELIVERY_ADDRESS)
    private OrmAddressItem detailDeliveryAddress;

    /**
     * Not an ORMLite column. The list stays null until its getter loads it from the item DAO or a
     * caller sets it, and the Parcel constructor fills it directly.
     */
    @DatabaseRelation(relationClass = OrmProductItem.class, persist = true)
    private OrmCollection<OrmProductItem> productItemList;

    /**
     * Prepayment lines, loaded on demand like the product list.
     */
    @DatabaseRelation(relationClass = OrmPrepayItem.class, persist = true)
    private OrmCollection<OrmPrepayItem> prepayItemList;

    /**
     * Loyalty policies applied to the order, loaded on demand like the product list.
     */
    @DatabaseRelation(relationClass = OrmLoyaltyPolicyItem.class, persist = true)
    private OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList;

    /**
     * Bonus-point accrual lines, loaded on demand like the product list.
     */
    @DatabaseRelation(relationClass = OrmBonusPointIncomeItem.class, persist = true)
    private OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList;

    /**
     * OrmCustomerOrder constructor
     */
    public OrmCustomerOrder() {
        // Used by ORMLite when it builds an order from a row; every field keeps its initializer
        // until the row values are applied.
        super();
    }

    /**
     * OrmCustomerOrder constructor
     *
     * @param source исходный объект
     */
    public OrmCustomerOrder(Parcel source) {
        // Reads fields in exactly the order writeToParcel writes them. A Parcel has no field
        // names, so adding, removing or reordering a read without the matching write shifts every
        // later value.
        super(source);

        // Each reference is read with its own class loader so the Parcel can create the right
        // concrete type; a reference written as null comes back as null.
        this.organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
        this.partner = ParcelableHelper.readParcelable(source, OrmPartner.class.getClassLoader());
        this.contract = ParcelableHelper.readParcelable(source, OrmPartnerContract.class.getClassLoader());
        this.currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());
        this.priceType = ParcelableHelper.readParcelable(source, OrmPriceType.class.getClassLoader());
        this.warehouse = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());
        this.paymentOption = ParcelableHelper.readParcelable(source, OrmPaymentOption.class.getClassLoader());
        this.loyaltyCard = ParcelableHelper.readParcelable(source, OrmLoyaltyCard.class.getClassLoader());
        this.coupon = ParcelableHelper.readParcelable(source, OrmCoupon.class.getClassLoader());

        // The status enum is read as a Parcelable, matching the write of the same field with
        // flags.
        this.status = ParcelableHelper.readParcelable(source, OrmCustomerOrderStatus.class.getClassLoader());

        // The two flags are read before amount, just as they are written.
        this.amountIncludeVat = ParcelableHelper.readBoolean(source);
        this.discountsCalculated = ParcelableHelper.readBoolean(source);
        // Currency values have their own read helper that matches the write overload used for
        // OrmCurrencyNumber.
        this.amount = ParcelableHelper.readCurrency(source);

        // The plain address string comes before its structured form, mirroring the write order.
        this.deliveryAddress = ParcelableHelper.readString(source);
        this.detailDeliveryAddress = ParcelableHelper.readParcelable(source, OrmAddressItem.class.getClassLoader());

        // The order itself is passed to readParcelableList, so the helper receives the owning
        // document while it rebuilds each product item list.
        this.productItemList = ParcelableHelper.readParcelableList(source, OrmProductItem.class.getClassLoader(), this);
        this.prepayItemList = ParcelableHelper.readParcelableList(source, OrmPrepayItem.class.getClassLoader(), this);
        this.loyaltyPolicyItemList = ParcelableHelper.readParcelableList(source, OrmLoyaltyPolicyItem.class.getClassLoader(), this);
        this.bonusPointIncomeItemList = ParcelableHelper.readParcelableList(source, OrmBonusPointIncomeItem.class.getClassLoader(), this);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base document writes its own fields first; the Parcel constructor calls
        // super(source) first for the same reason.
        super.writeToParcel(out, flags);

        // Header references are written in the same order the constructor reads them:
        // organization, partner, contract, currency, price type, warehouse, payment option,
        // loyalty card, coupon.
        ParcelableHelper.write(out, this.organization, flags);
        ParcelableHelper.write(out, this.partner, flags);
        ParcelableHelper.write(out, this.contract, flags);
        ParcelableHelper.write(out, this.currency, flags);
        ParcelableHelper.write(out, this.priceType, flags);
        ParcelableHelper.write(out, this.warehouse, flags);
        ParcelableHelper.write(out, this.paymentOption, flags);
        ParcelableHelper.write(out, this.loyaltyCard, flags);
        ParcelableHelper.write(out, this.coupon, flags);

        // Status goes before the flags and the amount; moving this write requires moving the read
        // in the constructor as well.
        ParcelableHelper.write(out, this.status, flags);
        ParcelableHelper.write(out, this.amountIncludeVat);
        ParcelableHelper.write(out, this.discountsCalculated);
        ParcelableHelper.write(out, this.amount);

        // Delivery string, then its structured counterpart, matching the read order.
        ParcelableHelper.write(out, this.deliveryAddress);
        ParcelableHelper.write(out, this.detailDeliveryAddress, flags);

        // Item lists are written from the fields, not through the getters, so a list that was
        // never loaded is written as null and no database query runs during parceling.
        ParcelableHelper.write(out, this.productItemList, flags);
        ParcelableHelper.write(out, this.prepayItemList, flags);
        ParcelableHelper.write(out, this.loyaltyPolicyItemList, flags);
        ParcelableHelper.write(out, this.bonusPointIncomeItemList, flags);
    }

    /**
     * Get organization
     *
     * @return organization
     */
    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * Set organization
     *
     * @param organization organization
     */
    public void setOrganization(OrmOrganization organization) {
        // Setter pattern used throughout the file: keep the old value, assign the new one, then
        // notify with both so listeners can compare or undo.
        OrmOrganization previousValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, previousValue, organization);
    }

    /**
     * Get partner
     *
     * @return partner
     */
    public OrmPartner getPartner() {
        return partner;
    }

    /**
     * Set partner
     *
     * @param partner partner
     */
    public void setPartner(OrmPartner partner) {
        OrmPartner previousValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, previousValue, partner);
    }

    /**
     * Get contract
     *
     * @return contract
     */
    public OrmPartnerContract getContract() {
        return contract;
    }

    /**
     * Set contract
     *
     * @param contract contract
     */
    public void setContract(OrmPartnerContract contract) {
        OrmPartnerContract previousValue = this.contract;
        this.contract = contract;
        notifyFieldChanged(FIELD_CONTRACT, previousValue, contract);
    }

    /**
     * Get currency
     *
     * @return currency
     */
    public OrmCurrency getCurrency() {
        return currency;
    }

    /**
     * Set currency
     *
     * @param currency currency
     */
    public void setCurrency(OrmCurrency currency) {
        OrmCurrency previousValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, previousValue, currency);
    }

    /**
     * Get price type
     *
     * @return price type
     */
    public OrmPriceType getPriceType() {
        return priceType;
    }

    /**
     * Set price type
     *
     * @param priceType price type
     */
    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType previousValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, previousValue, priceType);
    }

    /**
     * Get warehouse
     *
     * @return warehouse
     */
    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    /**
     * Set warehouse
     *
     * @param warehouse warehouse
     */
    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse previousValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, previousValue, warehouse);
    }

    /**
     * Get payment option
     *
     * @return payment option
     */
    public OrmPaymentOption getPaymentOption() {
        return paymentOption;
    }

    /**
     * Set payment option
     *
     * @param paymentOption payment option
     */
    public void setPaymentOption(OrmPaymentOption paymentOption) {
        OrmPaymentOption previousValue = this.paymentOption;
        this.paymentOption = paymentOption;
        notifyFieldChanged(FIELD_PAYMENT_OPTION, previousValue, paymentOption);
    }

    /**
     * Get loyalty card
     *
     * @return loyalty card
     */
    public OrmLoyaltyCard getLoyaltyCard() {
        return loyaltyCard;
    }

    /**
     * Set loyalty card
     *
     * @param loyaltyCard loyalty card
     */
    public void setLoyaltyCard(OrmLoyaltyCard loyaltyCard) {
        OrmLoyaltyCard previousValue = this.loyaltyCard;
        this.loyaltyCard = loyaltyCard;
        notifyFieldChanged(FIELD_LOYALTY_CARD, previousValue, loyaltyCard);
    }

    /**
     * Get coupon
     *
     * @return coupon
     */
    public OrmCoupon getCoupon() {
        return coupon;
    }

    /**
     * Set coupon
     *
     * @param coupon coupon
     */
    public void setCoupon(OrmCoupon coupon) {
        OrmCoupon previousValue = this.coupon;
        this.coupon = coupon;
        notifyFieldChanged(FIELD_COUPON, previousValue, coupon);
    }

    /**
     * Get status
     *
     * @return status
     */
    public OrmCustomerOrderStatus getStatus() {
        return status;
    }

    /**
     * Set status
     *
     * @param status status
     */
    public void setStatus(OrmCustomerOrderStatus status) {
        OrmCustomerOrderStatus previousValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, previousValue, status);
    }

    /**
     * Is the amount include VAT
     *
     * @return true - is the amount include VAT, false - otherwise
     */
    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    /**
     * Set amount include VAT
     *
     * @param amountIncludeVat true - is the amount include VAT, false - otherwise
     */
    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean previousValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, previousValue, amountIncludeVat);
    }

    /**
     * Are the discounts calculated
     *
     * @return true - are the discounts calculated, false - otherwise
     */
    public boolean isDiscountsCalculated() {
        return discountsCalculated;
    }

    /**
     * Set discounts calculated
     *
     * @param discountsCalculated true - are the discounts calculated, false - otherwise
     */
    public void setDiscountsCalculated(boolean discountsCalculated) {
        boolean previousValue = this.discountsCalculated;
        this.discountsCalculated = discountsCalculated;
        notifyFieldChanged(FIELD_DISCOUNTS_CALCULATED, previousValue, discountsCalculated);
    }

    /**
     * Get amount
     *
     * @return amount
     */
    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    /**
     * Set amount
     *
     * @param amount amount
     */
    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber previousValue = this.amount;
        // Calling trim on a null argument throws NullPointerException, so this setter needs a
        // non-null amount; OrmCurrencyNumber.ZERO is the value for an empty total.
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, previousValue, amount);
    }

    /**
     * Get delivery address
     *
     * @return delivery address
     */
    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    /**
     * Set delivery address
     *
     * @param deliveryAddress delivery address
     */
    public void setDeliveryAddress(String deliveryAddress) {
        String previousValue = this.deliveryAddress;
        this.deliveryAddress = deliveryAddress;
        notifyFieldChanged(FIELD_DELIVERY_ADDRESS, previousValue, deliveryAddress);
    }

    /**
     * Get detail delivery address
     *
     * @return detail delivery address
     */
    public OrmAddressItem getDetailDeliveryAddress() {
        return detailDeliveryAddress;
    }

    /**
     * Set detail delivery address
     *
     * @param detailDeliveryAddress detail delivery address
     */
    public void setDetailDeliveryAddress(OrmAddressItem detailDeliveryAddress) {
        OrmAddressItem previousValue = this.detailDeliveryAddress;
        this.detailDeliveryAddress = detailDeliveryAddress;
        notifyFieldChanged(FIELD_DETAIL_DELIVERY_ADDRESS, previousValue, detailDeliveryAddress);
    }

    /**
     * Get product item list
     *
     * @return product item list
     */
    public OrmCollection<OrmProductItem> getProductItemList() {
        // Loads from the database only when nothing is cached and the order has an id; a new order
        // without an id skips the query because there are no stored rows to find.
        if (productItemList == null && this.getId() != null) {
            try {
                // The item DAO is looked up by item class and queries the rows that belong to this
                // order.
                DocumentItemDao<OrmCustomerOrder, OrmProductItem> objectDao = ProjectHelper.instance().getDao(OrmProductItem.class);
                productItemList = new OrmCollection<>(objectDao.queryByObject(this));
            }
            catch (SQLException ex) {
                // A failed query is printed and swallowed; the null field then falls through to
                // the empty-collection branch, so callers get an empty list rather than an
                // exception.
                ex.printStackTrace();
            }
        }

        // Caching an empty collection means the query runs at most once. If the order gains an id
        // after this, the getter keeps returning the cached list and does not re-read the
        // database.
        if (productItemList == null) {
            productItemList = new OrmCollection<>();
        }

        // The same instance is returned on each call, so changes made to it are seen by later
        // callers and by writeToParcel.
        return productItemList;
    }

    /**
     * Set product item list
     *
     * @param productItemList product item list
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        // No change notification here, unlike the field setters. Passing null clears the cache so
        // the next getter call queries the database again when the order has an id.
        this.productItemList = productItemList;
    }

    /**
     * Get prepay item list
     *
     * @return prepay item list
     */
    public OrmCollection<OrmPrepayItem> getPrepayItemList() {
        // Same lazy load as the product list, using the prepayment item DAO.
        if (prepayItemList == null && this.getId() != null) {
            try {
                DocumentItemDao<OrmCustomerOrder, OrmPrepayItem> objectDao = ProjectHelper.instance().getDao(OrmPrepayItem.class);
                prepayItemList = new OrmCollection<>(objectDao.queryByObject(this));
            }
            catch (SQLException ex) {
                // Query errors are printed and produce an empty list.
                ex.printStackTrace();
            }
        }

        // Caches an empty list so later calls neither query nor return null.
        if (prepayItemList == null) {
            prepayItemList = new OrmCollection<>();
        }

        return prepayItemList;
    }

    /**
     * Set prepay item list
     *
     * @param prepayItemList prepay item list
     */
    public void setPrepayItemList(OrmCollection<OrmPrepayItem> prepayItemList) {
        // Replaces the cached list without notification; null re-enables loading on the next get.
        this.prepayItemList = prepayItemList;
    }

    /**
     * Get loyalty policy item list
     *
     * @return loyalty policy item list
     */
    public OrmCollection<OrmLoyaltyPolicyItem> getLoyaltyPolicyItemList() {
        // Same lazy load as the product list, using the loyalty policy item DAO.
        if (loyaltyPolicyItemList == null && this.getId() != null) {
            try {
                DocumentItemDao<OrmCustomerOrder, OrmLoyaltyPolicyItem> objectDao = ProjectHelper.instance().getDao(OrmLoyaltyPolicyItem.class);
                loyaltyPolicyItemList = new OrmCollection<>(objectDao.queryByObject(this));
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Caches an empty list so later calls neither query nor return null.
        if (loyaltyPolicyItemList == null) {
            loyaltyPolicyItemList = new OrmCollection<>();
        }

        return loyaltyPolicyItemList;
    }

    /**
     * Set loyalty policy item list
     *
     * @param loyaltyPolicyItemList loyalty policy item list
     */
    public void setLoyaltyPolicyItemList(OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList) {
        // Replaces the cached list without notification; null re-enables loading on the next get.
        this.loyaltyPolicyItemList = loyaltyPolicyItemList;
    }

    /**
     * Get bonus point income item list
     *
     * @return bonus point income item list
     */
    public OrmCollection<OrmBonusPointIncomeItem> getBonusPointIncomeItemList() {
        // Same lazy load as the product list, using the bonus-point income item DAO.
        if (bonusPointIncomeItemList == null && this.getId() != null) {
            try {
                DocumentItemDao<OrmCustomerOrder, OrmBonusPointIncomeItem> objectDao = ProjectHelper.instance().getDao(OrmBonusPointIncomeItem.class);
                bonusPointIncomeItemList = new OrmCollection<>(objectDao.queryByObject(this));
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        // Caches an empty list so later calls neither query nor return null.
        if (bonusPointIncomeItemList == null) {
            bonusPointIncomeItemList = new OrmCollection<>();
        }

        return bonusPointIncomeItemList;
    }

    /**
     * Set bonus point income item list
     *
     * @param bonusPointIncomeItemList bonus point income item list
     */
    public void setBonusPointIncomeItemList(OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList) {
        // Replaces the cached list without notification; null re-enables loading on the next get.
        this.bonusPointIncomeItemList = bonusPointIncomeItemList;
    }

    @Override
    public String getCanonicalName() {
        // The display name comes from string resources through the platform context, so it follows
        // the device locale; the platform must be initialised before this is called.
        return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order);
    }

    @Override
    public String getCanonicalPluralName() {
        // Plural display name, read from resources in the same way.
        return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_plural);
    }

    /**
     * Класс - Элемент раздела заказа - номенклатура
     */
    @DatabaseTable(tableName = "customer_order.product_item", daoClass = CustomerOrderProductItemDao.class)
    public static class OrmProductItem extends OrmDocumentItem {
        /**
         * Column names for the product item table. Several repeat names used by the order
         * (organization, warehouse, price_type, amount) but belong to the item table, so each
         * class keeps its own constant.
         */
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_ORGANIZATION = "organization";
        public static final String FIELD_WAREHOUSE = "warehouse";
        public static final String FIELD_PRICE_TYPE = "price_type";
        public static final String FIELD_VAT_RATE = "vat_rate";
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
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_VAT_AMOUNT = "vat_amount";
        public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";

        /**
         * Parcel creator for product items; readParcelableList in the order constructor uses it
         * through the class loader it is given.
         */
        public static final Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {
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
         * Indexed so that rows for a product can be found quickly; findProductItem and
         * findProductItemList compare this reference by hash code.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;

        /**
         * Indexed series reference; findProductItemList compares it even when both sides are null.
         */
        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;

        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
        private OrmSerialNumber serialNumber;

        /**
         * A plain enum column rather than a foreign key. When it is null, the VAT helpers treat
         * the line as having no VAT: its VAT amount is zero and its amount with VAT equals its net
         * amount.
         */
        @DatabaseField(columnName = FIELD_VAT_RATE)
        private OrmVatRate vatRate;

        @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;

        @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
        private OrmOrganization organization;

        @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
        private OrmWarehouse warehouse;

        /**
         * Unit price; with quantity it gives the amount before discount, which every other amount
         * helper starts from.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        /**
         * Decimal quantity rather than an integer, so fractional quantities are allowed.
         * fetchPriceWithDiscount divides by it, so it must not be zero there.
         */
        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal quantity = OrmDecimal.ZERO;

        @DatabaseField(columnName = FIELD_RESERVE)
        private OrmDecimal reserve = OrmDecimal.ZERO;

        /**
         * Multiplied directly into the amount before discount by fetchDiscount and
         * updateProductItemAmount; the stored scale of this value decides the size of the
         * discount.
         */
        @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_PERCENT)
        private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;

        /**
         * Derived value: updateProductItemAmount overwrites it with amount before discount times
         * manualDiscountPercent.
         */
        @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_AMOUNT)
        private OrmCurrencyNumber manualDiscountAmount = OrmCurrencyNumber.ZERO;

        /**
         * Used like the manual percent and added on top of it in fetchDiscount.
         */
        @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_PERCENT)
        private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;

        /**
         * Derived value: updateProductItemAmount overwrites it with amount before discount times
         * autoDiscountPercent.
         */
        @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_AMOUNT)
        private OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;

        /**
         * Summed over lines by fetchBonusPointIncome; nothing in this class derives it from other
         * fields.
         */
        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME)
        private OrmCurrencyNumber bonusPointIncome = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME_CONVERTED)
        private OrmCurrencyNumber bonusPointIncomeConverted = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME)
        private OrmCurrencyNumber bonusPointOutcome = OrmCurrencyNumber.ZERO;

        /**
         * The only bonus field that lowers the line amount: fetchDiscount adds it to the
         * percentage discounts.
         */
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_CONVERTED)
        private OrmCurrencyNumber bonusPointOutcomeConverted = OrmCurrencyNumber.ZERO;

        /**
         * Derived by updateProductItemAmount as amount before discount minus the full discount.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /**
         * Derived by updateProductItemAmount through VatRateHelper; stays zero when the line has
         * no VAT rate.
         */
        @DatabaseField(columnName = FIELD_VAT_AMOUNT)
        private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

        /**
         * Derived by updateProductItemAmount through VatRateHelper; equals the net amount when the
         * line has no VAT rate.
         */
        @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

        /**
         * OrmProductItem constructor
         */
        public OrmProductItem() {
            // Used by ORMLite and by callers that build new lines; all amounts start at zero.
            super();
        }

        /**
         * OrmProductItem constructor
         *
         * @param source исходный объект
         */
        public OrmProductItem(Parcel source) {
            // Read order must match writeToParcel: nine references, then price, quantity, reserve,
            // four discount values, four bonus values, amount, VAT amount and amount with VAT.
            super(source);

            this.product = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(source, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());
            this.series = ParcelableHelper.readParcelable(source, OrmProductSeries.class.getClassLoader());
            this.serialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());
            // The VAT rate enum is read as a Parcelable, matching its write with flags.
            this.vatRate = ParcelableHelper.readParcelable(source, OrmVatRate.class.getClassLoader());
            this.priceType = ParcelableHelper.readParcelable(source, OrmPriceType.class.getClassLoader());
            this.organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
            this.warehouse = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());

            // Price is a currency value but quantity and reserve are decimals, so each uses its
            // own read helper; mixing them up would misread every later field.
            this.price = ParcelableHelper.readCurrency(source);
            this.quantity = ParcelableHelper.readDecimal(source);
            this.reserve = ParcelableHelper.readDecimal(source);

            // Percent fields are decimals and amount fields are currency values, alternating in
            // this block exactly as they are written.
            this.manualDiscountPercent = ParcelableHelper.readDecimal(source);
            this.manualDiscountAmount = ParcelableHelper.readCurrency(source);
            this.autoDiscountPercent = ParcelableHelper.readDecimal(source);
            this.autoDiscountAmount = ParcelableHelper.readCurrency(source);
            this.bonusPointIncome = ParcelableHelper.readCurrency(source);
            this.bonusPointIncomeConverted = ParcelableHelper.readCurrency(source);
            this.bonusPointOutcome = ParcelableHelper.readCurrency(source);
            this.bonusPointOutcomeConverted = ParcelableHelper.readCurrency(source);

            this.amount = ParcelableHelper.readCurrency(source);

            this.vatAmount = ParcelableHelper.readCurrency(source);

            this.amountWithVat = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Base item fields come first, matching super(source) in the Parcel constructor.
            super.writeToParcel(out, flags);

            // References are written in the order the constructor reads them; a null reference is
            // written so that it reads back as null.
            ParcelableHelper.write(out, this.product, flags);
            ParcelableHelper.write(out, this.feature, flags);
            ParcelableHelper.write(out, this.unit, flags);
            ParcelableHelper.write(out, this.series, flags);
            ParcelableHelper.write(out, this.serialNumber, flags);
            ParcelableHelper.write(out, this.vatRate, flags);
            ParcelableHelper.write(out, this.priceType, flags);
            ParcelableHelper.write(out, this.organization, flags);
            ParcelableHelper.write(out, this.warehouse, flags);

            // Numeric fields follow in the same order as the reads: price, quantity, reserve, then
            // discounts, bonuses and the three totals.
            ParcelableHelper.write(out, this.price);
            ParcelableHelper.write(out, this.quantity);
            ParcelableHelper.write(out, this.reserve);

            ParcelableHelper.write(out, this.manualDiscountPercent);
            ParcelableHelper.write(out, this.manualDiscountAmount);
            ParcelableHelper.write(out, this.autoDiscountPercent);
            ParcelableHelper.write(out, this.autoDiscountAmount);
            ParcelableHelper.write(out, this.bonusPointIncome);
            ParcelableHelper.write(out, this.bonusPointIncomeConverted);
            ParcelableHelper.write(out, this.bonusPointOutcome);
            ParcelableHelper.write(out, this.bonusPointOutcomeConverted);

            ParcelableHelper.write(out, this.amount);

            ParcelableHelper.write(out, this.vatAmount);

            ParcelableHelper.write(out, this.amountWithVat);
        }

        /**
         * Get product
         *
         * @return product
         */
        public OrmProduct getProduct() {
            return product;
        }

        /**
         * Set product
         *
         * @param product product
         */
        public void setProduct(OrmProduct product) {
            OrmProduct previousValue = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, previousValue, product);
        }

        /**
         * Get feature
         *
         * @return feature
         */
        public OrmProductFeature getFeature() {
            return feature;
        }

        /**
         * Set feature
         *
         * @param feature feature
         */
        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature previousValue = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, previousValue, feature);
        }

        /**
         * Get unit
         *
         * @return unit
         */
        public OrmProductUnit getUnit() {
            return unit;
        }

        /**
         * Set unit
         *
         * @param unit unit
         */
        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit previousValue = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, previousValue, unit);
        }

        /**
         * Get series
         *
         * @return series
         */
        public OrmProductSeries getSeries() {
            return series;
        }

        /**
         * Set series
         *
         * @param series series
         */
        public void setSeries(OrmProductSeries series) {
            OrmProductSeries previousValue = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, previousValue, series);
        }

        /**
         * Get serial number
         *
         * @return serial number
         */
        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        /**
         * Set serial number
         *
         * @param serialNumber serial number
         */
        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber previousValue = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, previousValue, serialNumber);
        }

        /**
         * Get VAT rate
         *
         * @return VAT rate
         */
        public OrmVatRate getVatRate() {
            return vatRate;
        }

        /**
         * Set VAT rate
         *
         * @param vatRate VAT rate
         */
        public void setVatRate(OrmVatRate vatRate) {
            OrmVatRate previousValue = this.vatRate;
            this.vatRate = vatRate;
            notifyFieldChanged(FIELD_VAT_RATE, previousValue, vatRate);
        }

        /**
         * Get price type
         *
         * @return price type
         */
        public OrmPriceType getPriceType() {
            return priceType;
        }

        /**
         * Set price type
         *
         * @param priceType price type
         */
        public void setPriceType(OrmPriceType priceType) {
            OrmPriceType previousValue = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged(FIELD_PRICE_TYPE, previousValue, priceType);
        }

        /**
         * Get organization
         *
         * @return organization
         */
        public OrmOrganization getOrganization() {
            return organization;
        }

        /**
         * Set organization
         *
         * @param organization organization
         */
        public void setOrganization(OrmOrganization organization) {
            OrmOrganization previousValue = this.organization;
            this.organization = organization;
            notifyFieldChanged(FIELD_ORGANIZATION, previousValue, organization);
        }

        /**
         * Get warehouse
         *
         * @return warehouse
         */
        public OrmWarehouse getWarehouse() {
            return warehouse;
        }

        /**
         * Set warehouse
         *
         * @param warehouse warehouse
         */
        public void setWarehouse(OrmWarehouse warehouse) {
            OrmWarehouse previousValue = this.warehouse;
            this.warehouse = warehouse;
            notifyFieldChanged(FIELD_WAREHOUSE, previousValue, warehouse);
        }

        /**
         * Get price
         *
         * @return price
         */
        public OrmCurrencyNumber getPrice() {
            return price;
        }

        /**
         * Set price
         *
         * @param price price
         */
        public void setPrice(OrmCurrencyNumber price) {
            OrmCurrencyNumber previousValue = this.price;
            // Stores the trimmed price; a null argument throws NullPointerException on trim.
            this.price = price.trim();
            notifyFieldChanged(FIELD_PRICE, previousValue, price);
        }

        /**
         * Get quantity
         *
         * @return quantity
         */
        public OrmDecimal getQuantity() {
            return quantity;
        }

        /**
         * Set quantity
         *
         * @param quantity quantity
         */
        public void setQuantity(OrmDecimal quantity) {
            OrmDecimal previousValue = this.quantity;
            // Quantity is stored as given, without trimming, unlike the currency setters.
            this.quantity = quantity;
            notifyFieldChanged(FIELD_QUANTITY, previousValue, quantity);
        }

        /**
         * Get reserve
         *
         * @return reserve
         */
        public OrmDecimal getReserve() {
            return reserve;
        }

        /**
         * Set reserve
         *
         * @param reserve reserve
         */
        public void setReserve(OrmDecimal reserve) {
            OrmDecimal previousValue = this.reserve;
            this.reserve = reserve;
            notifyFieldChanged(FIELD_RESERVE, previousValue, reserve);
        }

        /**
         * Get manual discount, percent
         *
         * @return manual discount, percent
         */
        public OrmDecimal getManualDiscountPercent() {
            return manualDiscountPercent;
        }

        /**
         * Set manual discount, percent
         *
         * @param manualDiscountPercent manual discount, percent
         */
        public void setManualDiscountPercent(OrmDecimal manualDiscountPercent) {
            OrmDecimal previousValue = this.manualDiscountPercent;
            this.manualDiscountPercent = manualDiscountPercent;
            notifyFieldChanged(FIELD_MANUAL_DISCOUNT_PERCENT, previousValue, manualDiscountPercent);
        }

        /**
         * Get manual discount, amount
         *
         * @return manual discount, amount
         */
        public OrmCurrencyNumber getManualDiscountAmount() {
            return manualDiscountAmount;
        }

        /**
         * Set manual discount, amount
         *
         * @param manualDiscountAmount manual discount, amount
         */
        public void setManualDiscountAmount(OrmCurrencyNumber manualDiscountAmount) {
            OrmCurrencyNumber previousValue = this.manualDiscountAmount;
            // Stores the trimmed amount; updateProductItemAmount calls this with a freshly
            // computed value each time.
            this.manualDiscountAmount = manualDiscountAmount.trim();
            notifyFieldChanged(FIELD_MANUAL_DISCOUNT_AMOUNT, previousValue, manualDiscountAmount);
        }

        /**
         * Get auto discount, percent
         *
         * @return auto discount, percent
         */
        public OrmDecimal getAutoDiscountPercent() {
            return autoDiscountPercent;
        }

        /**
         * Set auto discount, percent
         *
         * @param autoDiscountPercent auto discount, percent
         */
        public void setAutoDiscountPercent(OrmDecimal autoDiscountPercent) {
            OrmDecimal previousValue = this.autoDiscountPercent;
            this.autoDiscountPercent = autoDiscountPercent;
            notifyFieldChanged(FIELD_AUTO_DISCOUNT_PERCENT, previousValue, autoDiscountPercent);
        }

        /**
         * Get auto discount, amount
         *
         * @return auto discount, amount
         */
        public OrmCurrencyNumber getAutoDiscountAmount() {
            return autoDiscountAmount;
        }

        /**
         * Set auto discount, amount
         *
         * @param autoDiscountAmount auto discount, amount
         */
        public void setAutoDiscountAmount(OrmCurrencyNumber autoDiscountAmount) {
            OrmCurrencyNumber previousValue = this.autoDiscountAmount;
            this.autoDiscountAmount = autoDiscountAmount.trim();
            notifyFieldChanged(FIELD_AUTO_DISCOUNT_AMOUNT, previousValue, autoDiscountAmount);
        }

        /**
         * Get bonus point income
         *
         * @return bonus point income
         */
        public OrmCurrencyNumber getBonusPointIncome() {
            return bonusPointIncome;
        }

        /**
         * Set bonus point income
         *
         * @param bonusPointIncome bonus point income
         */
        public void setBonusPointIncome(OrmCurrencyNumber bonusPointIncome) {
            OrmCurrencyNumber previousValue = this.bonusPointIncome;
            this.bonusPointIncome = bonusPointIncome.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_INCOME, previousValue, bonusPointIncome);
        }

        /**
         * Get bonus point income converted
         *
         * @return bonus point income converted
         */
        public OrmCurrencyNumber getBonusPointIncomeConverted() {
            return bonusPointIncomeConverted;
        }

        /**
         * Set bonus point income converted
         *
         * @param bonusPointIncomeConverted bonus point income converted
         */
        public void setBonusPointIncomeConverted(OrmCurrencyNumber bonusPointIncomeConverted) {
            OrmCurrencyNumber previousValue = this.bonusPointIncomeConverted;
            // Converted income is stored separately from the raw income and summed by
            // fetchBonusPointIncomeConverted.
            this.bonusPointIncomeConverted = bonusPointIncomeConverted.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_INCOME_CONVERTED, previousValue, bonusPointIncomeConverted);
        }

        /**
         * Get bonus point outcome
         *
         * @return bonus point outcome
         */
        public OrmCurrencyNumber getBonusPointOutcome() {
            return bonusPointOutcome;
        }

        /**
         * Set bonus point outcome
         *
         * @param bonusPointOutcome bonus point outcome
         */
        public void setBonusPointOutcome(OrmCurrencyNumber bonusPointOutcome) {
            OrmCurrencyNumber previousValue = this.bonusPointOutcome;
            this.bonusPointOutcome = bonusPointOutcome.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME, previousValue, bonusPointOutcome);
        }

        /**
         * Get bonus point outcome converted
         *
         * @return bonus point outcome converted
         */
        public OrmCurrencyNumber getBonusPointOutcomeConverted() {
            return bonusPointOutcomeConverted;
        }

        /**
         * Set bonus point outcome converted
         *
         * @param bonusPointOutcomeConverted bonus point outcome converted
         */
        public void setBonusPointOutcomeConverted(OrmCurrencyNumber bonusPointOutcomeConverted) {
            OrmCurrencyNumber previousValue = this.bonusPointOutcomeConverted;
            // This value feeds fetchDiscount, so changing it changes the line amount the next time
            // amounts are recalculated.
            this.bonusPointOutcomeConverted = bonusPointOutcomeConverted.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_CONVERTED, previousValue, bonusPointOutcomeConverted);
        }

        /**
         * Get amount
         *
         * @return amount
         */
        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        /**
         * Set amount
         *
         * @param amount amount
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber previousValue = this.amount;
            // Stored trimmed; updateProductItemAmount sets it from fetchAmount, so a hand-set
            // value is overwritten on the next recalculation.
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, previousValue, amount);
        }

        /**
         * Get VAT amount
         *
         * @return VAT amount
         */
        public OrmCurrencyNumber getVatAmount() {
            return vatAmount;
        }

        /**
         * Set VAT amount
         *
         * @param vatAmount VAT amount
         */
        public void setVatAmount(OrmCurrencyNumber vatAmount) {
            OrmCurrencyNumber previousValue = this.vatAmount;
            this.vatAmount = vatAmount.trim();
            notifyFieldChanged(FIELD_VAT_AMOUNT, previousValue, vatAmount);
        }

        /**
         * Get amount with VAT
         *
         * @return amount with VAT
         */
        public OrmCurrencyNumber getAmountWithVat() {
            return amountWithVat;
        }

        /**
         * Set amount with VAT
         *
         * @param amountWithVat amount with VAT
         */
        public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
            OrmCurrencyNumber previousValue = this.amountWithVat;
            this.amountWithVat = amountWithVat.trim();
            notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, previousValue, amountWithVat);
        }

        @Override
        public String toString() {
            // Builds a display label starting with the product text, or an empty string when
            // StringHelper falls back for a missing product. For product Tea, feature Green, no
            // serial number and article A1 the result is "Tea, Green, A1".
            String result = StringHelper.toString(this.getProduct(), "");
            if (feature != null) {
                result += ", " + StringHelper.toString(feature);
            }
            if (serialNumber != null) {
                result += ", " + StringHelper.toString(serialNumber);
            }
            // The article is appended only when present and non-empty, so an empty article adds no
            // trailing ", ".
            if (product != null && product.getArticle() != null && !product.getArticle().isEmpty()) {
                result += ", " + StringHelper.toString(product.getArticle());
            }
            return result;
        }

        @Override
        public String getCanonicalName() {
            // Display name for a product line, read from resources through the platform context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_product_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_product_item_plural);
        }

        /**
         * Calculate bonus point income
         *
         * @param itemList item list
         */
        public static OrmCurrencyNumber fetchBonusPointIncome(List<OrmProductItem> itemList) {
            // Starts at zero, so a null or empty list returns zero; otherwise each line's income
            // is added in list order.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(productItem.getBonusPointIncome());
                }
            }

            return value;
        }

        /**
         * Calculate bonus point income converted
         *
         * @param itemList item list
         */
        public static OrmCurrencyNumber fetchBonusPointIncomeConverted(List<OrmProductItem> itemList) {
            // Same summing as fetchBonusPointIncome, over the converted income values.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(productItem.getBonusPointIncomeConverted());
                }
            }

            return value;
        }

        /**
         * Calculate bonus point outcome
         *
         * @param itemList item list
         */
        public static OrmCurrencyNumber fetchBonusPointOutcome(List<OrmProductItem> itemList) {
            // Same summing, over the bonus points spent on each line.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(productItem.getBonusPointOutcome());
                }
            }

            return value;
        }

        /**
         * Calculate bonus point outcome converted
         *
         * @param itemList item list
         */
        public static OrmCurrencyNumber fetchBonusPointOutcomeConverted(List<OrmProductItem> itemList) {
            // Same summing, over the converted spent points that fetchDiscount treats as discount.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(productItem.getBonusPointOutcomeConverted());
                }
            }

            return value;
        }

        /**
         * Fetch amount without discount
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // Sums the per-line amount before discount; a null or empty list gives zero.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(fetchAmountWithoutDiscount(productItem, flagVatAmount));
                }
            }

            return value;
        }

        /**
         * Fetch amount without discount
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(OrmProductItem productItem, boolean flagVatAmount) {
            // Price times quantity, for example 10 × 3 = 30; the VAT flag is accepted here so the
            // per-line helpers share one signature.
            return productItem.getPrice().multiply(productItem.getQuantity());
        }

        /**
         * Fetch discount
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchDiscount(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // Sums the per-line discount; a null or empty list gives zero.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(fetchDiscount(productItem, flagVatAmount));
                }
            }

            return value;
        }

        /**
         * Fetch discount
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchDiscount(OrmProductItem productItem, boolean flagVatAmount) {
            // Percentage discounts are applied to the amount before discount, not to each other,
            // so manual and auto discounts add rather than compound.
            OrmCurrencyNumber amountWithoutDiscount = fetchAmountWithoutDiscount(productItem, flagVatAmount);

            // Worked example: price 10, quantity 3, manual percent 0.1, auto percent 0.05,
            // converted bonus outcome 2 gives 30×0.1 + 30×0.05 + 2 = 6.5. Reads the fields
            // directly, not the stored discount amounts, so it does not depend on
            // updateProductItemAmount having run.
            return OrmCurrencyNumber.ZERO
                    .add(amountWithoutDiscount.multiply(productItem.manualDiscountPercent))
                    .add(amountWithoutDiscount.multiply(productItem.autoDiscountPercent))
                    .add(productItem.bonusPointOutcomeConverted);
        }

        /**
         * Fetch amount
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // Sums the per-line net amount; a null or empty list gives zero.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(fetchAmount(productItem, flagVatAmount));
                }
            }

            return value;
        }

        /**
         * Fetch amount
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem productItem, boolean flagVatAmount) {
            // Amount before discount minus discount; with the numbers above, 30 − 6.5 = 23.5.
            // Nothing stops the result from going below zero when discounts exceed the amount.
            OrmCurrencyNumber value = fetchAmountWithoutDiscount(productItem, flagVatAmount);
            return value.subtract(fetchDiscount(productItem, flagVatAmount));
        }

        /**
         * Fetch VAT amount
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchVatAmount(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // Sums the per-line VAT; lines without a rate add zero.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(fetchVatAmount(productItem, flagVatAmount));
                }
            }

            return value;
        }

        /**
         * Fetch VAT amount
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchVatAmount(OrmProductItem productItem, boolean flagVatAmount) {
            // Lines without a VAT rate return zero. Otherwise the net amount from fetchAmount and
            // the VAT flag go to VatRateHelper, which decides how the flag is applied.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            OrmVatRate vatRate = productItem.getVatRate();
            if (vatRate != null) {
                value = VatRateHelper.calcVatAmount(fetchAmount(productItem, flagVatAmount), flagVatAmount, vatRate);
            }

            return value;
        }

        /**
         * Fetch VAT amount, VAT rate map
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // LinkedHashMap keeps rates in the order they first appear in the list, so a printout
            // built from this map lists them in line order.
            Map<OrmVatRate, OrmCurrencyNumber> itemMap = new LinkedHashMap<>();

            // Unlike the other list helpers there is no null check here, so itemList must not be
            // null; an empty list gives an empty map.
            for (OrmProductItem productItem : itemList) {
                OrmVatRate vatRate = productItem.getVatRate();
                if (vatRate != null) {
                    final OrmCurrencyNumber defaultValue = OrmCurrencyNumber.ZERO;
                    final OrmCurrencyNumber previousValue = itemMap.get(vatRate);
                    // The first line with a given rate starts from zero; later lines with the same
                    // rate add to the running total. Two lines at the same rate with VAT 2 and 3
                    // give one entry of 5.
                    OrmCurrencyNumber vatAmount = Utils.firstNonNull(previousValue, defaultValue);
                    vatAmount = vatAmount.add(fetchVatAmount(productItem, flagVatAmount));
                    itemMap.put(vatRate, vatAmount);
                }
            }

            return itemMap;
        }

        /**
         * Fetch amount with VAT
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchAmountWithVat(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // Sums the per-line gross amount; a null or empty list gives zero.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (OrmProductItem productItem : itemList) {
                    value = value.add(fetchAmountWithVat(productItem, flagVatAmount));
                }
            }

            return value;
        }

        /**
         * Fetch amount with VAT
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchAmountWithVat(OrmProductItem productItem, boolean flagVatAmount) {
            // Starts from the net amount and lets VatRateHelper add or keep VAT according to the
            // flag; without a rate the net amount is returned unchanged.
            OrmCurrencyNumber value = fetchAmount(productItem, flagVatAmount);

            OrmVatRate vatRate = productItem.getVatRate();
            if (vatRate != null) {
                value = VatRateHelper.calcAmountWithVat(value, flagVatAmount, vatRate);
            }

            return value;
        }

        /**
         * Update product item amount
         *
         * @param itemList      item list
         * @param flagVatAmount is VAT amount
         */
        public static void updateProductItemAmount(List<OrmProductItem> itemList, boolean flagVatAmount) {
            // Recalculates every line in place; the list must not be null.
            for (OrmProductItem productItem : itemList) {
                updateProductItemAmount(productItem, flagVatAmount);
            }
        }

        /**
         * Update product item amount
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static void updateProductItemAmount(OrmProductItem productItem, boolean flagVatAmount) {
            // Both discount amounts are recomputed from price, quantity and the percent fields, so
            // the stored amounts always follow the percents after this call. With price 10,
            // quantity 3 and manual percent 0.1 the manual discount amount becomes 3.
            productItem.setManualDiscountAmount(fetchAmountWithoutDiscount(productItem, flagVatAmount).multiply(productItem.getManualDiscountPercent()));
            productItem.setAutoDiscountAmount(fetchAmountWithoutDiscount(productItem, flagVatAmount).multiply(productItem.getAutoDiscountPercent()));
            // fetchAmount, fetchVatAmount and fetchAmountWithVat each recompute from price,
            // quantity, percents and converted bonus outcome, not from the amounts stored just
            // above, so the order of these setters does not change the result.
            productItem.setAmount(fetchAmount(productItem, flagVatAmount));
            productItem.setVatAmount(fetchVatAmount(productItem, flagVatAmount));
            productItem.setAmountWithVat(fetchAmountWithVat(productItem, flagVatAmount));
        }

        /**
         * Fetch price with discount
         *
         * @param productItem   product item
         * @param flagVatAmount is VAT amount
         */
        public static OrmCurrencyNumber fetchPriceWithDiscount(OrmProductItem productItem, boolean flagVatAmount) {
            // Discount per unit subtracted from the unit price: with the worked numbers, 10 − 6.5
            // / 3. Quantity must be non-zero because the whole-line discount is divided by it.
            return productItem.price.subtract(fetchDiscount(productItem, flagVatAmount).divide(productItem.quantity));
        }

        /**
         * Find product item
         *
         * @param productItemList product item list
         * @param product         product
         * @param feature         feature
         * @param unit            unit
         * @param serialNumber    serial number
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature feature,
                                                     OrmProductUnit unit, OrmSerialNumber serialNumber) {
            // Holds the best match so far and the update time that made it the best; both stay
            // null when nothing matches.
            OrmProductItem result = null;
            DateTime dateTime = null;

            if (productItemList != null && !productItemList.isEmpty()) {
                // Walks the collection's update map rather than the list itself, so a candidate is
                // paired with the time it was last updated and the most recently touched match
                // wins.
                for (Map.Entry<OrmProductItem, DateTime> entryItem : productItemList.getUpdateMap().entrySet()) {
                    OrmProductItem productItem = entryItem.getKey();
                    DateTime itemDateTime = entryItem.getValue();

                    // Lines without a product are skipped; the product argument itself must be
                    // non-null because its hashCode is called.
                    if (productItem != null && productItem.getProduct() != null) {
                        // Objects are compared by hash code rather than equals, so matching relies
                        // on OrmObject hash codes that identify the record.
                        boolean flagProduct = product.hashCode() == productItem.getProduct().hashCode();

                        boolean flagFeature = true;
                        // A feature is compared only when both the argument and the line have one;
                        // if either is null the feature does not block a match.
                        if (flagProduct && feature != null && productItem.getFeature() != null) {
                            flagFeature = feature.hashCode() == productItem.getFeature().hashCode();
                        }

                        boolean flagUnit = true;
                        // The unit follows the same rule as the feature: it is checked only when
                        // both sides are non-null.
                        if (flagProduct && unit != null && productItem.getUnit() != null) {
                            flagUnit = unit.hashCode() == productItem.getUnit().hashCode();
                        }

                        boolean flagSerialNumber = true;
                        // Serial numbers count only for products that use them. Guava's
                        // Objects.hashCode of a null is 0, so a null argument matches a line with
                        // no serial number and nothing else.
                        if (flagProduct && product.isUseSerialNumbers()) {
                            flagSerialNumber = Objects.hashCode(serialNumber) == Objects.hashCode(productItem.getSerialNumber());
                        }

                        if (flagProduct && flagFeature && flagUnit && flagSerialNumber) {
                            // isAfter is strict, so when two matches carry the same time the one
                            // met first is kept. The first match is taken whatever its time,
                            // because dateTime is still null then.
                            if (dateTime == null || itemDateTime.isAfter(dateTime)) {
                                dateTime = itemDateTime;
                                result = productItem;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Find product item
         *
         * @param productItemList product item list
         * @param packageBarcode  package barcode
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, PackageBarcodeItem packageBarcode) {
            OrmProductItem result = null;

            // An empty or null list returns null before the barcode is checked, and a null barcode
            // returns null for a non-empty list.
            if (productItemList != null && !productItemList.isEmpty()) {
                if (packageBarcode == null) {
                    return null;
                }

                for (OrmProductItem item : productItemList) {
                    // A line matches when its own id equals the barcode's binding key; the loop
                    // stops at the first such line, so duplicates after it are never returned.
                    if (item != null && Objects.equal(item.getId(), packageBarcode.getBindingKey())) {
                        result = item;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Find product item list
         *
         * @param productItemList product item list
         * @param product         product
         * @param feature         feature
         * @param unit            unit
         * @param series          series
         * @param serialNumber    serial number
         */
        public static OrmCollection<OrmProductItem> findProductItemList(OrmCollection<OrmProductItem> productItemList, OrmProduct product,
                                                                        OrmProductFeature feature, OrmProductUnit unit, OrmProductSeries series, OrmSerialNumber serialNumber) {
            // Always returns a new collection, empty when nothing matches; the input list must not
            // be null.
            OrmCollection<OrmProductItem> result = new OrmCollection<>();

            for (OrmProductItem item : productItemList) {
                // Lines without a product are skipped; the product argument must be non-null since
                // its hashCode is called.
                if (item.getProduct() != null) {
                    boolean flagProduct = product.hashCode() == item.getProduct().hashCode();

                    boolean flagFeature = true;
                    // The feature is checked only when both sides have one, as in findProductItem.
                    if (flagProduct && feature != null && item.getFeature() != null) {
                        flagFeature = feature.hashCode() == item.getFeature().hashCode();
                    }

                    boolean flagSeries = true;
                    if (flagProduct) {
                        // Unlike feature, the series is compared even when null: Objects.hashCode
                        // of null is 0, so a null series argument selects only lines with no
                        // series, and a given series excludes lines without one.
                        flagSeries = Objects.hashCode(series) == Objects.hashCode(item.getSeries());
                    }

                    boolean flagSerialNumber = true;
                    // Serial numbers count only for products that use them, with the same null
                    // rule as series.
                    if (flagProduct && product.isUseSerialNumbers()) {
                        flagSerialNumber = Objects.hashCode(serialNumber) == Objects.hashCode(item.getSerialNumber());
                    }

                    // Every matching line is collected in list order, not only the most recent
                    // one.
                    if (flagProduct && flagFeature && flagSeries && flagSerialNumber) {
                        result.add(item);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Класс - Элемент раздела заказа - оплата
     */
    @DatabaseTable(tableName = "customer_order.prepay_item", daoClass = CustomerOrderPrepayItemDao.class)
    public static class OrmPrepayItem extends OrmDocumentItem {
        /**
         * Column names for the prepayment item table. The paid-with object is stored as a type
         * name plus id pair rather than a foreign key, so one column pair can point at rows of any
         * model.
         */
        public static final String FIELD_PAYMENT_OBJECT_TYPE = "payment_object_type";
        public static final String FIELD_PAYMENT_OBJECT_ID = "payment_object_id";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_CURRENCY = "currency";
        public static final String FIELD_AMOUNT = "amount";

        /**
         * Parcel creator for prepayment items, used when an order is rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<OrmPrepayItem> CREATOR = new Parcelable.Creator<OrmPrepayItem>() {
            @Override
            public OrmPrepayItem createFromParcel(Parcel source) {
                return new OrmPrepayItem(source);
            }

            @Override
            public OrmPrepayItem[] newArray(int size) {
                return new OrmPrepayItem[size];
            }
        };

        /**
         * Holds the simple class name of the paid-with object; ProjectHelper.parseModelName turns
         * it back into a model class. Indexed for lookups by type.
         */
        @DatabaseField(columnName = FIELD_PAYMENT_OBJECT_TYPE, index = true)
        private String paymentObjectType;

        /**
         * Stored as a UUID column and indexed; together with the type it identifies the paid-with
         * row.
         */
        @DatabaseField(columnName = FIELD_PAYMENT_OBJECT_ID, dataType = DataType.UUID, index = true)
        private UUID paymentObjectId;

        /**
         * A cache of the resolved object, not a database column. It is filled by getPaymentObject
         * or the object setter and travels in the Parcel, but it is rebuilt from type and id after
         * a database load.
         */
        private OrmObject paymentObject;

        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmSerialNumber serialNumber;

        /**
         * Currency of this prepayment amount; the fetch helpers convert from it into a target
         * currency.
         */
        @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
        private OrmCurrency currency;

        /**
         * Amount in this line's own currency, starting at zero.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /**
         * OrmPrepayItem constructor
         */
        public OrmPrepayItem() {
            // Used by ORMLite and by callers that create new prepayment lines.
            super();
        }

        /**
         * OrmPrepayItem constructor
         *
         * @param source исходный объект
         */
        public OrmPrepayItem(Parcel source) {
            super(source);

            // Type and id are read first because the type is needed to choose the class loader for
            // the cached object that follows.
            this.paymentObjectType = ParcelableHelper.readString(source);
            this.paymentObjectId = ParcelableHelper.readUuid(source);

            // The loader stays null when the type is missing or parseModelName does not recognise
            // it; readParcelable then receives a null loader.
            ClassLoader paymentObjectClassLoader = null;
            if (this.paymentObjectType != null) {
                Class modelClass = ProjectHelper.instance().parseModelName(this.paymentObjectType);
                if (modelClass != null) {
                    paymentObjectClassLoader = modelClass.getClassLoader();
                }
            }

            // Reads the cached object, then the remaining fields in write order: serial number,
            // currency, amount.
            this.paymentObject = ParcelableHelper.readParcelable(source, paymentObjectClassLoader);
            this.serialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());
            this.currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());
            this.amount = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // Type and id are written before the cached object, matching the order the constructor
            // needs to pick a class loader.
            ParcelableHelper.write(out, this.paymentObjectType);
            ParcelableHelper.write(out, this.paymentObjectId);
            ParcelableHelper.write(out, this.paymentObject, flags);
            ParcelableHelper.write(out, this.serialNumber, flags);
            ParcelableHelper.write(out, this.currency, flags);
            ParcelableHelper.write(out, this.amount);
        }

        /**
         * Get payment object type
         *
         * @return payment object type
         */
        public String getPaymentObjectType() {
            // Returns the stored simple class name, which may be null when no payment object is
            // set.
            return paymentObjectType;
        }

        /**
         * Get payment object identifier
         *
         * @return payment object identifier
         */
        public UUID getPaymentObjectId() {
            return paymentObjectId;
        }

        /**
         * Get payment object
         *
         * @return payment object
         */
        public <T extends OrmObject> T getPaymentObject() throws SQLException {
            // Resolves the object only when it is not cached and both type and id are present;
            // otherwise returns the cached value, which may be null.
            if (paymentObject == null && paymentObjectType != null && paymentObjectId != null) {
                // Разобрать имя модели из типа объекта оплаты
                final Class modelClass = ProjectHelper.instance().parseModelName(paymentObjectType);
                // parseModelName may return null for a type it does not know; the method then
                // returns null without querying.
                if (modelClass != null) {
                    // получить для данной модели dao объект
                    final Dao<?, UUID> objectDao = ProjectHelper.instance().getDao(modelClass);
                    if (objectDao != null) {
                        // The DAO query result is cached, so later calls return it without another
                        // query. A row that no longer exists gives null, and the next call queries
                        // again.
                        paymentObject = (OrmObject) objectDao.queryForId(paymentObjectId);
                    }
                }
            }

            // Unchecked cast to the caller's expected type; a caller that asks for the wrong type
            // gets a ClassCastException where it assigns the result.
            return (T) paymentObject;
        }

        /**
         * Set payment object
         *
         * @param paymentObject payment object
         */
        public <T extends OrmObject> void setPaymentObject(T paymentObject) {
            // Old values are captured before either field changes so each notification can report
            // the pair it replaced.
            UUID previousPaymentObjectId = this.paymentObjectId;
            String previousPaymentObjectType = this.paymentObjectType;

            this.paymentObject = paymentObject;

            if (paymentObject != null) {
                // The type is taken from the runtime class's simple name, the form parseModelName
                // reads back; a subclass instance stores its own name, not the base model's.
                this.paymentObjectType = paymentObject.getClass().getSimpleName();
                this.paymentObjectId = paymentObject.getId();
            }
            else {
                // Clearing the object clears both keys, so the row no longer points at any payment
                // object.
                this.paymentObjectType = null;
                this.paymentObjectId = null;
            }

            // Two notifications, type then id; the cached object itself has no column and no
            // notification.
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_TYPE, previousPaymentObjectType, paymentObjectType);
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_ID, previousPaymentObjectId, paymentObjectId);
        }

        /**
         * Set payment object type and payment object id
         *
         * @param paymentObjectType payment object type
         * @param paymentObjectId   payment object id
         */
        public void setPaymentObject(String paymentObjectType, UUID paymentObjectId) {
            UUID previousPaymentObjectId = this.paymentObjectId;
            String previousPaymentObjectType = this.paymentObjectType;

            // Sets the keys directly without loading the object, so a row can be linked knowing
            // only its type and id.
            this.paymentObjectType = paymentObjectType;
            this.paymentObjectId = paymentObjectId;
            // The cache is dropped so the next getPaymentObject loads the row matching the new
            // type and id instead of returning the previous object.
            this.paymentObject = null;

            notifyFieldChanged(FIELD_PAYMENT_OBJECT_TYPE, previousPaymentObjectType, paymentObjectType);
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_ID, previousPaymentObjectId, paymentObjectId);
        }

        /**
         * Get serial number
         *
         * @return serial number
         */
        public OrmSerialNumber getSerialNumber() {
            // Serial number tied to this prepayment, stored as an indexed foreign key.
            return serialNumber;
        }

        /**
         * Set serial number
         *
         * @param serialNumber serial number
         */
        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber previousValue = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, previousValue, serialNumber);
        }

        /**
         * Get currency
         *
         * @return currency
         */
        public OrmCurrency getCurrency() {
            return currency;
        }

        /**
         * Set currency
         *
         * @param currency currency
         */
        public void setCurrency(OrmCurrency currency) {
            OrmCurrency previousValue = this.currency;
            this.currency = currency;
            notifyFieldChanged(FIELD_CURRENCY, previousValue, currency);
        }

        /**
         * Get amount
         *
         * @return amount
         */
        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        /**
         * Set amount
         *
         * @param amount amount
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber previousValue = this.amount;
            // Stored trimmed; the fetch helpers read this value and convert it from this line's
            // currency.
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, previousValue, amount);
        }

        /**
         * Является ли оплата подарочной картой
         */
        public boolean isPaymentByGiftCard() {
            // Only payment objects stored with the type name "OrmProduct" can be gift cards; any
            // other type returns false without a database query.
            if (paymentObjectType != null && paymentObjectType.equals("OrmProduct")) {
                try {
                    // May query the database the first time; after that the cached product is
                    // used.
                    final OrmProduct product = getPaymentObject();
                    // Guava's Objects.equal handles a null product type, which then yields false.
                    return product != null && Objects.equal(product.getType(), OrmProductType.GiftCard);
                }
                catch (Exception ex) {
                    // Any failure, including a database error, is printed and treated as not a
                    // gift card.
                    ex.printStackTrace();
                }
            }

            return false;
        }

        /**
         * Является ли оплата ПИН-кодом
         */
        public boolean isPaymentByPinCode() {
            // Same test as isPaymentByGiftCard, but for the PIN-code product type.
            if (paymentObjectType != null && paymentObjectType.equals("OrmProduct")) {
                try {
                    final OrmProduct product = getPaymentObject();
                    // A product of any other type, or a missing product, yields false.
                    return product != null && Objects.equal(product.getType(), OrmProductType.PinCode);
                }
                catch (Exception ex) {
                    // Failures are printed and treated as not a PIN-code payment.
                    ex.printStackTrace();
                }
            }

            return false;
        }

        /**
         * Calculate prepay amount
         *
         * @param itemList    prepay item list
         * @param dateTime    date time
         * @param targetCurrency target currency
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmPrepayItem> itemList, DateTime dateTime, OrmCurrency targetCurrency) {
            // Starts at zero; a null or empty list, or a failure while fetching rates, returns
            // zero.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;

            try {
                if (itemList != null && !itemList.isEmpty()) {
                    // The target currency goes first, followed by each line's currency, so one
                    // rate lookup covers every currency that convertCurrencyRate will need.
                    // Duplicate currencies are not removed here.
                    List<OrmCurrency> currencyList = new ArrayList<>();
                    currencyList.add(targetCurrency);
                    currencyList.addAll(new OrmCollection<>(Iterables.transform(itemList, (final OrmPrepayItem prepayItem) -> {
                        if (prepayItem != null) {
                            return prepayItem.getCurrency();
                        }
                        else {
                            return null;
                        }
                    })));
                    // Null entries are removed before the rate lookup. A null targetCurrency is
                    // therefore dropped too.
                    Iterables.removeIf(currencyList, Predicates.isNull());

                    // The currency-rate DAO loads rates valid at dateTime for all listed
                    // currencies in a single call.
                    CurrencyRateDao registerObjectDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> currencyRateMap =
                            registerObjectDao.fetchCurrencyRates(dateTime, currencyList);

                    // Each line amount is converted from its own currency to targetCurrency before
                    // it is added to the sum.
                    for (OrmPrepayItem prepayItem : itemList) {
                        value = value.add(registerObjectDao.convertCurrencyRate(prepayItem.getAmount(), currencyRateMap,
                                prepayItem.getCurrency(), targetCurrency));
                    }
                }
            }
            catch (SQLException ex) {
                // A failure during conversion keeps the sum of lines already added; a failure in
                // the rate fetch leaves zero. The exception is printed, not rethrown.
                ex.printStackTrace();
            }

            return value;
        }

        /**
         * Calculate amount paid by GiftCard
         *
         * @param itemList    prepay item list
         * @param dateTime    date time
         * @param targetCurrency target currency
         */
        public static OrmCurrencyNumber fetchGiftCardAmount(List<OrmPrepayItem> itemList, DateTime dateTime, OrmCurrency targetCurrency) {
            // Same as fetchAmount, but only lines whose payment object is a gift-card product are
            // added.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;

            try {
                if (itemList != null && !itemList.isEmpty()) {
                    // Rates are fetched for every line's currency even though only gift-card lines
                    // are converted.
                    List<OrmCurrency> currencyList = new ArrayList<>();
                    currencyList.add(targetCurrency);
                    currencyList.addAll(new OrmCollection<>(Iterables.transform(itemList, (final OrmPrepayItem prepayItem) -> {
                        if (prepayItem != null) {
                            return prepayItem.getCurrency();
                        }
                        else {
                            return null;
                        }
                    })));
                    // Null currencies, including a null target, are removed before the rate
                    // lookup, as in fetchAmount.
                    Iterables.removeIf(currencyList, Predicates.isNull());

                    CurrencyRateDao registerObjectDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> currencyRateMap =
                            registerObjectDao.fetchCurrencyRates(dateTime, currencyList);

                    for (OrmPrepayItem prepayItem : itemList) {
                        // isPaymentByGiftCard may query the database for each line whose payment
                        // object is not cached yet.
                        if (prepayItem.isPaymentByGiftCard()) {
                            value = value.add(registerObjectDao.convertCurrencyRate(prepayItem.getAmount(), currencyRateMap,
                                    prepayItem.getCurrency(), targetCurrency));
                        }
                    }
                }
            }
            catch (SQLException ex) {
                // Errors are printed and the sum gathered so far is returned.
                ex.printStackTrace();
            }

            return value;
        }

        /**
         * Calculate amount paid by PinCode
         *
         * @param itemList    prepay item list
         * @param dateTime    date time
         * @param targetCurrency target currency
         */
        public static OrmCurrencyNumber fetchPinCodeAmount(List<OrmPrepayItem> itemList, DateTime dateTime, OrmCurrency targetCurrency) {
            // Same as fetchAmount, but only lines whose payment object is a PIN-code product are
            // added.
            OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;

            try {
                if (itemList != null && !itemList.isEmpty()) {
                    // Collects the target and line currencies for one rate lookup, as in the other
                    // two helpers.
                    List<OrmCurrency> currencyList = new ArrayList<>();
                    currencyList.add(targetCurrency);
                    currencyList.addAll(new OrmCollection<>(Iterables.transform(itemList, (final OrmPrepayItem prepayItem) -> {
                        if (prepayItem != null) {
                            return prepayItem.getCurrency();
                        }
                        else {
                            return null;
                        }
                    })));
                    // Null currencies are removed before the lookup.
                    Iterables.removeIf(currencyList, Predicates.isNull());

                    CurrencyRateDao registerObjectDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> currencyRateMap =
                            registerObjectDao.fetchCurrencyRates(dateTime, currencyList);

                    for (OrmPrepayItem prepayItem : itemList) {
                        // isPaymentByPinCode may query the database for each line whose payment
                        // object is not cached yet.
                        if (prepayItem.isPaymentByPinCode()) {
                            value = value.add(registerObjectDao.convertCurrencyRate(prepayItem.getAmount(), currencyRateMap,
                                    prepayItem.getCurrency(), targetCurrency));
                        }
                    }
                }
            }
            catch (SQLException ex) {
                // Errors are printed and the sum gathered so far is returned.
                ex.printStackTrace();
            }

            return value;
        }

        @Override
        public String getCanonicalName() {
            // Display name for a prepayment line, read from resources through the platform
            // context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_prepay_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_prepay_item_plural);
        }
    }

    /**
     * Класс - Элемент раздела заказа - политика лояльности
     */
    @DatabaseTable(tableName = "customer_order.loyalty_policy_item", daoClass = CustomerOrderLoyaltyPolicyItemDao.class)
    public static class OrmLoyaltyPolicyItem extends OrmDocumentItem {
        /**
         * The only column this item adds to the base document item fields.
         */
        public static final String FIELD_LOYALTY_POLICY = "loyalty_policy";

        /**
         * Parcel creator for loyalty policy items, used when an order is rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<OrmLoyaltyPolicyItem> CREATOR = new Parcelable.Creator<OrmLoyaltyPolicyItem>() {
            @Override
            public OrmLoyaltyPolicyItem createFromParcel(Parcel source) {
                return new OrmLoyaltyPolicyItem(source);
            }

            @Override
            public OrmLoyaltyPolicyItem[] newArray(int size) {
                return new OrmLoyaltyPolicyItem[size];
            }
        };

        /**
         * Indexed foreign key; ORMLite loads the policy row whenever the item row is read.
         */
        @DatabaseField(columnName = FIELD_LOYALTY_POLICY, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyPolicy loyaltyPolicy;

        /**
         * OrmLoyaltyPolicyItem constructor
         */
        public OrmLoyaltyPolicyItem() {
            super();
        }

        /**
         * OrmLoyaltyPolicyItem constructor
         *
         * @param source исходный объект
         */
        public OrmLoyaltyPolicyItem(Parcel source) {
            super(source);

            // The single extra field follows the base fields, matching writeToParcel.
            this.loyaltyPolicy = ParcelableHelper.readParcelable(source, OrmLoyaltyPolicy.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // Written after the base fields so it reads back in the same place.
            ParcelableHelper.write(out, this.loyaltyPolicy, flags);
        }

        /**
         * Get loyalty policy
         *
         * @return loyalty policy
         */
        public OrmLoyaltyPolicy getLoyaltyPolicy() {
            return loyaltyPolicy;
        }

        /**
         * Set loyalty policy
         *
         * @param loyaltyPolicy loyalty policy
         */
        public void setLoyaltyPolicy(OrmLoyaltyPolicy loyaltyPolicy) {
            OrmLoyaltyPolicy previousValue = this.loyaltyPolicy;
            // Reports the replaced and new policy under the loyalty_policy key.
            this.loyaltyPolicy = loyaltyPolicy;
            notifyFieldChanged(FIELD_LOYALTY_POLICY, previousValue, loyaltyPolicy);
        }

        @Override
        public String getCanonicalName() {
            // Display name for a loyalty policy line, read from resources through the platform
            // context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_loyalty_policy_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_loyalty_policy_item_plural);
        }
    }

    /**
     * Класс - Элемент раздела заказа - начисление бонусных баллов
     */
    @DatabaseTable(tableName = "customer_order.bonus_point_income_item", daoClass = CustomerOrderBonusPointIncomeItemDao.class)
    public static class OrmBonusPointIncomeItem extends OrmDocumentItem {
        /**
         * Column names for bonus-point accrual lines: which program accrued points, for which
         * product, feature and unit, the dates, and the amount.
         */
        public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_STARTED_AT = "started_at";
        public static final String FIELD_EXPIRED_AT = "expired_at";
        public static final String FIELD_AMOUNT = "amount";

        /**
         * Parcel creator for bonus income items, used when an order is rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<OrmBonusPointIncomeItem> CREATOR = new Parcelable.Creator<OrmBonusPointIncomeItem>() {
            @Override
            public OrmBonusPointIncomeItem createFromParcel(Parcel source) {
                return new OrmBonusPointIncomeItem(source);
            }

            @Override
            public OrmBonusPointIncomeItem[] newArray(int size) {
                return new OrmBonusPointIncomeItem[size];
            }
        };

        /**
         * Indexed so that accrual lines can be found by loyalty program.
         */
        @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyProgram loyaltyProgram;

        /**
         * Indexed product reference; feature and unit narrow it further but are not indexed.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;

        /**
         * Start of the accrual's validity period. The two dates are independent columns, and
         * nothing here checks that the start precedes the expiry.
         */
        @DatabaseField(columnName = FIELD_STARTED_AT)
        private DateTime startedAt;

        /**
         * End of the accrual's validity period; null when no expiry is set.
         */
        @DatabaseField(columnName = FIELD_EXPIRED_AT)
        private DateTime expiredAt;

        /**
         * Accrued amount, starting at zero.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /**
         * OrmBonusPointIncomeItem constructor
         */
        public OrmBonusPointIncomeItem() {
            super();
        }

        /**
         * OrmBonusPointIncomeItem constructor
         *
         * @param source исходный объект
         */
        public OrmBonusPointIncomeItem(Parcel source) {
            // Reads four references, then the two dates, then the amount, in the order
            // writeToParcel writes them.
            super(source);

            this.loyaltyProgram = ParcelableHelper.readParcelable(source, OrmLoyaltyProgram.class.getClassLoader());
            this.product = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(source, OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());

            // Dates use the date read helper, matching the DateTime write overload.
            this.startedAt = ParcelableHelper.readDate(source);
            this.expiredAt = ParcelableHelper.readDate(source);

            this.amount = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // References are written first, in the same order the constructor reads them.
            ParcelableHelper.write(out, this.loyaltyProgram, flags);
            ParcelableHelper.write(out, this.product, flags);
            ParcelableHelper.write(out, this.feature, flags);
            ParcelableHelper.write(out, this.unit, flags);

            // Start then expiry; swapping these two writes would silently swap the dates when read
            // back.
            ParcelableHelper.write(out, this.startedAt);
            ParcelableHelper.write(out, this.expiredAt);

            ParcelableHelper.write(out, this.amount);
        }

        /**
         * Get loyalty program
         *
         * @return loyalty program
         */
        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }

        /**
         * Set loyalty program
         *
         * @param loyaltyProgram loyalty program
         */
        public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram) {
            OrmLoyaltyProgram previousValue = this.loyaltyProgram;
            this.loyaltyProgram = loyaltyProgram;
            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, previousValue, loyaltyProgram);
        }

        /**
         * Get product
         *
         * @return product
         */
        public OrmProduct getProduct() {
            return product;
        }

        /**
         * Set product
         *
         * @param product product
         */
        public void setProduct(OrmProduct product) {
            OrmProduct previousValue = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, previousValue, product);
        }

        /**
         * Get feature
         *
         * @return feature
         */
        public OrmProductFeature getFeature() {
            return feature;
        }

        /**
         * Set feature
         *
         * @param feature feature
         */
        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature previousValue = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, previousValue, feature);
        }

        /**
         * Get unit
         *
         * @return unit
         */
        public OrmProductUnit getUnit() {
            return unit;
        }

        /**
         * Set unit
         *
         * @param unit unit
         */
        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit previousValue = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, previousValue, unit);
        }

        /**
         * Get started at
         *
         * @return started at
         */
        public DateTime getStartedAt() {
            return startedAt;
        }

        /**
         * Set started at
         *
         * @param startedAt started at
         */
        public void setStartedAt(DateTime startedAt) {
            DateTime previousValue = this.startedAt;
            // Assigned as given; a null start is allowed and reported like any other value.
            this.startedAt = startedAt;
            notifyFieldChanged(FIELD_STARTED_AT, previousValue, startedAt);
        }

        /**
         * Get expired at
         *
         * @return expired at
         */
        public DateTime getExpiredAt() {
            return expiredAt;
        }

        /**
         * Set expired at
         *
         * @param expiredAt expired at
         */
        public void setExpiredAt(DateTime expiredAt) {
            DateTime previousValue = this.expiredAt;
            this.expiredAt = expiredAt;
            notifyFieldChanged(FIELD_EXPIRED_AT, previousValue, expiredAt);
        }

        /**
         * Get amount
         *
         * @return amount
         */
        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        /**
         * Set amount
         *
         * @param amount amount
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber previousValue = this.amount;
            // Stored trimmed; a null argument throws NullPointerException on trim.
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, previousValue, amount);
        }

        @Override
        public String getCanonicalName() {
            // Display name for a bonus-point income line, read from resources through the platform
            // context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_bonus_point_income_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_bonus_point_income_item_plural);
        }
    }
}

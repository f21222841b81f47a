/*
 * Maps a sale-of-products document and its five kinds of child rows to ORMLite tables and to
 * Android parcels, and computes line totals from stored prices, quantities, discount percentages
 * and VAT rates. The outer class holds the header references and loads each child collection
 * lazily through the DAO registered for that item class, once the document has an id. Links to
 * documents or objects of varying type are stored as a simple class name plus a UUID, and
 * ProjectHelper resolves them on demand. Every Parcel constructor reads its fields in exactly the
 * order its writeToParcel writes them. Static helpers on the item classes sum amounts, bind
 * package barcodes to product lines and convert prepayments between currencies.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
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
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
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
import com.elderen.android.sdk.core.models.core.OrmObject;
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
 * Header row in table sale_of_products, handled by SaleOfProductsDao. Each scalar setter reports
 * its change through notifyFieldChanged with one of the FIELD_ constants below. The child
 * collection setters only replace the field and send no notification.
 */
@SuppressWarnings("unused")
@DatabaseTable(
        daoClass = SaleOfProductsDao.class,
        tableName = "sale_of_products"
)
public class OrmSaleOfProducts extends OrmDocument {
    /**
     * Android rebuilds instances through this creator, which hands the parcel to the Parcel
     * constructor. That constructor and writeToParcel must therefore stay in step, field by field.
     */
    public static final Parcelable.Creator<OrmSaleOfProducts> CREATOR = new Parcelable.Creator<OrmSaleOfProducts>() {
        @Override
        public OrmSaleOfProducts createFromParcel(Parcel source) {
            return new OrmSaleOfProducts(source);
        }

        @Override
        public OrmSaleOfProducts[] newArray(int size) {
            return new OrmSaleOfProducts[size];
        }
    };

    /**
     * Each of these strings is both a column name in the annotations below and the key passed to
     * notifyFieldChanged. Renaming one changes the table schema as well as the change key that
     * listeners receive.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_LOYALTY_CARD = "loyalty_card";
    public static final String FIELD_COUPON = "coupon";
    public static final String FIELD_DEAL_TYPE = "deal_type";
    public static final String FIELD_DEAL_ID = "deal_id";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_DISCOUNTS_CALCULATED = "discounts_calculated";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_DELIVERY_ADDRESS = "delivery_address";
    public static final String FIELD_DETAIL_DELIVERY_ADDRESS = "detail_delivery_address";

    /**
     * foreignAutoRefresh makes ORMLite query the referenced organization row whenever this header
     * is loaded. The object therefore arrives populated rather than holding only its id; the other
     * foreign references below behave the same way.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    /**
     * Indexed, unlike most references in the header, so queries that select sales by partner can
     * use the index.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartner partner;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = FIELD_LOYALTY_CARD, foreign = true, foreignAutoRefresh = true)
    private OrmLoyaltyCard loyaltyCard;

    @DatabaseField(columnName = FIELD_COUPON, foreign = true, foreignAutoRefresh = true)
    private OrmCoupon coupon;

    /**
     * Together with dealId this forms a typed reference. The type is the simple class name that
     * setDeal(T) stores, and ProjectHelper.parseModelName turns it back into a class, both in
     * getDeal and in the Parcel constructor.
     */
    @DatabaseField(columnName = FIELD_DEAL_TYPE, index = true)
    private String dealType;

    @DatabaseField(columnName = FIELD_DEAL_ID, dataType = DataType.UUID, index = true)
    private UUID dealId;

    /**
     * Cached deal document. It has no DatabaseField, so only dealType and dealId reach the table.
     * After a database load this stays null until getDeal resolves it.
     */
    private OrmDocument deal;

    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true)
    private OrmPartnerContract contract;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    /**
     * The item calculation helpers take amountIncludeVat as a parameter. Nothing in this class
     * reads this field on their behalf, so callers pass it in themselves.
     */
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat;

    @DatabaseField(columnName = FIELD_DISCOUNTS_CALCULATED)
    private boolean discountsCalculated;

    /**
     * Starts at ZERO, so a new document never holds null here. No code in this class derives it
     * from the product items; it changes only through setAmount, a parcel or a database load.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    /**
     * Free-text address kept next to the structured detailDeliveryAddress. The two are stored and
     * set independently, and neither setter updates the other.
     */
    @DatabaseField(columnName = FIELD_DELIVERY_ADDRESS)
    private String deliveryAddress;

    @DatabaseField(columnName = FIELD_DETAIL_DELIVERY_ADDRESS)
    private OrmAddressItem detailDeliveryAddress;

    /**
     * Not a column. The field stays null until getProductItemList loads it, a setter assigns it,
     * or the Parcel constructor fills it. The four relation fields that follow work the same way.
     */
    @DatabaseRelation(
            persist = true,
            relationClass = OrmProductItem.class
    )
    private OrmCollection<OrmProductItem> productItemList;

    @DatabaseRelation(
            persist = true,
            relationClass = OrmPackageBarcodeItem.class
    )
    private OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;

    @DatabaseRelation(
            persist = true,
            relationClass = OrmPrepayItem.class
    )
    private OrmCollection<OrmPrepayItem> prepayItemList;

    @DatabaseRelation(
            persist = true,
            relationClass = OrmLoyaltyPolicyItem.class
    )
    private OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList;

    @DatabaseRelation(
            persist = true,
            relationClass = OrmBonusPointIncomeItem.class
    )
    private OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList;

    /**
     * No-argument constructor that ORMLite needs: it creates the object first and then fills the
     * annotated fields from a row.
     */
    public OrmSaleOfProducts() {
    }

    /**
     * Reads in writeToParcel's order: superclass state, the header references, the deal reference,
     * the flags and amount, the two addresses, and last the five child lists. Inserting a read
     * anywhere shifts every later field.
     */
    public OrmSaleOfProducts(Parcel in) {
        super(in);
        this.organization = ParcelableHelper.readParcelable(in,
                OrmOrganization.class.getClassLoader());
        this.partner = ParcelableHelper.readParcelable(in,
                OrmPartner.class.getClassLoader());
        this.priceType = ParcelableHelper.readParcelable(in,
                OrmPriceType.class.getClassLoader());
        this.warehouse = ParcelableHelper.readParcelable(in,
                OrmWarehouse.class.getClassLoader());
        this.loyaltyCard = ParcelableHelper.readParcelable(in,
                OrmLoyaltyCard.class.getClassLoader());
        this.coupon = ParcelableHelper.readParcelable(in,
                OrmCoupon.class.getClassLoader());
        this.dealType = ParcelableHelper.readString(in);
        this.dealId = ParcelableHelper.readUuid(in);
        // The deal's class loader comes from dealType, which is why the type string must be read
        // before the deal object. A type name that parseModelName does not know gives a null
        // loader.
        ClassLoader dealClassLoader = null;
        if (dealType != null) {
            Class<?> dealClass = ProjectHelper.instance().parseModelName(dealType);
            if (dealClass != null) {
                dealClassLoader = dealClass.getClassLoader();
            }
        }
        this.deal = ParcelableHelper.readParcelable(in,
                dealClassLoader);
        this.contract = ParcelableHelper.readParcelable(in,
                OrmPartnerContract.class.getClassLoader());
        this.currency = ParcelableHelper.readParcelable(in,
                OrmCurrency.class.getClassLoader());
        this.amountIncludeVat = ParcelableHelper.readBoolean(in);
        this.discountsCalculated = ParcelableHelper.readBoolean(in);
        this.amount = ParcelableHelper.readCurrency(in);
        this.deliveryAddress = ParcelableHelper.readString(in);
        this.detailDeliveryAddress = ParcelableHelper.readParcelable(in,
                OrmAddressItem.class.getClassLoader());
        // Each child list is read with this document passed as the third argument, after every
        // header field, matching the tail of writeToParcel.
        this.productItemList = ParcelableHelper.readParcelableList(in,
                OrmProductItem.class.getClassLoader(),
                this);
        this.packageBarcodeItemList = ParcelableHelper.readParcelableList(in,
                OrmPackageBarcodeItem.class.getClassLoader(),
                this);
        this.prepayItemList = ParcelableHelper.readParcelableList(in,
                OrmPrepayItem.class.getClassLoader(),
                this);
        this.loyaltyPolicyItemList = ParcelableHelper.readParcelableList(in,
                OrmLoyaltyPolicyItem.class.getClassLoader(),
                this);
        this.bonusPointIncomeItemList = ParcelableHelper.readParcelableList(in,
                OrmBonusPointIncomeItem.class.getClassLoader(),
                this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first because the Parcel constructor calls super(in) before it
        // reads anything of its own.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, loyaltyCard, flags);
        ParcelableHelper.write(dest, coupon, flags);
        ParcelableHelper.write(dest, dealType);
        ParcelableHelper.write(dest, dealId);
        // The cached deal is written as it stands. A deal that was never resolved travels as null,
        // and the receiver resolves it from dealType and dealId on its first getDeal call.
        ParcelableHelper.write(dest, deal, flags);
        ParcelableHelper.write(dest, contract, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, amountIncludeVat);
        ParcelableHelper.write(dest, discountsCalculated);
        ParcelableHelper.write(dest, amount);
        ParcelableHelper.write(dest, deliveryAddress);
        ParcelableHelper.write(dest, detailDeliveryAddress, flags);
        // The list fields are written directly, not through their getters, so writing a parcel
        // never triggers the lazy database load. A list that was never loaded goes over as it is.
        ParcelableHelper.write(dest, productItemList, flags);
        ParcelableHelper.write(dest, packageBarcodeItemList, flags);
        ParcelableHelper.write(dest, prepayItemList, flags);
        ParcelableHelper.write(dest, loyaltyPolicyItemList, flags);
        ParcelableHelper.write(dest, bonusPointIncomeItemList, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * Every scalar setter follows this pattern: keep the old value, assign the new one, then call
     * notifyFieldChanged with the field constant, the old value and the new value.
     */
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

    public String getDealType() {
        return dealType;
    }

    public UUID getDealId() {
        return dealId;
    }

    /**
     * Resolves the deal on first use: the stored type name becomes a class, ProjectHelper supplies
     * that class's DAO, and the row is fetched by dealId. A found deal is cached. When the type is
     * unknown, no DAO exists or no row matches, the result is null and the lookup runs again on
     * the next call. The cast to T is unchecked, so asking for the wrong document class fails
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmDocument> T getDeal() throws SQLException {
        if (deal == null && dealType != null && dealId != null) {
            Class<?> dealClass = ProjectHelper.instance().parseModelName(dealType);
            if (dealClass != null) {
                Dao<?, UUID> dao = ProjectHelper.instance().getDao(dealClass);
                if (dao != null) {
                    deal = (OrmDocument) dao.queryForId(dealId);
                }
            }
        }
        return (T) deal;
    }

    public <T extends OrmDocument> void setDeal(T deal) {
        // The old type and id are captured first so that both change notifications can report what
        // was replaced.
        String oldType = dealType;
        UUID oldId = dealId;
        this.deal = deal;
        if (deal != null) {
            // The simple class name is stored because that is the form parseModelName resolves
            // later. A null deal clears both the type and the id.
            this.dealType = deal.getClass().getSimpleName();
            this.dealId = deal.getId();
        } else {
            this.dealType = null;
            this.dealId = null;
        }
        notifyFieldChanged(FIELD_DEAL_TYPE, oldType, dealType);
        notifyFieldChanged(FIELD_DEAL_ID, oldId, dealId);
    }

    /**
     * Sets the reference by type name and id without an object. The cached deal is dropped so that
     * the next getDeal loads the row for the new id rather than returning the previous document.
     */
    public void setDeal(String dealType, UUID dealId) {
        String oldType = this.dealType;
        UUID oldId = this.dealId;
        this.deal = null;
        this.dealType = dealType;
        this.dealId = dealId;
        notifyFieldChanged(FIELD_DEAL_TYPE, oldType, dealType);
        notifyFieldChanged(FIELD_DEAL_ID, oldId, dealId);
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

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, amountIncludeVat);
    }

    public boolean isDiscountsCalculated() {
        return discountsCalculated;
    }

    public void setDiscountsCalculated(boolean discountsCalculated) {
        boolean oldValue = this.discountsCalculated;
        this.discountsCalculated = discountsCalculated;
        notifyFieldChanged(FIELD_DISCOUNTS_CALCULATED, oldValue, discountsCalculated);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    /**
     * The stored value is the trimmed number. The argument must be non-null, because trim is
     * called on it.
     */
    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        String oldValue = this.deliveryAddress;
        this.deliveryAddress = deliveryAddress;
        notifyFieldChanged(FIELD_DELIVERY_ADDRESS, oldValue, deliveryAddress);
    }

    public OrmAddressItem getDetailDeliveryAddress() {
        return detailDeliveryAddress;
    }

    public void setDetailDeliveryAddress(OrmAddressItem detailDeliveryAddress) {
        OrmAddressItem oldValue = this.detailDeliveryAddress;
        this.detailDeliveryAddress = detailDeliveryAddress;
        notifyFieldChanged(FIELD_DETAIL_DELIVERY_ADDRESS, oldValue, detailDeliveryAddress);
    }

    /**
     * Loads the items from the database the first time this is called for a document that has an
     * id. A document without an id gets an empty collection that is cached, so the query is not
     * retried until the list is set to null again. A failed query gets an empty collection that is
     * not cached, so the next call queries again.
     */
    public OrmCollection<OrmProductItem> getProductItemList() {
        // Only a document with an id can own rows in the item table, so a new document skips the
        // query and falls through to the empty collection.
        if (productItemList == null && getId() != null) {
            try {
                // The DAO is looked up by item class and asked for the rows that belong to this
                // document.
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmProductItem.class);
                productItemList = new OrmCollection<>(dao.queryByObject(this));
            } catch (SQLException e) {
                e.printStackTrace();
                return new OrmCollection<>();
            }
        }
        if (productItemList == null) {
            productItemList = new OrmCollection<>();
        }
        return productItemList;
    }

    /**
     * Replaces the collection without notifyFieldChanged. Passing null makes the next
     * getProductItemList query the database again, provided the document has an id.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    /**
     * Loads in the same way as getProductItemList, except that a failed query falls through to the
     * empty-collection step. That empty result is cached, and the query is not retried until the
     * field is set to null again. The three getters that follow behave the same way.
     */
    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList() {
        if (packageBarcodeItemList == null && getId() != null) {
            try {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPackageBarcodeItem.class);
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

    /**
     * Same contract as setProductItemList: no notification, and null forces a reload on the next
     * getter call.
     */
    public void setPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList) {
        this.packageBarcodeItemList = packageBarcodeItemList;
    }

    public OrmCollection<OrmPrepayItem> getPrepayItemList() {
        if (prepayItemList == null && getId() != null) {
            try {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPrepayItem.class);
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

    public void setPrepayItemList(OrmCollection<OrmPrepayItem> prepayItemList) {
        this.prepayItemList = prepayItemList;
    }

    public OrmCollection<OrmLoyaltyPolicyItem> getLoyaltyPolicyItemList() {
        if (loyaltyPolicyItemList == null && getId() != null) {
            try {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmLoyaltyPolicyItem.class);
                loyaltyPolicyItemList = new OrmCollection<>(dao.queryByObject(this));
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

    public OrmCollection<OrmBonusPointIncomeItem> getBonusPointIncomeItemList() {
        if (bonusPointIncomeItemList == null && getId() != null) {
            try {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmBonusPointIncomeItem.class);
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

    public void setBonusPointIncomeItemList(OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList) {
        this.bonusPointIncomeItemList = bonusPointIncomeItemList;
    }

    /**
     * Display name read from the string resources through the platform's application context, so
     * the platform instance must be set up before this is called.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_plural);
    }

    /**
     * Product line of the sale, stored in table sale_of_products.product_item. Its static helpers
     * compute the money columns from price, quantity, the two discount percentages, the converted
     * outgoing bonus points and the VAT rate.
     */
    @DatabaseTable(
            daoClass = SaleOfProductsProductItemDao.class,
            tableName = "sale_of_products.product_item"
    )
    public static class OrmProductItem extends OrmDocumentItem {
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
         * As in the document class, these constants serve both as column names and as change keys.
         * Several share a string with a header constant but refer to this item table.
         */
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_VAT_RATE = "vat_rate";
        public static final String FIELD_PRICE_TYPE = "price_type";
        public static final String FIELD_ORGANIZATION = "organization";
        public static final String FIELD_WAREHOUSE = "warehouse";
        public static final String FIELD_DEAL_TYPE = "deal_type";
        public static final String FIELD_DEAL_ID = "deal_id";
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
         * Indexed so that lines can be selected by product. Matching in findProductItem compares
         * this reference by hashCode.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit unit;

        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;

        /**
         * Takes part in findProductItem matching only when the product uses serial numbers.
         */
        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
        private OrmSerialNumber serialNumber;

        /**
         * May be null. The VAT helpers then treat the line as carrying no VAT, and
         * fetchVatAmountByRate leaves it out.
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
         * Typed reference like the header's deal: a simple class name plus an id, resolved lazily
         * in getDeal.
         */
        @DatabaseField(columnName = FIELD_DEAL_TYPE, index = true)
        private String dealType;

        @DatabaseField(columnName = FIELD_DEAL_ID, dataType = DataType.UUID, index = true)
        private UUID dealId;

        private OrmDocument deal;

        /**
         * Money values use OrmCurrencyNumber, and counts and percentages use OrmDecimal. Each
         * starts at ZERO, so the calculation helpers never meet a null in a fresh item.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal quantity = OrmDecimal.ZERO;

        @DatabaseField(columnName = FIELD_RESERVE)
        private OrmDecimal reserve = OrmDecimal.ZERO;

        /**
         * fetchDiscount reads this value directly and multiplies the undiscounted amount by it as
         * stored.
         */
        @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_PERCENT)
        private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;

        /**
         * updateProductItemAmount writes this from the percentage. fetchDiscount never reads it
         * back; it recomputes from the percentage each time.
         */
        @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_AMOUNT)
        private OrmCurrencyNumber manualDiscountAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_PERCENT)
        private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;

        @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_AMOUNT)
        private OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;

        /**
         * Summed by fetchBonusPointIncome, but not used in any line total in this class.
         */
        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME)
        private OrmCurrencyNumber bonusPointIncome = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME_CONVERTED)
        private OrmCurrencyNumber bonusPointIncomeConverted = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME)
        private OrmCurrencyNumber bonusPointOutcome = OrmCurrencyNumber.ZERO;

        /**
         * fetchDiscount subtracts this from the line, on top of the two percentage discounts.
         */
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_CONVERTED)
        private OrmCurrencyNumber bonusPointOutcomeConverted = OrmCurrencyNumber.ZERO;

        /**
         * amount, vatAmount and amountWithVat are stored results. updateProductItemAmount
         * refreshes them, and nothing else in this class keeps them in step with price, quantity
         * or rate.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_VAT_AMOUNT)
        private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

        /**
         * No-argument constructor that ORMLite uses before it fills fields from a row.
         */
        public OrmProductItem() {
        }

        /**
         * Reads in writeToParcel's order. The deal's type is read before the deal itself so that
         * its class loader can be resolved first.
         */
        public OrmProductItem(Parcel in) {
            super(in);
            this.product = ParcelableHelper.readParcelable(in,
                    OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in,
                    OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in,
                    OrmProductUnit.class.getClassLoader());
            this.series = ParcelableHelper.readParcelable(in,
                    OrmProductSeries.class.getClassLoader());
            this.serialNumber = ParcelableHelper.readParcelable(in,
                    OrmSerialNumber.class.getClassLoader());
            this.vatRate = ParcelableHelper.readParcelable(in,
                    OrmVatRate.class.getClassLoader());
            this.priceType = ParcelableHelper.readParcelable(in,
                    OrmPriceType.class.getClassLoader());
            this.organization = ParcelableHelper.readParcelable(in,
                    OrmOrganization.class.getClassLoader());
            this.warehouse = ParcelableHelper.readParcelable(in,
                    OrmWarehouse.class.getClassLoader());
            this.dealType = ParcelableHelper.readString(in);
            this.dealId = ParcelableHelper.readUuid(in);
            ClassLoader dealClassLoader = null;
            if (dealType != null) {
                Class<?> dealClass = ProjectHelper.instance().parseModelName(dealType);
                if (dealClass != null) {
                    dealClassLoader = dealClass.getClassLoader();
                }
            }
            this.deal = ParcelableHelper.readParcelable(in,
                    dealClassLoader);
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
            this.amount = ParcelableHelper.readCurrency(in);
            this.vatAmount = ParcelableHelper.readCurrency(in);
            this.amountWithVat = ParcelableHelper.readCurrency(in);
        }

        /**
         * Sums the stored incoming bonus points across the list. A null or empty list gives ZERO,
         * and items with 3 and 4.5 give 7.5.
         */
        public static OrmCurrencyNumber fetchBonusPointIncome(List<OrmProductItem> list) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(item.getBonusPointIncome());
                }
            }
            return amountSum;
        }

        /**
         * Same running sum, over the converted incoming points.
         */
        public static OrmCurrencyNumber fetchBonusPointIncomeConverted(List<OrmProductItem> list) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(item.getBonusPointIncomeConverted());
                }
            }
            return amountSum;
        }

        /**
         * Same running sum, over the outgoing points before conversion.
         */
        public static OrmCurrencyNumber fetchBonusPointOutcome(List<OrmProductItem> list) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(item.getBonusPointOutcome());
                }
            }
            return amountSum;
        }

        /**
         * Same running sum, over the converted outgoing points, which is the per-line value that
         * fetchDiscount subtracts.
         */
        public static OrmCurrencyNumber fetchBonusPointOutcomeConverted(List<OrmProductItem> list) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(item.getBonusPointOutcomeConverted());
                }
            }
            return amountSum;
        }

        /**
         * Adds fetchAmountWithoutDiscount for each item. A null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(List<OrmProductItem> list,
                                                                   boolean amountIncludeVat) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(fetchAmountWithoutDiscount(item, amountIncludeVat));
                }
            }
            return amountSum;
        }

        /**
         * Price times quantity; the VAT flag does not enter the result. Price 100 and quantity 2
         * give 200.
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(OrmProductItem item,
                                                                   boolean amountIncludeVat) {
            return item.getPrice().multiply(item.getQuantity());
        }

        /**
         * Adds fetchDiscount for each item. A null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchDiscount(List<OrmProductItem> list,
                                                      boolean amountIncludeVat) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(fetchDiscount(item, amountIncludeVat));
                }
            }
            return amountSum;
        }

        /**
         * Takes each stored value as it is. With price 100, quantity 2, manual 0.1, auto 0.05 and
         * 5 converted points, the result is 200 × 0.1 + 200 × 0.05 + 5 = 20 + 10 + 5 = 35.
         */
        public static OrmCurrencyNumber fetchDiscount(OrmProductItem item, boolean amountIncludeVat) {
            OrmCurrencyNumber amountWithoutDiscount = fetchAmountWithoutDiscount(item, amountIncludeVat);

            // manual discount + auto discount + converted bonus points
            return OrmCurrencyNumber.ZERO
                    .add(amountWithoutDiscount.multiply(item.manualDiscountPercent))
                    .add(amountWithoutDiscount.multiply(item.autoDiscountPercent))
                    .add(item.bonusPointOutcomeConverted);
        }

        /**
         * Adds fetchAmount for each item. A null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> list, boolean amountIncludeVat) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(fetchAmount(item, amountIncludeVat));
                }
            }
            return amountSum;
        }

        /**
         * Undiscounted amount minus the full discount; with the figures above, 200 − 35 = 165.
         * Nothing clamps the result, so a discount larger than the undiscounted amount gives a
         * negative line amount.
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem item, boolean amountIncludeVat) {
            return fetchAmountWithoutDiscount(item, amountIncludeVat)
                    .subtract(fetchDiscount(item, amountIncludeVat));
        }

        /**
         * Adds fetchVatAmount for each item. A null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchVatAmount(List<OrmProductItem> list,
                                                       boolean amountIncludeVat) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(fetchVatAmount(item, amountIncludeVat));
                }
            }
            return amountSum;
        }

        /**
         * Gives ZERO when the line has no VAT rate. Otherwise VatRateHelper computes the VAT on
         * the discounted amount, with the flag telling it whether that amount already includes
         * VAT.
         */
        public static OrmCurrencyNumber fetchVatAmount(OrmProductItem item, boolean amountIncludeVat) {
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
            OrmVatRate vatRate = item.getVatRate();
            if (vatRate != null) {
                vatAmount = VatRateHelper.calcVatAmount(
                        fetchAmount(item, amountIncludeVat),
                        amountIncludeVat,
                        vatRate
                );
            }
            return vatAmount;
        }

        /**
         * Groups VAT by rate in a LinkedHashMap, so the rates appear in the order of their first
         * item. Unlike the other list helpers, this one needs a non-null list. Items with VAT 10
         * and 5 at one rate and 3 at another give {first rate: 15, second rate: 3}, and items
         * without a rate are left out.
         */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<OrmProductItem> list, boolean amountIncludeVat) {
            Map<OrmVatRate, OrmCurrencyNumber> vatAmountByRate = new LinkedHashMap<>();
            for (OrmProductItem item : list) {
                OrmVatRate vatRate = item.getVatRate();
                if (vatRate != null) {
                    // firstNonNull supplies ZERO for the first item of each rate, so the running
                    // total for that rate has a starting value.
                    vatAmountByRate.put(vatRate, Utils.firstNonNull(vatAmountByRate.get(vatRate), OrmCurrencyNumber.ZERO).add(fetchVatAmount(item, amountIncludeVat)));
                }
            }
            return vatAmountByRate;
        }

        /**
         * Adds fetchAmountWithVat for each item. A null or empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(List<OrmProductItem> list, boolean amountIncludeVat) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                for (OrmProductItem item : list) {
                    amountSum = amountSum.add(fetchAmountWithVat(item, amountIncludeVat));
                }
            }
            return amountSum;
        }

        /**
         * Starts from the discounted amount. When a rate exists, VatRateHelper turns it into the
         * amount with VAT; otherwise the discounted amount is returned unchanged.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(OrmProductItem item, boolean amountIncludeVat) {
            OrmCurrencyNumber amountWithVat = fetchAmount(item, amountIncludeVat);
            OrmVatRate vatRate = item.getVatRate();
            if (vatRate != null) {
                amountWithVat = VatRateHelper.calcAmountWithVat(
                        amountWithVat,
                        amountIncludeVat,
                        vatRate
                );
            }
            return amountWithVat;
        }

        /**
         * Recalculates every line in place. The list must be non-null, since it is iterated
         * directly.
         */
        public static void updateProductItemAmount(List<OrmProductItem> list, boolean amountIncludeVat) {
            for (OrmProductItem item : list) {
                updateProductItemAmount(item, amountIncludeVat);
            }
        }

        /**
         * Each stored value is computed afresh from price, quantity, the percentages and the
         * converted points, never from the fields set just before it. The order of these calls
         * therefore does not change the results. Each setter sends its own change notification.
         */
        public static void updateProductItemAmount(OrmProductItem item, boolean amountIncludeVat) {
            item.setManualDiscountAmount(fetchAmountWithoutDiscount(item, amountIncludeVat)
                    .multiply(item.getManualDiscountPercent()));
            item.setAutoDiscountAmount(fetchAmountWithoutDiscount(item, amountIncludeVat)
                    .multiply(item.getAutoDiscountPercent()));
            item.setAmount(fetchAmount(item, amountIncludeVat));
            item.setVatAmount(fetchVatAmount(item, amountIncludeVat));
            item.setAmountWithVat(fetchAmountWithVat(item, amountIncludeVat));
        }

        /**
         * Spreads the whole line discount over its units: price 100, quantity 2 and discount 35
         * give 100 − 35 / 2 = 82.5.
         */
        public static OrmCurrencyNumber fetchPriceWithDiscount(OrmProductItem item, boolean amountIncludeVat) {
            return item.price.subtract(fetchDiscount(item, amountIncludeVat).divide(item.quantity));
        }

        /**
         * Returns the single matching item with the latest timestamp in the collection's update
         * map, or null when nothing matches. The unit, like the feature, is compared only when both
         * sides have one.
         */
        public static OrmProductItem findProductItem(
                OrmCollection<OrmProductItem> productItems,
                OrmProduct product,
                OrmProductFeature feature,
                OrmProductUnit unit,
                OrmSerialNumber serialNumber
        ) {
            // findItem and actualUpdatedAt carry the best match found so far through the loop.
            OrmProductItem findItem = null;
            DateTime actualUpdatedAt = null;

            if (productItems != null && !productItems.isEmpty()) {
                // The update map pairs each item with a timestamp. Iterating the map rather than
                // the collection is what lets the most recently updated match win.
                Map<OrmProductItem, DateTime> updateMap = productItems.getUpdateMap();
                for (Map.Entry<OrmProductItem, DateTime> entry : updateMap.entrySet()) {
                    OrmProductItem item = entry.getKey();
                    DateTime updatedAt = entry.getValue();
                    if (item != null && item.getProduct() != null) {
                        boolean isMatchesItem = true;
                        // Products match when their hashCode values are equal. The product
                        // argument must be non-null, because its hashCode is called for every item
                        // that has a product.
                        isMatchesItem = isMatchesItem && product.hashCode() == item.getProduct().hashCode();
                        if (isMatchesItem) {
                            if (feature != null && item.getFeature() != null) {
                                isMatchesItem = feature.hashCode() == item.getFeature().hashCode();
                            }
                        }
                        if (isMatchesItem && unit != null && item.getUnit() != null) {
                            isMatchesItem = unit.hashCode() == item.getUnit().hashCode();
                        }
                        if (isMatchesItem) {
                            // Serial numbers take part only for products that use them.
                            // Objects.hashCode maps null to 0, so a null argument matches an item
                            // without a serial number.
                            if (product.isUseSerialNumbers()) {
                                isMatchesItem = Objects.hashCode(serialNumber) ==
                                        Objects.hashCode(item.getSerialNumber());
                            }
                        }
                        if (isMatchesItem) {
                            // isAfter is strict, so when two matches share a timestamp the one
                            // seen first is kept.
                            if (actualUpdatedAt == null || updatedAt.isAfter(actualUpdatedAt)) {
                                findItem = item;
                                actualUpdatedAt = updatedAt;
                            }
                        }
                    }
                }
            }

            // Null when the collection is null or empty, or when nothing matches.
            return findItem;
        }

        /**
         * Applies the same match rules as findProductItem but returns every match in iteration
         * order, and does not look at update timestamps. productItems and product must both be
         * non-null.
         */
        public static OrmCollection<OrmProductItem> findProductItemList(OrmCollection<OrmProductItem> productItems,
                                                                        OrmProduct product,
                                                                        OrmProductFeature feature,
                                                                        OrmProductUnit unit,
                                                                        OrmSerialNumber serialNumber) {
            // Results go into a new collection, and productItems itself is left unchanged.
            OrmCollection<OrmProductItem> findProductItems = new OrmCollection<>();
            for (OrmProductItem item : productItems) {
                // Items without a product are skipped. The remaining tests repeat
                // findProductItem's rules one for one.
                if (item.getProduct() != null) {
                    boolean isMatchesItem = true;
                    isMatchesItem = isMatchesItem && product.hashCode() == item.getProduct().hashCode();
                    if (isMatchesItem) {
                        if (feature != null && item.getFeature() != null) {
                            isMatchesItem = feature.hashCode() == item.getFeature().hashCode();
                        }
                    }
                    if (isMatchesItem && unit != null && item.getUnit() != null) {
                        isMatchesItem = unit.hashCode() == item.getUnit().hashCode();
                    }
                    if (isMatchesItem) {
                        if (product.isUseSerialNumbers()) {
                            isMatchesItem = Objects.hashCode(serialNumber) ==
                                    Objects.hashCode(item.getSerialNumber());
                        }
                    }
                    if (isMatchesItem) {
                        findProductItems.add(item);
                    }
                }
            }

            return findProductItems;
        }

        /**
         * Writes in the order the Parcel constructor reads. A new field has to be added at the
         * same position in both places.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, serialNumber, flags);
            ParcelableHelper.write(dest, vatRate, flags);
            ParcelableHelper.write(dest, priceType, flags);
            ParcelableHelper.write(dest, organization, flags);
            ParcelableHelper.write(dest, warehouse, flags);
            ParcelableHelper.write(dest, dealType);
            ParcelableHelper.write(dest, dealId);
            ParcelableHelper.write(dest, deal, flags);
            ParcelableHelper.write(dest, price);
            ParcelableHelper.write(dest, quantity);
            ParcelableHelper.write(dest, reserve);
            ParcelableHelper.write(dest, manualDiscountPercent);
            ParcelableHelper.write(dest, manualDiscountAmount);
            ParcelableHelper.write(dest, autoDiscountPercent);
            ParcelableHelper.write(dest, autoDiscountAmount);
            ParcelableHelper.write(dest, bonusPointIncome);
            ParcelableHelper.write(dest, bonusPointIncomeConverted);
            ParcelableHelper.write(dest, bonusPointOutcome);
            ParcelableHelper.write(dest, bonusPointOutcomeConverted);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, vatAmount);
            ParcelableHelper.write(dest, amountWithVat);
        }

        public OrmProduct getProduct() {
            return product;
        }

        /**
         * Changing the product leaves the stored amounts untouched, and package items bound to
         * this line keep their binding key.
         */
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

        /**
         * Affects findProductItem and findProductItemList only when the product uses serial
         * numbers.
         */
        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber oldValue = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
        }

        public OrmVatRate getVatRate() {
            return vatRate;
        }

        /**
         * The stored vatAmount and amountWithVat keep their old values until
         * updateProductItemAmount runs again.
         */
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

        public OrmOrganization getOrganization() {
            return organization;
        }

        public void setOrganization(OrmOrganization organization) {
            OrmOrganization oldValue = this.organization;
            this.organization = organization;
            notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
        }

        public OrmWarehouse getWarehouse() {
            return warehouse;
        }

        public void setWarehouse(OrmWarehouse warehouse) {
            OrmWarehouse oldValue = this.warehouse;
            this.warehouse = warehouse;
            notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
        }

        public String getDealType() {
            return dealType;
        }

        public UUID getDealId() {
            return dealId;
        }

        /**
         * Same lazy resolution as the document's getDeal. The found row is cached, and a miss
         * returns null and is retried on the next call.
         */
        @SuppressWarnings("unchecked")
        public <T extends OrmDocument> T getDeal() throws SQLException {
            if (deal == null && dealType != null && dealId != null) {
                Class<?> dealClass = ProjectHelper.instance().parseModelName(dealType);
                if (dealClass != null) {
                    Dao<?, UUID> dao = ProjectHelper.instance().getDao(dealClass);
                    if (dao != null) {
                        deal = (OrmDocument) dao.queryForId(dealId);
                    }
                }
            }
            return (T) deal;
        }

        /**
         * Stores the deal's simple class name and id so that getDeal can rebuild the reference
         * after a database load.
         */
        public <T extends OrmDocument> void setDeal(T deal) {
            String oldType = dealType;
            UUID oldId = dealId;
            this.deal = deal;
            if (deal != null) {
                this.dealType = deal.getClass().getSimpleName();
                this.dealId = deal.getId();
            } else {
                this.dealType = null;
                this.dealId = null;
            }
            notifyFieldChanged(FIELD_DEAL_TYPE, oldType, dealType);
            notifyFieldChanged(FIELD_DEAL_ID, oldId, dealId);
        }

        /**
         * Drops the cached deal so that the next getDeal loads the row for the new type and id.
         */
        public void setDeal(String dealType, UUID dealId) {
            String oldType = this.dealType;
            UUID oldId = this.dealId;
            this.deal = null;
            this.dealType = dealType;
            this.dealId = dealId;
            notifyFieldChanged(FIELD_DEAL_TYPE, oldType, dealType);
            notifyFieldChanged(FIELD_DEAL_ID, oldId, dealId);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        /**
         * Trims the value, and the argument must be non-null. The stored amount fields stay as
         * they were until updateProductItemAmount recomputes them.
         */
        public void setPrice(OrmCurrencyNumber price) {
            OrmCurrencyNumber oldValue = this.price;
            this.price = price.trim();
            notifyFieldChanged(FIELD_PRICE, oldValue, price);
        }

        public OrmDecimal getQuantity() {
            return quantity;
        }

        /**
         * The stored amounts are not recomputed here. fetchPriceWithDiscount divides by this
         * value, so a line's quantity feeds both the totals and the per-unit price.
         */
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

        /**
         * fetchDiscount picks up the new percentage on its next call. The stored
         * manualDiscountAmount changes only when updateProductItemAmount runs.
         */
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

        /**
         * Same rule as the manual percentage: the stored autoDiscountAmount follows only after
         * updateProductItemAmount.
         */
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

        /**
         * fetchDiscount reads this value directly, so a change here alters the line's discounted
         * amount on the next calculation.
         */
        public void setBonusPointOutcomeConverted(OrmCurrencyNumber bonusPointOutcomeConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeConverted;
            this.bonusPointOutcomeConverted = bonusPointOutcomeConverted.trim();
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_CONVERTED, oldValue, bonusPointOutcomeConverted);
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
         * Builds the product text, which is empty when there is no product, then adds the feature,
         * the serial number and a non-empty article, each after ", ". A product "Tea" with feature
         * "Green" and article "A1" gives "Tea, Green, A1".
         */
        @Override
        public String toString() {
            String str = StringHelper.toString(getProduct(), "");
            if (feature != null) {
                str += ", ";
                str += StringHelper.toString(feature);
            }
            if (serialNumber != null) {
                str += ", ";
                str += StringHelper.toString(serialNumber);
            }
            // The article is appended only when it is neither null nor empty, so no dangling
            // separator is left.
            if (product != null
                    && product.getArticle() != null
                    && !product.getArticle().isEmpty()) {
                str += ", ";
                str += StringHelper.toString(product.getArticle());
            }
            return str;
        }

        /**
         * Display name read from the string resources through the platform's application context.
         */
        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_product_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_product_item_plural);
        }
    }

    /**
     * One scanned package row in table sale_of_products.package_barcode_item. It is tied to a
     * product line by the binding key that buildBindingKeys sets and that
     * findPackageBarcodeItemList compares.
     */
    @DatabaseTable(
            daoClass = SaleOfProductsPackageBarcodeItemDao.class,
            tableName = "sale_of_products.package_barcode_item"
    )
    public static class OrmPackageBarcodeItem extends OrmDocumentItem {
        public static final Parcelable.Creator<OrmPackageBarcodeItem> CREATOR = new Parcelable.Creator<OrmPackageBarcodeItem>() {
            @Override
            public OrmPackageBarcodeItem createFromParcel(Parcel source) {
                return new OrmPackageBarcodeItem(source);
            }

            @Override
            public OrmPackageBarcodeItem[] newArray(int size) {
                return new OrmPackageBarcodeItem[size];
            }
        };

        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_BARCODE = "barcode";
        public static final String FIELD_GTIN = "gtin";
        public static final String FIELD_SERIAL = "serial";
        public static final String FIELD_IMC_PARAMS = "imc_params";
        public static final String FIELD_INFO_CHECK_RESULT = "info_check_result";

        /**
         * Product, feature and series make up the grouping key in buildBindingKeys. The unit is
         * stored but does not take part in that key.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductUnit unit;

        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;

        /**
         * Only stored and parcelled. Lookups by marking code compare gtin and serial instead.
         */
        @DatabaseField(columnName = FIELD_BARCODE)
        private String barcode;

        /**
         * findPackageBarcodeItem compares this and serial with the values of a MarkingCode.
         */
        @DatabaseField(columnName = FIELD_GTIN)
        private String gtin;

        @DatabaseField(columnName = FIELD_SERIAL)
        private String serial;

        /**
         * Stored in a single column through ImcParamsPersister, which converts the object to and
         * from the column value. infoCheckResult below uses its own persister in the same way.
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
         * Reads in writeToParcel's order, starting with superclass state.
         */
        public OrmPackageBarcodeItem(Parcel in) {
            super(in);
            this.product = ParcelableHelper.readParcelable(in,
                    OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in,
                    OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in,
                    OrmProductUnit.class.getClassLoader());
            this.series = ParcelableHelper.readParcelable(in,
                    OrmProductSeries.class.getClassLoader());
            this.barcode = ParcelableHelper.readString(in);
            this.gtin = ParcelableHelper.readString(in);
            this.serial = ParcelableHelper.readString(in);
            this.imcParams = ParcelableHelper.readParcelable(in,
                    ImcParams.class.getClassLoader());
            this.infoCheckResult = ParcelableHelper.readParcelable(in,
                    InfoCheckResult.class.getClassLoader());
        }

        /**
         * For each marked product line, takes the package items with the same product, feature and
         * series and gives up to the line's quantity of them that line as binding key. It then
         * drops those items from the group, so the next line with the same key receives the
         * following ones. A line of quantity 2 against a group of 3 binds the first two and leaves
         * one for a later line.
         */
        public static void buildBindingKeys(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                            OrmCollection<OrmProductItem> productItemList) {
            // With no package items or no product lines there is nothing to bind.
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty()) {
                return;
            }
            if (productItemList == null || productItemList.isEmpty()) {
                return;
            }

            //--- group items with refs
            TriFunction<OrmProduct, OrmProductFeature, OrmProductSeries, String> keyFn = (product, feature, series) ->
                    OrmHelper.extractStringId(product, "") +
                            OrmHelper.extractStringId(feature, "") +
                            OrmHelper.extractStringId(series, "");
            // The key is the three ids joined with no separator, and a missing reference
            // contributes an empty string. Every package item is filed under its key in the
            // multimap, and null items go under the empty key.
            ArrayListMultimap<String, OrmPackageBarcodeItem> packageBarcodeItemMap = Utils.indexMutable(packageBarcodeItemList, (OrmPackageBarcodeItem item) -> {
                if (item != null) {
                    return keyFn.apply(item.getProduct(), item.getFeature(), item.getSeries());
                }
                return "";
            });

            //--- match items
            for (OrmProductItem item : productItemList) {
                OrmProduct product = item.getProduct();
                // Lines whose product is absent or not marked are skipped and bind nothing.
                if (product != null && product.isMarking()) {
                    String groupKey = keyFn.apply(product, item.getFeature(), item.getSeries());
                    // Guava's multimap returns an empty list rather than null for an unknown key.
                    // The returned list is a live view, so removing from it shrinks the group held
                    // in the map.
                    List<OrmPackageBarcodeItem> list = packageBarcodeItemMap.get(groupKey);
                    if (!list.isEmpty()) {
                        // Binds no more than the line's quantity and no more than the group holds,
                        // so quantity 5 against 3 items gives 3.
                        int removeQuantity = Math.min(item.getQuantity().intValue(), list.size());
                        if (removeQuantity > 0) {
                            for (int i = 0; i < removeQuantity; i++) {
                                // Any binding key these items already had is overwritten with this
                                // line.
                                list.get(i).setBindingKey(item);
                            }
                            // Removes the first removeQuantity entries of the group through the
                            // view, so later lines with the same key see only unbound items.
                            Iterables.removeIf(list, (pbi) -> list.indexOf(pbi) < removeQuantity);
                        }
                    }
                }
            }
        }

        /**
         * True when at least as many package items are bound to the line as its quantity. Quantity
         * 3 with 3 or 4 bound gives true, and with 2 bound gives false.
         */
        public static boolean isAllPackageBarcodeItemListed(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                            OrmProductItem productItem) {
            return productItem.getQuantity().compareTo(OrmDecimal.valueOf(findPackageBarcodeItemList(packageBarcodeItemList, productItem).size())) <= 0;
        }

        public static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                                      OrmProductItem productItem) {
            // Keeps the items whose binding key equals the line's extracted id, in the
            // collection's iteration order. packageBarcodeItemList must be non-null.
            return new OrmCollection<>(Collections2.filter(packageBarcodeItemList, item -> OrmHelper.extractId(productItem).equals(item.getBindingKey())));
        }

        /**
         * Removes the bound items from the given collection itself and returns them. A null or
         * empty input gives a new empty collection.
         */
        public static OrmCollection<OrmPackageBarcodeItem> removePackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                                        OrmProductItem productItem) {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty()) {
                return new OrmCollection<>();
            }
            OrmCollection<OrmPackageBarcodeItem> deleted = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
            if (!deleted.isEmpty()) {
                packageBarcodeItemList.removeAll(deleted);
            }
            return deleted;
        }

        /**
         * The index counts only the items bound to this line, in iteration order. A null or empty
         * list, or an index past the end, gives null.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                   OrmProductItem productItem,
                                                                   int index) {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty()) {
                return null;
            }
            OrmCollection<OrmPackageBarcodeItem> list = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
            if (list.size() > index) {
                return list.get(index);
            }
            return null;
        }

        /**
         * Returns the first item whose gtin and serial both equal the code's. Objects.equal treats
         * two nulls as equal, so an item and a code that both lack a serial can match on gtin
         * alone.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList,
                                                                   MarkingCode markingCode) {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty()) {
                return null;
            }
            if (markingCode == null) {
                return null;
            }
            if (packageBarcodeItemList != null) {
                for (OrmPackageBarcodeItem item : packageBarcodeItemList) {
                    if (Objects.equal(item.getGtin(), markingCode.getGtin())
                            && Objects.equal(item.getSerial(), markingCode.getSerial())) {
                        return item;
                    }
                }
            }
            return null;
        }

        /**
         * Writes in the order the Parcel constructor reads, beginning with superclass state.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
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

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_package_barcode_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_package_barcode_item_plural);
        }
    }

    /**
     * Prepayment row in table sale_of_products.prepay_item. It holds an amount in its own
     * currency, a serial number and a typed reference to the object that paid.
     */
    @DatabaseTable(
            daoClass = SaleOfProductsPrepayItemDao.class,
            tableName = "sale_of_products.prepay_item"
    )
    public static class OrmPrepayItem extends OrmDocumentItem {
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

        public static final String FIELD_PAYMENT_OBJECT_TYPE = "payment_object_type";
        public static final String FIELD_PAYMENT_OBJECT_ID = "payment_object_id";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_CURRENCY = "currency";
        public static final String FIELD_AMOUNT = "amount";

        /**
         * The type is a simple class name. isPaymentByGiftCard and isPaymentByPinCode compare it
         * with "OrmProduct" before they load anything.
         */
        @DatabaseField(columnName = FIELD_PAYMENT_OBJECT_TYPE, index = true)
        private String paymentObjectType;

        @DatabaseField(columnName = FIELD_PAYMENT_OBJECT_ID, dataType = DataType.UUID, index = true)
        private UUID paymentObjectId;

        /**
         * Cached payment object, not a column; getPaymentObject fills it on first use.
         */
        private OrmObject paymentObject;

        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmSerialNumber serialNumber;

        @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
        private OrmCurrency currency;

        /**
         * Expressed in this item's currency. The fetch helpers convert it into the currency they
         * are asked for.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        public OrmPrepayItem() {
        }

        /**
         * The payment object's class loader is derived from its type name, so the type must be
         * read before the object.
         */
        public OrmPrepayItem(Parcel in) {
            super(in);
            this.paymentObjectType = ParcelableHelper.readString(in);
            this.paymentObjectId = ParcelableHelper.readUuid(in);
            ClassLoader paymentObjectClassLoader = null;
            if (paymentObjectType != null) {
                Class<?> paymentObjectClass = ProjectHelper.instance().parseModelName(paymentObjectType);
                if (paymentObjectClass != null) {
                    paymentObjectClassLoader = paymentObjectClass.getClassLoader();
                }
            }
            this.paymentObject = ParcelableHelper.readParcelable(in,
                    paymentObjectClassLoader);
            this.serialNumber = ParcelableHelper.readParcelable(in,
                    OrmSerialNumber.class.getClassLoader());
            this.currency = ParcelableHelper.readParcelable(in,
                    OrmCurrency.class.getClassLoader());
            this.amount = ParcelableHelper.readCurrency(in);
        }

        /**
         * Converts each item's amount from its own currency into currency and adds the results,
         * using rates for rateDate that are fetched once for every currency involved. A null or
         * empty list gives ZERO without touching the database. An SQLException is rethrown as an
         * unchecked exception.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmPrepayItem> list, DateTime rateDate,
                                                    OrmCurrency currency) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                try {
                    // The target currency comes first, then each item's currency. Duplicates stay
                    // in the list, and nulls are removed in the next step.
                    List<OrmCurrency> currencies = new ArrayList<>();
                    currencies.add(currency);
                    currencies.addAll(new OrmCollection<>(Iterables.transform(list, (item) -> {
                        if (item != null) {
                            return item.getCurrency();
                        }
                        return null;
                    })));
                    // Drops nulls, which covers both a null target currency and items that have no
                    // currency.
                    Iterables.removeIf(currencies, Predicates.isNull());
                    CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    // One rate query covers all currencies, so the loop below needs no further
                    // lookups for rates.
                    Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(rateDate, currencies);
                    for (OrmPrepayItem item : list) {
                        // Each amount is converted from the item's currency into the target
                        // currency using the rates map fetched above.
                        OrmCurrencyNumber itemAmount = currencyRateDao.convertCurrencyRate(
                                item.getAmount(),
                                currencyRateMap,
                                item.getCurrency(),
                                currency
                        );
                        amountSum = amountSum.add(itemAmount);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            return amountSum;
        }

        /**
         * Same conversion as fetchAmount, but it counts only items paid by gift card. On an
         * SQLException it prints the trace and returns the sum gathered so far.
         */
        public static OrmCurrencyNumber fetchGiftCardAmount(List<OrmPrepayItem> list, DateTime rateDate,
                                                            OrmCurrency currency) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                try {
                    List<OrmCurrency> currencies = new ArrayList<>();
                    currencies.add(currency);
                    currencies.addAll(new OrmCollection<>(Iterables.transform(list, (item) -> {
                        if (item != null) {
                            return item.getCurrency();
                        }
                        return null;
                    })));
                    Iterables.removeIf(currencies, Predicates.isNull());
                    CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(rateDate, currencies);
                    for (OrmPrepayItem item : list) {
                        // May load the payment object from the database. Its failures come back
                        // unchecked, so the SQLException catch below does not stop them.
                        if (item.isPaymentByGiftCard()) {
                            OrmCurrencyNumber itemAmount = currencyRateDao.convertCurrencyRate(
                                    item.getAmount(),
                                    currencyRateMap,
                                    item.getCurrency(),
                                    currency
                            );
                            amountSum = amountSum.add(itemAmount);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return amountSum;
        }

        /**
         * Same conversion, counting only items paid by pin code, with the same
         * print-and-return-partial handling of SQLException.
         */
        public static OrmCurrencyNumber fetchPinCodeAmount(List<OrmPrepayItem> list, DateTime rateDate,
                                                           OrmCurrency currency) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (list != null && !list.isEmpty()) {
                try {
                    List<OrmCurrency> currencies = new ArrayList<>();
                    currencies.add(currency);
                    currencies.addAll(new OrmCollection<>(Iterables.transform(list, (item) -> {
                        if (item != null) {
                            return item.getCurrency();
                        }
                        return null;
                    })));
                    Iterables.removeIf(currencies, Predicates.isNull());
                    CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
                    Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(rateDate, currencies);
                    for (OrmPrepayItem item : list) {
                        // isPaymentByPinCode reports its own failures as false, so an item whose
                        // payment object cannot be loaded is simply left out.
                        if (item.isPaymentByPinCode()) {
                            OrmCurrencyNumber itemAmount = currencyRateDao.convertCurrencyRate(
                                    item.getAmount(),
                                    currencyRateMap,
                                    item.getCurrency(),
                                    currency
                            );
                            amountSum = amountSum.add(itemAmount);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return amountSum;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, paymentObjectType);
            ParcelableHelper.write(dest, paymentObjectId);
            ParcelableHelper.write(dest, paymentObject, flags);
            ParcelableHelper.write(dest, serialNumber, flags);
            ParcelableHelper.write(dest, currency, flags);
            ParcelableHelper.write(dest, amount);
        }

        public String getPaymentObjectType() {
            return paymentObjectType;
        }

        public UUID getPaymentObjectId() {
            return paymentObjectId;
        }

        /**
         * Lazy lookup like getDeal: the type name becomes a class, its DAO fetches the row by id,
         * and a found row is cached. A miss returns null and is retried on the next call.
         */
        @SuppressWarnings("unchecked")
        public <T extends OrmObject> T getPaymentObject() throws SQLException {
            if (paymentObject == null && paymentObjectType != null && paymentObjectId != null) {
                Class<?> paymentObjectClass = ProjectHelper.instance().parseModelName(paymentObjectType);
                if (paymentObjectClass != null) {
                    Dao<?, UUID> dao = ProjectHelper.instance().getDao(paymentObjectClass);
                    if (dao != null) {
                        paymentObject = (OrmObject) dao.queryForId(paymentObjectId);
                    }
                }
            }
            return (T) paymentObject;
        }

        /**
         * Stores the object's simple class name and id. That name is what the gift card and pin
         * code checks compare with "OrmProduct".
         */
        public <T extends OrmObject> void setPaymentObject(T paymentObject) {
            String oldType = paymentObjectType;
            UUID oldId = paymentObjectId;
            this.paymentObject = paymentObject;
            if (paymentObject != null) {
                this.paymentObjectType = paymentObject.getClass().getSimpleName();
                this.paymentObjectId = paymentObject.getId();
            } else {
                this.paymentObjectType = null;
                this.paymentObjectId = null;
            }
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_TYPE, oldType, paymentObjectType);
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_ID, oldId, paymentObjectId);
        }

        /**
         * Drops the cached object so that the next getPaymentObject loads the row for the new type
         * and id.
         */
        public void setPaymentObject(String paymentObjectType, UUID paymentObjectId) {
            String oldType = this.paymentObjectType;
            UUID oldId = this.paymentObjectId;
            this.paymentObject = null;
            this.paymentObjectType = paymentObjectType;
            this.paymentObjectId = paymentObjectId;
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_TYPE, oldType, paymentObjectType);
            notifyFieldChanged(FIELD_PAYMENT_OBJECT_ID, oldId, paymentObjectId);
        }

        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber oldValue = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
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

        /**
         * Trims the value, and the argument must be non-null because trim is called on it.
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public boolean isPaymentByGiftCard() {
            // The type name is compared with "OrmProduct", which is the simple class name that
            // setPaymentObject stores. Any exception while loading is passed on as an unchecked
            // exception.
            if (paymentObjectType != null && paymentObjectType.equals("OrmProduct")) {
                try {
                    // getPaymentObject caches a found product, so repeated checks on the same item
                    // query the database only once.
                    OrmProduct paymentGiftCard = getPaymentObject();
                    return paymentGiftCard != null && Objects.equal(paymentGiftCard.getType(),
                            OrmProductType.GiftCard);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return false;
        }

        public boolean isPaymentByPinCode() {
            // Follows the same type name rule as isPaymentByGiftCard, but tests for the PinCode
            // product type. Any exception while loading is printed and treated as false.
            if (paymentObjectType != null && paymentObjectType.equals("OrmProduct")) {
                try {
                    OrmProduct paymentPinCode = getPaymentObject();
                    return paymentPinCode != null && Objects.equal(paymentPinCode.getType(),
                            OrmProductType.PinCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_prepay_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_prepay_item_plural);
        }
    }

    /**
     * Row in table sale_of_products.loyalty_policy_item that references one loyalty policy
     * recorded against the sale.
     */
    @DatabaseTable(
            daoClass = SaleOfProductsLoyaltyPolicyItemDao.class,
            tableName = "sale_of_products.loyalty_policy_item"
    )
    public static class OrmLoyaltyPolicyItem extends OrmDocumentItem {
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

        public static final String FIELD_LOYALTY_POLICY = "loyalty_policy";

        @DatabaseField(columnName = FIELD_LOYALTY_POLICY, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyPolicy loyaltyPolicy;

        public OrmLoyaltyPolicyItem() {
        }

        /**
         * Reads superclass state, then the policy, matching writeToParcel.
         */
        public OrmLoyaltyPolicyItem(Parcel in) {
            super(in);
            this.loyaltyPolicy = ParcelableHelper.readParcelable(in,
                    OrmLoyaltyPolicy.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, loyaltyPolicy, flags);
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
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_loyalty_policy_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_loyalty_policy_item_plural);
        }
    }

    /**
     * Row in table sale_of_products.bonus_point_income_item. It holds a loyalty program, a product
     * with feature and unit, start and expiry times, and an amount.
     */
    @DatabaseTable(
            daoClass = SaleOfProductsBonusPointIncomeItemDao.class,
            tableName = "sale_of_products.bonus_point_income_item"
    )
    public static class OrmBonusPointIncomeItem extends OrmDocumentItem {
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
         * The start and expiry times are stored as given, and nothing in this class checks their
         * order.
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
         * Reads in writeToParcel's order, with the two times read through readDate.
         */
        public OrmBonusPointIncomeItem(Parcel in) {
            super(in);
            this.loyaltyProgram = ParcelableHelper.readParcelable(in,
                    OrmLoyaltyProgram.class.getClassLoader());
            this.product = ParcelableHelper.readParcelable(in,
                    OrmProduct.class.getClassLoader());
            this.feature = ParcelableHelper.readParcelable(in,
                    OrmProductFeature.class.getClassLoader());
            this.unit = ParcelableHelper.readParcelable(in,
                    OrmProductUnit.class.getClassLoader());
            this.startedAt = ParcelableHelper.readDate(in);
            this.expiredAt = ParcelableHelper.readDate(in);
            this.amount = ParcelableHelper.readCurrency(in);
        }

        /**
         * Sums the amounts over any collection, not only a list. A null or empty collection gives
         * ZERO, and amounts 10 and 2.5 give 12.5.
         */
        public static OrmCurrencyNumber fetchAmount(Collection<OrmBonusPointIncomeItem> bonusPointIncomeItems) {
            OrmCurrencyNumber amountSum = OrmCurrencyNumber.ZERO;
            if (bonusPointIncomeItems != null && !bonusPointIncomeItems.isEmpty()) {
                for (OrmBonusPointIncomeItem item : bonusPointIncomeItems) {
                    amountSum = amountSum.add(item.getAmount());
                }
            }
            return amountSum;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, loyaltyProgram, flags);
            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, startedAt);
            ParcelableHelper.write(dest, expiredAt);
            ParcelableHelper.write(dest, amount);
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

        /**
         * Trims the value, and the argument must be non-null because trim is called on it.
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        /**
         * Display name read from the string resources through the platform's application context.
         */
        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_bonus_point_income_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_sale_of_products_bonus_point_income_item_plural);
        }
    }
}

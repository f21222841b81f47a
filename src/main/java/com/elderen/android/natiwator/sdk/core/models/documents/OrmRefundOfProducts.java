/*
 * Defines a refund-of-products document and the five kinds of child rows under it. Each one is
 * mapped to its own table through ORMLite annotations and can be passed between Android components
 * as a Parcelable. The document keeps references to catalog entries and a stored total. It also
 * keeps two loose links, a base document and a deal, each held as a model name plus a UUID and
 * resolved on demand through ProjectHelper's model and DAO lookup. The child row lists are queried
 * by this document the first time they are read, then cached in their fields. Static helpers on
 * the row classes compute line and VAT totals, match product rows, bind scanned package codes to
 * product rows, and add up gift card and bonus amounts. Setters of column-backed fields report the
 * old and new value through notifyFieldChanged, while the row-list setters only assign.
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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsBonusPointIncomeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsBonusPointOutcomeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsGiftCardItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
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
 * Stored in the refund_of_products table, with RefundOfProductsDao as the DAO class ORMLite builds
 * for it. The id that the lazy getters check through getId() is inherited, not declared here.
 */
@SuppressWarnings({"unused"})
@DatabaseTable(tableName = "refund_of_products", daoClass = RefundOfProductsDao.class) // Возврат товаров
public class OrmRefundOfProducts extends OrmDocument
{
    // Column names of the document table. The same strings are the keys passed to
    // notifyFieldChanged, so renaming one changes both the schema and the change events that
    // listeners receive.
    public final static String FIELD_ORGANIZATION           = "organization";
    public final static String FIELD_PARTNER                = "partner";
    public final static String FIELD_CONTRACT               = "contract";
    public final static String FIELD_PRICE_TYPE             = "price_type";
    public final static String FIELD_CURRENCY               = "currency";
    public final static String FIELD_WAREHOUSE              = "warehouse";
    public final static String FIELD_LOYALTY_CARD           = "loyalty_card";
    public final static String FIELD_COUPON                 = "coupon";

    // These columns hold the VAT-inclusion flag and the stored document total. Nothing in this
    // class recalculates the total from the rows; it changes only through setAmount or when the
    // document is loaded or unparcelled.
    public final static String FIELD_AMOUNT_INCLUDE_VAT     = "amount_include_vat";
    public final static String FIELD_AMOUNT                 = "amount";

    public final static String FIELD_REFUND_REASON          = "refund_reason";

    // The base document link is kept as a model name plus UUID instead of a foreign key. It can
    // therefore point at any document class that ProjectHelper.parseModelName can resolve, and
    // both columns are indexed for lookups in either direction.
    public final static String FIELD_DOCUMENT_BASE_TYPE     = "document_base_type";
    public final static String FIELD_DOCUMENT_BASE_ID       = "document_base_id";

    // The deal link uses the same name-plus-UUID scheme as the base document columns and is
    // resolved the same way, by getDeal.
    public final static String FIELD_DEAL_TYPE              = "deal_type";
    public final static String FIELD_DEAL_ID                = "deal_id";

    /*****************************************************************
     * Аттрибуты и свойства
     */

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private        OrmOrganization           organization;

    // Partner and contract are the only indexed references on the document, so queries that filter
    // refunds by either column can use those indexes.
    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
    private        OrmPartner                partner;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true, index = true)
    private        OrmPartnerContract        contract;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private        OrmPriceType              priceType;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private        OrmCurrency               currency;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private        OrmWarehouse              warehouse;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_LOYALTY_CARD, foreign = true, foreignAutoRefresh = true)
    private        OrmLoyaltyCard            loyaltyCard;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_COUPON, foreign = true, foreignAutoRefresh = true)
    private        OrmCoupon                 coupon;

    // A primitive boolean, so a new document starts with false and the column can never hold null.
    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_AMOUNT_INCLUDE_VAT)
    private        boolean                   amountIncludeVat;

    // Starts at zero instead of null, so arithmetic on a fresh document's total needs no null
    // check; setAmount stores the trimmed form of whatever it receives.
    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_AMOUNT)
    private        OrmCurrencyNumber         amount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_REFUND_REASON)
    private        String                    refundReason;

    /*****************************************************************
     * Аттрибуты для обеспечения чтения и связывания с родительским документом
     */

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_DOCUMENT_BASE_TYPE, index = true)
    private        String                    documentBaseType;

    // Stored with ORMLite's UUID data type. Together with documentBaseType it names the base
    // document, and setDocumentBase(T) sets both to null when the link is cleared.
    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_DOCUMENT_BASE_ID, dataType = DataType.UUID, index = true)
    private        UUID                      documentBaseId;

    /*****************************************************************
     * Поле, не сохраняемое в БД
     */

    private        OrmDocument               documentBase;

    /**************************************************************************
     * Предназначено для обеспечения связи созданного документа с документом-основанием создания
     */

    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_DEAL_TYPE, index = true)
    private String    dealType;

    // Pairs with dealType to name the deal. The cached deal object beside it is not a column and
    // is only filled by getDeal, setDeal(T) or the Parcel constructor.
    @DatabaseField(columnName = OrmRefundOfProducts.FIELD_DEAL_ID, dataType = DataType.UUID, index = true)
    private UUID      dealId;

    /*****************************************************************
     * Поле, не сохраняемое в БД
     */

    private OrmDocument deal;

    /*****************************************************************
     * Связанные таблицы
     */

    @DatabaseRelation(persist = true, relationClass = OrmProductItem.class)
    private OrmCollection<OrmProductItem>               productItemList;

    // Each row list is declared as a persisted relation to its own item table. The fields stay
    // null until the matching getter loads them, a setter assigns them, or the Parcel constructor
    // reads them.
    @DatabaseRelation(persist = true, relationClass = OrmPackageBarcodeItem.class)
    private OrmCollection<OrmPackageBarcodeItem>        packageBarcodeItemList;

    @DatabaseRelation(persist = true, relationClass = OrmGiftCardItem.class)
    private OrmCollection<OrmGiftCardItem>              giftCardItemList;

    @DatabaseRelation(persist = true, relationClass = OrmBonusPointIncomeItem.class)
    private OrmCollection<OrmBonusPointIncomeItem>      bonusPointIncomeItemList;

    @DatabaseRelation(persist = true, relationClass = OrmBonusPointOutcomeItem.class)
    private OrmCollection<OrmBonusPointOutcomeItem>     bonusPointOutcomeItemList;

    /*****************************************************************
     * Parcelable
     */

    public static final Parcelable.Creator<OrmRefundOfProducts> CREATOR = new Parcelable.Creator<OrmRefundOfProducts>() {
        // Parcelable factory. It rebuilds a document through the Parcel constructor, which has to
        // read fields in exactly the order writeToParcel wrote them.
        public OrmRefundOfProducts createFromParcel(Parcel source) {
            return new OrmRefundOfProducts(source);
        }
        // Gives the typed array that the Parcelable contract needs when arrays of this class are
        // unparcelled.
        public OrmRefundOfProducts[] newArray(int size) {
            return new OrmRefundOfProducts[size];
        }
    };

    // No-argument constructor that ORMLite uses to create instances before it fills their columns
    // from a query result.
    public OrmRefundOfProducts()
    {
    }

    // Reads the parent's state first, then this class's fields in the same order writeToParcel
    // writes them. A change to either order has to be mirrored in the other, or every later field
    // reads the wrong data.
    public OrmRefundOfProducts(Parcel source)
    {
        super(source);

        // Both loaders stay null when a type name is missing or cannot be resolved, and the
        // matching embedded object is then read with a null class loader.
        ClassLoader documentBaseClassLoader = null;
        ClassLoader dealClassLoader = null;

        organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
        partner = ParcelableHelper.readParcelable(source, OrmPartner.class.getClassLoader());
        contract = ParcelableHelper.readParcelable(source, OrmPartnerContract.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(source, OrmPriceType.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());
        loyaltyCard = ParcelableHelper.readParcelable(source, OrmLoyaltyCard.class.getClassLoader());
        coupon = ParcelableHelper.readParcelable(source, OrmCoupon.class.getClassLoader());
        amountIncludeVat = ParcelableHelper.readBoolean(source);
        amount = ParcelableHelper.readCurrency(source);
        refundReason = ParcelableHelper.readString(source);

        // The link's type and id come before the embedded object because the type name is needed
        // to pick the class loader used to read that object.
        documentBaseType = ParcelableHelper.readString(source);
        documentBaseId = ParcelableHelper.readUuid(source);

        Class<?> documentBaseClass = null;

        if (documentBaseType != null)
        {
            // parseModelName turns the stored simple class name back into a model class. A null
            // result leaves the loader at null.
            documentBaseClass = ProjectHelper.instance().parseModelName(documentBaseType);

            if (documentBaseClass != null)
            {
                documentBaseClassLoader = documentBaseClass.getClassLoader();
            }
        }

        documentBase = ParcelableHelper.readParcelable(source, documentBaseClassLoader);

        dealType = ParcelableHelper.readString(source);
        dealId = ParcelableHelper.readUuid(source);

        // The same class-loader lookup as for the base document, applied to the deal link.
        if (dealType != null)
        {
            Class<?> dealClass = ProjectHelper.instance().parseModelName(dealType);

            if (dealClass != null)
            {
                dealClassLoader = dealClass.getClassLoader();
            }
        }

        deal = ParcelableHelper.readParcelable(source, dealClassLoader);

        // Row lists are read last, in this order: product, package barcode, gift card, bonus
        // income, bonus outcome. Each read passes this document as the third argument.
        productItemList = ParcelableHelper.readParcelableList(source, OrmProductItem.class.getClassLoader(), this);
        packageBarcodeItemList = ParcelableHelper.readParcelableList(source, OrmPackageBarcodeItem.class.getClassLoader(), this);
        giftCardItemList = ParcelableHelper.readParcelableList(source, OrmGiftCardItem.class.getClassLoader(), this);
        bonusPointIncomeItemList = ParcelableHelper.readParcelableList(source, OrmBonusPointIncomeItem.class.getClassLoader(), this);
        bonusPointOutcomeItemList = ParcelableHelper.readParcelableList(source, OrmBonusPointOutcomeItem.class.getClassLoader(), this);
    }

    // Writes the parent state, then each field in the order the Parcel constructor reads it.
    // Values come from the backing fields, not the lazy getters, so a row list or linked document
    // that was never loaded is not fetched from the database here.
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, contract, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, loyaltyCard, flags);
        ParcelableHelper.write(dest, coupon, flags);
        ParcelableHelper.write(dest, amountIncludeVat);
        ParcelableHelper.write(dest, amount);
        ParcelableHelper.write(dest, refundReason);

        // Type and id go before the embedded base document so that the reader can choose the class
        // loader before it reads the object.
        ParcelableHelper.write(dest, documentBaseType);
        ParcelableHelper.write(dest, documentBaseId);
        ParcelableHelper.write(dest, documentBase, flags);

        ParcelableHelper.write(dest, dealType);
        ParcelableHelper.write(dest, dealId);
        ParcelableHelper.write(dest, deal, flags);

        // The five row lists are written in the same sequence the Parcel constructor reads them
        // back.
        ParcelableHelper.write(dest, productItemList, flags);
        ParcelableHelper.write(dest, packageBarcodeItemList, flags);
        ParcelableHelper.write(dest, giftCardItemList, flags);
        ParcelableHelper.write(dest, bonusPointIncomeItemList, flags);
        ParcelableHelper.write(dest, bonusPointOutcomeItemList, flags);
    }

    /*****************************************************************
     * Свойства
     */

    public OrmOrganization getOrganization() { return organization; }
    // Keeps the previous value before assigning, so notifyFieldChanged receives both sides of the
    // change. The setters below follow the same pattern.
    public void setOrganization(OrmOrganization value)
    {
        OrmOrganization oldValue = this.organization;
        this.organization = value;

        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, value);
    }

    public OrmPartner getPartner() { return partner; }
    public void setPartner(OrmPartner value)
    {
        OrmPartner oldValue = this.partner;
        this.partner = value;

        notifyFieldChanged(FIELD_PARTNER, oldValue, value);
    }

    public OrmPartnerContract getContract() { return contract; }
    public void setContract(OrmPartnerContract value)
    {
        OrmPartnerContract oldValue = this.contract;
        this.contract = value;

        notifyFieldChanged(FIELD_CONTRACT, oldValue, value);
    }

    public OrmPriceType getPriceType() { return priceType; }
    public void setPriceType(OrmPriceType value)
    {
        OrmPriceType oldValue = this.priceType;
        this.priceType = value;

        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, value);
    }

    public OrmCurrency getCurrency() { return currency; }
    public void setCurrency(OrmCurrency value)
    {
        OrmCurrency oldValue = this.currency;
        this.currency = value;

        notifyFieldChanged(FIELD_CURRENCY, oldValue, value);
    }

    public OrmWarehouse getWarehouse() { return warehouse; }
    public void setWarehouse(OrmWarehouse value)
    {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = value;

        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, value);
    }

    public OrmLoyaltyCard getLoyaltyCard() { return loyaltyCard; }
    public void setLoyaltyCard(OrmLoyaltyCard value)
    {
        OrmLoyaltyCard oldValue = this.loyaltyCard;
        this.loyaltyCard = value;

        notifyFieldChanged(FIELD_LOYALTY_CARD, oldValue, value);
    }

    public OrmCoupon getCoupon() { return coupon; }
    public void setCoupon(OrmCoupon value)
    {
        OrmCoupon oldValue = this.coupon;
        this.coupon = value;

        notifyFieldChanged(FIELD_COUPON, oldValue, value);
    }

    public boolean isAmountIncludeVat() { return amountIncludeVat; }
    public void setAmountIncludeVat(boolean value)
    {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = value;

        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, value);
    }

    public OrmCurrencyNumber getAmount() { return amount; }
    // value must be non-null because trim() is called on it. The field keeps the trimmed amount,
    // while the change event gets the value as passed in.
    public void setAmount(OrmCurrencyNumber value)
    {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = value.trim();

        notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
    }

    public String getRefundReason() { return refundReason; }
    public void setRefundReason(String value)
    {
        String oldValue = this.refundReason;
        this.refundReason = value;

        notifyFieldChanged(FIELD_REFUND_REASON, oldValue, value);
    }

    /*****************************************************************
     * Аттрибуты и свойства для обеспечения чтения и связывания с родительским документом
     */

    public String getDocumentBaseType() { return documentBaseType; }

    public UUID getDocumentBaseId() { return documentBaseId; }

    // Returns the cached base document, or loads it once. The stored model name is resolved to a
    // class, that class's DAO is looked up, and the row is read by id. Nothing is queried when the
    // type or id is null, the name does not resolve, or no DAO is found. A query that finds no row
    // leaves the cache null, so the next call queries again. The result is cast to whatever T the
    // caller expects, so a mismatched type fails at the caller with ClassCastException.
    public <T extends OrmDocument> T getDocumentBase() throws SQLException
    {
        if ((documentBase == null) && (documentBaseType != null) && (documentBaseId != null))
        {
            Class<?> documentBaseClass = ProjectHelper.instance().parseModelName(documentBaseType);

            if (documentBaseClass != null)
            {
                // noinspection unchecked
                Dao<T, UUID> documentBaseDao = (Dao<T, UUID>) ProjectHelper.instance().getDao(documentBaseClass);

                if (documentBaseDao != null)
                {
                    // Any SQLException from queryForId goes to the caller, unlike the row-list
                    // getters, which catch it and print it.
                    documentBase = documentBaseDao.queryForId(documentBaseId);
                }
            }
        }

        // noinspection unchecked
        return (T) documentBase;
    }

    // Links an already loaded document. The cache is set to it, and the type and id columns are
    // derived from it, so both columns describe the cached object. For example, passing an
    // OrmRefundOfProducts stores the type string OrmRefundOfProducts and that document's id.
    // Passing null clears the cache and both columns.
    public <T extends OrmDocument> void setDocumentBase(T value)
    {
        UUID    oldDocumentBaseId   = documentBaseId;
        String  oldDocumentBaseType = documentBaseType;

        documentBase = value;

        if (value != null)
        {
            // Only the bare simple class name is stored, with no package. This is the string that
            // getDocumentBase later hands back to parseModelName.
            documentBaseType = value.getClass().getSimpleName();
            documentBaseId   = value.getId();
        }
        else
        {
            documentBaseType = null;
            documentBaseId   = null;
        }

        // Only the two column keys are notified. There is no separate change event for the cached
        // object itself.
        notifyFieldChanged(FIELD_DOCUMENT_BASE_TYPE, oldDocumentBaseType, documentBaseType);
        notifyFieldChanged(FIELD_DOCUMENT_BASE_ID, oldDocumentBaseId, documentBaseId);
    }

    // Sets the link from raw values without loading anything. The cache is cleared, so the next
    // getDocumentBase call fetches the document that matches the new type and id.
    public void setDocumentBase(String documentBaseType, UUID documentBaseId)
    {
        UUID    oldDocumentBaseId   = this.documentBaseId;
        String  oldDocumentBaseType = this.documentBaseType;

        this.documentBase     = null;
        this.documentBaseType = documentBaseType;
        this.documentBaseId   = documentBaseId;

        notifyFieldChanged(FIELD_DOCUMENT_BASE_TYPE, oldDocumentBaseType, documentBaseType);
        notifyFieldChanged(FIELD_DOCUMENT_BASE_ID, oldDocumentBaseId, documentBaseId);
    }

    /******************************************************************************
     * Аттрибуты и свойства для обеспечения чтения документов-оснований создания
     */

    public String getDealType() { return dealType; }

    public UUID getDealId() { return dealId; }

    // Same lazy load as getDocumentBase, driven by dealType and dealId and cached in deal. A
    // missing row leaves the cache null and is queried again on the next call.
    public <T extends OrmDocument> T getDeal() throws SQLException
    {
        if ((deal == null) && (dealType != null) && (dealId != null))
        {
            Class<?> dealClass = ProjectHelper.instance().parseModelName(dealType);

            if (dealClass != null)
            {
                // noinspection unchecked
                Dao<T, UUID> dealDao = (Dao<T, UUID>) ProjectHelper.instance().getDao(dealClass);

                if (dealDao != null)
                {
                    deal = dealDao.queryForId(dealId);
                }
            }
        }

        // noinspection unchecked
        return (T) deal;
    }

    // Mirrors setDocumentBase(T) for the deal link. The deal's simple class name and id become the
    // stored columns, and null clears all three.
    public <T extends OrmDocument> void setDeal(T value)
    {
        UUID    oldDealId   = dealId;
        String  oldDealType = dealType;

        deal = value;

        if (value != null)
        {
            dealType = value.getClass().getSimpleName();
            dealId   = value.getId();
        }
        else
        {
            dealType = null;
            dealId   = null;
        }

        notifyFieldChanged(FIELD_DEAL_TYPE, oldDealType, dealType);
        notifyFieldChanged(FIELD_DEAL_ID, oldDealId, dealId);
    }

    // Mirrors setDocumentBase(String, UUID). It stores the raw link and drops any cached deal so
    // that getDeal reloads it.
    public void setDeal(String dealType, UUID dealId)
    {
        UUID    oldDealId   = this.dealId;
        String  oldDealType = this.dealType;

        this.deal     = null;
        this.dealType = dealType;
        this.dealId   = dealId;

        notifyFieldChanged(FIELD_DEAL_TYPE, oldDealType, dealType);
        notifyFieldChanged(FIELD_DEAL_ID, oldDealId, dealId);
    }

    /******************************************************************************
     * Связанные таблицы
     */

    public OrmCollection<OrmProductItem> getProductItemList()
    {
        // Loads product rows only once, and only for a document that already has an id. The row
        // DAO's queryByObject returns the rows belonging to this document. A new, unsaved document
        // skips the query and gets an empty collection.
        if ((productItemList == null) && (getId() != null))
        {
            try
            {
                DocumentItemDao productItemDao = ProjectHelper.instance().getDao(OrmProductItem.class);

                // noinspection unchecked
                productItemList = new OrmCollection<>(productItemDao.queryByObject(this));
            }
            catch (SQLException exception)
            {
                // On SQLException the trace is printed and execution falls through to the
                // empty-collection branch below. That empty collection is then cached, so the
                // query is not retried on later calls.
                exception.printStackTrace();
            }
        }

        // Guarantees a non-null result. Rows that callers add to the returned collection therefore
        // stay in this field and are not lost on the next call.
        if (productItemList == null)
        {
            productItemList = new OrmCollection<>();
        }

        return productItemList;
    }

    // Assigns without a change notification. Passing null makes the next getter call query the
    // database again if the document has an id.
    public void setProductItemList(OrmCollection<OrmProductItem> value)
    {
        productItemList = value;
    }

    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList()
    {
        // Same load-once pattern as getProductItemList, for package barcode rows: query only when
        // an id exists, and cache an empty collection after a failure or when there is no id.
        if ((packageBarcodeItemList == null) && (getId() != null))
        {
            try
            {
                DocumentItemDao packageBarcodeItemDao = ProjectHelper.instance().getDao(OrmPackageBarcodeItem.class);

                // noinspection unchecked
                packageBarcodeItemList = new OrmCollection<>(packageBarcodeItemDao.queryByObject(this));
            }
            catch (SQLException exception)
            {
                exception.printStackTrace();
            }
        }

        if (packageBarcodeItemList == null)
        {
            packageBarcodeItemList = new OrmCollection<>();
        }

        return packageBarcodeItemList;
    }

    public void setPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> value)
    {
        packageBarcodeItemList = value;
    }

    public OrmCollection<OrmGiftCardItem> getGiftCardItemList()
    {
        // Same load-once pattern for gift card rows. A query failure is printed and leaves an
        // empty cached collection.
        if ((giftCardItemList == null) && (getId() != null))
        {
            try
            {
                DocumentItemDao giftCardItemDao = ProjectHelper.instance().getDao(OrmGiftCardItem.class);

                // noinspection unchecked
                giftCardItemList = new OrmCollection<>(giftCardItemDao.queryByObject(this));
            }
            catch (SQLException exception)
            {
                exception.printStackTrace();
            }
        }

        if (giftCardItemList == null)
        {
            giftCardItemList = new OrmCollection<>();
        }

        return giftCardItemList;
    }

    public void setGiftCardItemList(OrmCollection<OrmGiftCardItem> value)
    {
        giftCardItemList = value;
    }

    public OrmCollection<OrmBonusPointIncomeItem> getBonusPointIncomeItemList()
    {
        // Same load-once pattern for bonus point income rows.
        if ((bonusPointIncomeItemList == null) && (getId() != null))
        {
            try
            {
                DocumentItemDao bonusPointIncomeItemDao = ProjectHelper.instance().getDao(OrmBonusPointIncomeItem.class);

                // noinspection unchecked
                bonusPointIncomeItemList = new OrmCollection<>(bonusPointIncomeItemDao.queryByObject(this));
            }
            catch (SQLException exception)
            {
                exception.printStackTrace();
            }
        }

        if (bonusPointIncomeItemList == null)
        {
            bonusPointIncomeItemList = new OrmCollection<>();
        }

        return bonusPointIncomeItemList;
    }

    public void setBonusPointIncomeItemList(OrmCollection<OrmBonusPointIncomeItem> value)
    {
        bonusPointIncomeItemList = value;
    }

    public OrmCollection<OrmBonusPointOutcomeItem> getBonusPointOutcomeItemList()
    {
        // Same load-once pattern for bonus point outcome rows.
        if ((bonusPointOutcomeItemList == null) && (getId() != null))
        {
            try
            {
                DocumentItemDao bonusPointOutcomeItemDao = ProjectHelper.instance().getDao(OrmBonusPointOutcomeItem.class);

                // noinspection unchecked
                bonusPointOutcomeItemList = new OrmCollection<>(bonusPointOutcomeItemDao.queryByObject(this));
            }
            catch (SQLException exception)
            {
                exception.printStackTrace();
            }
        }

        if (bonusPointOutcomeItemList == null)
        {
            bonusPointOutcomeItemList = new OrmCollection<>();
        }

        return bonusPointOutcomeItemList;
    }

    public void setBonusPointOutcomeItemList(OrmCollection<OrmBonusPointOutcomeItem> value)
    {
        bonusPointOutcomeItemList = value;
    }

    /*****************************************************************
     * Наименования класса
     */

    @Override
    public String getCanonicalName()
    {
        // The display name is read from a string resource through the platform's Android context,
        // so its text follows the app's current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products);
    }

    @Override
    public String getCanonicalPluralName()
    {
        // Plural form of the same display name, from its own string resource.
        return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_plural);
    }

    /******************************************************************************************************************
     * Товары для возврата
     */

    @SuppressWarnings("WeakerAccess")
    @DatabaseTable(tableName = "refund_of_products.product_item", daoClass = RefundOfProductsProductItemDao.class) // Товары для возврата
    public static class OrmProductItem extends OrmDocumentItem
    {
        /**
         * A product row holds a product and its variant attributes, a VAT rate, price and
         * quantity. It also stores three derived money values: amount, VAT amount and amount with
         * VAT. updateProductItemAmount recalculates these from price and quantity. The names below
         * are its column names and change keys.
         */
        public final static String FIELD_PRODUCT                = "product";
        public final static String FIELD_FEATURE                = "feature";
        public final static String FIELD_UNIT                   = "unit";
        public final static String FIELD_SERIES                 = "series";
        public final static String FIELD_SERIAL_NUMBER          = "serial_number";
        public final static String FIELD_VAT_RATE               = "vat_rate";
        public final static String FIELD_PRICE                  = "price";
        public final static String FIELD_QUANTITY               = "quantity";
        public final static String FIELD_AMOUNT                 = "amount";
        public final static String FIELD_VAT_AMOUNT             = "vat_amount";
        public final static String FIELD_AMOUNT_WITH_VAT        = "amount_with_vat";

        /***********************************************************************************************
         * Аттрибуты и свойства
         */

        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct                      product;

        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
        private OrmProductFeature               feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
        private OrmProductUnit                  unit;

        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries                series;

        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
        private OrmSerialNumber                 serialNumber;

        /**
         * A null rate means the row carries no VAT. The VAT helpers below then return zero VAT and
         * the plain amount for it.
         */
        @DatabaseField(columnName = FIELD_VAT_RATE)
        private OrmVatRate                      vatRate;

        /**
         * Price, quantity and the money columns start at zero, so the arithmetic helpers never
         * meet null on a new row.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber               price = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal                      quantity = OrmDecimal.ZERO;

        /**
         * Amount, VAT amount and amount with VAT are stored columns, not computed when read. They
         * change only when their setters or updateProductItemAmount write them.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber               amount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_VAT_AMOUNT)
        private OrmCurrencyNumber               vatAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber               amountWithVat = OrmCurrencyNumber.ZERO;

        /***********************************************************************************************
         * Parcelable
         */

        public static final Creator<OrmProductItem> CREATOR = new Creator<OrmProductItem>() {
            // Parcelable factory for product rows, built through the Parcel constructor below.
            public OrmProductItem createFromParcel(Parcel source) {
                return new OrmProductItem(source);
            }
            public OrmProductItem[] newArray(int size) {
                return new OrmProductItem[size];
            }
        };

        /**
         * No-argument constructor needed by ORMLite to create product rows from query results.
         */
        public OrmProductItem()
        {
        }

        /**
         * Reads the row's fields after the parent state, in the same order as writeToParcel below.
         * The VAT rate is read as a Parcelable with its own class loader, like the catalog
         * references.
         */
        public OrmProductItem(Parcel source)
        {
            super(source);

            product = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(source, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(source, OrmProductSeries.class.getClassLoader());
            serialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());
            vatRate = ParcelableHelper.readParcelable(source, OrmVatRate.class.getClassLoader());
            price = ParcelableHelper.readCurrency(source);
            quantity = ParcelableHelper.readDecimal(source);
            amount = ParcelableHelper.readCurrency(source);
            vatAmount = ParcelableHelper.readCurrency(source);
            amountWithVat = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the parent state first, then the fields in the order the Parcel constructor
            // expects.
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, serialNumber, flags);
            ParcelableHelper.write(dest, vatRate, flags);
            ParcelableHelper.write(dest, price);
            ParcelableHelper.write(dest, quantity);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, vatAmount);
            ParcelableHelper.write(dest, amountWithVat);
        }

        /***********************************************************************************************
         * Вспомогательные статические методы и вычисляемые свойства
         */

        /**
         * Подсчитывает сумму товаров по цене без учета скидок
         * @param productItemList строки документа с товарами
         * @return сумма документа
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> productItemList)
        {
            // Adds up price × quantity over the rows, ignoring the stored amount column. A null or
            // empty list gives zero. Example: rows 10 × 2 and 5 × 3 give 35.
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if ((productItemList != null) && (!productItemList.isEmpty()))
            {
                for (OrmProductItem productItem : productItemList)
                {
                    amount = amount.add(fetchAmount(productItem));
                }
            }

            return amount;
        }

        /**
         * Подсчитывает сумму строки как произведение цены на количество, без учета скидок
         * @param productItem строка документа с товаром
         * @return сумма строки документа
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem productItem)
        {
            // Recalculates from price and quantity instead of returning the stored amount, so it
            // reflects unsaved edits to either field. Both must be non-null. Example: price 12.50
            // and quantity 4 give 50.00.
            return productItem.getPrice().multiply(productItem.getQuantity());
        }

        /**
         * Подсчитывает сумму НДС для списка товаров
         * @param productItemList строки документа с товарами
         * @param amountIncludeVat учитывать НДС при расчете суммы
         * @return сумма НДС документа
         */
        public static OrmCurrencyNumber fetchVatAmount(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            // Adds each row's VAT. Rows without a rate add zero, and a null or empty list gives
            // zero.
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

            if ((productItemList != null) && (!productItemList.isEmpty()))
            {
                for (OrmProductItem productItem : productItemList)
                {
                    vatAmount = vatAmount.add(fetchVatAmount(productItem, amountIncludeVat));
                }
            }

            return vatAmount;
        }

        /**
         * Подсчитывает сумму НДС для товара
         * @param productItem строка документа с товаром
         * @param amountIncludeVat учитывать НДС при расчете суммы
         * @return сумма НДС строки документа
         */
        public static OrmCurrencyNumber fetchVatAmount(OrmProductItem productItem, boolean amountIncludeVat)
        {
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

            OrmVatRate vatRate = productItem.getVatRate();

            // Rows without a rate skip the helper and report zero VAT.
            if (vatRate != null)
            {
                // The helper receives the price × quantity amount, along with the flag and rate
                // unchanged. How the flag affects the result is decided entirely inside
                // VatRateHelper.
                vatAmount =     VatRateHelper.calcVatAmount(fetchAmount(productItem), amountIncludeVat, vatRate);
            }

            return vatAmount;
        }

        /**
         * Подсчитывает сумму НДС в разрезе ставок НДС
         * @param productItemList строки документа с товарами
         * @param amountIncludeVat учитывать НДС при расчете суммы
         * @return сумма НДС по каждой ставке
         */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            // Groups VAT by rate in the order each rate is first seen, because a LinkedHashMap is
            // used. Rows without a rate are left out. The list itself must be non-null, since
            // there is no guard here. Example: rates A, B, A with row VAT of 10, 5 and 3 give {A:
            // 13, B: 5}.
            Map<OrmVatRate, OrmCurrencyNumber> vatAmountByRate = new LinkedHashMap<>();

            for(OrmProductItem productItem : productItemList)
            {
                OrmVatRate vatRate = productItem.getVatRate();

                if (vatRate != null)
                {
                    // The running total for the rate, or zero the first time the rate appears, is
                    // increased by this row's VAT and put back under the same key.
                    vatAmountByRate.put(vatRate, Utils.firstNonNull(vatAmountByRate.get(vatRate), OrmCurrencyNumber.ZERO).add(fetchVatAmount(productItem, amountIncludeVat)));
                }
            }

            return vatAmountByRate;
        }

        /**
         * Подсчитывает сумму строк документа с учетом/без учета НДС
         * @param productItemList строки документа с товарами
         * @param amountIncludeVat учитывать НДС при расчете суммы
         * @return сумма строк документа
         */
        public static OrmCurrencyNumber fetchAmountWithVat(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            // Adds up fetchAmountWithVat over the rows. A null or empty list gives zero.
            OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

            if ((productItemList != null) && (!productItemList.isEmpty()))
            {
                for (OrmProductItem productItem : productItemList)
                {
                    amountWithVat = amountWithVat.add(fetchAmountWithVat(productItem, amountIncludeVat));
                }
            }

            return amountWithVat;
        }

        /**
         * Подсчитывает сумму строки документа с учетом/без учета НДС
         * @param productItem строка документа с товаром
         * @param amountIncludeVat учитывать НДС при расчете суммы
         * @return сумма строки документа
         */
        public static OrmCurrencyNumber fetchAmountWithVat(OrmProductItem productItem, boolean amountIncludeVat)
        {
            // Starts from price × quantity. With no VAT rate, that plain amount is returned
            // unchanged.
            OrmCurrencyNumber amountWithVat = fetchAmount(productItem);

            OrmVatRate vatRate = productItem.getVatRate();

            if (vatRate != null)
            {
                // Only rows that have a rate go through VatRateHelper, with the same flag the
                // caller passed in.
                amountWithVat = VatRateHelper.calcAmountWithVat(amountWithVat, amountIncludeVat, vatRate);
            }

            return amountWithVat;
        }

        /**
         * Пересчитывает суммы, суммы НДС и суммы с НДС для строк документа
         * @param productItemList строки документа с товарами
         * @param amountIncludeVat учитывать НДС при расчете суммы
         */
        public static void updateProductItemAmount(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            // The list must be non-null. Each row is updated in place and fires its own change
            // notifications.
            for(OrmProductItem productItem : productItemList)
            {
                updateProductItemAmount(productItem, amountIncludeVat);
            }
        }

        /**
         * Пересчитывает сумму, сумму НДС и сумму с НДС для строки документа
         * @param productItem строка документа с товаром
         * @param amountIncludeVat учитывать НДС при расчете суммы
         */
        public static void updateProductItemAmount(OrmProductItem productItem, boolean amountIncludeVat)
        {
            // All three values are derived from price and quantity, not from each other, so the
            // order of these calls does not change the results. Each setter trims its value and
            // notifies listeners.
            productItem.setAmount(fetchAmount(productItem));
            productItem.setVatAmount(fetchVatAmount(productItem, amountIncludeVat));
            productItem.setAmountWithVat(fetchAmountWithVat(productItem, amountIncludeVat));
        }

        /**
         * Ищет последнюю измененную строку, подходящую под заданные параметры
         * @param productItemList список товаров документа
         * @param product товар
         * @param feature характеристика товара
         * @param unit единица измерения (не используется при поиске)
         * @param serialNumber серийный номер
         * @return найденное значение строки или null
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber)
        {
            // Holds the best match so far and its update time. Both stay null until some row
            // matches, and null is returned if none does.
            OrmProductItem  productItemResult   = null;
            DateTime        productItemUpdate   = null;

            if ((productItemList != null) && (!productItemList.isEmpty()))
            {
                // Iterates the collection's update map, which pairs each row with a DateTime,
                // instead of the rows themselves. This lets recency choose among several rows that
                // match.
                for (Map.Entry<OrmProductItem, DateTime> entry : productItemList.getUpdateMap().entrySet())
                {
                    OrmProductItem  productItem;
                    DateTime        dateTime;
                    boolean         productItemEquals;

                    productItem = entry.getKey();

                    // Null keys and rows without a product are skipped.
                    if (productItem != null)
                    {
                        dateTime    = entry.getValue();

                        if (productItem.getProduct() != null)
                        {
                            // Products are compared by hashCode. The search product must be
                            // non-null because its hashCode is taken for every candidate row.
                            productItemEquals   = product.hashCode() == productItem.getProduct().hashCode();

                            // Сравниваем аттрибуты товара
                            // -----------------------------

                            if (productItemEquals && ((feature != null) && (productItem.getFeature() != null)))
                            {
                                // The feature narrows the match only when both the search feature
                                // and the row's feature are set. If either is null, the row passes
                                // on product alone.
                                productItemEquals   = feature.hashCode() == productItem.getFeature().hashCode();
                            }

                            if (productItemEquals && product.isUseSerialNumbers())
                            {
                                // Serial numbers are checked only when the product uses them.
                                // Objects.hashCode gives 0 for null, so a null search serial
                                // matches a row with no serial number.
                                productItemEquals   = (Objects.hashCode(serialNumber) == Objects.hashCode(productItem.getSerialNumber()));
                            }

                            if (productItemEquals)
                            {
                                // isAfter is strict, so among matching rows with equal times the
                                // first one met in the map stays selected. Example: rows A at
                                // 10:00 and B at 11:00 both match, so B is returned. If the search
                                // feature differs from A's but B has no feature, only B matches.
                                if ((productItemUpdate == null) || (dateTime.isAfter(productItemUpdate)))
                                {
                                    productItemUpdate   = dateTime;
                                    productItemResult   = productItem;
                                }
                            }
                        }
                    }
                }
            }

            return productItemResult;
        }

        /**
         * Uses the same matching rules as findProductItem: the product's hashCode, the feature
         * only when both sides have one, and the serial number only for products that use serial
         * numbers. Instead of the most recently updated row, it returns every matching row in the
         * list's iteration order. The list and product must be non-null.
         */
        public static OrmCollection<OrmProductItem> findProductItemList(final OrmCollection<OrmProductItem> productItemList, final OrmProduct product, final OrmProductFeature feature, final OrmProductUnit unit, final OrmSerialNumber serialNumber)
        {
            OrmCollection<OrmProductItem> productItemResultList = new OrmCollection<>();

            for (OrmProductItem productItem : productItemList)
            {
                if (productItem.getProduct() != null)
                {
                    boolean productItemEquals   = product.hashCode() == productItem.getProduct().hashCode();

                    // Сравниваем аттрибуты товара
                    // -----------------------------

                    if (productItemEquals && ((feature != null) && (productItem.getFeature() != null)))
                    {
                        productItemEquals   = feature.hashCode() == productItem.getFeature().hashCode();
                    }

                    if (productItemEquals && product.isUseSerialNumbers())
                    {
                        productItemEquals   = (Objects.hashCode(serialNumber) == Objects.hashCode(productItem.getSerialNumber()));
                    }

                    if (productItemEquals)
                    {
                        productItemResultList.add(productItem);
                    }
                }
            }

            return productItemResultList;
        }


        @Override
        public String toString()
        {
            // Builds a comma-separated label: the product text first, then ", " followed by the
            // feature, the serial number and the article, each only when present.
            String result = StringHelper.toString(getProduct(), "");

            if (feature != null)
            {
                result += ", " + StringHelper.toString(feature);
            }

            if (serialNumber != null)
            {
                result += ", " + StringHelper.toString(serialNumber);
            }

            // An empty article string is skipped the same way as a missing one.
            if ((product != null) && (product.getArticle() != null) && (!product.getArticle().isEmpty()))
            {
                result += ", " + StringHelper.toString(product.getArticle());
            }

            return result;
        }

        /***********************************************************************************************
         * Свойства
         */

        public OrmProduct getProduct() { return product; }
        public void setProduct(OrmProduct value)
        {
            OrmProduct oldValue = this.product;
            this.product = value;

            notifyFieldChanged(FIELD_PRODUCT, oldValue, value);
        }

        public OrmProductFeature getFeature() { return feature; }
        public void setFeature(OrmProductFeature value)
        {
            OrmProductFeature   oldValue    = this.feature;
            this.feature = value;

            notifyFieldChanged(FIELD_FEATURE, oldValue, value);
        }

        public OrmProductUnit getUnit() { return unit; }
        public void setUnit(OrmProductUnit value)
        {
            OrmProductUnit   oldValue    = this.unit;
            this.unit = value;

            notifyFieldChanged(FIELD_UNIT, oldValue, value);
        }

        public OrmProductSeries getSeries() { return series; }
        public void setSeries(OrmProductSeries value)
        {
            OrmProductSeries   oldValue    = this.series;
            this.series = value;

            notifyFieldChanged(FIELD_SERIES, oldValue, value);
        }

        public OrmSerialNumber getSerialNumber() { return serialNumber; }
        public void setSerialNumber(OrmSerialNumber value)
        {
            OrmSerialNumber oldValue = this.serialNumber;
            this.serialNumber = value;

            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, value);
        }

        public OrmVatRate getVatRate() { return vatRate; }
        public void setVatRate(OrmVatRate value)
        {
            OrmVatRate oldValue = this.vatRate;
            this.vatRate = value;

            notifyFieldChanged(FIELD_VAT_RATE, oldValue, value);
        }

        public OrmCurrencyNumber getPrice() { return price; }
        /**
         * The money setters (price, amount, VAT amount, amount with VAT) call trim(), so each
         * needs a non-null value. The stored field gets the trimmed number.
         */
        public void setPrice(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.price;
            this.price = value.trim();

            notifyFieldChanged(FIELD_PRICE, oldValue, value);
        }

        public OrmDecimal getQuantity() { return quantity; }
        /**
         * Quantity is stored exactly as given, without the trim the money fields get.
         */
        public void setQuantity(OrmDecimal value)
        {
            OrmDecimal  oldValue = this.quantity;
            this.quantity = value;

            notifyFieldChanged(FIELD_QUANTITY, oldValue, value);
        }

        public OrmCurrencyNumber getAmount() { return amount; }
        public void setAmount(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = value.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
        }

        public OrmCurrencyNumber getVatAmount() { return vatAmount; }
        public void setVatAmount(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.vatAmount;
            this.vatAmount = value.trim();

            notifyFieldChanged(FIELD_VAT_AMOUNT, oldValue, value);
        }

        public OrmCurrencyNumber getAmountWithVat() { return amountWithVat; }
        public void setAmountWithVat(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.amountWithVat;
            this.amountWithVat = value.trim();

            notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, oldValue, value);
        }

        @Override
        public String getCanonicalName()
        {
            // Display name of a product row, from a string resource through the platform's
            // context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_product_item);
        }

        @Override
        public String getCanonicalPluralName()
        {
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_product_item_plural);
        }
    }

    /**************************************************************************************************************************
     * Отсканированные коды упаковок
     */

    @SuppressWarnings("WeakerAccess")
    @DatabaseTable(tableName = "refund_of_products.package_barcode_item", daoClass = RefundOfProductsPackageBarcodeItemDao.class) // Отсканированные коды упаковок
    public static class OrmPackageBarcodeItem extends OrmDocumentItem
    {
        /**
         * A package barcode row records one scanned package code. It holds the product attributes,
         * the raw barcode, its GTIN and serial parts, and two values stored through custom
         * persisters. Rows are tied to product rows through the inherited binding key that
         * buildBindingKeys sets.
         */
        public final static String FIELD_PRODUCT                = "product";
        public final static String FIELD_FEATURE                = "feature";
        public final static String FIELD_UNIT                   = "unit";
        public final static String FIELD_SERIES                 = "series";

        public final static String FIELD_BARCODE               = "barcode";

        public final static String FIELD_GTIN                   = "gtin";
        public final static String FIELD_SERIAL                 = "serial";

        public final static String FIELD_IMC_PARAMS             = "imc_params";
        public final static String FIELD_INFO_CHECK_RESULT      = "info_check_result";

        /*****************************************************************
         * Аттрибуты и свойства
         */

        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;

        /**
         * Unlike the product row, this table also indexes feature and unit.
         */
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductFeature feature;

        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductUnit unit;

        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;

        @DatabaseField(columnName = FIELD_BARCODE)
        private String barcode;

        @DatabaseField(columnName = FIELD_GTIN)
        private String gtin;
        @DatabaseField(columnName = FIELD_SERIAL)
        private String serial;

        /**
         * ImcParams and InfoCheckResult are stored through their persister classes, which convert
         * each object to and from a single column value.
         */
        @DatabaseField(columnName = FIELD_IMC_PARAMS, persisterClass = ImcParamsPersister.class)
        private ImcParams imcParams;

        @DatabaseField(columnName = FIELD_INFO_CHECK_RESULT, persisterClass = InfoCheckResultPersister.class)
        private InfoCheckResult infoCheckResult;

        /*****************************************************************
         * Parcelable
         */

        public static final Creator<OrmPackageBarcodeItem> CREATOR = new Creator<OrmPackageBarcodeItem>() {
            // Parcelable factory for package barcode rows, built through the Parcel constructor
            // below.
            public OrmPackageBarcodeItem createFromParcel(Parcel source) {
                return new OrmPackageBarcodeItem(source);
            }
            public OrmPackageBarcodeItem[] newArray(int size) {
                return new OrmPackageBarcodeItem[size];
            }
        };

        /**
         * No-argument constructor needed by ORMLite to create package barcode rows.
         */
        public OrmPackageBarcodeItem()
        {
        }

        /**
         * Reads fields after the parent state in the same order as writeToParcel. The two
         * persister-backed values are read as Parcelables with their own class loaders.
         */
        public OrmPackageBarcodeItem(Parcel source)
        {
            super(source);

            product = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(source, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(source, OrmProductSeries.class.getClassLoader());
            barcode = ParcelableHelper.readString(source);
            gtin = ParcelableHelper.readString(source);
            serial = ParcelableHelper.readString(source);
            imcParams = ParcelableHelper.readParcelable(source, ImcParams.class.getClassLoader());
            infoCheckResult = ParcelableHelper.readParcelable(source, InfoCheckResult.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the parent state, then the fields in the order the Parcel constructor
            // expects.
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

        /*****************************************************************
         * Вспомогательные статические методы и вычисляемые свойства
         */

        public static void buildBindingKeys(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmCollection<OrmProductItem> productItemList)
        {
            // Does nothing unless both lists are non-empty. Package rows are grouped under a key
            // made by joining the string ids of product, feature and series, with an empty string
            // for each one that is missing. Each product row for a marking product then binds up
            // to its quantity of codes from its own key's group. Example: a row with quantity 3
            // and five codes under its key binds the first three of them.
            if ( ((packageBarcodeItemList != null) && (!packageBarcodeItemList.isEmpty())) && ((productItemList != null) && (!productItemList.isEmpty())) )
            {
                // Строим индекс, для сопоставления ключей привязки кодов маркировки и строк документа по товарам
                // ----------------------------------------------------------------------------------------------

                TriFunction<OrmProduct, OrmProductFeature, OrmProductSeries, String> productIndexKeySelector = (product, feature, series) ->
                    OrmHelper.extractStringId(product, "") +
                    OrmHelper.extractStringId(feature, "") +
                    OrmHelper.extractStringId(series, "")
                ;

                // A multimap from composite key to package rows. A null package row is filed under
                // the empty key.
                ArrayListMultimap<String, OrmPackageBarcodeItem> packageBarcodeIndex;

                packageBarcodeIndex = Utils.indexMutable(packageBarcodeItemList, packageBarcodeItem ->
                    (packageBarcodeItem != null ?  productIndexKeySelector.apply(packageBarcodeItem.getProduct(), packageBarcodeItem.getFeature(), packageBarcodeItem.getSeries()) : "")
                );

                // Ищем товар с маркировкой, в полученном индексе, в соответствии с параметром,
                // и устанавливаем ключ привязки
                // -------------------------------------------------------------------------------------

                String              productIndexKey;
                OrmProduct          product;

                for(OrmProductItem productItem : productItemList)
                {
                    product = productItem.getProduct();

                    // Only products flagged as marking take codes. Rows of other products, and
                    // rows without a product, are skipped.
                    if ((product != null) && (product.isMarking()))
                    {
                        // The product row's key is built with the same selector as the package
                        // rows' keys. A product row and a package row whose series ids differ
                        // therefore get different keys.
                        productIndexKey = productIndexKeySelector.apply(product, productItem.getFeature(), productItem.getSeries());

                        // Multimap get returns an empty list, not null, for a key with no codes,
                        // so the isEmpty check is enough.
                        List<OrmPackageBarcodeItem> packageBarcodeItemNestedList = packageBarcodeIndex.get(productIndexKey);

                        if (!packageBarcodeItemNestedList.isEmpty())
                        {
                            // Binds no more codes than the row's quantity as an int, and no more
                            // than are available. Example: quantity 4 with 2 codes gives count 2,
                            // and quantity 0 gives 0, which binds nothing.
                            int count = Math.min(productItem.getQuantity().intValue(), packageBarcodeItemNestedList.size());

                            if (count > 0)
                            {
                                // Устанавливаем ключи привязки
                                // ----------------------------------------------------------------------

                                for(int i = 0; i < count; i++)
                                {
                                    OrmPackageBarcodeItem packageBarcodeItem = packageBarcodeItemNestedList.get(i);

                                    // Stores this product row as the package row's binding key.
                                    // findPackageBarcodeItemList later compares the key with the
                                    // product row's extracted id.
                                    packageBarcodeItem.setBindingKey(productItem);
                                }

                                // Убираем привязанные коды из индекса, чтобы они не достались следующим строкам
                                Iterables.removeIf(packageBarcodeItemNestedList, packageBarcode -> (packageBarcodeItemNestedList.indexOf(packageBarcode) < count));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Возвращает признак того, что строка productItem размечена полным набором кодов маркировки в packageBarcodeItemList или нет
         * @param packageBarcodeItemList коллекция строк документа для сохранения кодов маркировки упаковок товара
         * @param productItem строка документа с товаром
         * @return признак наличия полного набора кодов маркировки
         */
        public static boolean isAllPackageBarcodeItemListed(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem)
        {
            // True when the number of bound package rows is at least the row quantity. Example:
            // quantity 3 with 3 bound codes gives true, and with 2 gives false. Quantity 0 gives
            // true even with none bound.
            return productItem.getQuantity().compareTo(OrmDecimal.valueOf(findPackageBarcodeItemList(packageBarcodeItemList, productItem).size())) <= 0;
        }

        /**
         * Ищет в packageBarcodeItemList все строки, привязанные к указанной строке productItem документа
         * @param packageBarcodeItemList коллекция строк документа для сохранения кодов маркировки упаковок товара
         * @param productItem строка документа с товаром
         * @return найденные в packageBarcodeItemList строки документа для сохранения кодов маркировки упаковок товара
         */
        public static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem)
        {
            // Keeps the package rows whose binding key equals the product row's extracted id, in
            // packageBarcodeItemList order. The list must be non-null here.
            return new OrmCollection<>(
                Collections2.filter(packageBarcodeItemList, input -> OrmHelper.extractId(productItem).equals(input.getBindingKey()))
            );
        }

        /**
         * Ищет в packageBarcodeItemList все строки, привязанные к указанной строке productItem документа и удаляет их из packageBarcodeItemList
         * @param packageBarcodeItemList коллекция строк документа для сохранения кодов маркировки упаковок товара
         * @param productItem строка документа с товаром
         * @return найденные и удаленные строки из packageBarcodeItemList
         */
        public static OrmCollection<OrmPackageBarcodeItem> removePackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem)
        {
            // A null or empty list returns a new empty collection and removes nothing.
            if ((packageBarcodeItemList != null) && (!packageBarcodeItemList.isEmpty()))
            {
                OrmCollection<OrmPackageBarcodeItem>  itemList;

                itemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);

                if (!itemList.isEmpty())
                {
                    // removeAll changes the caller's collection in place. It drops every element
                    // equal to one of the bound rows that were found.
                    packageBarcodeItemList.removeAll(itemList);
                }

                return itemList;
            }
            else
            {
                return new OrmCollection<>();
            }
        }

        /**
         * Ищет в packageBarcodeItemList строку, привязанную к указанной строке productItem документа по порядковому номеру
         * @param packageBarcodeItemList коллекция строк документа для сохранения кодов маркировки упаковок товара
         * @param productItem строка документа с товаром
         * @param index порядковый номер строки
         * @return найденная в packageBarcodeItemList строка документа для сохранения кода маркировки упаковки товара
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem, int index)
        {
            // index is zero-based among the bound rows in list order. Example: with three bound
            // rows, index 2 returns the third and index 3 returns null. A null or empty list also
            // returns null.
            if ((packageBarcodeItemList != null) && (!packageBarcodeItemList.isEmpty()))
            {
                OrmCollection<OrmPackageBarcodeItem>  itemList;

                itemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);

                if (itemList.size() > index)
                {
                    return itemList.get(index);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        /**
         * Ищет первую строку с совпадающими GTIN и серийным номером кода маркировки
         * @param packageBarcodeItemList строки документа с кодами маркировки упаковок товара
         * @param markingCode код маркировки
         * @return найденное значение строки или null
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, MarkingCode markingCode)
        {
            // Returns null for a null marking code, or for a null or empty list.
            if ((packageBarcodeItemList != null) && (!packageBarcodeItemList.isEmpty()))
            {
                if (markingCode == null)
                {
                    return null;
                }

                if (packageBarcodeItemList != null)
                {
                    for (OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItemList)
                    {
                        // GTIN and serial must both be equal. Guava's Objects.equal treats two
                        // nulls as equal, so a row with neither set matches a code with neither
                        // set. The first match in list order is returned.
                        if ((Objects.equal(packageBarcodeItem.getGtin(), markingCode.getGtin())) && (Objects.equal(packageBarcodeItem.getSerial(), markingCode.getSerial())))
                        {
                            return packageBarcodeItem;
                        }
                    }
                }

                return null;
            }
            else
            {
                return null;
            }
        }

        /*****************************************************************
         * Свойства
         */

        public OrmProduct getProduct() { return product; }
        public void setProduct(OrmProduct value)
        {
            OrmProduct oldValue = this.product;
            this.product = value;

            notifyFieldChanged(FIELD_PRODUCT, oldValue, value);
        }

        public OrmProductFeature getFeature() { return feature; }
        public void setFeature(OrmProductFeature value)
        {
            OrmProductFeature   oldValue    = this.feature;
            this.feature = value;

            notifyFieldChanged(FIELD_FEATURE, oldValue, value);
        }

        public OrmProductUnit getUnit() { return unit; }
        public void setUnit(OrmProductUnit value)
        {
            OrmProductUnit   oldValue    = this.unit;
            this.unit = value;

            notifyFieldChanged(FIELD_UNIT, oldValue, value);
        }

        public OrmProductSeries getSeries() { return series; }
        public void setSeries(OrmProductSeries value)
        {
            OrmProductSeries   oldValue    = this.series;
            this.series = value;

            notifyFieldChanged(FIELD_SERIES, oldValue, value);
        }

        public String getBarcode() { return barcode; }
        public void setBarcode(String value)
        {
            String  oldValue    = this.barcode;
            this.barcode = value;

            notifyFieldChanged(FIELD_BARCODE, oldValue, value);
        }

        /**
         * GTIN and serial are kept apart from the raw barcode, and findPackageBarcodeItem matches
         * on these two alone. Each is set on its own, independently of barcode.
         */
        public String getGtin() { return gtin; }
        public void setGtin(String value)
        {
            String oldValue = this.gtin;
            this.gtin = value;

            notifyFieldChanged(FIELD_GTIN, oldValue, value);
        }

        public String getSerial() { return serial; }
        public void setSerial(String value)
        {
            String  oldValue = this.serial;
            this.serial = value;

            notifyFieldChanged(FIELD_SERIAL, oldValue, value);
        }

        public ImcParams getImcParams() { return imcParams; }
        public void setImcParams(ImcParams value)
        {
            ImcParams oldValue = this.imcParams;
            this.imcParams = value;

            notifyFieldChanged(FIELD_IMC_PARAMS, oldValue, value);
        }

        public InfoCheckResult getInfoCheckResult() { return infoCheckResult; }
        public void setInfoCheckResult(InfoCheckResult value)
        {
            InfoCheckResult oldValue = this.infoCheckResult;
            this.infoCheckResult = value;

            notifyFieldChanged(FIELD_INFO_CHECK_RESULT, oldValue, value);
        }

        @Override
        public String getCanonicalName()
        {
            // Display name of a package barcode row, from its string resource.
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_package_barcode_item);
        }

        @Override
        public String getCanonicalPluralName()
        {
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_package_barcode_item_plural);
        }
    }

    /**************************************************************************************************************************
     * Подарочные карты для возврата
     */

    @SuppressWarnings("WeakerAccess")
    @DatabaseTable(tableName = "refund_of_products.gift_card_item", daoClass = RefundOfProductsGiftCardItemDao.class) // Подарочные карты для возврата
    public static class OrmGiftCardItem extends OrmDocumentItem
    {
        /**
         * A gift card row links to a document and to an order through name-plus-UUID pairs, like
         * the parent's base link. It also holds the card's serial number, its amount and a
         * reserved amount. The names below are its columns and change keys.
         */
        public final static String FIELD_DOCUMENT_TYPE          = "document_type";
        public final static String FIELD_DOCUMENT_ID            = "document_id";

        public final static String FIELD_ORDER_TYPE             = "order_type";
        public final static String FIELD_ORDER_ID               = "order_id";

        public final static String FIELD_GIFT_CARD_SERIAL_NUMBER    = "gift_card_serial_number";

        public final static String FIELD_GIFT_CARD_AMOUNT           = "gift_card_amount";
        public final static String FIELD_GIFT_CARD_AMOUNT_RESERVE   = "gift_card_amount_reserve";

        /***********************************************************************************************
         * Аттрибуты и свойства
         */

        @DatabaseField(columnName = FIELD_DOCUMENT_TYPE, index = true)
        private String  documentType;

        @DatabaseField(columnName = FIELD_DOCUMENT_ID, dataType = DataType.UUID, index = true)
        private UUID    documentId;

        /**
         * Cached target of the document link. It is not a column, so after a database load it
         * stays null until getDocument fills it. Its type is OrmObject, so the link is not
         * restricted to documents.
         */
        private OrmObject document;

        @DatabaseField(columnName = FIELD_ORDER_TYPE, index = true)
        private String  orderType;

        @DatabaseField(columnName = FIELD_ORDER_ID, dataType = DataType.UUID, index = true)
        private UUID    orderId;

        /**
         * Cached target of the order link, filled by getOrder, setOrder(T) or the Parcel
         * constructor. Its type is OrmDocument.
         */
        private OrmDocument order;

        @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmSerialNumber giftCardSerialNumber;

        /**
         * Both amounts start at zero and are trimmed by their setters. The two fetch helpers below
         * add them up after converting each one to a currency.
         */
        @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT)
        private OrmCurrencyNumber giftCardAmount = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT_RESERVE)
        private OrmCurrencyNumber giftCardAmountReserve = OrmCurrencyNumber.ZERO;

        /*****************************************************************
         * Parcelable
         */

        public static final Parcelable.Creator<OrmGiftCardItem> CREATOR = new Parcelable.Creator<OrmGiftCardItem>() {
            public OrmGiftCardItem createFromParcel(Parcel source) {
                return new OrmGiftCardItem(source);
            }
            public OrmGiftCardItem[] newArray(int size) {
                return new OrmGiftCardItem[size];
            }
        };

        public OrmGiftCardItem()
        {
        }

        /**
         * Reads each link's type and id before its embedded object, using the type to pick a class
         * loader, then reads the serial number and the two amounts. This order has to match
         * writeToParcel.
         */
        public OrmGiftCardItem(Parcel source)
        {
            super(source);

            ClassLoader documentClassLoader = null;
            ClassLoader orderClassLoader = null;

            documentType = ParcelableHelper.readString(source);
            documentId = ParcelableHelper.readUuid(source);

            Class<?> documentClass = null;

            if (documentType != null)
            {
                documentClass = ProjectHelper.instance().parseModelName(documentType);

                if (documentClass != null)
                {
                    documentClassLoader = documentClass.getClassLoader();
                }
            }

            document = ParcelableHelper.readParcelable(source, documentClassLoader);

            orderType = ParcelableHelper.readString(source);
            orderId = ParcelableHelper.readUuid(source);

            if (orderType != null)
            {
                // Same class-loader lookup as for the document link, applied to the order type.
                Class<?> orderClass = ProjectHelper.instance().parseModelName(orderType);

                if (orderClass != null)
                {
                    orderClassLoader = orderClass.getClassLoader();
                }
            }

            order = ParcelableHelper.readParcelable(source, orderClassLoader);

            giftCardSerialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());

            giftCardAmount = ParcelableHelper.readCurrency(source);
            giftCardAmountReserve = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the parent state, then each link as type, id and object, then the serial
            // number and amounts, in the order the Parcel constructor reads them.
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, documentType);
            ParcelableHelper.write(dest, documentId);
            ParcelableHelper.write(dest, document, flags);

            ParcelableHelper.write(dest, orderType);
            ParcelableHelper.write(dest, orderId);
            ParcelableHelper.write(dest, order, flags);

            ParcelableHelper.write(dest, giftCardSerialNumber, flags);

            ParcelableHelper.write(dest, giftCardAmount);
            ParcelableHelper.write(dest, giftCardAmountReserve);
        }

        /***********************************************************************************************
         * Вспомогательные статические методы и вычисляемые свойства
         */

        /**
         * Рассчитывает полную сумму подарочных карт в указанной валюте
         * @param giftCardItemList строки документа с подарочными картами
         * @param currencyRateDate дата для определения курса валюты
         * @param currency валюта результата
         * @return полная сумма подарочных карт
         */
        public static OrmCurrencyNumber fetchGiftCardAmount(List<OrmGiftCardItem> giftCardItemList, DateTime currencyRateDate, OrmCurrency currency)
        {
            // Converts each row's gift card amount into the requested currency and adds them up. A
            // null or empty list returns zero without touching the database.
            OrmCurrencyNumber totalAmount = OrmCurrencyNumber.ZERO;

            if ((giftCardItemList == null) || (giftCardItemList.isEmpty()))
            {
                return totalAmount;
            }

            try
            {
                // Loads the predefined default currency. It is passed to convertCurrencyRate for
                // every row, together with the target currency.
                OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");

                List<OrmCurrency> currencyList = new ArrayList<>();

                // The rate lookup is asked for both the target and the default currency. Null
                // entries are removed first, so a missing target or default currency is not passed
                // to the lookup.
                currencyList.add(currency);
                currencyList.add(defaultCurrency);

                Iterables.removeIf(currencyList, Predicates.isNull());

                CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);

                // The rate map is built once for currencyRateDate and reused for every row.
                Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(currencyRateDate, currencyList);

                for(OrmGiftCardItem giftCardItem : giftCardItemList)
                {
                    totalAmount = totalAmount.add(currencyRateDao.convertCurrencyRate(giftCardItem.getGiftCardAmount(), currencyRateMap, defaultCurrency, currency));
                }
            }
            catch (SQLException exception)
            {
                // On SQLException the trace is printed and whatever was added up before the
                // failure is returned. That is zero when the failure happens before the loop.
                exception.printStackTrace();
            }

            return totalAmount;
        }

        /**
         * Рассчитывает сумму резерва под заказ для подарочных карт в указанной валюте
         * @param giftCardItemList строки документа с подарочными картами
         * @param currencyRateDate дата для определения курса валюты
         * @param currency валюта результата
         * @return сумма резерва под заказ для подарочных карт
         */
        public static OrmCurrencyNumber fetchGiftCardAmountReserve(List<OrmGiftCardItem> giftCardItemList, DateTime currencyRateDate, OrmCurrency currency)
        {
            // Same conversion and accumulation as fetchGiftCardAmount, applied to each row's
            // reserved amount instead of its full amount.
            OrmCurrencyNumber totalAmount = OrmCurrencyNumber.ZERO;

            if ((giftCardItemList == null) || (giftCardItemList.isEmpty()))
            {
                return totalAmount;
            }

            try
            {
                OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");

                List<OrmCurrency> currencyList = new ArrayList<>();

                currencyList.add(currency);
                currencyList.add(defaultCurrency);

                Iterables.removeIf(currencyList, Predicates.isNull());

                CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);

                Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(currencyRateDate, currencyList);

                for(OrmGiftCardItem giftCardItem : giftCardItemList)
                {
                    totalAmount = totalAmount.add(currencyRateDao.convertCurrencyRate(giftCardItem.getGiftCardAmountReserve(), currencyRateMap, defaultCurrency, currency));
                }
            }
            catch (SQLException exception)
            {
                // Failures are handled as in fetchGiftCardAmount: the trace is printed and the
                // partial sum is returned.
                exception.printStackTrace();
            }

            return totalAmount;
        }

        /*****************************************************************
         * Свойства
         */

        public String getDocumentType() { return documentType; }

        public UUID getDocumentId() { return documentId; }

        /**
         * Lazily loads the linked object through the DAO of the class named by documentType, and
         * caches it on success. A SQLException from the query reaches the caller. A missing row
         * leaves the cache null, so the next call queries again.
         */
        public <T extends OrmObject> T getDocument() throws SQLException
        {
            if ((document == null) && (documentType != null) && (documentId != null))
            {
                Class<?> documentClass = ProjectHelper.instance().parseModelName(documentType);

                if (documentClass != null)
                {
                    // noinspection unchecked
                    Dao<T, UUID> documentDao = (Dao<T, UUID>) ProjectHelper.instance().getDao(documentClass);

                    if (documentDao != null)
                    {
                        document = documentDao.queryForId(documentId);
                    }
                }
            }

            // noinspection unchecked
            return (T) document;
        }

        /**
         * Links a loaded object. The cache is set, and the type and id columns are derived from
         * its simple class name and id. Null clears all three.
         */
        public <T extends OrmObject> void setDocument(T value)
        {
            UUID    oldDocumentId   = documentId;
            String  oldDocumentType = documentType;

            this.document = value;

            if (value != null)
            {
                documentType = value.getClass().getSimpleName();
                documentId   = value.getId();
            }
            else
            {
                documentType = null;
                documentId   = null;
            }

            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, documentId);
        }

        /**
         * Stores a raw type and id and drops the cached object, so getDocument reloads according
         * to the new values.
         */
        public void setDocument(String documentType, UUID documentId)
        {
            UUID    oldDocumentId   = this.documentId;
            String  oldDocumentType = this.documentType;

            this.document     = null;

            this.documentType = documentType;
            this.documentId   = documentId;

            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, documentId);
        }

        public String getOrderType() { return orderType; }

        public UUID getOrderId() { return orderId; }

        /**
         * Same lazy load as getDocument, driven by orderType and orderId. The result is cast to
         * whatever document type T the caller expects.
         */
        public <T extends OrmDocument> T getOrder() throws SQLException
        {
            if ((order == null) && (orderType != null) && (orderId != null))
            {
                Class<?> orderClass = ProjectHelper.instance().parseModelName(orderType);

                if (orderClass != null)
                {
                    // noinspection unchecked
                    Dao<T, UUID> orderDao = (Dao<T, UUID>) ProjectHelper.instance().getDao(orderClass);

                    if (orderDao != null)
                    {
                        order = orderDao.queryForId(orderId);
                    }
                }
            }

            // noinspection unchecked
            return (T) order;
        }

        /**
         * Links a loaded order and derives orderType and orderId from it. Null clears the link.
         */
        public <T extends OrmDocument> void setOrder(T value)
        {
            UUID    oldOrderId   = orderId;
            String  oldOrderType = orderType;

            this.order = value;

            if (value != null)
            {
                orderType = value.getClass().getSimpleName();
                orderId   = value.getId();
            }
            else
            {
                orderType = null;
                orderId   = null;
            }

            notifyFieldChanged(FIELD_ORDER_TYPE, oldOrderType, orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldOrderId, orderId);
        }

        /**
         * Stores a raw order link and drops the cached order so that getOrder reloads it.
         */
        public void setOrder(String orderType, UUID orderId)
        {
            UUID    oldOrderId   = this.orderId;
            String  oldOrderType = this.orderType;

            this.order = null;

            this.orderType    = orderType;
            this.orderId      = orderId;

            notifyFieldChanged(FIELD_ORDER_TYPE, oldOrderType, orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldOrderId, orderId);
        }

        public OrmSerialNumber getGiftCardSerialNumber() { return giftCardSerialNumber; }
        public void setGiftCardSerialNumber(OrmSerialNumber value)
        {
            OrmSerialNumber oldValue = this.giftCardSerialNumber;
            this.giftCardSerialNumber = value;

            notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, value);
        }

        public OrmCurrencyNumber getGiftCardAmount() { return giftCardAmount; }
        public void setGiftCardAmount(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.giftCardAmount;
            // The value must be non-null because trim() is called on it. The reserve setter below
            // works the same way.
            this.giftCardAmount = value.trim();

            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT, oldValue, value);
        }

        public OrmCurrencyNumber getGiftCardAmountReserve() { return giftCardAmountReserve; }
        public void setGiftCardAmountReserve(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.giftCardAmountReserve;
            this.giftCardAmountReserve = value.trim();

            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT_RESERVE, oldValue, value);
        }

        @Override
        public String getCanonicalName()
        {
            // Display name of a gift card row, from its string resource.
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_gift_card_item);
        }

        @Override
        public String getCanonicalPluralName()
        {
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_gift_card_item_plural);
        }
    }

    /**************************************************************************************************************************
     * Бонусные баллы для начисления
     */

    @SuppressWarnings("WeakerAccess")
    @DatabaseTable(tableName = "refund_of_products.bonus_point_income_item", daoClass = RefundOfProductsBonusPointIncomeDao.class) // Бонусные баллы для начисления
    public static class OrmBonusPointIncomeItem extends OrmDocumentItem
    {
        /**
         * A bonus point income row holds a loyalty program, a validity window and a point amount.
         * The names below are its columns and change keys.
         */
        public final static String FIELD_LOYALTY_PROGRAM    = "loyalty_program";
        public final static String FIELD_STARTED_AT         = "started_at";
        public final static String FIELD_EXPIRED_AT         = "expired_at";
        public final static String FIELD_AMOUNT             = "amount";

        /*****************************************************************
         * Аттрибуты и свойства
         */

        @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyProgram loyaltyProgram;

        /**
         * The start and end of the validity window are stored exactly as given and parcelled as
         * dates.
         */
        @DatabaseField(columnName = FIELD_STARTED_AT)
        private DateTime startedAt;

        @DatabaseField(columnName = FIELD_EXPIRED_AT)
        private DateTime expiredAt;

        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /*****************************************************************
         * Parcelable
         */

        public static final Parcelable.Creator<OrmBonusPointIncomeItem> CREATOR = new Parcelable.Creator<OrmBonusPointIncomeItem>() {
            public OrmBonusPointIncomeItem createFromParcel(Parcel source) {
                return new OrmBonusPointIncomeItem(source);
            }
            public OrmBonusPointIncomeItem[] newArray(int size) {
                return new OrmBonusPointIncomeItem[size];
            }
        };

        public OrmBonusPointIncomeItem()
        {
        }

        /**
         * Reads the loyalty program, the two dates and the amount in the same order writeToParcel
         * writes them.
         */
        public OrmBonusPointIncomeItem(Parcel source)
        {
            super(source);

            loyaltyProgram = ParcelableHelper.readParcelable(source, OrmLoyaltyProgram.class.getClassLoader());

            startedAt = ParcelableHelper.readDate(source);
            expiredAt = ParcelableHelper.readDate(source);

            amount = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the parent state first, then the fields in the order the Parcel constructor
            // reads them.
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, loyaltyProgram, flags);

            ParcelableHelper.write(dest, startedAt);
            ParcelableHelper.write(dest, expiredAt);

            ParcelableHelper.write(dest, amount);
        }

        /*****************************************************************
         * Вспомогательные статические методы и вычисляемые свойства
         */

        public static OrmCurrencyNumber fetchAmount(Collection<OrmBonusPointIncomeItem> bonusPointList)
        {
            // Adds up the stored amount of each row. A null or empty collection gives zero.
            // Example: rows of 100 and 50 points give 150.
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if ((bonusPointList != null) && (!bonusPointList.isEmpty()))
            {
                for (OrmBonusPointIncomeItem bonusPointItem : bonusPointList)
                {
                    amount = amount.add(bonusPointItem.getAmount());
                }
            }

            return amount;
        }

        /*****************************************************************
         * Свойства
         */

        public OrmLoyaltyProgram getLoyaltyProgram() { return loyaltyProgram; }
        public void setLoyaltyProgram(OrmLoyaltyProgram value)
        {
            OrmLoyaltyProgram oldValue = this.loyaltyProgram;
            this.loyaltyProgram = value;

            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, value);
        }

        public DateTime getStartedAt() { return startedAt; }
        public void setStartedAt(DateTime value)
        {
            DateTime oldValue = this.startedAt;
            this.startedAt = value;

            notifyFieldChanged(FIELD_STARTED_AT, oldValue, value);
        }

        public DateTime getExpiredAt() { return expiredAt; }
        public void setExpiredAt(DateTime value)
        {
            DateTime oldValue = this.expiredAt;
            this.expiredAt = value;

            notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, value);
        }

        public OrmCurrencyNumber getAmount() { return amount; }
        public void setAmount(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.amount;
            // The value must be non-null because trim() is called on it before it is stored.
            this.amount = value.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
        }

        @Override
        public String getCanonicalName()
        {
            // Display name of a bonus point income row, from its string resource.
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_bonus_point_income_item);
        }

        @Override
        public String getCanonicalPluralName()
        {
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_bonus_point_income_item_plural);
        }
    }

    /**************************************************************************************************************************
     * Бонусные баллы для списания
     */

    @DatabaseTable(tableName = "refund_of_products.bonus_point_outcome_item", daoClass = RefundOfProductsBonusPointOutcomeDao.class) // Бонусные баллы для списания
    public static class OrmBonusPointOutcomeItem extends OrmDocumentItem
    {
        /**
         * A bonus point outcome row holds a loyalty program, the time the points were paid and the
         * amount. The names below are its columns and change keys.
         */
        public final static String FIELD_LOYALTY_PROGRAM    = "loyalty_program";
        public final static String FIELD_PAID_AT            = "paid_at";
        public final static String FIELD_AMOUNT             = "amount";

        /*****************************************************************
         * Аттрибуты и свойства
         */

        @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmLoyaltyProgram loyaltyProgram;

        /**
         * The time the points were paid, stored as given and parcelled with readDate and write.
         */
        @DatabaseField(columnName = FIELD_PAID_AT)
        private DateTime paidAt;

        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        /*****************************************************************
         * Parcelable
         */

        public static final Parcelable.Creator<OrmBonusPointOutcomeItem> CREATOR = new Parcelable.Creator<OrmBonusPointOutcomeItem>() {
            public OrmBonusPointOutcomeItem createFromParcel(Parcel source) {
                return new OrmBonusPointOutcomeItem(source);
            }
            public OrmBonusPointOutcomeItem[] newArray(int size) {
                return new OrmBonusPointOutcomeItem[size];
            }
        };

        public OrmBonusPointOutcomeItem()
        {
        }

        /**
         * Reads the loyalty program, the payment time and the amount in the same order
         * writeToParcel writes them.
         */
        public OrmBonusPointOutcomeItem(Parcel source)
        {
            super(source);

            loyaltyProgram = ParcelableHelper.readParcelable(source, OrmLoyaltyProgram.class.getClassLoader());

            paidAt = ParcelableHelper.readDate(source);

            amount = ParcelableHelper.readCurrency(source);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the parent state first, then the fields in the order the Parcel constructor
            // reads them.
            super.writeToParcel(dest, flags);

            ParcelableHelper.write(dest, loyaltyProgram, flags);

            ParcelableHelper.write(dest, paidAt);

            ParcelableHelper.write(dest, amount);
        }

        /*****************************************************************
         * Вспомогательные статические методы и вычисляемые свойства
         */

        public static OrmCurrencyNumber fetchAmount(Collection<OrmBonusPointOutcomeItem> bonusPointList)
        {
            // Adds up the stored amount of each row. A null or empty collection gives zero.
            // Example: rows of 30 and 20 points give 50.
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

            if ((bonusPointList != null) && (!bonusPointList.isEmpty()))
            {
                for (OrmBonusPointOutcomeItem bonusPointItem : bonusPointList)
                {
                    amount = amount.add(bonusPointItem.getAmount());
                }
            }

            return amount;
        }

        /*****************************************************************
         * Свойства
         */

        public OrmLoyaltyProgram getLoyaltyProgram() { return loyaltyProgram; }
        public void setLoyaltyProgram(OrmLoyaltyProgram value)
        {
            OrmLoyaltyProgram oldValue = this.loyaltyProgram;
            this.loyaltyProgram = value;

            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, value);
        }

        public DateTime getPaidAt() { return paidAt; }
        public void setPaidAt(DateTime value)
        {
            DateTime oldValue = this.paidAt;
            this.paidAt = value;

            notifyFieldChanged(FIELD_PAID_AT, oldValue, value);
        }

        public OrmCurrencyNumber getAmount() { return amount; }
        public void setAmount(OrmCurrencyNumber value)
        {
            OrmCurrencyNumber oldValue = this.amount;
            // The value must be non-null because trim() is called on it. The field keeps the
            // trimmed amount.
            this.amount = value.trim();

            notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
        }

        @Override
        public String getCanonicalName()
        {
            // Display name of a bonus point outcome row, from its string resource.
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_bonus_point_outcome_item);
        }

        @Override
        public String getCanonicalPluralName()
        {
            // Plural display name of a bonus point outcome row, from its own string resource.
            return ElderenPlatform.instance().getContext().getString(R.string.document_refund_of_products_bonus_point_outcome_item_plural);
        }
    }

}

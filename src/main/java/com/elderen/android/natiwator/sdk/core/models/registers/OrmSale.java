/*
 * Defines an accumulation-register record stored in table "sale", one per sold line. Its
 * dimensions are organization, warehouse, partner, currency, product, product feature and a link
 * to a source document. Its resources are quantity, price and four amount values. The source
 * document is held as two plain columns, a type name and a UUID, rather than a foreign key; an
 * unpersisted cached document object sits beside them and is loaded on demand through the DAO of
 * the named model class. Every setter passes old and new values to notifyFieldChanged; the
 * currency-amount setters store the trimmed value. Parcel reading and writing must stay in the
 * same field order.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SaleDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Declares the five document classes listed as owners of these register records.
 */
@ModelConfig(
        owners = {OrmCheck.class, OrmCustomerOrder.class, OrmSalesReport.class, OrmSaleOfProducts.class, OrmRefundOfProducts.class}
)
@DatabaseTable(daoClass = SaleDao.class, tableName = "sale")
public class OrmSale extends OrmAccumulationRegister {

    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_WITHOUT_DISCOUNT = "amount_without_discount";
    public static final String FIELD_AMOUNT_CONVERTED = "amount_converted";
    public static final String FIELD_AMOUNT_WITHOUT_DISCOUNT_CONVERTED = "amount_without_discount_converted";
    public static final String FIELD_SALE_DOCUMENT_TYPE = "sale_document_type";
    public static final String FIELD_SALE_DOCUMENT_ID = "sale_document_id";

    public static final Parcelable.Creator<OrmSale> CREATOR = new Parcelable.Creator<OrmSale>() {
        @Override public OrmSale createFromParcel(Parcel source) {
            return new OrmSale(source);
        }

        @Override public OrmSale[] newArray(int size) {
            return new OrmSale[size];
        }
    };

    // The first four references are foreign and auto-refreshed but not indexed, unlike product and
    // feature below.
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmProduct product;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmProductFeature feature;

    // Resources start at ZERO, not null, so a freshly built record has usable numbers before any
    // setter runs.
    @Property(resource = true)
    @DatabaseField(columnName = FIELD_QUANTITY)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_PRICE)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_AMOUNT_WITHOUT_DISCOUNT)
    private OrmCurrencyNumber amountWithoutDiscount = OrmCurrencyNumber.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_AMOUNT_CONVERTED)
    private OrmCurrencyNumber amountConverted = OrmCurrencyNumber.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_AMOUNT_WITHOUT_DISCOUNT_CONVERTED)
    private OrmCurrencyNumber amountWithoutDiscountConverted = OrmCurrencyNumber.ZERO;

    // The type name here and saleDocumentId below together stand in for a foreign key to any
    // document class. setSaleDocument(T) fills this with the document's simple class name, and
    // getSaleDocument passes it to parseModelName to find the class again.
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_SALE_DOCUMENT_TYPE, index = true)
    private String saleDocumentType;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_SALE_DOCUMENT_ID, dataType = DataType.UUID, index = true)
    private UUID saleDocumentId;

    // This field has no @DatabaseField, so it is never persisted. After a database read it is null
    // until getSaleDocument loads it.
    private OrmDocument saleDocument;

    public OrmSale() {
    }

    // Reads fields in the exact order writeToParcel writes them. The document type and id must be
    // read before the document itself, because the type decides which class loader is used for it.
    public OrmSale(Parcel parcel) {
        super(parcel);
        organization = ParcelableHelper.readParcelable(parcel, OrmOrganization.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
        partner = ParcelableHelper.readParcelable(parcel, OrmPartner.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
        product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
        feature = ParcelableHelper.readParcelable(parcel, OrmProductFeature.class.getClassLoader());
        saleDocumentType = ParcelableHelper.readString(parcel);
        saleDocumentId = ParcelableHelper.readUuid(parcel);
        // If the type is null or parseModelName cannot resolve it, the loader stays null and that
        // null is passed on to readParcelable.
        ClassLoader documentClassLoader = null;
        if (saleDocumentType != null) {
            Class documentClass = ProjectHelper.instance().parseModelName(saleDocumentType);
            if (documentClass != null) {
                documentClassLoader = documentClass.getClassLoader();
            }
        }
        saleDocument = ParcelableHelper.readParcelable(parcel, documentClassLoader);
        quantity = ParcelableHelper.readDecimal(parcel);
        price = ParcelableHelper.readCurrency(parcel);
        amount = ParcelableHelper.readCurrency(parcel);
        amountWithoutDiscount = ParcelableHelper.readCurrency(parcel);
        amountConverted = ParcelableHelper.readCurrency(parcel);
        amountWithoutDiscountConverted = ParcelableHelper.readCurrency(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, product, flags);
        ParcelableHelper.write(dest, feature, flags);
        ParcelableHelper.write(dest, saleDocumentType);
        ParcelableHelper.write(dest, saleDocumentId);
        // The cached document is written after its type and id, so the reading constructor can
        // choose a class loader first. It may be null when the document was never loaded.
        ParcelableHelper.write(dest, saleDocument, flags);
        ParcelableHelper.write(dest, quantity);
        ParcelableHelper.write(dest, price);
        ParcelableHelper.write(dest, amount);
        ParcelableHelper.write(dest, amountWithoutDiscount);
        ParcelableHelper.write(dest, amountConverted);
        ParcelableHelper.write(dest, amountWithoutDiscountConverted);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization prevOrganization = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, prevOrganization, organization);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse prevWarehouse = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, prevWarehouse, warehouse);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner prevPartner = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, prevPartner, partner);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency prevCurrency = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, prevCurrency, currency);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        OrmProduct prevProduct = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, prevProduct, product);
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public void setFeature(OrmProductFeature feature) {
        OrmProductFeature prevFeature = this.feature;
        this.feature = feature;
        notifyFieldChanged(FIELD_FEATURE, prevFeature, feature);
    }

    public String getSaleDocumentType() {
        return saleDocumentType;
    }

    public UUID getSaleDocumentId() {
        return saleDocumentId;
    }

    // Loads the document only when nothing is cached and both type and id are set. It resolves the
    // class from the type name, asks ProjectHelper for that class's DAO and queries by id, keeping
    // the result as the cache. If the class or DAO cannot be found, it returns null and caches
    // nothing, so the next call tries again. SQLException from the query reaches the caller. The
    // cast to T is unchecked, so a caller expecting the wrong document type gets a
    // ClassCastException where it uses the result.
    public <T extends OrmDocument> T getSaleDocument() throws SQLException {
        if (this.saleDocument == null && this.saleDocumentType != null && this.saleDocumentId != null) {
            Class saleDocumentClass = ProjectHelper.instance().parseModelName(saleDocumentType);
            if (saleDocumentClass != null) {
                Dao saleDocumentDao = ProjectHelper.instance().getDao(saleDocumentClass);
                if (saleDocumentDao != null) {
                    saleDocument = ((OrmDocument) saleDocumentDao.queryForId(saleDocumentId));
                }
            }
        }
        return ((T) saleDocument);
    }

    // Replaces the cache and derives both columns from the document; passing null clears all
    // three. Only the two persisted columns raise change notifications, not the cached object.
    public <T extends OrmDocument> void setSaleDocument(T document) {
        String prevSaleDocumentType = this.saleDocumentType;
        UUID prevSaleDocumentId = this.saleDocumentId;
        this.saleDocument = document;
        if (document != null) {
            // Uses the runtime class's simple name, so for example an OrmCheck instance stores
            // "OrmCheck".
            this.saleDocumentType = document.getClass().getSimpleName();
            this.saleDocumentId = document.getId();
        } else {
            this.saleDocumentType = null;
            this.saleDocumentId = null;
        }
        notifyFieldChanged(FIELD_SALE_DOCUMENT_TYPE, prevSaleDocumentType, saleDocumentType);
        notifyFieldChanged(FIELD_SALE_DOCUMENT_ID, prevSaleDocumentId, this.saleDocumentId);
    }

    // Sets the columns directly and clears the cache, so the next getSaleDocument reloads a
    // document that matches the new type and id. The type string is not checked here; an unknown
    // name makes getSaleDocument return null.
    public void setSaleDocument(String documentType, UUID documentId) {
        String prevSaleDocumentType = this.saleDocumentType;
        UUID prevSaleDocumentId = this.saleDocumentId;
        this.saleDocument = null;
        this.saleDocumentType = documentType;
        this.saleDocumentId = documentId;
        notifyFieldChanged(FIELD_SALE_DOCUMENT_TYPE, prevSaleDocumentType, documentType);
        notifyFieldChanged(FIELD_SALE_DOCUMENT_ID, prevSaleDocumentId, documentId);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    // Unlike the currency setters below, quantity is stored as given, without trim().
    public void setQuantity(OrmDecimal quantity) {
        OrmDecimal prevQuantity = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged(FIELD_QUANTITY, prevQuantity, quantity);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber prevPrice = this.price;
        // Stores the result of trim(), but the notification receives the argument as passed. A
        // null argument throws NullPointerException here, before the field changes. The other
        // amount setters behave the same way.
        this.price = price.trim();
        notifyFieldChanged(FIELD_PRICE, prevPrice, price);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber prevAmount = this.amount;
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, prevAmount, amount);
    }

    public OrmCurrencyNumber getAmountWithoutDiscount() {
        return amountWithoutDiscount;
    }

    public void setAmountWithoutDiscount(OrmCurrencyNumber amountWithoutDiscount) {
        OrmCurrencyNumber prevAmountWithoutDiscount = this.amountWithoutDiscount;
        this.amountWithoutDiscount = amountWithoutDiscount.trim();
        notifyFieldChanged(FIELD_AMOUNT_WITHOUT_DISCOUNT, prevAmountWithoutDiscount, amountWithoutDiscount);
    }

    public OrmCurrencyNumber getAmountConverted() {
        return amountConverted;
    }

    public void setAmountConverted(OrmCurrencyNumber amountConverted) {
        OrmCurrencyNumber prevAmountConverted = this.amountConverted;
        this.amountConverted = amountConverted.trim();
        notifyFieldChanged(FIELD_AMOUNT_CONVERTED, prevAmountConverted, amountConverted);
    }

    public OrmCurrencyNumber getAmountWithoutDiscountConverted() {
        return amountWithoutDiscountConverted;
    }

    public void setAmountWithoutDiscountConverted(OrmCurrencyNumber amountWithoutDiscountConverted) {
        OrmCurrencyNumber prevAmountWithoutDiscountConverted = this.amountWithoutDiscountConverted;
        this.amountWithoutDiscountConverted = amountWithoutDiscountConverted.trim();
        notifyFieldChanged(FIELD_AMOUNT_WITHOUT_DISCOUNT_CONVERTED, prevAmountWithoutDiscountConverted, amountWithoutDiscountConverted);
    }

    @Override
    public String getCanonicalName() {
        // Like the plural name below, this is read from string resources through the platform
        // context on each call.
        return ElderenPlatform.instance().getContext().getString(R.string.register_sale);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_sale_plural);
    }
}

/*
 * Models an income cash order document and its specification lines as ORMLite-mapped rows that can
 * also be sent through an Android Parcel. The outer class holds the header: references to
 * organization, cash box, partner, contract, currency and cash register, plus a total amount. It
 * loads its line list lazily from the database by its own id. Each nested specification item
 * refers to a related document and an order by a stored type name and UUID, and resolves and
 * caches the actual object on first access. Setters record the old value and report each change
 * through notifyFieldChanged, and updateProductItemAmount recomputes an item's VAT-derived amounts
 * from its base amounts.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderSpecificationItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * The daoClass attribute tells ORMLite to build an IncomeCashOrderDao for this table instead of
 * its default DAO.
 */
@DatabaseTable(daoClass = IncomeCashOrderDao.class, tableName = "income_cash_order")
public class OrmIncomeCashOrder extends OrmDocument {
    /**
     * Column-name constants shared by the field annotations and by notifyFieldChanged, so a rename
     * here changes both the schema column and the reported change key.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_CASH_BOX = "cash_box";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_AMOUNT = "amount";


    /**
     * Android finds this static CREATOR by reflection when unparcelling, so it must stay public,
     * static and named exactly CREATOR.
     */
    public static final Parcelable.Creator<OrmIncomeCashOrder> CREATOR
            = new Parcelable.Creator<OrmIncomeCashOrder>() {
        public OrmIncomeCashOrder createFromParcel(Parcel in) {
            return new OrmIncomeCashOrder(in);
        }

        public OrmIncomeCashOrder[] newArray(int size) {
            return new OrmIncomeCashOrder[size];
        }
    };

    /**
     * With foreignAutoRefresh, ORMLite queries the referenced organization row whenever this order
     * is read, so the field arrives populated, not holding only an id.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_CASH_BOX, foreign = true, foreignAutoRefresh = true)
    private OrmCashBox cashBox;

    /**
     * Partner is the only header reference with index = true, so lookups of orders by partner can
     * use a database index.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartner partner;

    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true)
    private OrmPartnerContract contract;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegister cashRegister;

    /**
     * Starts at ZERO so a new, unsaved order never exposes a null amount; it stays non-null unless
     * a parcel or the database supplies null.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    /**
     * Not a column: the items live in their own table and are loaded on demand by
     * getSpecificationItemList.
     */
    @DatabaseRelation(relationClass = OrmSpecificationItem.class, persist = true)
    private OrmCollection<OrmSpecificationItem> specificationItemList;

    public OrmIncomeCashOrder() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other misaligns every later read.
     */
    public OrmIncomeCashOrder(Parcel in) {
        super(in);
        // Each reference is read with its own class's loader so the nested Parcelable can be
        // rebuilt in the receiving process.
        organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        cashBox = ParcelableHelper.readParcelable(in, OrmCashBox.class.getClassLoader());
        partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
        contract = ParcelableHelper.readParcelable(in, OrmPartnerContract.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        cashRegister = ParcelableHelper.readParcelable(in, OrmCashRegister.class.getClassLoader());

        // The amount goes through a dedicated currency reader rather than the Parcelable path,
        // matching the two-argument write call in writeToParcel.
        amount = ParcelableHelper.readCurrency(in);

        // Items come last, mirroring the write order, and this order is passed along with the
        // stream to the list reader.
        specificationItemList = ParcelableHelper.readParcelableList(in, OrmSpecificationItem.class.getClassLoader(), this);
    }

    /**
     * Writes the base document state first, then this class's fields, in the same sequence the
     * Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must run before the subclass writes, because the Parcel constructor calls super(in)
        // first and consumes the base fields before its own.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, cashBox, flags);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, contract, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, cashRegister, flags);

        // Uses the overload without flags, which pairs with readCurrency in the constructor.
        ParcelableHelper.write(dest, amount);

        // Writes whatever list is cached at that moment; a list never loaded is not fetched here.
        ParcelableHelper.write(dest, specificationItemList, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * Every header setter captures the old value before assigning so notifyFieldChanged can report
     * both the previous and the new reference.
     */
    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmCashBox getCashBox() {
        return cashBox;
    }

    public void setCashBox(OrmCashBox cashBox) {
        OrmCashBox oldValue = this.cashBox;
        this.cashBox = cashBox;
        notifyFieldChanged(FIELD_CASH_BOX, oldValue, cashBox);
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

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldValue = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    /**
     * A null argument throws NullPointerException at the trim call before the field changes, so
     * amount keeps its previous value.
     */
    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        // The field holds the trimmed copy, not the instance passed in.
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    /**
     * Never returns null: for a saved order it queries items by this order once and caches them,
     * otherwise it caches and returns an empty collection.
     */
    public OrmCollection<OrmSpecificationItem> getSpecificationItemList() {
        // An unsaved order has no id to query by, so it skips straight to the empty collection
        // below.
        if (specificationItemList == null && getId() != null) {
            try {
                DocumentItemDao<OrmIncomeCashOrder, OrmSpecificationItem> dao = ProjectHelper.instance().getDao(OrmSpecificationItem.class);
                // The DAO is typed as a DocumentItemDao so queryByObject can select the item rows
                // whose owner is this order.
                specificationItemList = new OrmCollection<OrmSpecificationItem>(dao.queryByObject(this));
            } catch (SQLException e) {
                // A query failure is only printed, and control falls through to the
                // empty-collection branch.
                e.printStackTrace();
            }
        }
        // Covers both the unsaved case and a failed query; because the empty collection is then
        // cached, later calls do not query again until the list is reset through the setter.
        if (specificationItemList == null) {
            specificationItemList = new OrmCollection<OrmSpecificationItem>();
        }
        return specificationItemList;
    }

    /**
     * Replaces the cached list directly, with no change notification; passing null makes the next
     * getter call reload from the database.
     */
    public void setSpecificationItemList(OrmCollection<OrmSpecificationItem> specificationItemList) {
        this.specificationItemList = specificationItemList;
    }

    @Override
    public String getCanonicalName() {
        // Needs ElderenPlatform to be initialised with a context, because the name comes from
        // string resources.
        return ElderenPlatform.instance().getContext().getString(R.string.document_income_cash_order);
    }

    /**
     * Like getCanonicalName, this reads from string resources and so needs the platform context.
     */
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_income_cash_order_plural);
    }

    /**
     * One line of the order, stored in its own table and mapped to
     * IncomeCashOrderSpecificationItemDao.
     */
    @DatabaseTable(daoClass = IncomeCashOrderSpecificationItemDao.class, tableName = "income_cash_order.specification_item")
    public static class OrmSpecificationItem extends OrmDocumentItem {
        /**
         * Column names for the item; the document and order links are stored as separate type and
         * id columns.
         */
        public static final String FIELD_DOCUMENT_TYPE = "document_type";
        public static final String FIELD_DOCUMENT_ID = "document_id";
        public static final String FIELD_ORDER_TYPE = "order_type";
        public static final String FIELD_ORDER_ID = "order_id";
        public static final String FIELD_ORGANIZATION = "organization";
        public static final String FIELD_PARTNER = "partner";
        public static final String FIELD_CONTRACT = "contract";
        public static final String FIELD_CURRENCY = "currency";
        public static final String FIELD_VAT_RATE = "vat_rate";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_PREPAYMENT_AMOUNT = "prepayment_amount";
        public static final String FIELD_VAT_AMOUNT = "vat_amount";
        public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";
        public static final String FIELD_VAT_PREPAYMENT_AMOUNT = "vat_prepayment_amount";
        public static final String FIELD_PREPAYMENT_AMOUNT_WITH_VAT = "prepayment_amount_with_vat";

        /**
         * Parcelable creator for items, used when an order's item list is unparcelled.
         */
        public static final Parcelable.Creator<OrmSpecificationItem> CREATOR
                = new Parcelable.Creator<OrmSpecificationItem>() {
            public OrmSpecificationItem createFromParcel(Parcel in) {
                return new OrmSpecificationItem(in);
            }

            public OrmSpecificationItem[] newArray(int size) {
                return new OrmSpecificationItem[size];
            }
        };
        /**
         * Each item carries its own organization, partner and contract references, each
         * auto-refreshed on read like the header's.
         */
        @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
        private OrmOrganization organization;
        @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
        private OrmPartner partner;
        @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true)
        private OrmPartnerContract contract;

        /**
         * The order link is kept as a type name plus UUID, both indexed, so an item can point at
         * any document class without a foreign key to a fixed table.
         */
        @DatabaseField(columnName = FIELD_ORDER_TYPE, index = true)
        private String orderType;
        @DatabaseField(columnName = FIELD_ORDER_ID, dataType = DataType.UUID, index = true)
        private UUID orderId;
        /**
         * Cache for the resolved order object; it has no DatabaseField annotation, so only
         * orderType and orderId are stored.
         */
        private OrmDocument order;

        /**
         * Same type-plus-UUID scheme for the related document, which may be any OrmObject, not
         * only a document.
         */
        @DatabaseField(columnName = FIELD_DOCUMENT_TYPE, index = true)
        private String documentType;
        @DatabaseField(columnName = FIELD_DOCUMENT_ID, dataType = DataType.UUID, index = true)
        private UUID documentId;
        /**
         * Transient cache filled by getDocument or setDocument; not stored in the table.
         */
        private OrmObject document;

        @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
        private OrmCurrency currency;
        /**
         * The VAT rate drives the VAT and with-VAT amounts computed in updateProductItemAmount.
         */
        @DatabaseField(columnName = FIELD_VAT_RATE)
        private OrmVatRate vatRate;

        /**
         * All six money fields default to ZERO so arithmetic on a new item never meets null.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_PREPAYMENT_AMOUNT)
        private OrmCurrencyNumber prepaymentAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_VAT_AMOUNT)
        private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_VAT_PREPAYMENT_AMOUNT)
        private OrmCurrencyNumber vatPrepaymentAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_PREPAYMENT_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber prepaymentAmountWithVat = OrmCurrencyNumber.ZERO;

        public OrmSpecificationItem() {
        }

        /**
         * Reads in writeToParcel order: base state, document link, order link, references, VAT
         * rate, then the six amounts.
         */
        public OrmSpecificationItem(Parcel in) {
            super(in);
            // The type name is read before the object so its class loader can be resolved for the
            // nested Parcelable.
            documentType = ParcelableHelper.readString(in);
            documentId = ParcelableHelper.readUuid(in);
            // When the type is null, or parseModelName finds no class, a null loader is passed to
            // the reader.
            Class<?> documentClass = null;
            if (documentType != null) {
                documentClass = ProjectHelper.instance().parseModelName(documentType);
            }
            // This restores the cached document object, if one was written, without touching the
            // database.
            document = ParcelableHelper.readParcelable(in, documentClass != null ? documentClass.getClassLoader() : null);

            // The order link repeats the document pattern: type, id, then the cached object.
            orderType = ParcelableHelper.readString(in);
            orderId = ParcelableHelper.readUuid(in);
            Class<?> orderClass = null;
            if (orderType != null) {
                orderClass = ProjectHelper.instance().parseModelName(orderType);
            }
            order = ParcelableHelper.readParcelable(in, orderClass != null ? orderClass.getClassLoader() : null);

            // Fixed-type references use their own class loaders, as in the outer class.
            organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
            partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
            contract = ParcelableHelper.readParcelable(in, OrmPartnerContract.class.getClassLoader());
            currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
            vatRate = ParcelableHelper.readParcelable(in, OrmVatRate.class.getClassLoader());

            // The amounts are read in the same order as they are written below; a swap would
            // silently exchange values.
            amount = ParcelableHelper.readCurrency(in);
            prepaymentAmount = ParcelableHelper.readCurrency(in);
            vatAmount = ParcelableHelper.readCurrency(in);
            amountWithVat = ParcelableHelper.readCurrency(in);
            vatPrepaymentAmount = ParcelableHelper.readCurrency(in);
            prepaymentAmountWithVat = ParcelableHelper.readCurrency(in);
        }

        /**
         * Writes base state first, then the link fields, references and amounts in the order the
         * Parcel constructor expects.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, documentType);
            ParcelableHelper.write(dest, documentId);
            // The cached document, possibly null, is written as well, so the receiver need not
            // query it again.
            ParcelableHelper.write(dest, document, flags);

            ParcelableHelper.write(dest, orderType);
            ParcelableHelper.write(dest, orderId);
            ParcelableHelper.write(dest, order, flags);

            ParcelableHelper.write(dest, organization, flags);
            ParcelableHelper.write(dest, partner, flags);
            ParcelableHelper.write(dest, contract, flags);
            ParcelableHelper.write(dest, currency, flags);
            ParcelableHelper.write(dest, vatRate, flags);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, prepaymentAmount);
            ParcelableHelper.write(dest, vatAmount);
            ParcelableHelper.write(dest, amountWithVat);
            ParcelableHelper.write(dest, vatPrepaymentAmount);
            ParcelableHelper.write(dest, prepaymentAmountWithVat);
        }

        public String getDocumentType() {
            return documentType;
        }

        public UUID getDocumentId() {
            return documentId;
        }

        /**
         * The cast to T is unchecked: a caller expecting a different type than the stored object
         * gets a ClassCastException where the result is used.
         */
        @SuppressWarnings("unchecked")
        public <T extends OrmObject> T getDocument() throws SQLException {
            // The query runs only when nothing is cached and both parts of the link are present;
            // otherwise the cached value, or null, is returned.
            if (document == null && documentType != null && documentId != null) {
                Class<?> documentClass = ProjectHelper.instance().parseModelName(documentType);
                if (documentClass != null) {
                    // The DAO is looked up from the class resolved from the stored type name, so
                    // an unknown name or a missing DAO leaves document null.
                    Dao documentDao = ProjectHelper.instance().getDao(documentClass);
                    if (documentDao != null) {
                        // A missing row also yields null, and since null is not cached as a
                        // result, the next call queries again.
                        document = (OrmObject) documentDao.queryForId(documentId);
                    }
                }
            }
            // A loaded object stays cached until setDocument replaces or clears it.
            return (T) document;
        }

        /**
         * Sets the cached object and derives the stored link from it, so the columns and the cache
         * always agree.
         */
        public <T extends OrmObject> void setDocument(T document) {
            UUID oldDocumentId = documentId;
            String oldDocumentType = documentType;
            this.document = document;
            if (document != null) {
                // The stored type is the simple class name, which getDocument later passes to
                // parseModelName to find the DAO.
                this.documentType = document.getClass().getSimpleName();
                this.documentId = document.getId();
            } else {
                this.documentType = null;
                this.documentId = null;
            }
            // Both link columns are reported separately, type first, even when only one of them
            // changed.
            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, this.documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, this.documentId);
        }

        /**
         * Links by type and id without loading the object: the cache is cleared so the next
         * getDocument call queries these values.
         */
        public void setDocument(String documentType, UUID documentId) {
            UUID oldDocumentId = this.documentId;
            String oldDocumentType = this.documentType;
            // Clearing the cache is needed, since a stale object from the old link would otherwise
            // be returned by getDocument.
            this.document = null;
            this.documentType = documentType;
            this.documentId = documentId;
            notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, this.documentType);
            notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, this.documentId);
        }

        public String getOrderType() {
            return orderType;
        }

        public UUID getOrderId() {
            return orderId;
        }

        /**
         * Same lazy lookup as getDocument, but the result is cast to OrmDocument, so the stored
         * type must name a document class.
         */
        @SuppressWarnings("unchecked")
        public <T extends OrmDocument> T getOrder() throws SQLException {
            // Nothing is queried unless the cache is empty and both orderType and orderId are set.
            if (order == null && orderType != null && orderId != null) {
                Class<?> orderClass = ProjectHelper.instance().parseModelName(orderType);
                if (orderClass != null) {
                    Dao orderDao = ProjectHelper.instance().getDao(orderClass);
                    if (orderDao != null) {
                        // A null result from queryForId is not cached, so each later call retries
                        // the query.
                        order = (OrmDocument) orderDao.queryForId(orderId);
                    }
                }
            }
            return (T) order;
        }

        /**
         * Keeps orderType and orderId in step with the object passed in, clearing both when it is
         * null.
         */
        public <T extends OrmDocument> void setOrder(T order) {
            UUID oldOrderId = orderId;
            String oldOrderType = orderType;
            this.order = order;
            if (order != null) {
                this.orderType = order.getClass().getSimpleName();
                this.orderId = order.getId();
            } else {
                this.orderType = null;
                this.orderId = null;
            }
            notifyFieldChanged(FIELD_ORDER_TYPE, oldOrderType, this.orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldOrderId, this.orderId);
        }

        /**
         * Replaces the link by raw values and drops the cached order so it is reloaded on demand.
         */
        public void setOrder(String orderType, UUID orderId) {
            UUID oldOrderId = this.orderId;
            String oldOrderType = this.orderType;
            this.order = null;
            this.orderType = orderType;
            this.orderId = orderId;
            notifyFieldChanged(FIELD_ORDER_TYPE, oldOrderType, this.orderType);
            notifyFieldChanged(FIELD_ORDER_ID, oldOrderId, this.orderId);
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

        public OrmVatRate getVatRate() {
            return vatRate;
        }

        public void setVatRate(OrmVatRate vatRate) {
            OrmVatRate oldValue = this.vatRate;
            this.vatRate = vatRate;
            notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        /**
         * Each item amount setter stores a trimmed copy and throws NullPointerException on null
         * before changing anything.
         */
        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmCurrencyNumber getPrepaymentAmount() {
            return prepaymentAmount;
        }

        /**
         * Prepayment amounts follow the same pattern, and updateProductItemAmount derives their
         * VAT values separately from the main amount.
         */
        public void setPrepaymentAmount(OrmCurrencyNumber prepaymentAmount) {
            OrmCurrencyNumber oldValue = this.prepaymentAmount;
            this.prepaymentAmount = prepaymentAmount.trim();
            notifyFieldChanged(FIELD_PREPAYMENT_AMOUNT, oldValue, prepaymentAmount);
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

        public OrmCurrencyNumber getVatPrepaymentAmount() {
            return vatPrepaymentAmount;
        }

        public void setVatPrepaymentAmount(OrmCurrencyNumber vatPrepaymentAmount) {
            OrmCurrencyNumber oldValue = this.vatPrepaymentAmount;
            this.vatPrepaymentAmount = vatPrepaymentAmount.trim();
            notifyFieldChanged(FIELD_VAT_PREPAYMENT_AMOUNT, oldValue, vatPrepaymentAmount);
        }

        public OrmCurrencyNumber getPrepaymentAmountWithVat() {
            return prepaymentAmountWithVat;
        }

        public void setPrepaymentAmountWithVat(OrmCurrencyNumber prepaymentAmountWithVat) {
            OrmCurrencyNumber oldValue = this.prepaymentAmountWithVat;
            this.prepaymentAmountWithVat = prepaymentAmountWithVat.trim();
            notifyFieldChanged(FIELD_PREPAYMENT_AMOUNT_WITH_VAT, oldValue, prepaymentAmountWithVat);
        }

        /**
         * Runs the single-item update over every entry; an empty list changes nothing and a null
         * list throws NullPointerException.
         */
        public static void updateProductItemAmount(List<OrmSpecificationItem> itemList, boolean vatInclude) {
            for (OrmSpecificationItem item : itemList) {
                updateProductItemAmount(item, vatInclude);
            }
        }

        /**
         * Recomputes the four derived amounts of one item from its amount, prepayment amount, VAT
         * rate and the vatInclude flag, which tells VatRateHelper whether the base amounts already
         * include VAT.
         */
        public static void updateProductItemAmount(OrmSpecificationItem item, boolean vatInclude) {
            // The base amounts are trimmed first so the derived values below are computed from the
            // same values that are stored.
            item.setAmount(item.getAmount().trim());
            item.setPrepaymentAmount(item.getPrepaymentAmount().trim());

            // VAT and amount-with-VAT come from the main amount, each set through its setter and
            // so each reported as a change.
            item.setVatAmount(VatRateHelper.calcVatAmount(item.getAmount(), vatInclude, item.getVatRate()));
            item.setAmountWithVat(VatRateHelper.calcAmountWithVat(item.getAmount(), vatInclude, item.getVatRate()));
            // The prepayment pair is computed the same way from the prepayment amount with the
            // same rate and flag.
            item.setVatPrepaymentAmount(VatRateHelper.calcVatAmount(item.getPrepaymentAmount(), vatInclude, item.getVatRate()));
            item.setPrepaymentAmountWithVat(VatRateHelper.calcAmountWithVat(item.getPrepaymentAmount(), vatInclude, item.getVatRate()));
        }

        @Override
        public String getCanonicalName() {
            // Needs ElderenPlatform to be initialised, because the name comes from string
            // resources.
            return ElderenPlatform.instance().getContext().getString(R.string.document_income_cash_order_specification_item);
        }

        /**
         * Reads the plural item name from string resources, so it also needs the platform context.
         */
        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_income_cash_order_specification_item_plural);
        }
    }
}

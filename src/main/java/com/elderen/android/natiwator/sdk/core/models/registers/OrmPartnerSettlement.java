/*
 * Records one partner settlement movement in an accumulation register. It names the organization,
 * partner, contract and currency, holds settlement and prepayment amounts in plain and converted
 * form, and points to the documents involved. Three references are polymorphic: the settlement
 * object, the order and the payment document. Each is stored as a type name plus a UUID and
 * resolved on first use through the DAO that ProjectHelper maps to that type name. The loaded
 * object stays cached until a setter replaces or clears it. Setters report every change through
 * notifyFieldChanged, and getOverdueAmount uses the period, the contract's limits and the current
 * time to decide whether the settlement amount counts as overdue.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

@DatabaseTable(daoClass = PartnerSettlementDao.class, tableName = "partner_settlement")
@ModelConfig(owners = { OrmSalesReport.class, OrmReceiptOfProducts.class, OrmSaleOfProducts.class, OrmIncomeCashOrder.class, OrmRefundOfProducts.class, OrmCheck.class, OrmSalesReport.class, OrmCustomerOrder.class })
public class OrmPartnerSettlement extends OrmAccumulationRegister {
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_SETTLEMENT_OBJECT_TYPE = "settlement_object_type";
    public static final String FIELD_SETTLEMENT_OBJECT_ID = "settlement_object_id";
    public static final String FIELD_ORDER_TYPE = "order_type";
    public static final String FIELD_ORDER_ID = "order_id";
    public static final String FIELD_PAYMENT_DOCUMENT_TYPE = "payment_document_type";
    public static final String FIELD_PAYMENT_DOCUMENT_ID = "payment_document_id";
    public static final String FIELD_SETTLEMENT_AMOUNT = "settlement_amount";
    public static final String FIELD_PREPAYMENT_AMOUNT = "prepayment_amount";
    public static final String FIELD_SETTLEMENT_AMOUNT_CONVERTED = "settlement_amount_converted";
    public static final String FIELD_PREPAYMENT_AMOUNT_CONVERTED = "prepayment_amount_converted";
    public static final String FIELD_OWNER_NAME = "owner_name";

    // ORMLite creates rows through this no-argument constructor.
    public OrmPartnerSettlement() {
    }

    // The field order here must match writeToParcel exactly. Each polymorphic reference is read as
    // a type string, then a UUID, then the object itself. The type string just read picks the
    // class loader for that object, and a null type passes a null loader. The converted amounts
    // follow the plain ones, and the owner name comes last.
    public OrmPartnerSettlement(@NonNull Parcel source) {
        super(source);

        this.organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
        this.partner = ParcelableHelper.readParcelable(source, OrmPartner.class.getClassLoader());
        this.contract = ParcelableHelper.readParcelable(source, OrmPartnerContract.class.getClassLoader());
        this.currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());

        this.settlementObjectType = ParcelableHelper.readString(source);
        this.settlementObjectId = ParcelableHelper.readUuid(source);
        // parseModelName turns the stored type name back into a model class, so that class's
        // loader can unmarshal the parcelled object.
        this.settlementObject = ParcelableHelper.readParcelable(source, this.settlementObjectType != null ? ProjectHelper.instance().parseModelName(this.settlementObjectType).getClassLoader() : null);

        this.orderType = ParcelableHelper.readString(source);
        this.orderId = ParcelableHelper.readUuid(source);
        this.order = ParcelableHelper.readParcelable(source, this.orderType != null ? ProjectHelper.instance().parseModelName(this.orderType).getClassLoader() : null);

        this.paymentDocumentType = ParcelableHelper.readString(source);
        this.paymentDocumentId = ParcelableHelper.readUuid(source);
        this.paymentDocument = ParcelableHelper.readParcelable(source, this.paymentDocumentType != null ? ProjectHelper.instance().parseModelName(this.paymentDocumentType).getClassLoader() : null);

        this.settlementAmount = ParcelableHelper.readCurrency(source);
        this.prepaymentAmount = ParcelableHelper.readCurrency(source);

        this.settlementAmountConverted = ParcelableHelper.readCurrency(source);
        this.prepaymentAmountConverted = ParcelableHelper.readCurrency(source);

        this.ownerName = ParcelableHelper.readString(source);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The superclass fields go first, to match super(source) in the parcel constructor.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, this.organization, flags);
        ParcelableHelper.write(dest, this.partner, flags);
        ParcelableHelper.write(dest, this.contract, flags);
        ParcelableHelper.write(dest, this.currency, flags);

        // The type and id are written before the object, so the reader knows the type before it
        // has to choose a class loader for the object.
        ParcelableHelper.write(dest, this.settlementObjectType);
        ParcelableHelper.write(dest, this.settlementObjectId);
        ParcelableHelper.write(dest, this.settlementObject, flags);

        ParcelableHelper.write(dest, this.orderType);
        ParcelableHelper.write(dest, this.orderId);
        ParcelableHelper.write(dest, this.order, flags);

        ParcelableHelper.write(dest, this.paymentDocumentType);
        ParcelableHelper.write(dest, this.paymentDocumentId);
        ParcelableHelper.write(dest, this.paymentDocument, flags);

        ParcelableHelper.write(dest, this.settlementAmount);
        ParcelableHelper.write(dest, this.prepaymentAmount);

        ParcelableHelper.write(dest, this.settlementAmountConverted);
        ParcelableHelper.write(dest, this.prepaymentAmountConverted);

        ParcelableHelper.write(dest, this.ownerName);
    }

    // An indexed foreign key. Because of foreignAutoRefresh, ORMLite loads the organization row
    // whenever it reads this row.
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmOrganization organization;

    public OrmOrganization getOrganization() {
        return this.organization;
    }

    public void setOrganization(OrmOrganization value) {
        OrmOrganization oldValue = this.organization;

        this.organization = value;

        this.notifyFieldChanged(FIELD_ORGANIZATION, oldValue, value);
    }

    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmPartner partner;

    public OrmPartner getPartner() {
        return this.partner;
    }

    public void setPartner(OrmPartner value) {
        OrmPartner oldValue = this.partner;

        this.partner = value;

        this.notifyFieldChanged(FIELD_PARTNER, oldValue, value);
    }

    // Stored and indexed like partner, but without the @Property dimension marker.
    // getOverdueAmount reads its day limit and amount limit.
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartnerContract contract;

    public OrmPartnerContract getContract() {
        return this.contract;
    }

    public void setContract(OrmPartnerContract value) {
        OrmPartnerContract oldValue = this.contract;

        this.contract = value;

        this.notifyFieldChanged(FIELD_CONTRACT, oldValue, value);
    }

    // An indexed, auto-refreshed foreign key that carries no @Property marker.
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmCurrency currency;

    public OrmCurrency getCurrency() {
        return this.currency;
    }

    public void setCurrency(OrmCurrency value) {
        OrmCurrency oldValue = this.currency;

        this.currency = value;

        this.notifyFieldChanged(FIELD_CURRENCY, oldValue, value);
    }

    // Holds the model type name that setSettlementObject derives from the object's simple class
    // name. Together with settlementObjectId it identifies the referenced row, and both columns
    // are indexed.
    @DatabaseField(columnName = FIELD_SETTLEMENT_OBJECT_TYPE, index = true)
    @Property(dimension = true)
    private String settlementObjectType;

    // Persisted with ORMLite's UUID data type. It only has meaning when paired with
    // settlementObjectType.
    @DatabaseField(columnName = FIELD_SETTLEMENT_OBJECT_ID, dataType = DataType.UUID, index = true)
    @Property(dimension = true)
    private UUID settlementObjectId;

    // Not a database column. It is an in-memory cache of the object named by the type and id,
    // filled by getSettlementObject or by the object overload of setSettlementObject.
    private OrmObject settlementObject;

    public String getSettlementObjectType() {
        return this.settlementObjectType;
    }

    public UUID getSettlementObjectId() {
        return this.settlementObjectId;
    }

    // Returns the cached object if there is one. Otherwise, when both type and id are set, it
    // resolves the type name to a model class, gets that class's DAO from ProjectHelper and loads
    // the row by id, then caches the result. If either part is null, no DAO exists or no row
    // matches, it returns null and tries again on the next call. The cast to T is unchecked, so
    // asking for the wrong subtype fails with ClassCastException where the result is used.
    @SuppressWarnings({ "unchecked" })
    public @Nullable <T extends OrmObject> T getSettlementObject() throws SQLException {
        if (this.settlementObject == null) {
            if (this.settlementObjectType != null && this.settlementObjectId != null) {
                ProjectHelper project = ProjectHelper.instance();

                Dao dao = project.getDao(project.parseModelName(this.settlementObjectType));

                if (dao != null) {
                    this.settlementObject = (OrmObject) dao.queryForId(this.settlementObjectId);
                }
            }
        }

        return (T) this.settlementObject;
    }

    // Caches the given object, takes the type from getClass().getSimpleName() and the id from
    // getId(). For example, an OrmCheck with id X stores type "OrmCheck" and id X. Passing null
    // clears all three. Type and id are notified separately, type first.
    public <T extends OrmObject> void setSettlementObject(@Nullable T value) {
        UUID oldValue = this.settlementObjectId;
        String oldType = this.settlementObjectType;

        this.settlementObject = value;

        if (value != null) {
            this.settlementObjectType = value.getClass().getSimpleName();
            this.settlementObjectId = value.getId();
        } else {
            this.settlementObjectType = null;
            this.settlementObjectId = null;
        }

        this.notifyFieldChanged(FIELD_SETTLEMENT_OBJECT_TYPE, oldType, this.settlementObjectType);
        this.notifyFieldChanged(FIELD_SETTLEMENT_OBJECT_ID, oldValue, this.settlementObjectId);
    }

    // Sets the reference without loading anything and drops the cache, so the next
    // getSettlementObject call fetches the row for the new type and id. The type must be a name
    // that parseModelName can resolve, or lookups and unparcelling of this reference cannot find
    // its class.
    public void setSettlementObject(String objectType, UUID objectId) {
        String oldType = this.settlementObjectType;
        UUID oldId = this.settlementObjectId;

        this.settlementObjectType = objectType;
        this.settlementObjectId = objectId;

        this.settlementObject = null;

        this.notifyFieldChanged(FIELD_SETTLEMENT_OBJECT_TYPE, oldType, this.settlementObjectType);
        this.notifyFieldChanged(FIELD_SETTLEMENT_OBJECT_ID, oldId, this.settlementObjectId);
    }

    @DatabaseField(columnName = FIELD_ORDER_TYPE, index = true)
    @Property(dimension = true)
    private String orderType;

    @DatabaseField(columnName = FIELD_ORDER_ID, dataType = DataType.UUID, index = true)
    @Property(dimension = true)
    private UUID orderId;

    // A cache only, not a column, filled the same way as settlementObject.
    private OrmDocument order;

    public String getOrderType() {
        return this.orderType;
    }

    public UUID getOrderId() {
        return this.orderId;
    }

    // Works the same way as getSettlementObject, but the loaded row is cast to OrmDocument. A type
    // name that maps to a model that is not a document therefore throws ClassCastException here.
    @SuppressWarnings({ "unchecked" })
    public @Nullable <T extends OrmDocument> T getOrder() throws SQLException {
        if (this.order == null) {
            if (this.orderType != null && this.orderId != null) {
                ProjectHelper project = ProjectHelper.instance();

                Dao dao = project.getDao(project.parseModelName(this.orderType));

                if (dao != null) {
                    this.order = (OrmDocument) dao.queryForId(this.orderId);
                }
            }
        }

        return (T) this.order;
    }

    // Same rules as the object overload of setSettlementObject: the type is the simple class name,
    // the id comes from getId(), and null clears both along with the cache.
    public <T extends OrmDocument> void setOrder(@Nullable T value) {
        UUID oldValue = this.orderId;
        String oldType = this.orderType;

        this.order = value;

        if (value != null) {
            this.orderType = value.getClass().getSimpleName();
            this.orderId = value.getId();
        } else {
            this.orderType = null;
            this.orderId = null;
        }

        this.notifyFieldChanged(FIELD_ORDER_TYPE, oldType, this.orderType);
        this.notifyFieldChanged(FIELD_ORDER_ID, oldValue, this.orderId);
    }

    // Stores the raw type and id and clears the cache, so getOrder reloads the row on its next
    // call.
    public void setOrder(String orderType, UUID orderId) {
        String oldType = this.orderType;
        UUID oldId = this.orderId;

        this.orderType = orderType;
        this.orderId = orderId;

        this.order = null;

        this.notifyFieldChanged(FIELD_ORDER_TYPE, oldType, this.orderType);
        this.notifyFieldChanged(FIELD_ORDER_ID, oldId, this.orderId);
    }

    // Unlike the order columns, the payment document's type and id carry no @Property dimension
    // marker. They are still indexed.
    @DatabaseField(columnName = FIELD_PAYMENT_DOCUMENT_TYPE, index = true)
    private String paymentDocumentType;

    @DatabaseField(columnName = FIELD_PAYMENT_DOCUMENT_ID, dataType = DataType.UUID, index = true)
    private UUID paymentDocumentId;

    private OrmDocument paymentDocument;

    public String getPaymentDocumentType() {
        return this.paymentDocumentType;
    }

    public UUID getPaymentDocumentId() {
        return this.paymentDocumentId;
    }

    // Same cached lookup as getOrder. A missing DAO or missing row yields null, and the lookup
    // runs again on the next call.
    @SuppressWarnings({ "unchecked" })
    public @Nullable <T extends OrmDocument> T getPaymentDocument() throws SQLException {
        if (this.paymentDocument == null) {
            if (this.paymentDocumentType != null && this.paymentDocumentId != null) {
                ProjectHelper project = ProjectHelper.instance();

                Dao dao = project.getDao(project.parseModelName(this.paymentDocumentType));

                if (dao != null) {
                    this.paymentDocument = (OrmDocument) dao.queryForId(this.paymentDocumentId);
                }
            }
        }

        return (T) this.paymentDocument;
    }

    // Derives the type and id from the document exactly as setOrder does. Null clears the type, id
    // and cache.
    public <T extends OrmDocument> void setPaymentDocument(@Nullable T value) {
        UUID oldValue = this.paymentDocumentId;
        String oldType = this.paymentDocumentType;

        this.paymentDocument = value;

        if (value != null) {
            this.paymentDocumentType = value.getClass().getSimpleName();
            this.paymentDocumentId = value.getId();
        } else {
            this.paymentDocumentType = null;
            this.paymentDocumentId = null;
        }

        this.notifyFieldChanged(FIELD_PAYMENT_DOCUMENT_TYPE, oldType, this.paymentDocumentType);
        this.notifyFieldChanged(FIELD_PAYMENT_DOCUMENT_ID, oldValue, this.paymentDocumentId);
    }

    // Replaces the reference without a lookup. The cache is dropped so the stale document is not
    // returned.
    public void setPaymentDocument(String paymentDocumentType, UUID paymentDocumentId) {
        String oldType = this.paymentDocumentType;
        UUID oldId = this.paymentDocumentId;

        this.paymentDocumentType = paymentDocumentType;
        this.paymentDocumentId = paymentDocumentId;

        this.paymentDocument = null;

        this.notifyFieldChanged(FIELD_PAYMENT_DOCUMENT_TYPE, oldType, this.paymentDocumentType);
        this.notifyFieldChanged(FIELD_PAYMENT_DOCUMENT_ID, oldId, this.paymentDocumentId);
    }

    // Defaults to ZERO. getOverdueAmount returns this amount when it decides the row is overdue.
    @DatabaseField(columnName = FIELD_SETTLEMENT_AMOUNT)
    @Property(resource = true)
    private OrmCurrencyNumber settlementAmount = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getSettlementAmount() {
        return this.settlementAmount;
    }

    // The value must be non-null because trim() is called on it. The trimmed value is both stored
    // and passed to the notification.
    public void setSettlementAmount(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.settlementAmount;

        this.settlementAmount = value.trim();

        this.notifyFieldChanged(FIELD_SETTLEMENT_AMOUNT, oldValue, this.settlementAmount);
    }

    // Prepayment part, kept apart from the settlement amount. getOverdueAmount never reads it.
    @DatabaseField(columnName = FIELD_PREPAYMENT_AMOUNT)
    @Property(resource = true)
    private OrmCurrencyNumber prepaymentAmount = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getPrepaymentAmount() {
        return this.prepaymentAmount;
    }

    // Same rule as setSettlementAmount: non-null input, trimmed before it is stored and notified.
    public void setPrepaymentAmount(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.prepaymentAmount;

        this.prepaymentAmount = value.trim();

        this.notifyFieldChanged(FIELD_PREPAYMENT_AMOUNT, oldValue, this.prepaymentAmount);
    }

    // Converted counterpart of settlementAmount. This class never computes it from the currency,
    // so callers must set it.
    @DatabaseField(columnName = FIELD_SETTLEMENT_AMOUNT_CONVERTED)
    @Property(resource = true)
    private OrmCurrencyNumber settlementAmountConverted = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getSettlementAmountConverted() {
        return this.settlementAmountConverted;
    }

    // Non-null input is required. The value is trimmed, then stored and notified.
    public void setSettlementAmountConverted(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.settlementAmountConverted;

        this.settlementAmountConverted = value.trim();

        this.notifyFieldChanged(FIELD_SETTLEMENT_AMOUNT_CONVERTED, oldValue, this.settlementAmountConverted);
    }

    @DatabaseField(columnName = FIELD_PREPAYMENT_AMOUNT_CONVERTED)
    @Property(resource = true)
    private OrmCurrencyNumber prepaymentAmountConverted = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getPrepaymentAmountConverted() {
        return this.prepaymentAmountConverted;
    }

    // Same contract as the other amount setters: non-null input, trimmed before it is stored and
    // notified.
    public void setPrepaymentAmountConverted(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.prepaymentAmountConverted;

        this.prepaymentAmountConverted = value.trim();

        this.notifyFieldChanged(FIELD_PREPAYMENT_AMOUNT_CONVERTED, oldValue, this.prepaymentAmountConverted);
    }

    // A text form of the owner stored in its own column, maintained by both setOwner overloads.
    @DatabaseField(columnName = FIELD_OWNER_NAME)
    private String ownerName;

    public String getOwnerName() {
        return this.ownerName;
    }

    public void setOwnerName(String value) {
        String oldValue = this.ownerName;

        this.ownerName = value;

        this.notifyFieldChanged(FIELD_OWNER_NAME, oldValue, value);
    }

    // After the superclass records the owner, this derives a display name with
    // StringHelper.toString, passing the previous name as the second argument. A null owner clears
    // the name. This method itself notifies only the change to ownerName.
    @Override
    public <T extends OrmObject> void setOwner(T value) {
        super.setOwner(value);

        String oldValue = this.ownerName;

        if (value != null) {
            this.ownerName = StringHelper.toString(value, oldValue);
        } else {
            this.ownerName = null;
        }

        this.notifyFieldChanged(FIELD_OWNER_NAME, oldValue, this.ownerName);
    }

    // Lets callers set the owner from a type, an id and a ready-made name without loading the
    // owner object. The name is stored as given, including null.
    public void setOwner(String ownerType, UUID ownerId, String ownerName) {
        super.setOwner(ownerType, ownerId);

        String oldValue = this.ownerName;

        this.ownerName = ownerName;

        this.notifyFieldChanged(FIELD_OWNER_NAME, oldValue, this.ownerName);
    }

    // Returns either ZERO or the whole settlementAmount, never a part of it. Example: with the
    // period ten days ago, an argument of 7 and no contract, the deadline fell three days ago, so
    // the full amount is returned. With a contract whose day limit is 30 and amount limit is 1000,
    // the deadline is twenty days ahead, so an amount of 500 gives ZERO while 1500 is returned in
    // full.
    public OrmCurrencyNumber getOverdueAmount(int numberOfDaysLimit) {
        OrmCurrencyNumber value = OrmCurrencyNumber.ZERO;

        DateTime requiredPeriod = this.getPeriod();

        // A row without a period is measured from the current moment.
        if (requiredPeriod == null) {
            requiredPeriod = DateTime.now();
        }

        int numberOfDays = numberOfDaysLimit;

        // The contract's day limit replaces the caller's value only when it is above zero. A zero
        // limit keeps numberOfDaysLimit.
        if (this.contract != null && this.contract.getSettlementNumberOfDaysLimit().compareTo(OrmDecimal.ZERO) > 0) {
            numberOfDays = this.contract.getSettlementNumberOfDaysLimit().intValue();
        }

        DateTime overdueTime = requiredPeriod.plusDays(numberOfDays);

        // Either test is enough. When there is no contract, only the date can make the amount
        // overdue. An amount limit of zero makes any positive settlement amount overdue.
        if (overdueTime.isBeforeNow() || (this.contract != null && this.settlementAmount.compareTo(this.contract.getSettlementAmountLimit()) > 0)) {
            value = this.settlementAmount;
        }

        return value;
    }

    @NonNull
    @Override
    public String getCanonicalName() {
        // Needs ElderenPlatform to be initialised with a context; the name follows the device
        // locale.
        return ElderenPlatform.instance().getContext().getString(R.string.register_partner_settlement);
    }

    @NonNull
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_partner_settlement_plural);
    }

    // Android finds this static field by name when it rebuilds objects from a Parcel.
    // createFromParcel hands off to the parcel constructor.
    public static final Parcelable.Creator<OrmPartnerSettlement> CREATOR = new Parcelable.Creator<OrmPartnerSettlement>() {
        @Override
        public OrmPartnerSettlement createFromParcel(Parcel in) {
            return new OrmPartnerSettlement(in);
        }

        @Override
        public OrmPartnerSettlement[] newArray(int size) {
            return new OrmPartnerSettlement[size];
        }
    };
}

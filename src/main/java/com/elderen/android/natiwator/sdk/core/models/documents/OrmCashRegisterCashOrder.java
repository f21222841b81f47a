/*
 * Models a cash order document stored in the cash_register_cash_order table through ORMLite. It
 * holds the organization, cash register, currency, income-or-outcome type, amount, closing state
 * and a seller that may be any model type. The seller is persisted as two columns, a type name and
 * a UUID, while the loaded object is cached in an unpersisted field; getSeller fills that cache
 * lazily and both setSeller overloads keep the pair and the cache consistent. Every setter keeps
 * the old value and passes old and new to notifyFieldChanged, and the parcel constructor reads
 * fields in the order writeToParcel writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterCashOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

@DatabaseTable(daoClass = CashRegisterCashOrderDao.class, tableName = "cash_register_cash_order")
public class OrmCashRegisterCashOrder extends OrmDocument {

    /**
     * Column names shared by the field annotations below, so the persisted column and the name
     * passed to notifyFieldChanged are the same string for each field.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_BASE = "base";
    public static final String FIELD_CLOSED = "closed";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_FROM_WHOM = "from_whom";
    public static final String FIELD_SELLER_TYPE = "seller_type";
    public static final String FIELD_SELLER_ID = "seller_id";

    /**
     * ORMLite stores only the foreign row's id here, and with foreignAutoRefresh it loads the
     * referenced organization whenever this order is read.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegister cashRegister;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmCashRegisterCashOrderType type;

    /**
     * Starts at ZERO rather than null, so a freshly constructed order already has a usable amount
     * before setAmount is called.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_BASE)
    private String base;

    @DatabaseField(columnName = FIELD_FROM_WHOM)
    private String fromWhom;

    @DatabaseField(columnName = FIELD_CLOSED_AT)
    private DateTime closedAt;

    @DatabaseField(columnName = FIELD_CLOSED)
    private boolean closed;

    /**
     * Type half of the seller reference, indexed together with sellerId so orders can be looked up
     * by seller; setSeller(T) fills it with the seller's simple class name.
     */
    @DatabaseField(columnName = FIELD_SELLER_TYPE, index = true)
    private String sellerType;

    @DatabaseField(columnName = FIELD_SELLER_ID, dataType = DataType.UUID, index = true)
    private UUID sellerId;

    /**
     * Has no DatabaseField annotation, so it is never a column; it caches the object named by
     * sellerType and sellerId and is set by getSeller, setSeller or the parcel constructor.
     */
    private OrmModel seller;

    public static final Parcelable.Creator<OrmCashRegisterCashOrder> CREATOR = new Parcelable.Creator<OrmCashRegisterCashOrder>() {
        @Override
        public OrmCashRegisterCashOrder createFromParcel(Parcel source) {
            return new OrmCashRegisterCashOrder(source);
        }

        @Override
        public OrmCashRegisterCashOrder[] newArray(int size) {
            return new OrmCashRegisterCashOrder[size];
        }
    };

    public OrmCashRegisterCashOrder() {
    }

    /**
     * Each read must sit at the same position as its write in writeToParcel, after the base
     * document's fields; adding or moving a field on one side only would shift every later value.
     */
    public OrmCashRegisterCashOrder(Parcel source) {
        super(source);

        organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
        cashRegister = ParcelableHelper.readParcelable(source, OrmCashRegister.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());
        type = ParcelableHelper.readParcelable(source, OrmCashRegisterCashOrderType.class.getClassLoader());
        amount = ParcelableHelper.readCurrency(source);
        base = ParcelableHelper.readString(source);
        fromWhom = ParcelableHelper.readString(source);
        closedAt = ParcelableHelper.readDate(source);
        closed = ParcelableHelper.readBoolean(source);

        sellerType = ParcelableHelper.readString(source);
        sellerId = ParcelableHelper.readUuid(source);

        // The seller's class loader comes from resolving sellerType, which must therefore be read
        // first; if sellerType is null or does not resolve to a class, a null loader is passed for
        // the seller read.
        Class<?> clazz = null;

        if (sellerType != null) {
            clazz = ProjectHelper.instance().parseModelName(sellerType);
        }

        ClassLoader classLoader = null;

        if (clazz != null) {
            classLoader = clazz.getClassLoader();
        }

        seller = ParcelableHelper.readParcelable(source, classLoader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, cashRegister, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, type, flags);
        ParcelableHelper.write(dest, amount);
        ParcelableHelper.write(dest, base);
        ParcelableHelper.write(dest, fromWhom);
        ParcelableHelper.write(dest, closedAt);
        ParcelableHelper.write(dest, closed);
        ParcelableHelper.write(dest, sellerType);
        ParcelableHelper.write(dest, sellerId);
        // Written last so that the reader already has sellerType in hand when it needs the
        // seller's class loader.
        ParcelableHelper.write(dest, seller, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldOrganization = this.organization;
        this.organization = organization;
        notifyFieldChanged(
                FIELD_ORGANIZATION,
                oldOrganization,
                organization
        );
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldCashRegister = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(
                FIELD_CASH_REGISTER,
                oldCashRegister,
                cashRegister
        );
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldCurrency = this.currency;
        this.currency = currency;
        notifyFieldChanged(
                FIELD_CURRENCY,
                oldCurrency,
                currency
        );
    }

    public OrmCashRegisterCashOrderType getType() {
        return type;
    }

    public void setType(OrmCashRegisterCashOrderType type) {
        OrmCashRegisterCashOrderType oldType = this.type;
        this.type = type;
        notifyFieldChanged(
                FIELD_TYPE,
                oldType,
                type
        );
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    /**
     * trim() is called on the argument, so passing null throws NullPointerException instead of
     * clearing the amount.
     */
    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldAmount = this.amount;
        this.amount = amount.trim();
        notifyFieldChanged(
                FIELD_AMOUNT,
                oldAmount,
                amount
        );
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        String oldBase = this.base;
        this.base = base;
        notifyFieldChanged(
                FIELD_BASE,
                oldBase,
                base
        );
    }

    public String getFromWhom() {
        return fromWhom;
    }

    public void setFromWhom(String fromWhom) {
        String oldFromWhom = this.fromWhom;
        this.fromWhom = fromWhom;
        notifyFieldChanged(
                FIELD_FROM_WHOM,
                oldFromWhom,
                fromWhom
        );
    }

    public DateTime getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(DateTime closedAt) {
        DateTime oldClosedAt = this.closedAt;
        this.closedAt = closedAt;
        notifyFieldChanged(
                FIELD_CLOSED_AT,
                oldClosedAt,
                closedAt
        );
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        boolean oldClosed = this.closed;
        this.closed = closed;
        notifyFieldChanged(
                FIELD_CLOSED,
                oldClosed,
                closed
        );
    }

    public String getSellerType() {
        return sellerType;
    }

    public UUID getSellerId() {
        return sellerId;
    }

    /**
     * Returns the cached seller or loads it through the DAO registered for the class named by
     * sellerType; the unchecked cast means a caller asking for the wrong T gets a
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmModel> T getSeller() throws SQLException {
        // Queries only when nothing is cached and both halves of the reference are set, so an
        // object already held is returned without touching the database.
        if (seller == null && sellerType != null && sellerId != null) {
            Class<?> clazz = ProjectHelper.instance().parseModelName(sellerType);

            // If the type name does not resolve to a class, or no DAO exists for it, seller stays
            // null and null is returned; queryForId itself may throw SQLException.
            if (clazz != null) {
                Dao<?, UUID> dao = ProjectHelper.instance().getDao(clazz);

                if (dao != null) {
                    seller = (OrmModel) dao.queryForId(sellerId);
                }
            }
        }

        return (T) seller;
    }

    /**
     * Stores the object and derives the reference from it, the simple class name and its id;
     * passing null clears the object and both columns. Each column gets its own notification, type
     * first, then id.
     */
    public <T extends OrmModel> void setSeller(T seller) {
        String oldSellerType = sellerType;
        UUID oldSellerId = sellerId;
        this.seller = seller;

        if (seller != null) {
            sellerType = seller.getClass().getSimpleName();
            sellerId = seller.getId();
        } else {
            sellerType = null;
            sellerId = null;
        }

        notifyFieldChanged(
                FIELD_SELLER_TYPE,
                oldSellerType,
                sellerType
        );

        notifyFieldChanged(
                FIELD_SELLER_ID,
                oldSellerId,
                sellerId
        );
    }

    /**
     * Sets the reference without an object and drops any cached seller, so the next getSeller call
     * loads the row these values name instead of returning the previous object.
     */
    public void setSeller(String sellerType, UUID sellerId) {
        String oldSellerType = this.sellerType;
        UUID oldSellerId = this.sellerId;
        seller = null;

        this.sellerType = sellerType;
        this.sellerId = sellerId;

        notifyFieldChanged(
                FIELD_SELLER_TYPE,
                oldSellerType,
                sellerType
        );

        notifyFieldChanged(
                FIELD_SELLER_ID,
                oldSellerId,
                sellerId
        );
    }

    /**
     * Any type other than Income, including a null type, yields the outcome label, read from the
     * platform context's string resources.
     */
    @Override
    public String getCanonicalName() {
        if (OrmCashRegisterCashOrderType.Income.equals(type)) {
            return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_cash_order_income);
        } else {
            return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_cash_order_outcome);
        }
    }

    /**
     * Chooses between the income and outcome plural labels the same way as getCanonicalName, with
     * null falling to outcome.
     */
    @Override
    public String getCanonicalPluralName() {
        if (OrmCashRegisterCashOrderType.Income.equals(type)) {
            return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_cash_order_income_plural);
        } else {
            return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_cash_order_outcome_plural);
        }
    }
}

/*
 * Keeps one gift-card balance row in an accumulation register table. Each row is identified by the
 * gift card product and its serial number, and it carries an amount and a reserved amount. ORMLite
 * loads and saves the rows, and Android components pass them to each other as Parcelables. Each
 * setter reports the old and new value through notifyFieldChanged. The parcel constructor must
 * read fields in exactly the order writeToParcel writes them, after the superclass has handled its
 * own part.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardValueDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = GiftCardValueDao.class, tableName = "gift_card_value")
@ModelConfig(owners = { OrmCheck.class, OrmSalesReport.class, OrmCustomerOrder.class, OrmSaleOfProducts.class, OrmRefundOfProducts.class })
public class OrmGiftCardValue extends OrmAccumulationRegister {
    public static final String FIELD_GIFT_CARD = "gift_card";
    public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_RESERVE = "amount_reserve";

    // ORMLite creates rows through a no-argument constructor, so this one must stay even though it
    // does nothing.
    public OrmGiftCardValue() {
    }

    // Reads giftCard, giftCardSerialNumber, amount and amountReserve in that order. A new field
    // must go in at the same position here and in writeToParcel, or every later value is read from
    // the wrong bytes.
    public OrmGiftCardValue(@NonNull Parcel source) {
        super(source);

        this.giftCard = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
        this.giftCardSerialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());

        this.amount = ParcelableHelper.readCurrency(source);
        this.amountReserve = ParcelableHelper.readCurrency(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first, to match super(source) in the parcel constructor.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, this.giftCard, flags);
        ParcelableHelper.write(dest, this.giftCardSerialNumber, flags);

        ParcelableHelper.write(dest, this.amount);
        ParcelableHelper.write(dest, this.amountReserve);
    }

    // Stored as an indexed foreign key. Because of foreignAutoRefresh, ORMLite fetches the product
    // row whenever it reads this register row.
    @DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmProduct giftCard;

    public OrmProduct getGiftCard() {
        return this.giftCard;
    }

    public void setGiftCard(OrmProduct value) {
        OrmProduct oldValue = this.giftCard;

        this.giftCard = value;

        this.notifyFieldChanged(FIELD_GIFT_CARD, oldValue, value);
    }

    // Same mapping as giftCard: an indexed foreign key that is refreshed automatically and marked
    // as a dimension.
    @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmSerialNumber giftCardSerialNumber;

    public OrmSerialNumber getGiftCardSerialNumber() {
        return this.giftCardSerialNumber;
    }

    public void setGiftCardSerialNumber(OrmSerialNumber value) {
        OrmSerialNumber oldValue = this.giftCardSerialNumber;

        this.giftCardSerialNumber = value;

        this.notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, value);
    }

    // Starts at ZERO, so a new row never holds a null amount before a setter runs.
    @DatabaseField(columnName = FIELD_AMOUNT)
    @Property(resource = true)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getAmount() {
        return this.amount;
    }

    // The caller must pass a non-null value, because trim() is called on it before it is stored.
    public void setAmount(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.amount;

        this.amount = value.trim();

        this.notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
    }

    // Reserved part of the balance. It is kept apart from amount and also defaults to ZERO.
    @DatabaseField(columnName = FIELD_AMOUNT_RESERVE)
    @Property(resource = true)
    private OrmCurrencyNumber amountReserve = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getAmountReserve() {
        return this.amountReserve;
    }

    // Same rule as setAmount: the value must be non-null and is trimmed before it is stored.
    public void setAmountReserve(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.amountReserve;

        this.amountReserve = value.trim();

        this.notifyFieldChanged(FIELD_AMOUNT_RESERVE, oldValue, value);
    }

    @NonNull
    @Override
    public String getCanonicalName() {
        // Needs ElderenPlatform to be initialised with a context; the name comes from a string
        // resource, so it follows the device locale.
        return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_value);
    }

    @NonNull
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_value_plural);
    }

    // Android finds this static field by name when it rebuilds objects from a Parcel.
    // createFromParcel hands off to the parcel constructor, and newArray only allocates.
    public static final Parcelable.Creator<OrmGiftCardValue> CREATOR = new Parcelable.Creator<OrmGiftCardValue>() {
        @Override
        public OrmGiftCardValue createFromParcel(Parcel in) {
            return new OrmGiftCardValue(in);
        }

        @Override
        public OrmGiftCardValue[] newArray(int size) {
            return new OrmGiftCardValue[size];
        }
    };
}

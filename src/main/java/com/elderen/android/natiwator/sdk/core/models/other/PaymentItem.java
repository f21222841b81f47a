/*
 * Describes one payment line: its payment option type, an optional gift card with its serial
 * number, and three currency amounts. The amounts default to zero, and the setters trim the values
 * they store. fetchAmountByPaymentOptionType totals a list of lines, taking the gift card amount
 * for gift card lines and the main amount for all others. It can narrow the total to one option
 * type, and fetchAmount totals every line. findPaymentItem looks up a line by option type, gift
 * card and serial number, using the timestamps in the collection's update map. Parcel reading and
 * writing must keep the same field order.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@ModelConfig(persist = false)
public class PaymentItem extends OrmModel {

    /**
     * Used both as database column names and as the keys passed to notifyFieldChanged by the
     * setters.
     */
    public static final String FIELD_PAYMENT_OPTION_TYPE = "payment_option_type";
    public static final String FIELD_GIFT_CARD = "gift_card";
    public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_GIFT_CARD_AMOUNT = "gift_card_amount";
    public static final String FIELD_GIFT_CARD_AMOUNT_RESERVE = "gift_card_amount_reserve";

    /**
     * Rebuilds a line through the Parcel constructor, which reads the fields back in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<PaymentItem> CREATOR = new Parcelable.Creator<PaymentItem>() {
        public PaymentItem createFromParcel(Parcel in) {
            return new PaymentItem(in);
        }

        public PaymentItem[] newArray(int size) {
            return new PaymentItem[size];
        }
    };

    @DatabaseField(columnName = FIELD_PAYMENT_OPTION_TYPE)
    private OrmPaymentOptionType paymentOptionType;

    @DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmProduct giftCard;

    @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmSerialNumber giftCardSerialNumber;

    /**
     * All three amounts start at zero rather than null, so a new line adds nothing to a total
     * until an amount is set.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT)
    private OrmCurrencyNumber giftCardAmount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT_RESERVE)
    private OrmCurrencyNumber giftCardAmountReserve = OrmCurrencyNumber.ZERO;

    public PaymentItem() {
        super();
    }

    /**
     * Reads the superclass state and then each field in the same order writeToParcel writes them;
     * any change must be made on both sides.
     */
    public PaymentItem(Parcel parcel) {
        super(parcel);
        this.paymentOptionType = ParcelableHelper.readParcelable(parcel, OrmPaymentOptionType.class.getClassLoader());
        this.giftCard = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
        this.giftCardSerialNumber = ParcelableHelper.readParcelable(parcel, OrmSerialNumber.class.getClassLoader());
        this.amount = ParcelableHelper.readCurrency(parcel);
        this.giftCardAmount = ParcelableHelper.readCurrency(parcel);
        this.giftCardAmountReserve = ParcelableHelper.readCurrency(parcel);
    }

    /**
     * Sums the lines, optionally only those whose option type equals the given one; a null or
     * empty list gives zero. Example: a cash line of 100 and a gift card line with amount 50 and
     * gift card amount 70 total 170 with no filter and 70 with the GiftCard filter.
     */
    public static OrmCurrencyNumber fetchAmountByPaymentOptionType(List<PaymentItem> paymentItems, @Nullable OrmPaymentOptionType paymentOptionType) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;

        if (paymentItems == null || paymentItems.isEmpty()) {
            return result;
        }

        for (PaymentItem item : paymentItems) {
            // если paymentOptionType не пустой, обрезаем суммирование по этому признаку
            if (paymentOptionType != null && !paymentOptionType.equals(item.getPaymentOptionType())) {
                continue;
            }

            // Если способ оплаты - сертификат, то используем сумму самого сертификата, иначе - основную сумму строки
            if (item.getPaymentOptionType() != null && item.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                // Gift card lines contribute their gift card amount, not the line amount, so the
                // line amount of a gift card line is never summed here.
                result = result.add(item.getGiftCardAmount());
            } else {
                result = result.add(item.getAmount());
            }
        }
        return result;
    }

    public static OrmCurrencyNumber fetchAmount(List<PaymentItem> paymentItems) {
        // A null option type disables the filter, so every line is summed.
        return fetchAmountByPaymentOptionType(paymentItems, null);
    }

    /**
     * Находит в {@code modelList} строку с указанными способом оплаты, сертификатом и его серийным номером.
     * В случае наличия в списке нескольких одинаковых строк, будет выбрана самая свежая.
     */
    public static PaymentItem findPaymentItem(final OrmCollection<PaymentItem> modelList, final OrmPaymentOptionType orderPaymentOption, final OrmProduct giftCard, final OrmSerialNumber serialNumber) {

        if (modelList == null || modelList.isEmpty()) {
            return null;
        }

        // Lines are matched by comparing Objects.hashCode of option type, gift card and serial
        // number rather than by comparing each of the three values.
        final int targetHash = Objects.hashCode(orderPaymentOption, giftCard, serialNumber);
        PaymentItem resultItem = null;
        DateTime datePointer = null;
        // Walks the collection's update map, whose value for each line is the time used to rank
        // matches.
        for (Map.Entry<PaymentItem, DateTime> entry : modelList.getUpdateMap().entrySet()) {
            final PaymentItem key = entry.getKey();
            final DateTime value = entry.getValue();
            if (key == null) {
                continue;
            }
            final int hash = Objects.hashCode(key.getPaymentOptionType(), key.getGiftCard(), key.getGiftCardSerialNumber());
            if (targetHash == hash) {
                // The comparison is strict, so when two matching lines share the same time the one
                // met first in the map is kept.
                if (datePointer == null || value.isAfter(datePointer)) {
                    resultItem = key;
                    datePointer = value;
                }
            }
        }
        return resultItem;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable methods (reading/writing)
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes the superclass state first and then the fields in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.paymentOptionType, flags);
        ParcelableHelper.write(dest, this.giftCard, flags);
        ParcelableHelper.write(dest, this.giftCardSerialNumber, flags);
        ParcelableHelper.write(dest, this.amount);
        ParcelableHelper.write(dest, this.giftCardAmount);
        ParcelableHelper.write(dest, this.giftCardAmountReserve);
    }

    public OrmPaymentOptionType getPaymentOptionType() {
        return this.paymentOptionType;
    }

    public void setPaymentOptionType(OrmPaymentOptionType paymentOptionType) {
        OrmPaymentOptionType was = this.paymentOptionType;
        this.paymentOptionType = paymentOptionType;
        notifyFieldChanged(FIELD_PAYMENT_OPTION_TYPE, was, this.paymentOptionType);
    }

    public OrmProduct getGiftCard() {
        return this.giftCard;
    }

    public void setGiftCard(OrmProduct giftCard) {
        OrmProduct was = this.giftCard;
        this.giftCard = giftCard;
        notifyFieldChanged(FIELD_GIFT_CARD, was, this.giftCard);
    }

    public OrmSerialNumber getGiftCardSerialNumber() {
        return this.giftCardSerialNumber;
    }

    public void setGiftCardSerialNumber(OrmSerialNumber giftCardSerialNumber) {
        OrmSerialNumber was = this.giftCardSerialNumber;
        this.giftCardSerialNumber = giftCardSerialNumber;
        notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, was, this.giftCardSerialNumber);
    }

    public OrmCurrencyNumber getAmount() {
        return this.amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber was = this.amount;
        // Stores the trimmed value but reports the untrimmed argument as the new value; amount
        // must be non-null because trim is called on it.
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, was, amount);
    }

    public OrmCurrencyNumber getGiftCardAmount() {
        return this.giftCardAmount;
    }

    public void setGiftCardAmount(OrmCurrencyNumber giftCardAmount) {
        OrmCurrencyNumber was = this.giftCardAmount;
        // Same pattern as setAmount: the trimmed value is stored, the argument is reported, and a
        // null argument fails on trim.
        this.giftCardAmount = giftCardAmount.trim();
        notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT, was, giftCardAmount);
    }

    public OrmCurrencyNumber getGiftCardAmountReserve() {
        return this.giftCardAmountReserve;
    }

    public void setGiftCardAmountReserve(OrmCurrencyNumber giftCardAmountReserve) {
        OrmCurrencyNumber was = this.giftCardAmountReserve;
        // Same pattern as setAmount for the reserve amount, which no method in this class includes
        // in a total.
        this.giftCardAmountReserve = giftCardAmountReserve.trim();
        notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT_RESERVE, was, giftCardAmountReserve);
    }

    @Override
    public String getCanonicalName() {
        // Reads a localized name from the string resources through the platform context, which
        // must be available when this is called.
        return ElderenPlatform.instance().getContext().getString(R.string.model_payment_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_payment_item_plural);
    }
}

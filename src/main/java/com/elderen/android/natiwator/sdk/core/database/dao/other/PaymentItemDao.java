package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.other.PaymentItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;

import java.sql.SQLException;
import java.util.List;

/**
 * Интерфейс доступа к набору записей строк оплаты
 */

public class PaymentItemDao extends ModelDao<PaymentItem> {

    /**
     * The converters below are static and do not use the DAO instance. The constructors only
     * forward to the base, and a SQLException from it propagates.
     */
    public PaymentItemDao(Class<PaymentItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PaymentItemDao(ConnectionSource connectionSource, Class<PaymentItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //region Общие методы

    /**
     * Формирует строку оплаты на основе строки оплаты.
     * @param paymentItem строка оплаты.
     * @return строка оплаты.
     */
    public static PaymentItem fromPaymentItem(PaymentItem paymentItem){

        // A null argument gives a fresh row with nothing set, not null. All seven fields are
        // copied by hand, so a field missing from this list is lost in the copy.
        PaymentItem row = new PaymentItem();
        if (paymentItem != null){
            row.setId(paymentItem.getId());
            row.setPaymentOptionType(paymentItem.getPaymentOptionType());
            row.setGiftCard(paymentItem.getGiftCard());
            row.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
            row.setAmount(paymentItem.getAmount());
            row.setGiftCardAmount(paymentItem.getGiftCardAmount());
            row.setGiftCardAmountReserve(paymentItem.getGiftCardAmountReserve());
        }
        return row;
    }

    /**
     * Формирует набор строк оплаты на основе набора строк оплаты.
     * @param paymentItems набор строк оплаты.
     * @return набор строк оплаты.
     */
    public static OrmCollection<PaymentItem> fromPaymentItemList(List<PaymentItem> paymentItems){

        // The argument is the input size, or 0 for a null list. A null list gives an empty
        // collection, and a null element becomes a blank row in its place.
        OrmCollection<PaymentItem> paymentItemList = new OrmCollection<>(paymentItems != null ? paymentItems.size() : 0);
        if (paymentItems != null){
            for (PaymentItem paymentItem : paymentItems) {
                paymentItemList.add(fromPaymentItem(paymentItem));
            }
        }
        return paymentItemList;
    }

    //endregion

    //region Методы для чека

    /**
     * Формирует строку оплаты на основе строки оплаты чека.
     * @param paymentItem строка оплаты чека.
     * @return строка оплаты.
     */
    public static PaymentItem fromCheckPaymentItem(OrmCheck.OrmPaymentItem paymentItem){

        // Unlike barcode rows, payment rows carry the same seven fields in both directions and
        // reset nothing. A round trip from check row to payment row and back keeps every field.
        PaymentItem row = new PaymentItem();
        if (paymentItem != null){
            row.setId(paymentItem.getId());
            row.setPaymentOptionType(paymentItem.getPaymentOptionType());
            row.setGiftCard(paymentItem.getGiftCard());
            row.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
            row.setAmount(paymentItem.getAmount());
            row.setGiftCardAmount(paymentItem.getGiftCardAmount());
            row.setGiftCardAmountReserve(paymentItem.getGiftCardAmountReserve());
        }
        return row;
    }

    /**
     * Формирует набор строк оплаты на основе набора строк оплаты чека.
     * @param paymentItems набор строк оплаты чека.
     * @return набор строк оплаты.
     */
    public static OrmCollection<PaymentItem> fromCheckPaymentItemList(List<OrmCheck.OrmPaymentItem> paymentItems){

        OrmCollection<PaymentItem> paymentItemList = new OrmCollection<>(paymentItems != null ? paymentItems.size() : 0);
        if (paymentItems != null){
            for (OrmCheck.OrmPaymentItem paymentItem : paymentItems) {
                paymentItemList.add(fromCheckPaymentItem(paymentItem));
            }
        }
        return paymentItemList;
    }

    /**
     * Формирует строку оплаты чека на основе строки оплаты.
     * @param paymentItem строка оплаты.
     * @return строка оплаты чека.
     */
    public static OrmCheck.OrmPaymentItem toCheckPaymentItem(PaymentItem paymentItem){

        // This is the exact reverse of the check converter above. A null source gives an empty
        // check payment row.
        OrmCheck.OrmPaymentItem row = new OrmCheck.OrmPaymentItem();
        if (paymentItem != null){
            row.setId(paymentItem.getId());
            row.setPaymentOptionType(paymentItem.getPaymentOptionType());
            row.setGiftCard(paymentItem.getGiftCard());
            row.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
            row.setAmount(paymentItem.getAmount());
            row.setGiftCardAmount(paymentItem.getGiftCardAmount());
            row.setGiftCardAmountReserve(paymentItem.getGiftCardAmountReserve());
        }
        return row;
    }

    /**
     * Формирует набор строк оплаты чека на основе набора строк оплаты.
     * @param paymentItems набор строк оплаты.
     * @return набор строк оплаты чека.
     */
    public static OrmCollection<OrmCheck.OrmPaymentItem> toCheckPaymentItemList(List<PaymentItem> paymentItems){

        // A null list gives an empty collection. Count and order are kept, and a null element
        // becomes an empty check row.
        OrmCollection<OrmCheck.OrmPaymentItem> paymentItemList = new OrmCollection<>(paymentItems != null ? paymentItems.size() : 0);
        if (paymentItems != null){
            for (PaymentItem paymentItem : paymentItems) {
                paymentItemList.add(toCheckPaymentItem(paymentItem));
            }
        }
        return paymentItemList;
    }

    //endregion
}

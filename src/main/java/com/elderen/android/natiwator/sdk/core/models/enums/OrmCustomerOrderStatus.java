/*
 * Defines six customer order statuses as shared static constants: created, awaiting payment, in
 * work, finished, cancelled and refunded. Each constant is built from a code, a key under the
 * customer_order_statuses prefix, a short name and a full name, then passed through register. The
 * Parcel constructor and CREATOR rebuild a value through OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы документов заказов покупателей
 */
public final class OrmCustomerOrderStatus extends OrmEnumeration {
    protected OrmCustomerOrderStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public static final OrmCustomerOrderStatus Created = register(new OrmCustomerOrderStatus("Created", "customer_order_statuses.created", "Создан", "Создан"));
    /**
     * The key awaiting_payment is the snake-case form of the code, and the short name
     * ОжиданиеОплаты runs together words that the full name separates.
     */
    public static final OrmCustomerOrderStatus AwaitingPayment = register(new OrmCustomerOrderStatus("AwaitingPayment", "customer_order_statuses.awaiting_payment", "ОжиданиеОплаты", "Ожидание оплаты"));
    /**
     * The code Processing is shown to users as В работе, meaning in work. The short name ВРаботе
     * is the same text without the space.
     */
    public static final OrmCustomerOrderStatus Processing = register(new OrmCustomerOrderStatus("Processing", "customer_order_statuses.processing", "ВРаботе", "В работе"));
    public static final OrmCustomerOrderStatus Finished = register(new OrmCustomerOrderStatus("Finished", "customer_order_statuses.finished", "Завершен", "Завершен"));
    public static final OrmCustomerOrderStatus Canceled = register(new OrmCustomerOrderStatus("Canceled", "customer_order_statuses.canceled", "Отменен", "Отменен"));
    public static final OrmCustomerOrderStatus Refunded = register(new OrmCustomerOrderStatus("Refunded", "customer_order_statuses.refunded", "Возвращен", "Возвращен"));

    /**
     * createFromParcel always returns a new object and never one of the six constants above, so
     * reference comparison with a constant fails after unparcelling.
     */
    public static final Parcelable.Creator<OrmCustomerOrderStatus> CREATOR = new Parcelable.Creator<OrmCustomerOrderStatus>() {
        public OrmCustomerOrderStatus createFromParcel(Parcel in) {
            return new OrmCustomerOrderStatus(in);
        }

        public OrmCustomerOrderStatus[] newArray(int size) {
            return new OrmCustomerOrderStatus[size];
        }
    };

    /**
     * The class adds no state, so OrmEnumeration reads everything from the parcel.
     */
    public OrmCustomerOrderStatus(Parcel in) {
        super(in);
    }
}

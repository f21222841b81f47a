/*
 * Declares eight product types, from Goods to PersonalAccount, as OrmEnumeration constants. Each
 * is built from a name, a key, an alias and a title and passed through register, whose return
 * value becomes the public constant. CREATOR and the Parcel constructor let instances be written
 * to and rebuilt from a Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmProductType extends OrmEnumeration {
    public static final OrmProductType Goods = register(new OrmProductType("Goods", "product_types.goods", "Товар", "Товар"));
    public static final OrmProductType Service = register(new OrmProductType("Service", "product_types.service", "Услуга", "Услуга"));
    public static final OrmProductType GiftCard = register(new OrmProductType("GiftCard", "product_types.gift_card", "Сертификат", "Сертификат"));
    public static final OrmProductType PinCode = register(new OrmProductType("PinCode", "product_types.pin_code", "Пин-код", "ПинКод"));
    public static final OrmProductType Subscription = register(new OrmProductType("Subscription", "product_types.subscription", "Подписка", "Подписка"));
    public static final OrmProductType SubscriptionOption = register(new OrmProductType("SubscriptionOption", "product_types.subscription_option", "Опция подписки", "ОпцияПодписки"));
    public static final OrmProductType Set = register(new OrmProductType("Set", "product_types.set", "Набор", "Набор"));
    public static final OrmProductType PersonalAccount = register(new OrmProductType("PersonalAccount", "product_types.personal_account", "Лицевой счёт", "ЛицевойСчёт"));
    public static final Parcelable.Creator<OrmProductType> CREATOR = new Parcelable.Creator<OrmProductType>() {
        // Each call builds a fresh instance from the Parcel, never one of the constants above, so
        // comparing a result with == against Goods or the others is false; any match must come
        // from the equals of the base class.
        public OrmProductType createFromParcel(Parcel parcel) {
            return new OrmProductType(parcel);
        }

        public OrmProductType[] newArray(int size) {
            return new OrmProductType[size];
        }
    };

    /**
     * Reachable only from this package, since the class is final; the strings reach the base class
     * in the order name, key, alias, title.
     */
    protected OrmProductType(String name, String key, String alias, String title) {
        super(name, key, alias, title);
    }

    public OrmProductType(Parcel parcel) {
        super(parcel);
    }
}

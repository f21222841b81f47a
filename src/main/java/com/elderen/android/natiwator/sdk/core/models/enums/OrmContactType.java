/*
 * Defines six contact kinds as shared static constants: address, email, web page, phone, other and
 * full name. Each constant carries a code, a key under the contact_types prefix, a short name and
 * a full name, and passes through register. Parcel support rebuilds a value through
 * OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmContactType extends OrmEnumeration {

    protected OrmContactType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public static final OrmContactType Address = register(new OrmContactType("Address", "contact_types.address", "Адрес", "Адрес"));
    public static final OrmContactType Email = register(new OrmContactType("Email", "contact_types.email", "ЭлектроннаяПочта", "Электронная почта"));
    /**
     * The short name here is ВебСтраница, while the full name is Сайт, a different word, so the
     * two names are not always the same text with spaces added.
     */
    public static final OrmContactType Web = register(new OrmContactType("Web", "contact_types.web", "ВебСтраница", "Сайт"));
    public static final OrmContactType Phone = register(new OrmContactType("Phone", "contact_types.phone", "Телефон", "Телефон"));
    public static final OrmContactType Other = register(new OrmContactType("Other", "contact_types.other", "Другое", "Другое"));
    /**
     * The key full_name is the snake-case form of the code FullName.
     */
    public static final OrmContactType FullName = register(new OrmContactType("FullName", "contact_types.full_name", "ПолноеИмя", "Полное имя"));


    /**
     * createFromParcel always returns a fresh instance rather than one of the six registered
     * constants, so compare unparcelled contact types by their fields.
     */
    public static final Parcelable.Creator<OrmContactType> CREATOR = new Parcelable.Creator<OrmContactType>() {
        public OrmContactType createFromParcel(Parcel in) {
            return new OrmContactType(in);
        }

        public OrmContactType[] newArray(int size) {
            return new OrmContactType[size];
        }
    };


    public OrmContactType(Parcel in) {
        super(in);
    }

}

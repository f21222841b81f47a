/*
 * Lists the thirteen kinds of form field as register-wrapped instances of an OrmEnumeration
 * subclass, built with the same four-string shape as the other enumerations in this package.
 * Register calls run in declaration order during class initialization, because Java initializes
 * static fields top to bottom; CREATOR comes after every constant. The Parcel constructor and
 * CREATOR support Android parcelling and leave the field reading to the superclass.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmFormFieldType extends OrmEnumeration {

    public static final OrmFormFieldType ShortText = register(new OrmFormFieldType("ShortText", "form_field_types.short_text", "КороткийТекст", "Короткий текст"));
    public static final OrmFormFieldType LongText = register(new OrmFormFieldType("LongText", "form_field_types.long_text", "ДлинныйТекст", "Длинный текст"));
    public static final OrmFormFieldType DropDownList = register(new OrmFormFieldType("DropDownList", "form_field_types.drop_down_list", "ВыпадающийСписок", "Выпадающий список"));
    public static final OrmFormFieldType SingleOption = register(new OrmFormFieldType("SingleOption", "form_field_types.single_option", "ОдинВариант", "Один вариант"));
    public static final OrmFormFieldType MultipleOption = register(new OrmFormFieldType("MultipleOption", "form_field_types.multiple_option", "НесколькоВариантов", "Несколько вариантов"));
    public static final OrmFormFieldType Email = register(new OrmFormFieldType("Email", "form_field_types.email", "Почта", "Почта"));
    public static final OrmFormFieldType Phone = register(new OrmFormFieldType("Phone", "form_field_types.phone", "Телефон", "Телефон"));
    public static final OrmFormFieldType Link = register(new OrmFormFieldType("Link", "form_field_types.link", "Ссылка", "Ссылка"));
    public static final OrmFormFieldType Number = register(new OrmFormFieldType("Number", "form_field_types.number", "Число", "Число"));
    public static final OrmFormFieldType Date = register(new OrmFormFieldType("Date", "form_field_types.date", "Дата", "Дата"));
    /**
     * The fullName Да / Нет contains a slash and spaces that the compact name ДаНет drops. Both
     * strings therefore have to be kept by hand, because one cannot be derived mechanically from
     * the other.
     */
    public static final OrmFormFieldType YesNo = register(new OrmFormFieldType("YesNo", "form_field_types.yes_no", "ДаНет", "Да / Нет"));
    public static final OrmFormFieldType Label = register(new OrmFormFieldType("Label", "form_field_types.label", "Надпись", "Надпись"));

    /**
     * Source is declared last, so its register call runs after the other twelve.
     */
    public static final OrmFormFieldType Source = register(new OrmFormFieldType("Source", "form_field_types.source", "Источник", "Источник"));

    /**
     * The class is final, so this protected constructor cannot be called from outside this
     * package.
     */
    protected OrmFormFieldType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    /**
     * Everything read from the parcel is handled by OrmEnumeration; this class adds no fields of
     * its own.
     */
    public OrmFormFieldType(Parcel in) {
        super(in);
    }

    /**
     * createFromParcel returns a new object, so an unparcelled field type never has the same
     * reference as the constants above.
     */
    public static final Parcelable.Creator<OrmFormFieldType> CREATOR = new Parcelable.Creator<OrmFormFieldType>() {
        @Override
        public OrmFormFieldType createFromParcel(Parcel in) {
            return new OrmFormFieldType(in);
        }

        @Override
        public OrmFormFieldType[] newArray(int size) {
            return new OrmFormFieldType[size];
        }
    };
}

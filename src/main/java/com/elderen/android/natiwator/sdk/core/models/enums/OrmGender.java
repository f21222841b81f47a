/*
 * Holds the two gender values, Female and Male, as register-wrapped OrmEnumeration instances that
 * can be restored from an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmGender extends OrmEnumeration {

    public static final OrmGender Female = register(new OrmGender("Female", "gender.female", "Женский", "Женский"));
    public static final OrmGender Male = register(new OrmGender("Male", "gender.male", "Мужской", "Мужской"));

    protected OrmGender(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmGender(Parcel in) {
        super(in);
    }

    /**
     * Each unparcelled value is a new object, not the Female or Male constant.
     */
    public static final Parcelable.Creator<OrmGender> CREATOR = new Parcelable.Creator<OrmGender>() {
        @Override
        public OrmGender createFromParcel(Parcel in) {
            return new OrmGender(in);
        }

        @Override
        public OrmGender[] newArray(int size) {
            return new OrmGender[size];
        }
    };
}

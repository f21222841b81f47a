/*
 * Holds two price type statuses, valid and invalid, each registered once as a static constant
 * built from a system name, id, description and presentation. Parceling goes through the
 * superclass's Parcel constructor, which CREATOR invokes.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPriceTypeStatus extends OrmEnumeration {
    protected OrmPriceTypeStatus(String name, String id, String description, String presentation) {
        super(name, id, description, presentation);
    }

    public static final OrmPriceTypeStatus Valid = register(new OrmPriceTypeStatus(
            "Valid",
            "price_type_statuses.valid",
            "Действует",
            "Действует"));

    /**
     * Its description has no space while its presentation does; for Valid both strings are the
     * same.
     */
    public static final OrmPriceTypeStatus Invalid = register(new OrmPriceTypeStatus(
            "Invalid",
            "price_type_statuses.invalid",
            "НеДействует",
            "Не действует"));

    /**
     * Each createFromParcel call yields a new instance, never Valid or Invalid themselves.
     */
    public static final Parcelable.Creator<OrmPriceTypeStatus> CREATOR = new Parcelable.Creator<OrmPriceTypeStatus>() {
        @Override
        public OrmPriceTypeStatus createFromParcel(Parcel in) {
            return new OrmPriceTypeStatus(in);
        }

        @Override
        public OrmPriceTypeStatus[] newArray(int size) {
            return new OrmPriceTypeStatus[size];
        }
    };

    /**
     * Relies entirely on the superclass to read its fields.
     */
    public OrmPriceTypeStatus(Parcel in){super(in);}
}

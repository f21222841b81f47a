/*
 * Defines the three delivery states, Created, InTransit and Delivered, as shared instances of an
 * OrmEnumeration subclass. Each instance is built from a code, a dotted key, a compact name and a
 * spaced display name, then passed through the inherited register call when the class is
 * initialized. The Parcel constructor and CREATOR let values travel in Android parcels, and the
 * superclass constructor does all the field reading.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmDeliveryStatus extends OrmEnumeration {

    public static final OrmDeliveryStatus Created = register(new OrmDeliveryStatus("Created", "delivery_statuses.created", "Создан", "Создан"));
    public static final OrmDeliveryStatus InTransit = register(new OrmDeliveryStatus("InTransit", "delivery_statuses.in_transit", "ВПути", "В пути"));
    public static final OrmDeliveryStatus Delivered = register(new OrmDeliveryStatus("Delivered", "delivery_statuses.delivered", "Доставлен", "Доставлен"));

    protected OrmDeliveryStatus(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmDeliveryStatus(Parcel in) {
        super(in);
    }

    /**
     * Android looks up this field by name when unparcelling. createFromParcel always builds a new
     * object, so a received status is never the same reference as Created, InTransit or Delivered.
     */
    public static final Parcelable.Creator<OrmDeliveryStatus> CREATOR = new Parcelable.Creator<OrmDeliveryStatus>() {
        @Override
        public OrmDeliveryStatus createFromParcel(Parcel in) {
            return new OrmDeliveryStatus(in);
        }

        @Override
        public OrmDeliveryStatus[] newArray(int size) {
            return new OrmDeliveryStatus[size];
        }
    };
}

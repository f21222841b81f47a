/*
 * Lists the transports a device can use, each with a fixed int code. The code, not the constant,
 * is what goes into a Parcel, and parse maps it back. toString returns a localized label read
 * through the platform context.
 */
package com.elderen.android.sdk.equipment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public enum ConnectionType implements Parcelable {
    Usb(0),
    TCP(1),
    Bluetooth(2);

    /**
     * This number is what gets stored, so changing it breaks values already written to parcels.
     */
    int value;

    ConnectionType(int value) {
        this.value = value;
    }

    public static ConnectionType fromParcel(Parcel in) {
        int value = ParcelableHelper.readInt(in);
        return parse(value);
    }

    public int getValue(){
        return value;
    }

    /**
     * A linear search over values(): parse(1) gives TCP, while an unknown code such as -1 gives
     * null instead of throwing.
     */
    public static ConnectionType parse(int value) {
        for (ConnectionType connectionType : ConnectionType.values()) {
            if (connectionType.value == value) return connectionType;
        }
        return null;
    }

    public String toString() {
        Context context = ElderenPlatform.instance().getContext();

        switch (this) {
            case Usb:
                return context.getString(R.string.msg_usb);
            case TCP:
                return context.getString(R.string.msg_tcp);
            case Bluetooth:
                return context.getString(R.string.msg_bluetooth);
        }

        // Reached only if a constant is added without a matching case.
        return super.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelableHelper.write(parcel, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a constant from the single int written by writeToParcel.
     */
    public static final Creator<ConnectionType> CREATOR = new Creator<ConnectionType>() {
        @Override
        public ConnectionType createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public ConnectionType[] newArray(int size) {
            return new ConnectionType[size];
        }
    };
}

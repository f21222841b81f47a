/*
 * Pairs a property name with a sort direction for an LBFilter's order list, and parcels both
 * values in the order property then direction. No setters are exposed, so the pair is set only by
 * a constructor.
 */
package com.elderen.android.sdk.core.network.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.Serializable;

public class LBFilterOrder implements Parcelable, Serializable {

    /**
     * Sort direction whose toString returns the stored text, here the same as the constant's name,
     * so DESC prints DESC.
     */
    public enum Order {
        ASC("ASC"),
        DESC("DESC");
        private String value;

        Order(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    private String property;
    private Order order;

    public LBFilterOrder(String property, Order order) {
        this.property = property;
        this.order = order;
    }

    public LBFilterOrder(Parcel in) {
        this.property = ParcelableHelper.readString(in);
        // The Order class is passed so the enum written by writeToParcel can be read back as an
        // Order constant.
        this.order = ParcelableHelper.readEnum(in, Order.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, this.property);
        ParcelableHelper.write(dest, this.order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LBFilterOrder> CREATOR = new Creator<LBFilterOrder>() {
        @Override
        public LBFilterOrder createFromParcel(Parcel source) {
            return new LBFilterOrder(source);
        }

        @Override
        public LBFilterOrder[] newArray(int size) {
            return new LBFilterOrder[size];
        }
    };

    public String getProperty() {
        return this.property;
    }

    public Order getOrder() {
        return this.order;
    }
}

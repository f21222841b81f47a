/*
 * Defines the three warehouse slot types, storage, acceptance and dispatch, as instances of the
 * shared enumeration base. They are created and registered when the class initializes, and a
 * Parcel constructor with CREATOR handles Android parceling.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmWarehouseSlotType extends OrmEnumeration {
    
    /**
     * Here each name equals its full name, and each key is the warehouse_slot_types. prefix plus
     * the lower-cased code.
     */
    public static final OrmWarehouseSlotType Storage = register(new OrmWarehouseSlotType("Storage", "warehouse_slot_types.storage", "Хранение", "Хранение"));    public static final OrmWarehouseSlotType Acceptance = register(new OrmWarehouseSlotType("Acceptance", "warehouse_slot_types.acceptance", "Приемка", "Приемка"));    public static final OrmWarehouseSlotType Dispatch = register(new OrmWarehouseSlotType("Dispatch", "warehouse_slot_types.dispatch", "Отгрузка", "Отгрузка"));    
    protected OrmWarehouseSlotType(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmWarehouseSlotType(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmWarehouseSlotType> CREATOR = new Parcelable.Creator<OrmWarehouseSlotType>() {
        // Returns a fresh instance each time, not one of the constants above.
        @Override public OrmWarehouseSlotType createFromParcel(Parcel parcel) {return new OrmWarehouseSlotType(parcel);}
        @Override public OrmWarehouseSlotType[] newArray(int size) {return new OrmWarehouseSlotType[size];}
    };

}

/*
 * Base for printer drivers that fixes their equipment type to PRINTER; the printing operations of
 * PrinterEquipment are left for concrete subclasses to implement.
 */
package com.elderen.android.sdk.equipment;

import androidx.annotation.NonNull;

import com.elderen.android.sdk.shared.context.ClientHelper;

public abstract class Printer<T> extends Equipment<T> implements PrinterEquipment {

    public Printer(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public Printer(ClientHelper clientHelper, T options) {
        super(clientHelper, options);
    }

    @NonNull
    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.PRINTER;
    }

}

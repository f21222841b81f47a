/*
 * Base for cash registers over a device of type T: it takes the Equipment lifecycle and reports
 * CASH_REGISTER, while subclasses implement every CashRegisterEquipment operation.
 */
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.shared.context.ClientHelper;

public abstract class CashRegister<T> extends Equipment<T> implements CashRegisterEquipment {
    public CashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public CashRegister(ClientHelper clientHelper, T device) {
        super(clientHelper, device);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.CASH_REGISTER;
    }
}

/*
 * Bluetooth equipment that reports its type as PRINTER; both constructors pass straight to
 * BluetoothEquipment, so connecting and sending stay there, and concrete subclasses still
 * implement onDataReceived.
 */
package com.elderen.android.sdk.equipment;

import android.bluetooth.BluetoothDevice;

import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Базовый принтер Bluetooth
 */
public abstract class BluetoothPrinterEquipment
        extends BluetoothEquipment
        implements PrinterEquipment
{

    public BluetoothPrinterEquipment(ClientHelper clientHelper)
    {
        super(clientHelper);
    }

    public BluetoothPrinterEquipment(ClientHelper clientHelper, BluetoothDevice device)
    {
        super(clientHelper, device);
    }

    @Override
    public EquipmentHelper.EquipmentType getType()
    {
        return EquipmentHelper.EquipmentType.PRINTER;
    }
}

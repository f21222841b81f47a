/*
 * Bluetooth equipment that reports its type as SCANNER; both constructors pass straight to
 * BluetoothEquipment, so connecting and reading stay there, and concrete subclasses still
 * implement onDataReceived.
 */
package com.elderen.android.sdk.equipment;

import android.bluetooth.BluetoothDevice;

import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Базовый сканер Bluetooth
 */
public abstract class BluetoothScannerEquipment
        extends BluetoothEquipment
        implements ScannerEquipment
{

    public BluetoothScannerEquipment(ClientHelper clientHelper)
    {
        super(clientHelper);
    }

    public BluetoothScannerEquipment(ClientHelper clientHelper, BluetoothDevice device)
    {
        super(clientHelper, device);
    }

    @Override
    public EquipmentHelper.EquipmentType getType()
    {
        return EquipmentHelper.EquipmentType.SCANNER;
    }
}

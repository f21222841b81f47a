/*
 * Turns a Bluetooth serial-port scanner into a scanner event source. The inherited Bluetooth
 * equipment code delivers received data to onDataReceived, which wraps the text in a
 * ScannerEquipment.OnDataReceived event and posts it on the platform event bus.
 */
package com.elderen.android.sdk.equipment.impl;

import android.bluetooth.BluetoothDevice;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.BluetoothScannerEquipment;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class BluetoothScannerSPP extends BluetoothScannerEquipment {
	
	public BluetoothScannerSPP(ClientHelper clientHelper) {
		super(clientHelper);
	}

	public BluetoothScannerSPP(ClientHelper clientHelper, BluetoothDevice bluetoothDevice) {
		super(clientHelper, bluetoothDevice);
	}

	/**
	 * The raw bytes are ignored; listeners get only the text argument, passed on as received
	 * without trimming.
	 */
	@Override
	public void onDataReceived(byte[] data, String text) {
		// Публикуем полученные данные как событие сканера
		ScannerEquipment.OnDataReceived scannerEvent = new ScannerEquipment.OnDataReceived(this, text);
		ElderenPlatform.instance().getEventBus().post(scannerEvent);
	}
	
    @Override
    public String getDriverName() {
        return "Сканер (SPP Bluetooth)";
    }
}

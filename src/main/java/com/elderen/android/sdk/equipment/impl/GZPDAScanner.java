/*
 * Sets up the broadcast-based scanner for devices that send scans as "scan.rcv.message" intents.
 * The barcode is read from the extra named by getBarcodeExtraKey.
 */
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.BroadcastScanner;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class GZPDAScanner extends BroadcastScanner {
	
	private static final String ACTION = "scan.rcv.message";
	
	public GZPDAScanner(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public String getBarcodeExtraKey() {
        return "barocode";
    }
    
    @Override
    public String getDriverName() {
        return "GZPDA Сканер";
    }
}

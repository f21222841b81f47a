/*
 * Adapts BroadcastScanner to one scanner model by returning fixed values: the intent action
 * string, the key of the intent extra carrying barcode data, and the driver's display name.
 */
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.BroadcastScanner;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class MertechScanner extends BroadcastScanner {

    private static final String ACTION = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    public MertechScanner(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public String getBarcodeExtraKey() {
        return "EXTRA_BARCODE_DECODING_DATA";
    }

    @Override
    public String getDriverName() {
        return "Mertech Сканер";
    }
}

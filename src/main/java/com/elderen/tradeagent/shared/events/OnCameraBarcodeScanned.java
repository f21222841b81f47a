/*
 * Event that carries the decoded barcode text from the camera scanner to event bus subscribers.
 */
package com.elderen.tradeagent.shared.events;

public class OnCameraBarcodeScanned {
    private String barcode;

    public OnCameraBarcodeScanned(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}

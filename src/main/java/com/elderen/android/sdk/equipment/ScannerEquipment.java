/*
 * Marker interface for scanner drivers; its only member is an event class pairing a scanner with
 * one received text message.
 */
package com.elderen.android.sdk.equipment;

public interface ScannerEquipment {

    class OnDataReceived {
        private ScannerEquipment equipment;
        private String message;

        public OnDataReceived(ScannerEquipment equipment, String message) {
            this.equipment = equipment;
            this.message = message;
        }

        public ScannerEquipment getEquipment() {
            return equipment;
        }

        public String getMessage() {
            return message;
        }
    }

}

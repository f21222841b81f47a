package com.elderen.android.sdk.equipment;

/**
 * Error of an equipment operation, with the device's error code when it gave one.
 */
public class EquipmentException extends Exception {

    /**
     * The device's error code, 0 when there is none.
     */
    private final int errorCode;

    public EquipmentException(String message) {
        this(message, 0);
    }

    public EquipmentException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public EquipmentException(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }
}

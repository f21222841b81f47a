package com.elderen.android.sdk.core.database.validators;

/**
 * Thrown when a validator rejects a model on write; the message is the validator's reason.
 */
public class ValidationException extends Exception {

    public ValidationException(String reason) {
        super(reason);
    }
}

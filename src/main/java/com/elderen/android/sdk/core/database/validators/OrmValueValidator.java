package com.elderen.android.sdk.core.database.validators;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.elderen.android.sdk.ElderenPlatform;

/**
 * Base of all validators. Failures are normally reported through the returned result, but
 * implementations may still throw.
 */
public abstract class OrmValueValidator<T> {
    /**
     * Method that validate value.
     *
     * @return Result of validation
     */
    @CheckResult
    @NonNull
    public abstract ValidationResult validate(T value) throws Exception;

    /**
     * Data class - result of validation.
     */
    public static class ValidationResult {
        private boolean success;
        private String reason;


        /**
         * Private, so results are only built through the newInstance factories.
         */
        private ValidationResult(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }

        public static ValidationResult newInstance(boolean success, String reason) {
            return new ValidationResult(success, reason);
        }

        /**
         * Resolves the string resource when the result is created, so ElderenPlatform must already
         * be initialised with a context.
         */
        public static ValidationResult newInstance(boolean success, @StringRes int reason_res_id) {
            return new ValidationResult(success, ElderenPlatform.instance().getContext().getString(reason_res_id));
        }

        public boolean isSuccess() {
            return success;
        }

        public String getReason() {
            return reason;
        }
    }
}

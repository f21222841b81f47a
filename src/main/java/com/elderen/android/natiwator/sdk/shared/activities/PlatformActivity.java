package com.elderen.android.natiwator.sdk.shared.activities;

/**
 * Метка, что это активити платформенное
 */
public interface PlatformActivity {
}

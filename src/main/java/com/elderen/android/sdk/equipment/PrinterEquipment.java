/*
 * Contract for printer drivers: printing a text message, a test page, or an object with an
 * optional template, and continuing a print, all returned as Rx types.
 */
package com.elderen.android.sdk.equipment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.Maybe;

public interface PrinterEquipment {

    @NonNull
    Completable printInfo(@Nullable final String message);

    @NonNull
    Completable printTestPage();

    @NonNull
    Maybe<?> print(@Nullable Object object);

    @NonNull
    Maybe<?> print(@Nullable Object object, @Nullable String template);

    @NonNull
    Completable continuePrint();

}

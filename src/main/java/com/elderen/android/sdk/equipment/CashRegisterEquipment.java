/*
 * Operations a cash register exposes: printing documents with an optional template, resuming
 * printing, test and info pages, validating and buffering item marks, and updating Fnm keys.
 */
package com.elderen.android.sdk.equipment;

import io.reactivex.Completable;
import io.reactivex.Maybe;

public interface CashRegisterEquipment {
    Maybe<?> print(Object document);

    Maybe<?> print(Object document, String templateName);

    Completable continuePrint();

    Completable printTestPage();

    Completable printInfo(String switchEmpty);

    Maybe<Boolean> validateMarks(Object item);

    Maybe<Boolean> addMarksToBuffer(Object item);

    Completable updateFnmKeys(boolean value);
}

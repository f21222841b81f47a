/*
 * A cash register with no hardware behind it. Connection calls report true, print calls complete
 * without a value, and mark checks report true, all on the equipment scheduler. Callers can run
 * the register flow without a device attached.
 */
package com.elderen.android.sdk.equipment.impl;

import android.content.Intent;

import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * The Void device type means no device object is ever bound.
 */
public class EmulatorCashRegister extends CashRegister<Void> {

    public EmulatorCashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.CASH_REGISTER;
    }

    @Override
    public String getDriverName() {
        return "Эмулятор кассы";
    }

    @Override
    public String getAddress() {
        return "";
    }

    @Override
    public Intent startDevicePickActivity() {
        return null;
    }

    @Override
    public void onDevicePickActivityResult(Intent data) {

    }

    @Override
    public Single<Boolean> connect() {
        return Single.<Boolean>just(true).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        return Single.<Boolean>just(true).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> disconnect() {
        return Single.<Boolean>just(true).subscribeOn(getScheduler());
    }

    /**
     * Completes empty: no receipt result is produced, whatever data is passed.
     */
    @Override
    public Maybe<?> print(Object data) {
        return Maybe.empty().subscribeOn(getScheduler());
    }

    @Override
    public Maybe<?> print(Object data, String title) {
        return Maybe.empty().subscribeOn(getScheduler());
    }

    @Override
    public Completable printInfo(String message) {
        return Completable.complete().subscribeOn(getScheduler());
    }

    /**
     * Every input passes, and addMarksToBuffer below accepts every input as well.
     */
    @Override
    public Maybe<Boolean> validateMarks(Object data) {
        return Maybe.just(true).subscribeOn(getScheduler());
    }

    @Override
    public Maybe<Boolean> addMarksToBuffer(Object data) {
        return Maybe.just(true).subscribeOn(getScheduler());
    }

    @Override
    public Completable updateFnmKeys(boolean withPrint) {
        return Completable.complete().subscribeOn(getScheduler());
    }

    @Override
    public Completable continuePrint() {
        return Completable.complete().subscribeOn(getScheduler());
    }

    @Override
    public Completable printTestPage() {
        return Completable.complete().subscribeOn(getScheduler());
    }

    @Override
    public String save() {
        return "null";
    }

    @Override
    public void restore(String settings) {

    }
}

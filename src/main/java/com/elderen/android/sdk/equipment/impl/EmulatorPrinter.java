/*
 * A printer with no hardware behind it. Connection calls report true, print calls complete without
 * a value, and the other operations complete at once, all on the equipment scheduler. Printing
 * flows can run with no device attached.
 */
package com.elderen.android.sdk.equipment.impl;

import android.content.Intent;

import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.Printer;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * The Void device type means no device object is ever bound.
 */
public class EmulatorPrinter extends Printer<Void> {

    public EmulatorPrinter(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.PRINTER;
    }

    @Override
    public String getDriverName() {
        return "Эмулятор принтера";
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

package com.elderen.android.sdk.equipment;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of every equipment driver. T is the device (or its options) the driver works with. The
 * driver reports its type, connects and disconnects, keeps its settings as a string for
 * EquipmentHelper and offers an optional device pick activity.
 */
public abstract class Equipment<T> {

    private final ClientHelper clientHelper;
    private T device;
    private Handler handler;

    public Equipment(ClientHelper clientHelper) {
        this(clientHelper, null);
    }

    public Equipment(ClientHelper clientHelper, T device) {
        this.clientHelper = clientHelper;
        this.device = device;
    }

    public ClientHelper getClientHelper() {
        return clientHelper;
    }

    public T getDevice() {
        return device;
    }

    public void setDevice(T device) {
        this.device = device;
    }

    /**
     * Device work runs one job at a time on this scheduler.
     */
    public Scheduler getScheduler() {
        return Schedulers.single();
    }

    /**
     * Handler of the main thread, for work that must leave the device threads.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Brings the device in line with the program after connecting; nothing to do by default.
     */
    protected Completable synchronizeDevice() throws Exception {
        return Completable.complete();
    }

    public abstract EquipmentHelper.EquipmentType getType();

    public abstract String getDriverName();

    public abstract String getAddress();

    /**
     * An intent of the activity that picks or sets up the device, or null when none is needed.
     */
    public abstract Intent startDevicePickActivity();

    public abstract void onDevicePickActivityResult(Intent data);

    public abstract Single<Boolean> connect();

    /**
     * Connects when not connected yet, before an operation.
     */
    public abstract Single<Boolean> tryConnect();

    public abstract Single<Boolean> disconnect();

    /**
     * The settings that restore takes back after a restart.
     */
    public abstract String save();

    public abstract void restore(String data);

    @Override
    public String toString() {
        String driverName = getDriverName();
        return (driverName != null) ? driverName : getClass().getSimpleName();
    }
}

/*
 * Turns barcode scans delivered as Android broadcast intents into ScannerEquipment.OnDataReceived
 * events posted on the platform event bus. Subclasses supply the intent action to listen for and
 * the extra key that holds the barcode. connect registers the single receiver and disconnect
 * unregisters it. Both run on getScheduler() and share a flag, so unregister is only called for a
 * registered receiver. The device address, driver, persistence and picker members return null,
 * "null" or nothing.
 */
package com.elderen.android.sdk.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Single;

public abstract class BroadcastScanner
        extends Equipment<InputDevice>
        implements ScannerEquipment {
    public BroadcastScanner(ClientHelper clientHelper) {
        super(clientHelper);
    }

    /**
     * Read each time connect runs, so a changed action takes effect on the next connect.
     */
    public abstract String getAction();

    public abstract String getBarcodeExtraKey();

    /**
     * Shared by connect and disconnect, because Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    private boolean broadcastReceiverRegistered = false;

    /**
     * One instance for the object's lifetime, since unregisterReceiver must get the same object
     * that was registered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = null;

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only a String or a byte array value is used; any other type leaves code null.
                Object data = bundle.get(getBarcodeExtraKey());
                if (data != null) {
                    if(data instanceof String)
                        code = StringHelper.toString(data);
                    else if(data instanceof byte[]){
                        byte[] bytes = (byte[])data;
                        // An empty array is skipped; new String(bytes) decodes with the platform
                        // default charset.
                        if(bytes.length>0)
                            code = new String(bytes);
                    }
                }
            }

            // Intents with no extras, a missing key, another value type or an empty code post no
            // event.
            if (code == null || code.isEmpty()) return;

            final OnDataReceived event = new ScannerEquipment.OnDataReceived(BroadcastScanner.this, code);
            ElderenPlatform.instance().getEventBus().post(event);
        }
    };

    @Override
    public Single<Boolean> connect() {
        // Nothing runs until subscription, and then it runs on getScheduler().
        return Single.<Boolean>create(emitter -> {
            Context context = getClientHelper().getContext();

            // Unregistering first means a repeated connect leaves the receiver with only the
            // current action's filter.
            if (broadcastReceiverRegistered) {
                context.unregisterReceiver(broadcastReceiver);

                broadcastReceiverRegistered = false;
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getAction());


            // From API 33 a receiver must declare whether it is exported; RECEIVER_EXPORTED lets
            // broadcasts sent by other apps reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            { context.registerReceiver(broadcastReceiver,intentFilter, Context.RECEIVER_EXPORTED); }
            else
            { context.registerReceiver(broadcastReceiver,intentFilter); }

            broadcastReceiverRegistered = true;

            emitter.onSuccess(true);
        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        // Reports success without registering anything; listening only starts through connect.
        return Single.just(true);
    }

    @Override
    public Single<Boolean> disconnect() {
        return Single.<Boolean>create(emitter -> {
            // Calling disconnect before connect, or twice, still emits true without touching the
            // context.
            if (broadcastReceiverRegistered) {
                getClientHelper().getContext().unregisterReceiver(broadcastReceiver);

                broadcastReceiverRegistered = false;
            }

            emitter.onSuccess(true);
        }).subscribeOn(getScheduler());
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getDriverName() {
        return null;
    }

    @Override
    public String save() {
        // Returns the four-character text "null", not a null reference.
        return "null";
    }

    @Override
    public void restore(String data) {
    }

    @Override
    public Intent startDevicePickActivity() {
        return null;
    }

    @Override
    public void onDevicePickActivityResult(Intent data) {

    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.SCANNER;
    }

}

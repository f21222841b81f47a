/*
 * Drives a USB serial scale by remembering the vendor and product ids of the chosen device,
 * finding a matching attached device, asking the system for USB permission and, once permission is
 * granted, opening a serial port at 9600 baud with 8 data bits, 1 stop bit, no parity and flow
 * control off. The broadcast receiver that connect registers links the steps: a permission grant
 * stores the device and calls tryConnect again, an attach event repeats the search, and detaching
 * the current device calls close. So tryConnect runs in two passes, the first asking permission
 * and the second opening the port, and write reuses it before each send. The base-class device,
 * the connection and serialPort are the shared state, and close clears all three.
 */
package com.elderen.android.sdk.equipment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.Locale;
import java.util.Map;

public abstract class UsbScales extends Scales<UsbDevice> {

    /**
     * Custom action for the permission reply, prefixed with the package name; the pending intent
     * in tryConnect uses the same action, so the reply comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = ElderenPlatform.instance().getPackageName() + ".USB_PERMISSION";

    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    /**
     * Ids of the chosen device, -1 until restore or the device picker sets them; tryConnect
     * matches attached devices against both, and the attach handler does nothing while either is
     * not positive.
     */
    private int vendorId = -1;
    private int productId = -1;

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;

    /**
     * Message codes posted to the base-class handler when the port reports a CTS or DSR change;
     * the line state itself is not passed along.
     */
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;

    private UsbSerialInterface.UsbCTSCallback ctsCallback = state -> getHandler().obtainMessage(CTS_CHANGE).sendToTarget();
    private UsbSerialInterface.UsbDSRCallback dsrCallback = state -> getHandler().obtainMessage(DSR_CHANGE).sendToTarget();

    private boolean usbReceiverRegistered = false;
    /**
     * Handles the three actions registered in connect and drops events that lack an action or
     * extras. Each reconnect or close it starts is subscribed here and only prints its errors, so
     * those failures never reach the caller of connect.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The system puts the affected UsbDevice under the "device" extra, both in
                    // permission replies and in attach and detach broadcasts.
                    UsbDevice device = bundle.getParcelable("device");
                    if (action.equals(ACTION_USB_PERMISSION)) {
                        // A grant is taken only while no device is held, so a late reply cannot
                        // replace a device in use; setting the device first sends tryConnect down
                        // its open branch instead of asking again. A denial or a missing device
                        // closes everything.
                        if (bundle.containsKey("permission") && bundle.getBoolean("permission") && getDevice() == null && device != null) {
                            setDevice(device);
                            tryConnect().subscribe(new DisposableSingleObserver<Boolean>() {
                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(Boolean status) {
                                }
                            });
                        } else {
                            close().subscribe(new DisposableSingleObserver<Boolean>() {
                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(Boolean status) {
                                }
                            });
                        }
                    } else if (action.equals(ACTION_USB_ATTACHED)) {
                        // The attached device itself is not inspected; tryConnect searches the
                        // whole device list for an id match, so attaching an unrelated device
                        // leads to no permission request.
                        if (getDevice() == null && vendorId > 0 && productId > 0) {
                            tryConnect().subscribe(new DisposableSingleObserver<Boolean>() {
                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(Boolean status) {
                                }
                            });
                        }
                    } else if (action.equals(ACTION_USB_DETACHED)) {
                        // Only the detach of the device in use closes the port; other USB devices
                        // coming and going are ignored.
                        if (getDevice() != null && getDevice().equals(device)) {
                            close().subscribe(new DisposableSingleObserver<Boolean>() {
                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(Boolean status) {
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    public UsbScales(ClientHelper clientHelper) {
        super(clientHelper);

        // Fetched once; every later device lookup, permission request and open goes through this
        // manager.
        usbManager = (UsbManager) getClientHelper().getContext().getSystemService(Context.USB_SERVICE);
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbSerialDevice getSerialPort() {
        return serialPort;
    }

    @Override
    public Single<Boolean> connect() {
        // The receiver is registered before tryConnect runs, because the permission request that
        // tryConnect may send is answered through this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_DETACHED);
        filter.addAction(ACTION_USB_ATTACHED);

        // Android 13 and later require an export flag on runtime receivers; it is not exported,
        // since the permission reply targets this package and the attach and detach broadcasts
        // come from the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getClientHelper().getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getClientHelper().getContext().registerReceiver(usbReceiver, filter);
        }
        // disconnect checks this flag before unregistering.
        usbReceiverRegistered = true;

        // The synchronisation step runs after the first pass whatever its status and passes that
        // status through; on a first run the status is true even though only permission was
        // requested.
        return tryConnect()
                .flatMap(status -> synchronizeDevice()
                        .andThen(Single.just(status)))
                .subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        // Three cases: with no device yet, look for a match and request permission; with a device
        // but no port, open and configure it; with both present, report true at once.
        return Single.<Boolean>create(emitter -> {
            try {
                if (getDevice() == null) {
                    Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if (deviceList != null && !deviceList.isEmpty()) {
                        // Only the first device matching both ids gets a permission request. The
                        // answer arrives later through usbReceiver, and this pass still ends by
                        // emitting true below.
                        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                            UsbDevice device = entry.getValue();
                            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                                Intent intent = new Intent(ACTION_USB_PERMISSION);
                                intent.setPackage(getClientHelper().getContext().getPackageName());
                                PendingIntent pendingIntent;
                                // From Android 12 a pending intent must state whether it is
                                // mutable; it is made mutable so that the system can add the
                                // device and permission extras to the reply.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pendingIntent = PendingIntent.getBroadcast(getClientHelper().getContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
                                } else {
                                    pendingIntent = PendingIntent.getBroadcast(getClientHelper().getContext(), 0, intent, 0);
                                }
                                usbManager.requestPermission(device, pendingIntent);
                                break;
                            }
                        }
                    }
                } else if (serialPort == null) {
                    // Any connection left over from an earlier failed open is closed first, so
                    // each pass holds at most one connection.
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }

                    connection = usbManager.openDevice(getDevice());
                    serialPort = UsbSerialDevice.createUsbSerialDevice(getDevice(), connection);
                    // The port is configured only when it was created and opened; the scale must
                    // use the same framing.
                    if (serialPort != null && serialPort.open()) {
                        serialPort.setBaudRate(9600);
                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                        // Registering these callbacks makes the port report CTS and DSR changes,
                        // which are forwarded as the message codes above.
                        serialPort.getCTS(ctsCallback);
                        serialPort.getDSR(dsrCallback);

                        // The result waits for the base-class onConnected to finish: callers see
                        // true only after it completes, and its error becomes this call's error.
                        onConnected(getDevice()).subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                emitter.onSuccess(true);
                            }

                            @Override
                            public void onError(Throwable e) {
                                emitter.onError(e);
                            }
                        });
                        return;
                    }
                    // The port did not open, so it is dropped and the next pass opens it again.
                    serialPort = null;
                    // False tells callers the port is not usable; write still carries on and sends
                    // nothing while serialPort is null.
                    emitter.onSuccess(false);
                    return;
                }

                emitter.onSuccess(true);
            } catch (Exception ex) {
                // Any exception in the steps above is printed and then passed on as the error.
                ex.printStackTrace();
                emitter.onError(ex);
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Clears the device first, so the next tryConnect starts over by searching and asking for
     * permission; connection and port are released and nulled, and calling it with nothing open
     * still succeeds.
     */
    public Single<Boolean> close() {
        return Single.<Boolean>create(emitter -> {
            try {
                setDevice(null);

                if (connection != null) {
                    connection.close();
                    connection = null;
                }

                if (serialPort != null) {
                    serialPort.close();
                    serialPort = null;
                }

                emitter.onSuccess(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                emitter.onError(ex);
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> disconnect() {
        // The flag prevents unregistering twice, which Android rejects with an
        // IllegalArgumentException.
        if (usbReceiverRegistered) {
            getClientHelper().getContext().unregisterReceiver(usbReceiver);
            usbReceiverRegistered = false;
        }

        return close();
    }

    @Override
    public String save() {
        // Only the two ids are stored, for example {"vendorId":1234,"productId":5678}; restore
        // reads back the same keys.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("vendorId", vendorId);
        jsonObject.addProperty("productId", productId);
        return jsonObject.toString();
    }

    @Override
    public void restore(String settings) {
        // A null string resets both ids to -1 so that no device matches. Keys that are missing or
        // null keep their current value, and a non-numeric value makes getAsInt throw.
        if (settings != null) {
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(settings);
            if (root != null && root.isJsonObject()) {
                JsonObject jsonObject = root.getAsJsonObject();

                JsonElement vendorIdJson = jsonObject.get("vendorId");
                if (vendorIdJson != null && !vendorIdJson.isJsonNull()) {
                    vendorId = vendorIdJson.getAsInt();
                }

                JsonElement productIdJson = jsonObject.get("productId");
                if (productIdJson != null && !productIdJson.isJsonNull()) {
                    productId = productIdJson.getAsInt();
                }
            }
        } else {
            vendorId = -1;
            productId = -1;
        }
    }

    @Override
    public String getAddress() {
        if (getDevice() != null) {
            // Formats the product and manufacturer names, for example product "Scale" from maker
            // "Maker" gives "Scale (Maker)"; a null name is printed as "null".
            return String.format(Locale.getDefault(), "%s (%s)", getDevice().getProductName(), getDevice().getManufacturerName());
        }
        return null;
    }

    @Override
    public Intent startDevicePickActivity() {
        return new Intent(getClientHelper().getContext(), UsbDeviceListActivity.class);
    }

    @Override
    public void onDevicePickActivityResult(Intent data) {
        // The picker returns the chosen device under "extras.device" and only its ids are kept.
        // The current device is closed before tryConnect, so the search and permission request run
        // again for the new ids.
        if (data != null && data.hasExtra("extras.device")) {
            UsbDevice device = data.getParcelableExtra("extras.device");
            if (device != null) {
                vendorId = device.getVendorId();
                productId = device.getProductId();
                close().ignoreElement().andThen(tryConnect()).subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess(Boolean status) {
                    }
                });
            }
        }
    }

    @Override
    public Completable write(byte[] bytes) {
        // Each write first runs tryConnect and resubscribes up to three more times on error, so a
        // port that is not yet open gets opened. A false status still reaches the send step, which
        // writes nothing while there is no port; null or empty data is skipped as well.
        return Completable.fromSingle(tryConnect()
                .retry(3)
                .flatMap(status -> {
                    if (bytes != null && bytes.length > 0) {
                        if (serialPort != null) {
                            serialPort.write(bytes);
                        }
                    }

                    return Single.just(true);
                }))
                .subscribeOn(getScheduler());
    }
}

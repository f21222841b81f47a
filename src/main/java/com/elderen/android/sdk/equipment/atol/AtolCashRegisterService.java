/*
 * Drives a cash register through an external driver service that is bound with an Android Intent
 * and accepts JSON task strings over a binder interface. connect and tryConnect bind the service
 * when no device is set. Calls that arrive while a bind is pending share one CompletableSubject,
 * which the ServiceConnection completes after reading device info and running synchronizeDevice.
 * The print operations first run tryConnect with up to three retries, then build a JSON object
 * with a "type" field and pass it to processJson, which turns driver error codes into
 * EquipmentException. disconnect unbinds and clears the cached model name, FFD version and device,
 * so the next connect binds again.
 */
package com.elderen.android.sdk.equipment.atol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.subjects.CompletableSubject;

import ru.atol.drivers10.service.IFptrService;

public abstract class AtolCashRegisterService extends CashRegister<IFptrService> {
    /**
     * Filled from the getDeviceInfo response by fetchDevice; null until then and again after
     * disconnect, which makes the next fetchDevice query the driver.
     */
    private OrmDecimal ffdVersion = null;
    private String deviceModelName = null;
    /**
     * Non-null only while a bind is pending; bindDriver and clearConnectionSubject change it while
     * holding this.
     */
    private CompletableSubject connectionSubject;
    /**
     * Set from the bindService result and reset by disconnect after unbinding, so unbindService is
     * called only for a registration that succeeded.
     */
    private boolean bound = false;

    public AtolCashRegisterService(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public AtolCashRegisterService(ClientHelper clientHelper, IFptrService device) {
        super(clientHelper, device);
    }

    public OrmDecimal getFfdVersion() {
        return ffdVersion;
    }

    @Override
    public Single<Boolean> connect() {
        // With a device already set this succeeds at once without talking to the driver; otherwise
        // bindDriver signals the emitter.
        return Single.<Boolean>create(emitter -> {
            if (getDevice() == null) {
                bindDriver(emitter);
            } else {
                emitter.onSuccess(true);
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        return Single.<Boolean>create(emitter -> {
            if (getDevice() == null) {
                bindDriver(emitter);
            } else {
                try {
                    // Unlike connect, an existing device goes through fetchDevice, which sends
                    // getDeviceInfo only while the model name or FFD version is missing; runtime
                    // failures there reach onError, and callers' retry then resubscribes.
                    fetchDevice();
                } catch (Exception e) {
                    emitter.onError(e);
                    return;
                }
                emitter.onSuccess(true);
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> disconnect() {
        return Single.<Boolean>create(emitter -> {
            // Unbinds only while a binding is registered, even if the device has been cleared.
            if (bound) {
                ElderenPlatform.instance().getContext().unbindService(serviceConnection);
                bound = false;
            }
            connectionSubject = null;
            deviceModelName = null;
            ffdVersion = null;
            setDevice(null);
            emitter.onSuccess(true);
        }).subscribeOn(getScheduler());
    }

    @Override
    public Intent startDevicePickActivity() {
        return null;
    }

    @Override
    public void onDevicePickActivityResult(Intent data) {
    }

    @Override
    public Completable continuePrint() {
        // retry(3) resubscribes tryConnect up to three more times on error, so one call makes at
        // most four connection attempts before the Completable fails.
        return Completable.fromSingle(tryConnect().retry(3).flatMap(connected -> {
            JsonObject request = new JsonObject();
            request.addProperty("type", "continuePrint");
            processJson(request);
            return Single.just(true);
        })).subscribeOn(getScheduler());
    }

    @Override
    public Completable printInfo(String templateType) {
        return Completable.fromSingle(tryConnect().retry(3).flatMap(connected -> {
            JsonObject request = new JsonObject();
            // Only "PrintOfdTest" is accepted; null or any other value fails the Completable with
            // EquipmentException, and this check runs only after the connection succeeded.
            if (templateType == null || !templateType.equals("PrintOfdTest")) {
                throw new EquipmentException("Неверный режим печати");
            }
            request.addProperty("type", "ofdExchangeStatus");
            processJson(request);
            return Single.just(true);
        })).subscribeOn(getScheduler());
    }

    @Override
    public Completable printTestPage() {
        return Completable.fromSingle(tryConnect().retry(3).flatMap(connected -> {
            if (connected) {
                printText("Принтер успешно подключен!");
            }
            return Single.just(true);
        })).subscribeOn(getScheduler());
    }

    @Override
    public Completable updateFnmKeys(boolean force) {
        // Completes without contacting the device.
        return Completable.complete().subscribeOn(getScheduler());
    }

    @Override
    public void restore(String address) {

    }

    @Override
    public String save() {
        // Returns the four-letter text "null", not a null reference.
        return "null";
    }

    private void fetchDevice() {
        fetchDevice(false);
    }

    /**
     * One subject per bind, shared by every call that arrives while the bind is pending. Its
     * observers clear the field after the first terminal event, so a later reconnect of the
     * service cannot signal a call that has already finished.
     */
    private void bindDriver(SingleEmitter<Boolean> emitter) {
        CompletableSubject subject;
        boolean bind;
        synchronized (this) {
            // Only the caller that finds no pending subject calls bindService; later callers just
            // subscribe to the same subject.
            bind = connectionSubject == null;
            if (bind) {
                connectionSubject = CompletableSubject.create();
            }
            subject = connectionSubject;
        }
        // The subscription is made before bindService, and a CompletableSubject also replays its
        // terminal event to late subscribers, so no caller misses the result.
        subject.subscribeOn(getScheduler()).subscribe(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                emitter.onSuccess(true);
                clearConnectionSubject(subject);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                emitter.onError(e);
                clearConnectionSubject(subject);
            }
        });

        if (bind) {
            Intent intent = new Intent();
            intent.setAction("ru.atol.drivers10.service.SERVICE");
            intent.setPackage("ru.atol.drivers10.service");
            bound = ElderenPlatform.instance().getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // The failure goes through the subject so every caller waiting on this bind
                // receives it, and the observers then clear the field so the next call starts a
                // fresh bind.
                subject.onError(new EquipmentException("Драйвер кассы недоступен"));
            }
        }
    }

    private synchronized void clearConnectionSubject(CompletableSubject subject) {
        // Compared by identity so that the observer of an older subject cannot clear a newer
        // subject created by a later bind.
        if (connectionSubject == subject) {
            connectionSubject = null;
        }
    }

    private void fetchDevice(boolean force) {
        // Without force the query is skipped once both values are known; for example, after one
        // successful read, tryConnect sends nothing further to the driver.
        if (force || deviceModelName == null || ffdVersion == null) {
            // Without a device the cached values stay as they are.
            if (getDevice() == null) {
                return;
            }
            JsonObject job = new JsonObject();
            job.addProperty("type", "getDeviceInfo");
            try {
                JsonElement jsonMessage = processJson(job);
                JsonElement rawDeviceInfo = jsonMessage.getAsJsonObject().get("deviceInfo");
                if (rawDeviceInfo == null || rawDeviceInfo.isJsonNull()) {
                    return;
                }
                JsonObject deviceInfo = rawDeviceInfo.getAsJsonObject();

                // Each field is updated on its own, so a response that lacks ffdVersion keeps the
                // version read earlier.
                JsonElement rawModelName = deviceInfo.get("modelName");
                if (rawModelName != null && !rawModelName.isJsonNull()) {
                    deviceModelName = rawModelName.getAsString();
                }

                JsonElement rawFfdVersion = deviceInfo.get("ffdVersion");
                if (rawFfdVersion != null && !rawFfdVersion.isJsonNull()) {
                    ffdVersion = OrmDecimal.valueOf(rawFfdVersion.getAsString());
                }
            } catch (EquipmentException e) {
                e.printStackTrace();
            }
        }
    }

    public JsonObject getDeviceStatus() throws EquipmentException {
        JsonObject job = new JsonObject();
        job.addProperty("type", "getDeviceStatus");
        // Returns the response's data object; a positive driver error code is thrown as
        // EquipmentException by processJson.
        return processJson(job).getAsJsonObject();
    }

    protected void printText(String text, int alignment, int font) throws EquipmentException {
        String align = null;
        String wrap = null;
        // Alignment codes 0, 1 and 2 map to left, center and right; any other value leaves both
        // the alignment and wrap keys out of the item.
        if (alignment == 0) {
            align = "left";
        } else if (alignment == 1) {
            align = "center";
        } else if (alignment == 2) {
            align = "right";
        }

        // Wrap is chosen by the same alignment code: 0 gives none, 1 words, 2 chars; for example,
        // printText(text) passes 1, so the text is centered and wrapped at words.
        if (alignment == 0) {
            wrap = "none";
        } else if (alignment == 1) {
            wrap = "words";
        } else if (alignment == 2) {
            wrap = "chars";
        }

        JsonObject job = new JsonObject();
        // Sends one nonFiscal task holding a single text item.
        job.addProperty("type", "nonFiscal");

        JsonArray items = new JsonArray();

        JsonObject item = new JsonObject();
        item.addProperty("type", "text");
        item.addProperty("text", text);
        if (align != null) {
            item.addProperty("alignment", align);
        }
        if (wrap != null) {
            item.addProperty("wrap", wrap);
        }
        items.add(item);

        job.add("items", items);
        processJson(job);
    }

    protected void printText(String text) throws EquipmentException {
        printText(text, 1, 1);
    }

    protected JsonElement processJson(JsonElement request) throws EquipmentException {
        String rawResponse;
        try {
            // The request is serialized and sent synchronously over the binder, so a device must
            // be set before this is called; RemoteException is wrapped in EquipmentException.
            rawResponse = getDevice().processJson(request.toString());
        } catch (RemoteException e) {
            throw new EquipmentException(e);
        }

        if (rawResponse == null) {
            throw new EquipmentException("Неверный ответ кассы");
        }

        // An empty response counts as success and yields an empty object.
        if (rawResponse.isEmpty()) {
            return new JsonObject();
        }

        JsonObject response = JsonParser.parseString(rawResponse).getAsJsonObject();
        JsonElement resultElement = response.get("result");
        if (resultElement != null && !resultElement.isJsonNull()) {
            JsonObject result = resultElement.getAsJsonObject();
            JsonElement errorElement = result.get("error");
            // A missing or null error field counts as -1, and only positive codes throw; for
            // example, {"result":{"error":3,"description":"x"}} throws "(3) x", while error 0
            // passes.
            int errorCode = errorElement != null && !errorElement.isJsonNull() ? errorElement.getAsInt() : -1;
            if (errorCode > 0) {
                JsonElement descriptionElement = result.get("description");
                String description = descriptionElement != null && !descriptionElement.isJsonNull() ? descriptionElement.getAsString() : "Неизвестная ошибка";
                throw new EquipmentException(String.format("(%d) %s", errorCode, description));
            }
        }

        // Returns the data element, which is null when the response has no data key.
        return response.get("data");
    }

    // Binds to the external ATOL driver service; the pending connection completes once the device is synchronized.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the device is cleared; the pending subject and the bound flag are left as they
            // are.
            setDevice(null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // fetchDevice(true) forces a fresh info read on every connection, before
            // synchronizeDevice, whose outcome settles the pending subject.
            setDevice(IFptrService.Stub.asInterface(binder));
            try {
                fetchDevice(true);
                synchronizeDevice()
                        .subscribeOn(getScheduler()).subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The subject may already be null after an earlier terminal event or after
                        // disconnect, for example on a later reconnect when no caller is waiting.
                        if (connectionSubject != null) {
                            connectionSubject.onComplete();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (connectionSubject != null) {
                            connectionSubject.onError(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown synchronously by fetchDevice or synchronizeDevice fail the
                // pending bind instead of leaving its callers waiting.
                e.printStackTrace();
                if (connectionSubject != null) {
                    connectionSubject.onError(e);
                }
            }
        }
    };

    @Override
    public String getAddress() {
        // Returns a fixed label while a device is set and null otherwise.
        if (getDevice() != null) {
            return "Внешний драйвер";
        }
        return null;
    }

    @Override
    public String getDriverName() {
        return "АТОЛ Внешний";
    }

    @Override
    public String toString() {
        // Queries the driver on every call and neither reads nor updates the cached model name;
        // each failure path returns the same fallback label.
        if (getDevice() != null) {
            JsonObject job = new JsonObject();
            job.addProperty("type", "getDeviceInfo");
            try {
                JsonElement jsonMessage = processJson(job);
                if (jsonMessage == null || jsonMessage.isJsonNull()) {
                    return "Неизвестная";
                }
                JsonElement rawDeviceInfo = jsonMessage.getAsJsonObject().get("deviceInfo");
                if (rawDeviceInfo == null || rawDeviceInfo.isJsonNull()) {
                    return "Неизвестная";
                }
                JsonObject deviceInfo = rawDeviceInfo.getAsJsonObject();

                JsonElement rawModelName = deviceInfo.get("modelName");
                if (rawModelName == null || rawModelName.isJsonNull()) {
                    return "Неизвестная";
                }

                return rawModelName.getAsString();
            } catch (EquipmentException e) {
                e.printStackTrace();
            }
        }

        return "Неизвестная";
    }
}

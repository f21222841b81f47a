/*
 * Wraps the Fptr fiscal driver as a cash register: the driver object is created on demand from the
 * stored settings, opened, queried, and kept in the base-class device slot together with a cached
 * model name and FFD version. connect and tryConnect share this setup, and connect also forces a
 * fresh device-info query and then runs synchronizeDevice. Any failure closes and destroys the
 * driver and clears the slot, so the next call builds a new one. Print and key operations go
 * through tryConnect with up to three retries, then make one driver call and turn a negative
 * result into an EquipmentException via getException. save and restore keep the settings, model
 * name and version as versioned JSON and also accept raw driver settings.
 */
package com.elderen.android.sdk.equipment.atol;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Locale;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.settings.SettingsActivity;

public abstract class AtolCashRegister extends CashRegister<Fptr> {

    /**
     * Driver settings string that comes from the settings screen or from restore; getSettings
     * combines it with the defaults of the driver that is held.
     */
    private String settings;

    /**
     * Cached from the device-info query. If either value is null, the next tryConnect queries
     * again, and updateFnmKeys acts only when the version is known and at least 1.2.
     */
    private OrmDecimal ffdVersion = null;
    private String deviceModelName = null;

    public AtolCashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public AtolCashRegister(ClientHelper clientHelper, Fptr device) {
        super(clientHelper, device);
    }

    public OrmDecimal getFfdVersion() {
        return ffdVersion;
    }

    @Override
    public Single<Boolean> connect() {
        return Single.<Boolean>create(emitter -> {
            Fptr fptr = getDevice();

            // A driver is built only when none is held, and its settings are applied before it is
            // opened. setDevice comes first so that getDefaultSettings can read defaults from this
            // new driver.
            if (fptr == null) {
                fptr = new Fptr(ElderenPlatform.instance().getContext());
                setDevice(fptr);
                // The driver signals failure with a negative result; getException turns its error
                // code and description into the exception.
                if (getDevice().setSettings(getSettings()) < 0) {
                    emitter.onError(getException());
                    return;
                }
            }

            try {
                if (!fptr.isOpened()) {
                    if (getDevice().open() < 0) {
                        emitter.onError(getException());
                        return;
                    }
                }

                // Forces a device-info query, so an explicit connect always refreshes the cached
                // model name and version.
                fetchDevice(true);

                // This parameter and query run on every connection pass, and a failed query counts
                // as a connection failure.
                getDevice().setParam(65587, 41);
                if (getDevice().queryData() < 0) {
                    emitter.onError(getException());
                    return;
                }
            } catch (Exception ex) {
                // On an exception the driver is closed, destroyed and dropped, so the next call
                // starts from scratch.
                if (getDevice() != null) {
                    getDevice().close();
                    getDevice().destroy();
                }
                setDevice(null);
                emitter.onError(ex);
                return;
            }

            // Success is emitted only after both open and query pass; synchronizeDevice then runs,
            // and the original status is passed through once it completes.
            emitter.onSuccess(true);
        })
                .flatMap(status -> synchronizeDevice()
                        .andThen(Single.just(status)))
                .doOnError(exception -> {
                    // Errors emitted from the create block, including a failed setSettings or
                    // open, and synchronizeDevice failures all pass through here, so no half-open
                    // driver is kept.
                    if (getDevice() != null) {
                        getDevice().close();
                        getDevice().destroy();
                    }
                    setDevice(null);
                })
                .subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        return Single.<Boolean>create(emitter -> {
            Fptr fptr = getDevice();

            if (fptr == null) {
                fptr = new Fptr(ElderenPlatform.instance().getContext());
                setDevice(fptr);
                if (getDevice().setSettings(getSettings()) < 0) {
                    emitter.onError(getException());
                    return;
                }
            }

            try {
                if (!fptr.isOpened()) {
                    if (getDevice().open() < 0) {
                        emitter.onError(getException());
                        return;
                    }
                }

                // Unlike connect, device info is queried only while the model name or FFD version
                // is unknown, so the calls made before each operation skip the query once both are
                // cached.
                fetchDevice();

                getDevice().setParam(65587, 41);
                if (getDevice().queryData() < 0) {
                    emitter.onError(getException());
                    return;
                }
            } catch (Exception ex) {
                if (getDevice() != null) {
                    getDevice().close();
                    getDevice().destroy();
                }
                setDevice(null);
                emitter.onError(ex);
                return;
            }

            emitter.onSuccess(true);
        })
                .doOnError(exception -> {
                    // Same teardown as in connect, so each failed pass leaves the slot empty.
                    if (getDevice() != null) {
                        getDevice().close();
                        getDevice().destroy();
                    }
                    setDevice(null);
                })
                .subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> disconnect() {
        return Single.<Boolean>create(emitter -> {
            if (getDevice() != null) {
                getDevice().close();
                getDevice().destroy();
            }
            // The cached info is cleared, so the next tryConnect queries the device again.
            deviceModelName = null;
            ffdVersion = null;
            setDevice(null);

            emitter.onSuccess(true);
        })
                .subscribeOn(getScheduler());
    }

    @Override
    public Completable continuePrint() {
        // tryConnect is retried up to three more times on error; each failed try has already
        // destroyed the driver, so each retry builds and opens a new one.
        return Completable.fromSingle(tryConnect()
                .retry(3)
                .flatMap(status -> {
                    if (getDevice().continuePrint() < 0) {
                        throw getException();
                    }

                    return Single.just(true);
                }))
                .subscribeOn(getScheduler());
    }

    @Override
    public Completable printInfo(String mode) {
        return Completable.fromSingle(tryConnect()
                .retry(3)
                .flatMap(status -> {
                    // Only the "PrintOfdTest" mode is handled, as a driver report; any other mode,
                    // or null, fails with an EquipmentException.
                    if (mode != null && mode.equals("PrintOfdTest")) {
                        getDevice().setParam(65546, 6);
                        if (getDevice().report() < 0) {
                            throw getException();
                        }
                    } else {
                        throw new EquipmentException("Неверный режим печати");
                    }

                    return Single.just(true);
                }))
                .subscribeOn(getScheduler());
    }

    @Override
    public Completable printTestPage() {
        return Completable.fromSingle(tryConnect()
                .retry(3)
                .flatMap(status -> {
                    // tryConnect emits only true on success, so the test text is printed whenever
                    // the connection works.
                    if (status) {
                        printText("Принтер успешно подключен!");
                    }

                    return Single.just(true);
                }))
                .subscribeOn(getScheduler());
    }

    @Override
    public Completable updateFnmKeys(boolean cryptoLibEnabled) {
        return Completable.fromSingle(tryConnect()
                .retry(3)
                .flatMap(status -> {
                    // Nothing is sent when the FFD version is unknown or below 1.2. The crypto
                    // option is set on the driver before the update call.
                    if (getFfdVersion() != null && getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {
                        if (cryptoLibEnabled) {
                            getDevice().setParam(65900, true);
                        }
                        if (getDevice().updateFnmKeys() < 0) {
                            throw getException();
                        }
                    }

                    return Single.just(true);
                }))
                .subscribeOn(getScheduler());
    }

    @Override
    public String save() {
        JsonObject jsonObject = new JsonObject();
        // Format version 1 marks this JSON layout, and restore treats data without it as raw
        // driver settings; the model name and FFD version are written only when known.
        jsonObject.addProperty("saveFormatVersion", 1);
        jsonObject.addProperty("settings", getSettings());
        if (deviceModelName != null) {
            jsonObject.addProperty("deviceModelName", deviceModelName);
        }
        if (ffdVersion != null) {
            jsonObject.addProperty("ffdVersion", ffdVersion.toString());
        }

        return jsonObject.toString();
    }

    @Override
    public void restore(String savedData) {
        // Null or empty input resets the settings to the driver defaults, which are null when no
        // driver is held, and clears the cached info. A root that is not a JSON object leaves
        // everything unchanged.
        if (savedData != null && !savedData.isEmpty()) {
            JsonElement root = JsonParser.parseString(savedData);
            if (root != null && root.isJsonObject()) {
                JsonObject jsonObject = root.getAsJsonObject();

                JsonElement saveFormatVersionJson = jsonObject.get("saveFormatVersion");
                int saveFormatVersion;
                if (saveFormatVersionJson == null || saveFormatVersionJson.isJsonNull()) {
                    saveFormatVersion = 0;
                } else {
                    saveFormatVersion = saveFormatVersionJson.getAsInt();
                }

                // Version 1 and later read each key that is present and not null; absent keys keep
                // their current values.
                if (saveFormatVersion > 0) {
                    JsonElement settingsJson = jsonObject.get("settings");
                    if (settingsJson != null && !settingsJson.isJsonNull()) {
                        settings = settingsJson.getAsString();
                    }

                    JsonElement deviceModelNameJson = jsonObject.get("deviceModelName");
                    if (deviceModelNameJson != null && !deviceModelNameJson.isJsonNull()) {
                        deviceModelName = deviceModelNameJson.getAsString();
                    }

                    JsonElement ffdVersionJson = jsonObject.get("ffdVersion");
                    if (ffdVersionJson != null && !ffdVersionJson.isJsonNull()) {
                        ffdVersion = OrmDecimal.valueOf(ffdVersionJson.getAsString());
                    }
                } else {
                    // Without a format version the saved data is the raw driver settings
                    settings = savedData;
                    // The cached info is dropped, so it is re-read from the device on the next
                    // tryConnect.
                    deviceModelName = null;
                    ffdVersion = null;
                }
            }
        } else {
            settings = getDefaultSettings();
            deviceModelName = null;
            ffdVersion = null;
        }
    }

    /**
     * The form used by tryConnect, which queries only when something is missing.
     */
    private void fetchDevice() {
        fetchDevice(false);
    }

    private void fetchDevice(boolean print) {
        // Asks the driver for device info through processJson and caches the model name and FFD
        // version found under "deviceInfo". Driver errors are printed and swallowed, so they never
        // fail a connection.
        if (print || deviceModelName == null || ffdVersion == null) {
            if (getDevice() != null) {
                JsonObject request = new JsonObject();
                request.addProperty("type", "getDeviceInfo");

                try {
                    JsonElement response = processJson(request);

                    JsonElement deviceInfoJson = response.getAsJsonObject().get("deviceInfo");
                    if (deviceInfoJson != null && !deviceInfoJson.isJsonNull()) {
                        JsonObject deviceInfo = deviceInfoJson.getAsJsonObject();

                        JsonElement modelNameJson = deviceInfo.get("modelName");
                        if (modelNameJson != null && !modelNameJson.isJsonNull()) {
                            deviceModelName = modelNameJson.getAsString();
                        }

                        JsonElement ffdVersionJson = deviceInfo.get("ffdVersion");
                        if (ffdVersionJson != null && !ffdVersionJson.isJsonNull()) {
                            ffdVersion = OrmDecimal.valueOf(ffdVersionJson.getAsString());
                        }
                    }
                } catch (EquipmentException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected JsonObject getDeviceStatus() throws EquipmentException {
        JsonObject request = new JsonObject();
        request.addProperty("type", "getDeviceStatus");

        return processJson(request).getAsJsonObject();
    }

    protected JsonObject getDeviceInfo() throws EquipmentException {
        JsonObject request = new JsonObject();
        request.addProperty("type", "getDeviceInfo");

        return processJson(request).getAsJsonObject();
    }

    /**
     * The three parameters are set before printText, which reads them from the driver.
     */
    protected void printText(String text, int alignment, int textWrap) throws EquipmentException {
        getDevice().setParam(65536, text);
        getDevice().setParam(65538, alignment);
        getDevice().setParam(65537, textWrap);

        if (getDevice().printText() < 0) {
            throw getException();
        }
    }

    /**
     * Passes 1 for both alignment and wrap.
     */
    protected void printText(String text) throws EquipmentException {
        printText(text, 1, 1);
    }

    /**
     * Sends the request as a string parameter and reads the answer back from the same parameter
     * id. An empty answer becomes an empty JSON object, and a null answer raises an
     * EquipmentException.
     */
    protected JsonElement processJson(JsonElement data) throws EquipmentException {
        getDevice().setParam(65645, data.toString());

        if (getDevice().processJson() < 0) {
            throw getException();
        }

        String answerStr = getDevice().getParamString(65645);
        if (answerStr != null) {
            if (!answerStr.isEmpty()) {
                return JsonParser.parseString(answerStr);
            }

            return new JsonObject();
        }

        throw new EquipmentException("Неверный ответ кассы");
    }

    /**
     * Builds a message from the driver's error code and description, for example code 12 gives
     * "[12] " followed by the description, and also keeps the code on the exception.
     */
    protected EquipmentException getException() {
        int errorCode = getDevice().errorCode();
        String errorDescription = getDevice().errorDescription();
        String message = String.format(Locale.getDefault(), "[%d] %s", errorCode, errorDescription);

        return new EquipmentException(message, errorCode);
    }

    private String getSettings() {
        return StringHelper.toString(settings, getDefaultSettings());
    }

    /**
     * Defaults come from the held driver, so they are null until connect or tryConnect has created
     * one.
     */
    private String getDefaultSettings() {
        if (getDevice() != null) {
            return getDevice().getSettings();
        }
        return null;
    }

    @Override
    public Intent startDevicePickActivity() {
        // The driver's settings screen receives the current settings and returns the edited ones
        // in the same extra, which onDevicePickActivityResult stores.
        Intent intent = new Intent(ElderenPlatform.instance().getContext(), SettingsActivity.class);
        intent.putExtra("DEVICE_SETTINGS", getSettings());
        return intent;
    }

    @Override
    public void onDevicePickActivityResult(Intent data) {
        // Only the stored string changes; a driver that is already held keeps its old settings
        // until it is torn down and a later connect builds a new one.
        settings = data.getStringExtra("DEVICE_SETTINGS");
    }

    @Override
    public String getAddress() {
        if (getDevice() != null) {
            // The Port setting selects which setting serves as the address: 0 gives BaudRate, 1
            // UsbDevicePath, 2 IPAddress and 3 MACAddress. Any other value gives a fixed text, and
            // a missing Port gives null.
            String portSetting = getDevice().getSingleSetting("Port");

            if (portSetting == null) {
                return null;
            }

            String address;
            if (String.valueOf(0).equals(portSetting)) {
                address = getDevice().getSingleSetting("BaudRate");
            } else if (String.valueOf(1).equals(portSetting)) {
                address = getDevice().getSingleSetting("UsbDevicePath");
            } else if (String.valueOf(2).equals(portSetting)) {
                address = getDevice().getSingleSetting("IPAddress");
            } else if (String.valueOf(3).equals(portSetting)) {
                address = getDevice().getSingleSetting("MACAddress");
            } else {
                address = "Неизвестный тип соединения";
            }

            return address;
        }

        return null;
    }

    @Override
    public String getDriverName() {
        return "АТОЛ";
    }

    @Override
    public String toString() {
        // Shows the model name once device info or restore has supplied it, otherwise a fixed
        // placeholder.
        return (deviceModelName != null) ? deviceModelName : "Неизвестная";
    }
}

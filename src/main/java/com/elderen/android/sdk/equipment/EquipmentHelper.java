/*
 * Keeps a process-wide registry of equipment drivers and tracks one active driver per equipment
 * type, saving that choice in project preferences and reconnecting it at startup. openHelper
 * registers the built-in scanners and any extra drivers by simple class name, then restore reads
 * the saved JSON and queues a connection for each known driver. Enabling, removing and
 * reconnecting change the active map, run connection work on a shared single-thread scheduler,
 * show toasts on the main thread and write the map back through save.
 */
package com.elderen.android.sdk.equipment;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.equipment.impl.BluetoothScannerSPP;
import com.elderen.android.sdk.equipment.impl.HIDScanner;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class EquipmentHelper {

    public enum EquipmentType {
        CASH_REGISTER(0, R.string.cash_register),
        SCANNER(1, R.string.barcode_scanner),
        PRINTER(2, R.string.printer),
        CUSTOMER_DISPLAY(3, R.string.customer_display),
        KITCHEN_PRINTER(4, R.string.kitchen_printer),
        SCALES(5, R.string.scales);

        /**
         * Linear search by code; a code with no constant, such as 6, returns null.
         */
        public static EquipmentType parse(int value) {
            for (EquipmentType row: values()) {
                if (row.value == value) {
                    return row;
                }
            }
            return null;
        }

        /**
         * A non-numeric string such as "x" throws NumberFormatException from parseInt, while "2"
         * yields PRINTER.
         */
        public static EquipmentType parse(String value) {
            return parse(Integer.parseInt(value));
        }

        final int value;
        final String name;

        EquipmentType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Resolves the resource during enum initialization, so the platform must already have a
         * context the first time any constant is touched.
         */
        EquipmentType(int value, int name) {
            this.value = value;
            this.name = ElderenPlatform.instance().getContext().getString(name);
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @NonNull
        @Override
        public String toString() {
            return StringHelper.toString(name, R.string.unavailable);
        }
    }

    /**
     * Volatile so the lock-free read in instance sees a helper fully built by another thread.
     */
    private static volatile EquipmentHelper instance = null;

    /**
     * Single-thread scheduler shared by all connection chains, so their work is queued on one
     * background thread.
     */
    private final Scheduler scheduler = Schedulers.single();
    private final ProjectHelper projectHelper;
    /**
     * Active driver per type; save writes this map and close disconnects and clears it.
     */
    private final HashMap<EquipmentType, Equipment<?>> equipmentHashMap;
    /**
     * All known drivers keyed by simple class name, used by restore and getAvailableByClass;
     * registering a second driver with the same simple name replaces the first.
     */
    private final HashMap<String, Equipment<?>> registeredEquipment;

    /**
     * The first call builds a helper from the process-wide ProjectHelper with no extra drivers;
     * later calls return it without locking.
     */
    public static EquipmentHelper instance() {
        EquipmentHelper temp = instance;
        if (temp == null) {
            synchronized (EquipmentHelper.class) {
                temp = instance;
                if (temp == null) {
                    temp = openHelper(ProjectHelper.instance(), null);
                    instance = temp;
                }
            }
            return temp;
        }
        return temp;
    }

    /**
     * Closes any current helper so its devices disconnect, then registers the built-ins before the
     * extras, so an extra with a matching simple name replaces a built-in. Registration must come
     * before restore, which resolves saved class names through the registry.
     */
    public static EquipmentHelper openHelper(ProjectHelper projectHelper, List<Equipment<?>> extraEquipment) {
        synchronized (EquipmentHelper.class) {
            closeHelper();
            EquipmentHelper helper = new EquipmentHelper(projectHelper);
            helper.registerEquipment(new BluetoothScannerSPP(projectHelper));
            helper.registerEquipment(new HIDScanner(projectHelper));
            if (extraEquipment != null) {
                for (Equipment<?> equipment : extraEquipment) {
                    helper.registerEquipment(equipment);
                }
            }
            helper.restore(projectHelper);
            instance = helper;
        }
        return instance;
    }

    public static void closeHelper() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private EquipmentHelper(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
        this.equipmentHashMap = new HashMap<>();
        this.registeredEquipment = new HashMap<>();
    }

    /**
     * Chains a disconnect-then-connect for each active driver, one after another. The stream emits
     * true from the seed, then one Boolean per driver. A failure shows a toast and becomes false
     * so later drivers still run; with two drivers where the first succeeds and the second fails,
     * it emits true, true, false. It runs only when subscribed and saves on completion.
     */
    public Observable<Boolean> reconnectEquipment() {
        Observable<Boolean> result = Observable.just(true);
        for (Equipment<?> equipment: equipmentHashMap.values()) {
            Single<Boolean> next = equipment.disconnect().ignoreElement()
                .andThen(equipment.connect().subscribeOn(scheduler)).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(success -> {
                    if (success) {
                        Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Подключился к \"%s\"", StringHelper.toString(equipment)), Toast.LENGTH_LONG).show();
                    }
                })
                .doOnError(error -> {
                    error.printStackTrace();
                    Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Не удалось подключиться к \"%s\"", StringHelper.toString(equipment)), Toast.LENGTH_LONG).show();
                })
                .onErrorReturnItem(false);
            result = result.concatWith(next);
        }
        result = result.doOnComplete(this::save).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread());
        return result;
    }

    public void enableEquipment(Equipment<?> equipment) throws IOException {
        enableEquipment(equipment, ProjectHelper.instance());
    }

    public void enableEquipment(Equipment<?> equipment, ProjectHelper projectHelper) throws IOException {
        // Only one driver per type is active, so the one already holding this type is disconnected
        // first.
        Equipment<?> existEquipment = equipmentHashMap.get(equipment.getType());
        Completable disconnectExisting;
        if (existEquipment != null) {
            disconnectExisting = existEquipment.disconnect().ignoreElement();
        } else {
            disconnectExisting = Completable.complete();
        }
        // The entry switches at once, so getByType returns the new driver even if its connect
        // later fails.
        equipmentHashMap.put(equipment.getType(), equipment);
        // Saving happens only when connect reports true; otherwise preferences keep the previous
        // selection while the map already holds the new driver.
        disconnectExisting.andThen(equipment.connect()).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                if (value) {
                    save(projectHelper);
                    Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Подключился к \"%s\"", StringHelper.toString(equipment)),Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Не удалось подключиться к \"%s\"", StringHelper.toString(equipment)),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disconnects whichever driver is active for the argument's type, which may not be the
     * argument itself; the entry stays in the map and in saved state.
     */
    public void disableEquipment(Equipment<?> equipment) {
        Equipment<?> existEquipment = equipmentHashMap.get(equipment.getType());
        if (existEquipment != null) {
            existEquipment.disconnect().subscribe();
        }
    }

    /**
     * Saves right away through the process-wide ProjectHelper, then disconnects the dropped
     * driver, printing any error.
     */
    public void removeEquipment(Equipment<?> equipment) {
        Equipment<?> existEquipment = equipmentHashMap.remove(equipment.getType());
        save();
        if (existEquipment != null) {
            existEquipment.disconnect().subscribe(success -> { }, Throwable::printStackTrace);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Equipment<?>> T getAvailableByClass(String className) {
        return (T) registeredEquipment.get(className);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Equipment<?>> T getAvailableByClass(Class<T> clazz) {
        return (T) registeredEquipment.get(clazz.getSimpleName());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Equipment<?>> List<T> getAvailableByType(@NonNull EquipmentType type) {
        List<T> result = new ArrayList<>();
        for (Equipment<?> equipment : registeredEquipment.values()) {
            if (equipment.getType().equals(type)) {
                result.add((T) equipment);
            }
        }
        return result;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Equipment<?>> T getByType(EquipmentType type) {
        return (T) equipmentHashMap.get(type);
    }

    /**
     * Subscribes to each active driver's disconnect, printing any error, then empties the active
     * map; the registry is left untouched.
     */
    public void close() {
        for (Equipment<?> equipment: equipmentHashMap.values()) {
            equipment.disconnect().subscribe(success -> { }, Throwable::printStackTrace);
        }
        equipmentHashMap.clear();
    }

    @SuppressWarnings("ConstantConditions")
    private void registerEquipment(Equipment<?> equipment) {
        registeredEquipment.put(equipment.getClass().getSimpleName(), equipment);
    }

    private void save() {
        save(ProjectHelper.instance());
    }

    /**
     * Writes the active map as a JSON array of objects with the simple class name under "__class"
     * and, when equipment.save returns non-empty text, that text under "info"; one HIDScanner
     * whose save returns "abc" is stored as [{"__class":"HIDScanner","info":"abc"}].
     */
    private void save(ProjectHelper projectHelper) {
        JsonArray equipmentArray = new JsonArray();
        for (Equipment<?> equipment: equipmentHashMap.values()) {
            JsonObject equipmentObject = new JsonObject();
            equipmentObject.addProperty("__class", equipment.getClass().getSimpleName());

            String info = equipment.save();
            if (info != null && !info.isEmpty()) {
                equipmentObject.addProperty("info", info);
            }
            equipmentArray.add(equipmentObject);
        }
        Gson gson = new GsonBuilder().create();
        projectHelper.getPreferences().edit().putString("currentEquipmentInfo", gson.toJson(equipmentArray)).apply();
    }

    @SuppressWarnings("ConstantConditions")
    private void restore(ProjectHelper projectHelper) {
        String currentEquipmentInfo = projectHelper.getPreferences().getString("currentEquipmentInfo", null);
        if (currentEquipmentInfo != null) {
            JsonElement equipmentArrayInfo = JsonParser.parseString(currentEquipmentInfo);
            if (equipmentArrayInfo != null && !equipmentArrayInfo.isJsonNull()) {
                JsonArray equipmentArray = equipmentArrayInfo.getAsJsonArray();
                Observable<Boolean> result = Observable.just(true);
                for (JsonElement equipmentObject : equipmentArray) {
                    JsonObject equipmentObjectWrapper = equipmentObject.getAsJsonObject();
                    JsonElement equipmentClassPathNode = equipmentObjectWrapper.get("__class");
                    if (equipmentClassPathNode != null && !equipmentClassPathNode.isJsonNull()) {
                        // Unregistered class names are skipped. A later entry of the same type
                        // replaces an earlier one, and an entry with neither info nor address
                        // becomes active without connecting.
                        Equipment<?> equipment = registeredEquipment.get(equipmentClassPathNode.getAsString());
                        if (equipment != null) {
                            equipmentHashMap.put(equipment.getType(), equipment);
                            JsonElement equipmentInfo = equipmentObjectWrapper.get("info");
                            if (equipmentInfo != null && !equipmentInfo.isJsonNull()) {
                                // Hands the saved text back to the driver and queues a
                                // disconnect-then-connect that turns failures into false.
                                equipment.restore(equipmentInfo.getAsString());
                                Single<Boolean> next = equipment.disconnect().ignoreElement()
                                    .andThen(equipment.connect().subscribeOn(scheduler)).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                                    .doOnSuccess(success -> {
                                        if (success) {
                                            Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Подключился к \"%s\"", StringHelper.toString(equipment)), Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .doOnError(error -> {
                                        error.printStackTrace();
                                        Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Не удалось подключиться к \"%s\"", StringHelper.toString(equipment)), Toast.LENGTH_LONG).show();
                                    })
                                    .onErrorReturnItem(false);
                                result = result.concatWith(next);
                            }
                            // A "device_address" key, which save never writes, is handled the same
                            // way, so an entry holding both keys restores and reconnects twice,
                            // with the address applied last.
                            JsonElement equipmentDeviceAddressNode = equipmentObjectWrapper.get("device_address");
                            if (equipmentDeviceAddressNode != null && !equipmentDeviceAddressNode.isJsonNull()) {
                                equipment.restore(equipmentDeviceAddressNode.getAsString());
                                Single<Boolean> next = equipment.disconnect().ignoreElement()
                                        .andThen(equipment.connect().subscribeOn(scheduler)).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                                        .doOnSuccess(success -> {
                                            if (success) {
                                                Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Подключился к \"%s\"", StringHelper.toString(equipment)), Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .doOnError(error -> {
                                            error.printStackTrace();
                                            Toast.makeText(projectHelper.getContext(), String.format(Locale.getDefault(), "Не удалось подключиться к \"%s\"", StringHelper.toString(equipment)), Toast.LENGTH_LONG).show();
                                        })
                                        .onErrorReturnItem(false);
                                result = result.concatWith(next);
                            }
                        }
                    }
                }
                // Starts the queued connections in array order; the observer ignores every result
                // and error, so outcomes surface only as toasts.
                result.subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<Boolean>() {
                        @Override
                        public void onNext(@NonNull Boolean aBoolean) {

                        }

                        @Override
                        public void onError(@NonNull Throwable throwable) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
            }
        }
    }

}

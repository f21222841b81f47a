/*
 * Builds the equipment settings screen from a preference XML resource, then adds one category at
 * runtime for each equipment type that has available drivers. Each category holds a model list, a
 * device-pick entry and, for printers, kitchen printers and cash registers, action entries that
 * run reactive Completables behind a progress dialog. The EquipmentHelper singleton owns the
 * active equipment per type: model changes and device-pick results are written to it, and
 * refreshPreferences reads it back into titles and summaries. The per-type map of preferences
 * filled in onCreate is the shared state that refreshPreferences depends on.
 */
package com.elderen.android.sdk.equipment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.equipment.impl.BluetoothScannerSPP;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Preference fragment whose XML content is loaded in onCreatePreferences and whose per-type
 * categories are appended in onCreate, after the superclass has already inflated the XML.
 */
public class EquipmentSettingsFragment extends PreferenceFragmentCompat {

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment,
     * normally the main thread. The model-change listener posts its work here so the switch runs
     * after the ListPreference has accepted and stored the new value.
     */
    private Handler handler = new Handler();
    /**
     * Filled only for types that have at least one available driver. The inner keys are fixed
     * names such as "equipmentModelListPreference" and "equipmentPickPreference";
     * refreshPreferences looks entries up by these exact strings, so renaming one in only one
     * place silently stops its label from updating.
     */
    private HashMap<EquipmentHelper.EquipmentType, HashMap<String, Preference>> preferenceByEquipmentTypeMap = new HashMap<>();

    /**
     * Called from the superclass onCreate. Without an account the host activity is finished and
     * nothing is inflated, which leaves the preference screen null for the check in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        OrmAccount ormAccount = ProjectHelper.instance().getAccount();
        if (ormAccount != null) {
            // The storage name has to be set before inflation, because inflated preferences bind
            // to the manager's storage when they are attached. Using the account's database
            // filename gives each account its own equipment settings file.
            getPreferenceManager().setSharedPreferencesName(ormAccount.getDatabaseFilename());
            addPreferencesFromResource(R.xml.equipment_settings);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account, onCreatePreferences inflated nothing, so there is no screen to add
        // categories to and building stops here.
        if (getPreferenceScreen() == null) {
            return;
        }

        final EquipmentHelper equipmentHelper = EquipmentHelper.instance();
        EquipmentHelper.EquipmentType[] equipmentTypes = EquipmentHelper.EquipmentType.values();
        List<String> equipmentTypesList = new ArrayList<>();
        List<String> equipmentTypesValuesList = new ArrayList<>();
        for (EquipmentHelper.EquipmentType equipmentType : equipmentTypes) {
            if (!equipmentHelper.getAvailableByType(equipmentType).isEmpty()) {
                equipmentTypesList.add(StringHelper.toString(equipmentType));
                equipmentTypesValuesList.add(Integer.toString(equipmentType.getValue()));
            }
        }

        // This entry comes from the XML resource, so findPreference depends on that key existing
        // there. A click shows a short toast, starts a reconnect and refreshes the labels right
        // away; refreshPreferences reads whatever the helper holds at that moment, not the result
        // of the reconnect. Returning true marks the click as handled.
        findPreference("pref_reconnect_equip").setOnPreferenceClickListener(preference -> {
            Toast.makeText(getActivity(), "Подключаю заново...", Toast.LENGTH_SHORT).show();

            reconnect();
            refreshPreferences();

            return true;
        });

        // создаём под-меню для каждого типа оборудования
        for (EquipmentHelper.EquipmentType type : EquipmentHelper.EquipmentType.values()) {

            // Same filter as the loop above: types without available equipment get no category and
            // no entry in preferenceByEquipmentTypeMap.
            List<Equipment> availableEquipmentList = equipmentHelper.getAvailableByType(type);
            if (availableEquipmentList.isEmpty()) {
                continue;
            }

            HashMap<String, Preference> preferenceMap = new HashMap<>();
            // The currently active equipment for this type, or null. It only sets the initial
            // labels; the click listeners below fetch it again at click time.
            Equipment selectedEquipment = equipmentHelper.getByType(type);

            PreferenceCategory preferenceCategory = new PreferenceCategory(getActivity());
            preferenceCategory.setIconSpaceReserved(false);
            // Falls back to R.string.unavailable when the type has no text form.
            preferenceCategory.setTitle(StringHelper.toString(type, R.string.unavailable));
            getPreferenceScreen().addPreference(preferenceCategory);

            //noinspection ConstantConditions
            ListPreference listPreference = new ListPreference(getActivity());
            listPreference.setIconSpaceReserved(false);
            // The ListPreference stores its chosen value under this key in the account-specific
            // preferences file, so every type needs a distinct text form to avoid sharing a key.
            listPreference.setKey(StringHelper.toString(type) + "Model");
            listPreference.setDialogTitle("Выберите модель или тип оборудования");
            // Shows the active driver's name, or the fallback text when nothing is selected.
            // refreshPreferences recomputes it with the same expression.
            listPreference.setTitle(StringHelper.toString(selectedEquipment != null ? selectedEquipment.getDriverName() : null, "Выберите модель"));
            List<String> entries = new ArrayList<>();
            List<String> entryValues = new ArrayList<>();

            // Only these four types get a leading entry with an empty value. Choosing it sends ""
            // to the change listener, which takes the removal branch. For the other types, the
            // list holds only drivers.
            if (type.equals(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)
                    || type.equals(EquipmentHelper.EquipmentType.KITCHEN_PRINTER)
                    || type.equals(EquipmentHelper.EquipmentType.CASH_REGISTER)
                    || type.equals(EquipmentHelper.EquipmentType.SCALES)) {
                entries.add("Не выбрано");
                entryValues.add("");
            }

            // Entries and entryValues are appended together, so index i of each refers to the same
            // driver. The displayed text is the driver name, and the stored value is the class's
            // simple name, which the change listener passes to getAvailableByClass.
            for (int i = 0; i < availableEquipmentList.size(); i++) {
                Equipment equipment = availableEquipmentList.get(i);
                // Instances of this class are left out of the list. A type whose only available
                // drivers are of this class still gets a category, because the emptiness check
                // above counts them, but its list has no driver entries.
                if (equipment instanceof BluetoothScannerSPP) {
                    continue;
                }

                entries.add(StringHelper.toString(equipment.getDriverName()));
                entryValues.add(equipment.getClass().getSimpleName());
            }

            //noinspection SuspiciousToArrayCall
            listPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
            //noinspection SuspiciousToArrayCall
            listPreference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
            // Setting the value to the active driver's simple class name makes the dialog check
            // that driver. With no active equipment, the value stays as previously stored under
            // the key.
            if (selectedEquipment != null) {
                listPreference.setValue(selectedEquipment.getClass().getSimpleName());
            }
            preferenceCategory.addPreference(listPreference);
            preferenceMap.put("equipmentModelListPreference", listPreference);

            Preference equipmentPickPreference = new Preference(getActivity());
            equipmentPickPreference.setIconSpaceReserved(false);
            equipmentPickPreference.setKey(StringHelper.toString(type) + "Pick");
            // The title uses the equipment's text form and the summary uses its address, with
            // fallbacks when nothing is selected. Both are recomputed in refreshPreferences.
            equipmentPickPreference.setTitle(StringHelper.toString(selectedEquipment, R.string.unavailable));
            equipmentPickPreference.setSummary(StringHelper.toString(selectedEquipment != null ? selectedEquipment.getAddress() : null, "Не подключен"));
            // Each driver decides whether it needs a pick screen: startDevicePickActivity returns
            // an Intent, or null when no extra setup exists. The type's integer value serves as
            // the request code, and onActivityResult maps it back with EquipmentType.parse. For
            // example, a type whose getValue() is 3 comes back as requestCode 3. Fragment request
            // codes must fit in the lower 16 bits, so type values need to stay within that range.
            equipmentPickPreference.setOnPreferenceClickListener(preference -> {
                Equipment equipment = EquipmentHelper.instance().getByType(type);
                if (equipment != null) {
                    Intent intent = equipment.startDevicePickActivity();
                    if (intent != null) {
                        startActivityForResult(intent, equipment.getType().getValue());
                    } else {
                        Toast.makeText(getActivity(), "Дополнительная настройка не требуется", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Сначала выберите модель оборудования!", Toast.LENGTH_LONG).show();
                }
                return true;
            });
            preferenceCategory.addPreference(equipmentPickPreference);
            preferenceMap.put("equipmentPickPreference", equipmentPickPreference);

            // The printer category gets one extra entry, a test print. Its click listener looks
            // the equipment up again, so it acts on whichever model is active at that time.
            if (type.equals(EquipmentHelper.EquipmentType.PRINTER)) {
                Preference printTestPagePreference = new Preference(getActivity());
                printTestPagePreference.setIconSpaceReserved(false);
                printTestPagePreference.setKey(StringHelper.toString(type) + "TestPrint");
                printTestPagePreference.setTitle(R.string.msg_test_print);
                printTestPagePreference.setSummary(R.string.msg_test_print_description);
                printTestPagePreference.setOnPreferenceClickListener(preference -> {
                    Equipment equipment = EquipmentHelper.instance().getByType(type);
                    if (equipment != null) {
                        // Relies on every driver that can be active for PRINTER implementing
                        // PrinterEquipment.
                        PrinterEquipment printerEquipment = (PrinterEquipment) equipment;
                        // The dialog is shown before subscribing, and doFinally below is the only
                        // place it is dismissed.
                        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.msg_printing, R.string.msg_please_wait_a_bit);
                        ((OrmActivity)getActivity()).showDialog(progressDialogFragment);
                        // observeOn moves the callbacks to the main thread so they can touch UI.
                        // doFinally runs after completion, error or disposal. It re-reads
                        // getActivity because the fragment may have been detached while printing,
                        // and in that case it skips the dismissal.
                        printerEquipment.printTestPage().observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                            OrmActivity ormActivity = (OrmActivity)getActivity();
                            if (ormActivity != null) {
                                ormActivity.dismissDialog();
                            }
                        }).subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                // The fragment may have been detached during the print; without an
                                // activity, no toast is shown.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Toast.makeText(activity, "Печать завершена!", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Activity activity = getActivity();
                                // A dialog is not shown on an activity that is finishing. The
                                // message text comes from StaticHelper.localizeThrowable.
                                if (activity != null && !activity.isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle );
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "Сначала выберите модель оборудования!", Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
                preferenceCategory.addPreference(printTestPagePreference);
                preferenceMap.put("equipmentTestPrintPreference", printTestPagePreference);
            } else if (type.equals(EquipmentHelper.EquipmentType.CASH_REGISTER)) {
                Preference printTestPagePreference = new Preference(getActivity());
                printTestPagePreference.setIconSpaceReserved(false);
                printTestPagePreference.setKey(StringHelper.toString(type) + "TestPrint");
                printTestPagePreference.setTitle(R.string.msg_test_print);
                printTestPagePreference.setSummary(R.string.msg_test_print_description);
                printTestPagePreference.setOnPreferenceClickListener(preference -> {
                    Equipment equipment = EquipmentHelper.instance().getByType(type);
                    if (equipment != null) {
                        // Relies on every driver that can be active for CASH_REGISTER implementing
                        // CashRegisterEquipment. The same cast is used in the two listeners below.
                        CashRegisterEquipment cashRegisterEquipment = (CashRegisterEquipment) equipment;
                        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.msg_printing, R.string.msg_please_wait_a_bit);
                        ((OrmActivity)getActivity()).showDialog(progressDialogFragment);
                        cashRegisterEquipment.printTestPage().observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                            OrmActivity ormActivity = (OrmActivity)getActivity();
                            if (ormActivity != null) {
                                ormActivity.dismissDialog();
                            }
                        }).subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Toast.makeText(activity, "Печать завершена!", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle );
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "Сначала выберите модель оборудования!", Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
                preferenceCategory.addPreference(printTestPagePreference);
                preferenceMap.put("equipmentTestPrintPreference", printTestPagePreference);

                Preference printOfdTestPagePreference = new Preference(getActivity());
                printOfdTestPagePreference.setIconSpaceReserved(false);
                // The key suffix matches the command string passed to printInfo below, but the two
                // are separate literals and are not linked.
                printOfdTestPagePreference.setKey(StringHelper.toString(type) + "PrintOfdTest");
                printOfdTestPagePreference.setTitle(R.string.msg_print_odf_test);
                printOfdTestPagePreference.setSummary(R.string.msg_print_odf_test_description);
                printOfdTestPagePreference.setOnPreferenceClickListener(preference -> {
                        Equipment equipment = EquipmentHelper.instance().getByType(type);
                        if (equipment != null) {
                            CashRegisterEquipment cashRegisterEquipment = (CashRegisterEquipment) equipment;
                            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.msg_printing, R.string.msg_please_wait_a_bit);
                            ((OrmActivity)getActivity()).showDialog(progressDialogFragment);
                            // The "PrintOfdTest" string is handed to the driver as is; the driver
                            // decides what gets printed.
                            cashRegisterEquipment.printInfo("PrintOfdTest").observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                                OrmActivity ormActivity = (OrmActivity)getActivity();
                                if (ormActivity != null) {
                                    ormActivity.dismissDialog();
                                }
                            }).subscribe(new DisposableCompletableObserver() {
                                @Override
                                public void onComplete() {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        Toast.makeText(activity, "Печать завершена!", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Activity activity = getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle );
                                        builder.setTitle(R.string.error);
                                        builder.setMessage(StaticHelper.localizeThrowable(e));
                                        builder.setNeutralButton(R.string.action_ok, null);
                                        builder.show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), "Сначала выберите модель оборудования!", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    });
                preferenceCategory.addPreference(printOfdTestPagePreference);
                preferenceMap.put("equipmentPrintOfdTestPreference", printOfdTestPagePreference);

                Preference updateFnmKeysPreference = new Preference(getActivity());
                updateFnmKeysPreference.setIconSpaceReserved(false);
                updateFnmKeysPreference.setKey(StringHelper.toString(type) + "updateFnmKeys");
                updateFnmKeysPreference.setTitle(R.string.msg_update_fnm_keys);
                updateFnmKeysPreference.setSummary(R.string.msg_update_fnm_keys_description);
                updateFnmKeysPreference.setOnPreferenceClickListener(preference -> {
                    Equipment equipment = EquipmentHelper.instance().getByType(type);
                    if (equipment != null) {
                        CashRegisterEquipment cashRegisterEquipment = (CashRegisterEquipment) equipment;
                        // This entry uses R.string.msg_updating as the dialog title instead of the
                        // printing title, and on success its toast reports a finished update
                        // rather than a finished print.
                        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.msg_updating, R.string.msg_please_wait_a_bit);
                        ((OrmActivity)getActivity()).showDialog(progressDialogFragment);
                        // Passes true to the driver's updateFnmKeys; completion, error and dialog
                        // handling match the other entries.
                        cashRegisterEquipment.updateFnmKeys(true).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                            OrmActivity ormActivity = (OrmActivity)getActivity();
                            if (ormActivity != null) {
                                ormActivity.dismissDialog();
                            }
                        }).subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Toast.makeText(activity, "Обновление завершено!", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle );
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "Сначала выберите модель оборудования!", Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
                preferenceCategory.addPreference(updateFnmKeysPreference);
                preferenceMap.put("equipmentUpdateFnmKeysPreference", updateFnmKeysPreference);
            } else if (type.equals(EquipmentHelper.EquipmentType.KITCHEN_PRINTER)) {
                Preference printTestPagePreference = new Preference(getActivity());
                printTestPagePreference.setIconSpaceReserved(false);
                printTestPagePreference.setKey(StringHelper.toString(type) + "TestPrint");
                printTestPagePreference.setTitle(R.string.msg_test_print);
                printTestPagePreference.setSummary(R.string.msg_test_print_description);
                printTestPagePreference.setOnPreferenceClickListener(preference -> {
                    Equipment equipment = EquipmentHelper.instance().getByType(type);
                    if (equipment != null) {
                        PrinterEquipment printerEquipment = (PrinterEquipment) equipment;
                        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.msg_printing, R.string.msg_please_wait_a_bit);
                        ((OrmActivity)getActivity()).showDialog(progressDialogFragment);
                        printerEquipment.printTestPage().observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                            OrmActivity ormActivity = (OrmActivity)getActivity();
                            if (ormActivity != null) {
                                ormActivity.dismissDialog();
                            }
                        }).subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Toast.makeText(activity, "Печать завершена!", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle );
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "Сначала выберите модель оборудования!", Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
                preferenceCategory.addPreference(printTestPagePreference);
                preferenceMap.put("equipmentTestPrintPreference", printTestPagePreference);
            }

            // Returning true right away lets the ListPreference store the new value. The actual
            // switch is posted to handler: an empty value removes the type's active equipment, and
            // any other value enables the available driver whose simple class name matches.
            // refreshPreferences runs afterwards even when the switch fails, so the labels reflect
            // the helper's state rather than the stored list value.
            listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                handler.post(() -> {
                    Equipment equipment = null;
                    try {
                        // The empty value comes only from the leading entry added for the four
                        // types above. For example, picking that entry for SCALES gives "", so the
                        // active SCALES equipment, if any, is removed.
                        if (newValue == null || StringHelper.toString(newValue).isEmpty()) {
                            equipment = equipmentHelper.getByType(type);
                            if (equipment != null) {
                                equipmentHelper.removeEquipment(equipment);
                            }
                        } else {
                            // If no available driver has this simple class name, equipment stays
                            // null and nothing is enabled. The stored list value still changes.
                            equipment = equipmentHelper.getAvailableByClass(StringHelper.toString(newValue));
                            if (equipment != null) {
                                equipmentHelper.enableEquipment(equipment);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failure toast needs a known equipment to name, so an exception
                        // thrown before one was found is only printed.
                        if (equipment != null) {
                            Toast.makeText(getActivity(),
                                    "Не удалось подключиться к " + StringHelper.toString(equipment, R.string.unavailable),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    refreshPreferences();
                });

                return true;
            });

            // Stored even for types with no action entries, so refreshPreferences can update the
            // model list and the pick entry of every built category.
            preferenceByEquipmentTypeMap.put(type, preferenceMap);
        }

        // Syncs all labels once every category exists.
        refreshPreferences();
    }

    /**
     * Fire-and-forget: the observer's callbacks are empty, so the Boolean results and any error
     * give no feedback on screen. No scheduler is set here, and the returned disposable is not
     * kept, so the subscription lives until the Observable ends.
     */
    private void reconnect() {
        EquipmentHelper.instance().reconnectEquipment().subscribe(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {}
            @Override
            public void onError(Throwable throwable) {}
            @Override
            public void onComplete() {}
        });
    }

    /**
     * Updates only the model list title and the pick entry's title and summary; the action entries
     * have fixed text. The expressions match those used when the entries were built in onCreate,
     * and they have to stay in step with them.
     */
    private void refreshPreferences() {
        final EquipmentHelper equipmentHelper = EquipmentHelper.instance();

        // перезаполняем данными нажатий кнопок выбора моделей оборудования и выбора оборудования
        // (выбор адреса)
        for (EquipmentHelper.EquipmentType type: EquipmentHelper.EquipmentType.values()) {
            Equipment selectedEquipment = equipmentHelper.getByType(type);
            // Null for types that got no category in onCreate, which are then skipped.
            HashMap<String, Preference> preferenceMap = preferenceByEquipmentTypeMap.get(type);
            if (preferenceMap != null) {
                Preference preference = preferenceMap.get("equipmentModelListPreference");
                if (preference != null) {
                    preference.setTitle(StringHelper.toString(selectedEquipment != null ? selectedEquipment.getDriverName() : null, "Выберите модель"));
                }

                Preference pickPreference = preferenceMap.get("equipmentPickPreference");
                if (pickPreference != null) {
                    pickPreference.setTitle(StringHelper.toString(selectedEquipment, R.string.unavailable));
                    pickPreference.setSummary(StringHelper.toString(selectedEquipment != null ? selectedEquipment.getAddress() : null, "Не подключен"));
                }
            }
        }
    }

    /**
     * Wraps the list view built by the superclass inside R.layout.fragment_table, which has to
     * contain a ViewGroup with id content_container. The inflate call passes false for
     * attachToRoot because the fragment's view is attached by the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        // добавляем родительскую вью в нашу
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup parentViewGroup = view.findViewById(R.id.content_container);
        parentViewGroup.addView(parentView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, not once. The cast assumes the host is an
        // AppCompatActivity, and a host without an action bar is skipped.
        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.pref_equipment_options_title);
        }
    }

    /**
     * Handles the result of the pick screen started from the pick entry. Only RESULT_OK is
     * handled, and parse returns null for request codes that match no type, so other results are
     * ignored. The driver reads its settings from the returned Intent and is then enabled again
     * with them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            EquipmentHelper.EquipmentType type = EquipmentHelper.EquipmentType.parse(requestCode);
            if (type != null) {
                Equipment equipment = EquipmentHelper.instance().getByType(type);
                // The pick screen was launched only for a non-null active equipment of this type,
                // and that equipment receives the returned data, for example the chosen device.
                equipment.onDevicePickActivityResult(data);
                try {
                    // A failed connection is reported with a toast. The settings the driver read
                    // from the Intent are not rolled back.
                    EquipmentHelper.instance().enableEquipment(equipment);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            "Не удалось подключиться к " + StringHelper.toString(equipment, R.string.unavailable),
                            Toast.LENGTH_SHORT).show();
                }

                // Refreshes the labels so the pick entry's summary shows the address the driver
                // now reports.
                refreshPreferences();
            }
        }
    }
}

/*
 * Shows Bluetooth devices in a list and returns the one the user picks to the caller under
 * EXTRA_DEVICE with RESULT_OK. onCreate builds a retained list fragment whose adapter reads the
 * in-memory bluetoothDeviceList. It also registers one receiver for adapter-state,
 * discovery-finished, device-found and bond-state broadcasts, and onStart either asks the system
 * to enable Bluetooth or starts discovery. Discovery fills the list with bonded devices first, and
 * the receiver then appends unbonded devices as they are found. Tapping a bonded device returns it
 * at once, while tapping an unbonded one starts bonding and the bond-state broadcast later returns
 * it. The flags waitingForBluetoothEnabling and waitingForBonding stop searches and a second
 * pairing from starting while either wait is pending.
 */
package com.elderen.android.sdk.equipment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmPageFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import io.reactivex.Completable;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Диалоговое окно для выбора поключенного Bluetooth-устройства
 */
public class BluetoothDeviceListActivity extends OrmActivity {

    /**
     * Bluetooth-устройство, которое надо вернуть в Extra в случае успешной интеракции
     */
    public static final String EXTRA_DEVICE = "extras.device";

    /**
     * Код запроса на включение Bluetooth-модуля
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    /**
     * Bluetooth-адаптер устройства
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Устройства к которым надо подключиться
     */
    private BluetoothDevice pairedDevice;

    /**
     * Ожидание включения Bluetooth
     */
    private boolean waitingForBluetoothEnabling = false;

    /**
     * Ожидание сопряжения
     */
    private boolean waitingForBonding = false;

    /**
     * Список доступных для подключения устройств
     */
    private ArrayList<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();

    /**
     * Ресивер всех обновлений и событий от блютуза
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            // The same receiver instance handles all four registered actions; any other action
            // passes through the switch untouched.
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: { // включение/выключение блютуза
                    // A missing state extra yields -1, which matches neither case, so it is
                    // ignored like the intermediate turning-on and turning-off states.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON: {
                            // Only a power-on requested by onStart starts a search; the flag is
                            // cleared first because startSearchDevices does nothing while it is
                            // set.
                            if (waitingForBluetoothEnabling) {
                                waitingForBluetoothEnabling = false;
                                startSearchDevices();
                            }
                            break;
                        }
                        case BluetoothAdapter.STATE_OFF: {
                            // If Bluetooth is turned off while the list is open, a message is
                            // shown and the activity finishes without setResult, so the caller
                            // gets the default cancelled result.
                            closeActivity("Bluetooth \u0430\u0434\u0430\u043f\u0442\u0435\u0440 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d");
                            break;
                        }
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: { // получения устройств
                    // While bonding is pending the title update is skipped, so the title set by
                    // startBounding stays visible.
                    if (!bluetoothAdapter.isDiscovering() && !waitingForBonding) {
                        stopDiscovery();
                    }
                    break;
                }
                case BluetoothDevice.ACTION_FOUND: { // получение очередного устройства
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bonded devices are already in the list from getBondedDevices in
                    // startDiscovery, so only unbonded ones are added here; contains uses
                    // BluetoothDevice.equals, so a device reported twice in one scan is listed
                    // once.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED && !bluetoothDeviceList.contains(device)) {
                        bluetoothDeviceList.add(device);
                        // The adapter can be null here; reload re-runs the select statement, which
                        // hands back bluetoothDeviceList, so the new row appears.
                        if (getFragment().getAdapter() != null) {
                            getFragment().getAdapter().reload().subscribe(new DisposableReloadObserver());
                        }
                    }
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: { // смена состояния устройства
                    int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                    // While waiting, only a transition out of BOND_BONDING counts: BONDED returns
                    // the remembered device, NONE shows an error message, and in every case the
                    // bonding state is then cleared.
                    if (waitingForBonding && previousState == BluetoothDevice.BOND_BONDING) { // ожидание сопряжения и процесс сопряжения устройства
                        if (currentState == BluetoothDevice.BOND_BONDED) {
                            // Must run before stopBounding, which sets pairedDevice to null, and
                            // closeActivity ignores a null device.
                            closeActivity(pairedDevice);
                        } else if (currentState == BluetoothDevice.BOND_NONE) {
                            showError("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0435 \u0441\u043e\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u044f \u0441 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u043c");
                        }
                        // Clearing the wait after success or failure lets the user tap another
                        // device and lets searches start again.
                        stopBounding();
                    }
                }
            }
        }
    };

    /**
     * Получаем фрагмент инстанция функция
     *
     * @return OrmPageFragment
     */
    private OrmPageFragment<BluetoothDevice> getFragment() {
        // Reads back the fragment stored under the same "fragment" key that setFragment uses, so
        // the two key strings must stay equal.
        return getValue("fragment");
    }

    /**
     * Утанавливаем фрагмент инстанция функция
     *
     * @param fragment OrmPageFragment<BluetoothDevice>
     */
    private void setFragment(OrmPageFragment<BluetoothDevice> fragment) {
        setValue("fragment", fragment);
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.activity_bluetooth_device_list_title);
        }

        // The fragment, adapter and click handling are built only on first creation;
        // setRetainInstance below keeps the fragment across configuration changes.
        if (savedInstanceState == null) {
            OrmPageFragment<BluetoothDevice> fragment = new OrmPageFragment<>();

            OrmListRecyclerAdapter<BluetoothDevice> adapter = new OrmListRecyclerAdapter<>(this, BluetoothDevice.class);

            adapter.setSelectStatement(new OrmSelectStatement<List<BluetoothDevice>>() {
                @Override
                public List<BluetoothDevice> select(List<BluetoothDevice> devices) {
                    // The passed list is ignored, so rows always come from bluetoothDeviceList,
                    // which startDiscovery and the ACTION_FOUND branch fill.
                    return bluetoothDeviceList;
                }
            });

            adapter.setViewFactory(new TableViewFactory<BluetoothDevice>() {
                @Override
                public String getColumnValue(Context context, BluetoothDevice device, int columnIndex) {
                    switch (columnIndex) {
                        case 0:
                            // getName can return null for a device whose name is not available.
                            return device.getName();
                        case 1:
                            // The second column shows one of two fixed strings, depending on
                            // whether the device is bonded.
                            return (device.getBondState() == BluetoothDevice.BOND_BONDED) ? "\u0414\u0430" : "\u041d\u0435\u0442";
                    }
                    // getColumnCount reports 2, so only indexes 0 and 1 are expected; any other
                    // index yields null.
                    return null;
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }
            });

            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<BluetoothDevice>() {
                @Override
                public void onClick(BluetoothDevice device, View view, int position) {
                    // Uses the activity the fragment is attached to at click time, which after a
                    // configuration change is the new instance.
                    BluetoothDeviceListActivity activity = (BluetoothDeviceListActivity) fragment.requireActivity();
                    // A bonded device is returned at once; an unbonded one is ignored while
                    // enabling or bonding is pending, so only one pairing runs at a time.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        activity.closeActivity(device);
                    } else if (!activity.waitingForBonding && !activity.waitingForBluetoothEnabling) {
                        // Scanning is stopped so it does not run alongside the bonding request.
                        bluetoothAdapter.cancelDiscovery();
                        activity.pairDeviceAndClose(device);
                    }
                }

                @Override
                public void onLongClick(BluetoothDevice device, View sender, int position) {
                }
            });

            adapter.setRefreshStatement(new OrmRefreshStatement() {
                @Override
                public Completable refresh() {
                    // Pull-to-refresh restarts the search; the Completable completes immediately
                    // because devices arrive later through the receiver.
                    startSearchDevices();
                    return Completable.complete();
                }
            });

            fragment.setAdapter(adapter);

            // Keeps the fragment and its adapter across configuration changes, which is why this
            // block only runs when there is no saved state.
            fragment.setRetainInstance(true);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit();

            setFragment(fragment);
        }

        // The scan button restarts the search under the same guards as refresh.
        findViewById(R.id.bn_scan).setOnClickListener(view -> startSearchDevices());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity finishes before any receiver is registered; onDestroy
        // checks the adapter for null, so it never unregisters a receiver that was not registered.
        if (bluetoothAdapter == null) {
            closeActivity("Bluetooth \u0430\u0434\u0430\u043f\u0442\u0435\u0440 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
            return;
        }

        // From API 33 (TIRAMISU) the registerReceiver overload that takes an export flag is used
        // with RECEIVER_EXPORTED; older versions use the flagless overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // One receiver is registered under four filters, and the single unregisterReceiver in
            // onDestroy removes all of them.
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), Context.RECEIVER_EXPORTED);
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND), Context.RECEIVER_EXPORTED);
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_EXPORTED);
        } else {

       /* Регистрируем получатель BroadcastReceiver для обработки событий,
        которые будут оповещать нас о включении или отключении BT устройства,
        о сопряжении устройств, появлении устройств в диапазоне действия
        */
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        }
    }

    /**
     * Выводим сообщение
     *
     * @param message String
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Закрываем активити с сообщением
     *
     * @param message String
     */
    private void closeActivity(String message) {
        // No result is set before finish, so the caller receives a cancelled result after the
        // Toast.
        showError(message);
        finish();
    }

    /**
     * Закрываем активити с Bluetooth девайсом
     *
     * @param device BluetoothDevice
     */
    private void closeActivity(BluetoothDevice device) {
        // A null device is ignored and the activity stays open.
        if (device != null) {
            Bundle extras = new Bundle();
            BundleHelper.put(null, extras, EXTRA_DEVICE, device);

            Intent intent = new Intent();
            intent.putExtras(extras);

            // The caller reads the chosen device back from EXTRA_DEVICE in this result intent.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If Bluetooth is off, the system enable request is launched and the search waits for the
        // STATE_ON broadcast instead of starting here; onStart runs each time the activity becomes
        // visible, so coming back to it can restart discovery.
        if (!bluetoothAdapter.isEnabled()) {
            waitingForBluetoothEnabling = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }

        startSearchDevices();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bluetoothAdapter != null) {
            // Discovery runs on the adapter, not inside this activity, so it is cancelled
            // explicitly when the activity is destroyed.
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Обрабатываем результат работы активити
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH: {
                // Only a refusal is handled here; on success the STATE_ON broadcast starts the
                // search.
                if (resultCode != RESULT_OK) {
                    closeActivity("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043c\u043e\u0434\u0443\u043b\u044c Bluetooth");
                }
            }
        }
    }

    /**
     * Стартуем процесс поиска устройств
     */
    private void startSearchDevices() {
        // Searches only when no enabling or bonding wait is pending and the adapter is on;
        // otherwise the call does nothing.
        if (!waitingForBluetoothEnabling && !waitingForBonding && bluetoothAdapter.isEnabled()) {
            startDiscovery();
        }
    }

    /**
     * Начинаем выкладывать устройства
     */
    @SuppressLint("MissingPermission")
    private void startDiscovery() {
        // The list is rebuilt from scratch with bonded devices first; the ACTION_FOUND branch then
        // appends unbonded devices as the scan finds them.
        bluetoothDeviceList.clear();
        bluetoothDeviceList.addAll(bluetoothAdapter.getBondedDevices());

        if (getFragment().getAdapter() != null) {
            // Reloading here shows the bonded devices before any scan result arrives.
            getFragment().getAdapter().reload().subscribe(new DisposableReloadObserver());
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.activity_bluetooth_device_list_title);
        }

        // A running scan is cancelled so that startDiscovery begins a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();
    }

    /**
     * Останавливаем выкладывание устройств
     */
    private void stopDiscovery() {
        if (getSupportActionBar() != null) {
            // When the scan ends, this fixed title replaces the one set in startDiscovery.
            getSupportActionBar().setTitle("\u0412\u044b\u0431\u043e\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
        }
    }

    /**
     * Стартует сопряжение
     *
     * @param device BluetoothDevice
     */
    private void startBounding(BluetoothDevice device) {
        // The device is remembered so the bond-state broadcast can return it; while it is set,
        // pairDeviceAndClose refuses a second pairing.
        pairedDevice = device;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("\u0421\u043e\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435...");
        }

        // From here on, the receiver reacts to bond-state changes and skips the title reset when
        // discovery finishes.
        waitingForBonding = true;
    }

    /**
     * Останавливаем сопряжение
     */
    private void stopBounding() {
        waitingForBonding = false;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("\u0412\u044b\u0431\u043e\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
        }

        // Clearing the device lets pairDeviceAndClose accept a new one.
        pairedDevice = null;
    }

    /**
     * Сопряжение с последующим закрытием
     *
     * @param device BluetoothDevice
     */
    private void pairDeviceAndClose(BluetoothDevice device) {
        // The device is returned by the ACTION_BOND_STATE_CHANGED handler once the bond is made.
        if (pairedDevice == null && device != null) {
            pairDevice(device);
        }
    }

    /**
     * Начинаем сопряжение
     *
     * @param device BluetoothDevice
     */
    private void pairDevice(BluetoothDevice device) {
        // BOND_BONDED returns the device immediately, while BOND_NONE and BOND_BONDING both start
        // the bonding wait and call createBond.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDED: { // Выбранное устройство уже сопряжено
                closeActivity(device);
                break;
            }
            case BluetoothDevice.BOND_NONE:
            case BluetoothDevice.BOND_BONDING: {
                startBounding(device);
                /* Если устройство выбрано, но процедура сопряжения не выполнена, выполняем ее.
                Метод BluetoothDevice.createBond будет вызван по рефлексии
                 */
                try {
                    // createBond is looked up and invoked by reflection; if this throws, the
                    // exception is only printed and the wait set by startBounding stays in place.
                    Method method = device.getClass().getMethod("createBond");
                    method.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Удаляем сопряжение
     *
     * @param device BluetoothDevice
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond");
            method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleBackPressed() {
        try {
            // save and exit each have their own try, so exit still runs when save throws
            // SQLException.
            save();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            exit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Routes the toolbar's up button through the back dispatcher, so it takes the same
                // path as the system back key.
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            }
        }

        // Other menu items go to the base class.
        return super.onOptionsItemSelected(item);
    }
}

package com.elderen.android.sdk.equipment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.bluetooth.BluetoothService;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Single;

import java.io.IOException;
import java.util.Arrays;

/**
 * Базовое оборудование Bluetooth
 *
 * Класс содержит базовые методы, необходимые для работы оборудования с Bluetooth: подключение/отключение,
 * обработкой данных в фоновых процессах, базовая настройка.
 */
public abstract class BluetoothEquipment extends Equipment<BluetoothDevice> {

    /**
     * Сервис Bluetooth
     */
    private BluetoothService bluetoothService;

    /**
     * Шина подписок в рамках данного сервиса
     */
    private EventBus eventBus;

    /**
     * Признак установления подключения
     */
    private boolean isConnected = false;

    /** Признак выполнения процесса подключения */
    private boolean isConnecting = false;

    /**
     * Bluetooth-адаптер устройства
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Bluetooth equipment instance function
     * @param clientHelper ClientHelper
     * @param bluetoothDevice BluetoothDevice
     */
    public BluetoothEquipment(ClientHelper clientHelper, BluetoothDevice bluetoothDevice)
    {
        super(clientHelper, bluetoothDevice);
    }

    /**
     * Bluetooth equipment instance function
     * @param clientHelper ClientHelper
     */
    public BluetoothEquipment(ClientHelper clientHelper)
    {
        this(clientHelper, null);
    }

    @Override
    public Single<Boolean> connect()
    {
        // Success means the service was started and a connection requested, not that the link is
        // up; isConnected is set later by onServiceConnectedEvent.
        return Single.<Boolean>create(emitter -> {

            if (!isBluetoothAvailable())
            {
                emitter.onError(new IOException("Bluetooth \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d"));
                return;
            }

            if (getDevice() == null)
            {
                emitter.onError(new IOException("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043d\u0430\u0439\u0442\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e"));
                return;
            }

            // enable only requests the switch; the connection below is attempted without waiting
            // for the adapter to turn on.
            if (!isBluetoothEnabled())
            {
                bluetoothAdapter.enable();
            }

            // A new bus per connect; this object receives the service's read, connected and state
            // events through it.
            if (eventBus != null)
            {
                eventBus.unregister(this);
            }

            if (bluetoothService != null)
            {
                bluetoothService.stop();
            }

            eventBus = new EventBus();
            eventBus.register(this);

            bluetoothService = new BluetoothService(eventBus);
            bluetoothService.start();
            bluetoothService.connect(getDevice(), true);

            emitter.onSuccess(true);

        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> disconnect()
    {
        return Single.<Boolean>create(emitter -> {

            // Both fields are null-checked, so disconnect without a prior connect just reports
            // success.
            if (eventBus != null)
            {
                eventBus.unregister(this);
                eventBus = null;
            }

            if (bluetoothService != null)
            {
                bluetoothService.stop();
                bluetoothService = null;
            }

            isConnected = false;
            isConnecting = false;

            emitter.onSuccess(true);

        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect()
    {
        // Always succeeds without touching Bluetooth.
        return Single.just(true);
    }

    @Override
    public String save()
    {
        // The saved form is the MAC address; restore rebuilds the device from it, and
        // getRemoteDevice throws for an invalid address.
        return getAddress();
    }

    @Override
    public void restore(String address)
    {
        setDevice(bluetoothAdapter.getRemoteDevice(address));
    }

    @Override
    public Intent startDevicePickActivity()
    {
        return new Intent(ElderenPlatform.instance().getContext(), BluetoothDeviceListActivity.class);
    }

    @Override
    public void onDevicePickActivityResult(Intent data)
    {
        // Reads the extra that BluetoothDeviceListActivity puts under EXTRA_DEVICE.
        setDevice((BluetoothDevice)data.getParcelableExtra(BluetoothDeviceListActivity.EXTRA_DEVICE));
    }

    @Override
    public String toString()
    {
        BluetoothDevice device = getDevice();
        return (device != null) ? StringHelper.toString(device.getName(), super.toString()) : super.toString();
    }

    /**
     * Получить адрес устройства
     *
     * @return Возвращает адрес
     */
    @Override
    public String getAddress()
    {
        return (getDevice() != null) ? getDevice().getAddress() : null;
    }

    /**
     * Проверяет, доступен ли Bluetooth
     *
     * @return true если есть BT адаптер и его адрес доступен
     */
    public boolean isBluetoothAvailable()
    {
        // A NullPointerException from the adapter is treated as unavailable.
        try
        {
            if (bluetoothAdapter != null && bluetoothAdapter.getAddress() != null)
            {
                return true;
            }
        }
        catch (NullPointerException e)
        {

        }

        return false;
    }

    /**
     * Включен ли BT
     *
     * @return Возвращает true если Bluetooth включен или false если нет
     */
    public boolean isBluetoothEnabled()
    {
        // Requires an adapter; check isBluetoothAvailable first.
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Доступен ли сервис Bluetooth.
     *
     * @return Возвращает true если сервис доступен или false если нет
     */
    public boolean isServiceAvailable()
    {
        return bluetoothService != null;
    }

    /**
     * Посылает байты по каналу связи
     *
     * @param bytes      массив байт
     * @param isNewline да если новая ли линия
     */
    public void send(byte[] bytes, boolean isNewline)
    {
        // 3 — состояние "подключено"
        if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED)
        {
            // Appends LF then CR: a 3-byte array becomes 5 bytes with '\n' at index 3 and '\r' at
            // index 4. Requires connect to have run, and in any state other than 3 the bytes are
            // dropped.
            if (isNewline)
            {
                byte[] newLine = {'\n', '\r'};
                bytes = Arrays.copyOf(bytes, bytes.length + newLine.length);
                for (int i = newLine.length; i > 0; --i)
                {
                    bytes[bytes.length - i] = newLine[newLine.length - i];
                }
                bluetoothService.write(bytes);
            }
            else
            {
                bluetoothService.write(bytes);
            }
        }
    }

    /**
     * Отправка сообщения в виде текста
     *
     * @param message   это Строка
     * @param isNewline это является ли новая линия
     */
    public void send(String message, boolean isNewline)
    {
        // 3 — состояние "подключено"
        if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED)
        {
            if (isNewline)
            {
                // This overload appends CR then LF, unlike the byte overload; getBytes uses the
                // platform default charset.
                message += "\r\n";
            }
            bluetoothService.write(message.getBytes());
        }
    }

    /**
     * Обработчик событий BluetoothService
     *
     * @param event onReadEvent Событие
     */
    @Subscribe
    public void onServiceReadEvent(BluetoothService.onReadEvent event)
    {
        byte[] data = event.getData();
        // Empty reads are dropped; onDataReceived runs on getHandler's thread with text decoded in
        // the default charset.
        if (data != null && data.length > 0)
            getHandler().post(() -> onDataReceived(data, new String(data)));
    }

    /**
     * Процесс подключения
     *
     * @param event ConnectedEvent
     */
    @Subscribe
    public void onServiceConnectedEvent(BluetoothService.onConnectedEvent event)
    {
        isConnected = true;
    }

    /**
     * Процесс изменения состояния
     *
     * @param event StateChanged
     */
    @Subscribe
    public void onServiceStateChangedEvent(BluetoothService.onStateChangedEvent event)
    {
        // 2 — "подключение", 3 — "подключено"
        int state = event.getState();
        // A lost, established link triggers one immediate reconnect, and isConnected stays false
        // until the next connected event.
        if (isConnected && state != BluetoothService.STATE_CONNECTED)
        {
            bluetoothService.connect(getDevice(), true);
            isConnected = false;
        }

        // One attempt is tracked: the first state 2 starts it, the next change ends it, and if
        // that change is not 3 a reconnect is scheduled 5000 ms later.
        if (!isConnecting && state == BluetoothService.STATE_CONNECTING)
        {
            isConnecting = true;
        }
        else if (isConnecting)
        {
            if (state != BluetoothService.STATE_CONNECTED)
            {
                BluetoothService service = bluetoothService;
                getHandler().postDelayed(() -> {
                    if (bluetoothService == service)
                    {
                        service.connect(getDevice(), true);
                    }
                }, 5000);
            }

            isConnecting = false;
        }
    }

    /**
     * Метод обработки полученных данных от сервиса bluetooth
     *
     * @param bytes Byte[]
     * @param string String
     */
    protected abstract void onDataReceived(byte[] bytes, String string);
}

/*
 * Opens a Bluetooth link to the display through a BluetoothService and a Guava EventBus, both
 * created anew on each connect, and sends all output as raw byte commands through write, which
 * fails unless the link is connected. connect resolves only when the service reports a state
 * change. When the service reports a connection, onServiceConnectedEvent resets the display and
 * selects the PC866 code page. The device comes from the picker activity or from a saved address.
 * Connecting, disconnecting and writing run on getScheduler().
 */
package com.elderen.android.sdk.equipment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.elderen.android.sdk.equipment.bluetooth.BluetoothService;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Дисплей покупателя с системой команд Epson (ESC/POS), подключенный по Bluetooth (SPP).
 * Текст передаётся в кодовой странице PC866.
 */
public abstract class EpsonCustomerDisplay extends CustomerDisplay<BluetoothDevice> {

    /**
     * Prefix bytes for the multi-byte commands below.
     */
    private static final byte ESC = 0x1B;
    private static final byte US = 0x1F;
    /** Кодовая страница PC866 (кириллица) в таблице ESC t */
    private static final byte CODE_PAGE_PC866 = 17;

    /**
     * Text is encoded with the same code page that initDisplay selects on the display.
     */
    private final Charset charset = Charset.forName("IBM866");

    /**
     * Both are null until connect and set back to null by closeService.
     */
    private BluetoothService bluetoothService;
    private EventBus eventBus;

    public EpsonCustomerDisplay(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public Single<Boolean> connect() {
        return Single.<Boolean>create(emitter -> {
            // getDefaultAdapter returns null on hardware without Bluetooth.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                emitter.onError(new IOException("Bluetooth недоступен"));
                return;
            }
            if (getDevice() == null) {
                emitter.onError(new IOException("Не могу найти устройство"));
                return;
            }
            // Drops any earlier service and bus, so only one link is ever open.
            closeService();

            eventBus = new EventBus();
            // Registering this instance lets the bus deliver onConnectedEvent to
            // onServiceConnectedEvent.
            eventBus.register(this);
            bluetoothService = new BluetoothService(eventBus);
            bluetoothService.start();
            // The result waits for the link: success once it is up, failure once it drops back.
            eventBus.register(new Object() {
                @Subscribe
                public void onStateChanged(BluetoothService.onStateChangedEvent event) {
                    // Any state other than connected or connecting counts as a failure; tryOnError
                    // does nothing once the Single has already completed.
                    if (event.getState() == BluetoothService.STATE_CONNECTED) {
                        emitter.onSuccess(true);
                    } else if (event.getState() != BluetoothService.STATE_CONNECTING) {
                        emitter.tryOnError(new IOException("Не удалось подключиться к дисплею покупателя"));
                    }
                }
            });
            bluetoothService.connect(getDevice(), true);
        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        // States 0 and 1 mean no link; a connect in progress (2) is left to finish.
        if (bluetoothService == null || bluetoothService.getState() < BluetoothService.STATE_CONNECTING) {
            // A running service that is connecting or connected is reused, and true is returned at
            // once without waiting for the link.
            return connect();
        }
        return Single.just(true);
    }

    @Override
    public Single<Boolean> disconnect() {
        return Single.<Boolean>create(emitter -> {
            // Always succeeds, with or without an open service.
            closeService();
            emitter.onSuccess(true);
        }).subscribeOn(getScheduler());
    }

    private void closeService() {
        if (eventBus != null) {
            // Only this instance is unregistered; the connect-time subscriber stays on the old
            // bus, which is dropped.
            eventBus.unregister(this);
            eventBus = null;
        }
        if (bluetoothService != null) {
            bluetoothService.stop();
            bluetoothService = null;
        }
    }

    /**
     * The display is set up as soon as the link is up.
     */
    @Subscribe
    public void onServiceConnectedEvent(BluetoothService.onConnectedEvent event) {
        // Errors from the set-up are only printed; the connection itself stays open.
        initDisplay().subscribe(() -> {
        }, Throwable::printStackTrace);
    }

    @Override
    public String save() {
        // The saved form is just the device address, or null when no device is set.
        return getAddress();
    }

    @Override
    public void restore(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null or malformed address leaves the current device unchanged.
        if (bluetoothAdapter != null && address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            setDevice(bluetoothAdapter.getRemoteDevice(address));
        }
    }

    @Override
    public String getAddress() {
        return (getDevice() != null) ? getDevice().getAddress() : null;
    }

    @Override
    public Intent startDevicePickActivity() {
        return new Intent(getClientHelper().getContext(), BluetoothDeviceListActivity.class);
    }

    @Override
    public void onDevicePickActivityResult(Intent data) {
        // data must be non-null; a missing extra sets the device to null.
        setDevice((BluetoothDevice) data.getParcelableExtra(BluetoothDeviceListActivity.EXTRA_DEVICE));
    }

    @Override
    public Completable write(byte[] data) {
        return Completable.fromAction(() -> {
            // The state is checked when the Completable runs on the scheduler, not when write is
            // called.
            if (bluetoothService == null || bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
                throw new IOException("Дисплей покупателя не подключен");
            }
            bluetoothService.write(data);
        }).subscribeOn(getScheduler());
    }

    /**
     * The text is cut to the display's size; with changeLine the cursor then goes to the start of
     * the next line.
     */
    @Override
    public Completable displayText(String text, boolean changeLine) {
        String value = (text != null) ? text : "";
        // With 2 lines of 20 columns, maxLength is 40, so a 45-character text keeps its first 40
        // characters.
        int maxLength = getLineCount() * getLineColumnCount();
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] bytes = value.getBytes(charset);
        stream.write(bytes, 0, bytes.length);
        if (changeLine) {
            // Carriage return and line feed, sent after the text.
            stream.write(0x0D);
            stream.write(0x0A);
        }
        return write(stream.toByteArray());
    }

    /**
     * 1 - перезапись, 2 - вертикальная прокрутка, 3 - горизонтальная прокрутка.
     */
    @Override
    public Completable setDisplayMode(int mode) {
        // mode is cast to a byte and sent after US.
        return write(new byte[]{US, (byte) mode});
    }

    /**
     * line and column start at 1.
     */
    @Override
    public Completable moveCursorPosition(int line, int column) {
        // Column goes before line, each cast to one byte.
        return write(new byte[]{US, 0x24, (byte) column, (byte) line});
    }

    @Override
    public Completable setCodePage(byte codePage) {
        // The code page byte goes after ESC and 0x74 unchanged.
        return write(new byte[]{ESC, 0x74, codePage});
    }

    @Override
    public Completable moveCursorUp() {
        return write(new byte[]{US, 0x0A});
    }

    @Override
    public Completable moveCursorBottom() {
        return write(new byte[]{US, 0x42});
    }

    @Override
    public Completable clearDisplay() {
        return write(new byte[]{0x0C});
    }

    @Override
    protected Completable initDisplay() {
        // andThen sends the code page command only after the first write completes; if that write
        // fails, the code page is not sent.
        return write(new byte[]{ESC, 0x40}).andThen(setCodePage(CODE_PAGE_PC866));
    }

    @Override
    public Completable moveCursorLeft() {
        return write(new byte[]{0x08});
    }

    @Override
    public Completable moveCursorRight() {
        return write(new byte[]{0x09});
    }

    @Override
    public Completable moveCursorDown() {
        return write(new byte[]{0x0A});
    }

    @Override
    public Completable moveCursorStart() {
        return write(new byte[]{0x0D});
    }

    @Override
    public Completable moveCursorHome() {
        return write(new byte[]{0x0B});
    }

    @Override
    public Completable moveCursorEnd() {
        return write(new byte[]{US, 0x0D});
    }

    @Override
    public Completable clearCurrentLine() {
        return write(new byte[]{0x18});
    }
}

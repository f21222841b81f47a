/*
 * Keeps one serial link to a Bluetooth device through two worker threads: ConnectThread opens an
 * RFCOMM socket and hands it to connected(), which starts ConnectedThread to read until the link
 * ends. Callers drive it with start, connect, stop and write, and results come back only as events
 * on the event bus. All fields are guarded by the service's lock, and every public state change
 * first cancels the running threads by closing their sockets. A dropped link returns the state to
 * STATE_LISTEN without retrying.
 */
package com.elderen.android.sdk.equipment.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port (SPP) link to one Bluetooth device. A background thread connects, another reads.
 * Read data, the connection and every state change are posted on the event bus it was given.
 */
public class BluetoothService {

    /** Нет соединения */
    public static final int STATE_NONE = 0;
    /** Ожидание подключения */
    public static final int STATE_LISTEN = 1;
    /** Идёт подключение */
    public static final int STATE_CONNECTING = 2;
    /** Подключено */
    public static final int STATE_CONNECTED = 3;

    /**
     * Serial Port Profile
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final EventBus eventBus;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * One of the STATE_ values; it is STATE_CONNECTED only while connectedThread is set, since
     * both change together under the lock.
     */
    private int state = STATE_NONE;

    public BluetoothService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        eventBus.post(new onStateChangedEvent(state));
    }

    /**
     * Drops any link and waits for a connect.
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        // The state is set after the thread starts but still under the lock, so connected() on the
        // new thread waits, and its STATE_CONNECTED always comes after STATE_CONNECTING.
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Bytes are dropped unless connected.
     */
    public void write(byte[] bytes) {
        ConnectedThread thread;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            // The thread is taken under the lock but written to outside it, so a slow or blocked
            // write does not hold up state changes.
            thread = connectedThread;
        }
        thread.write(bytes);
    }

    /**
     * Callers hold the lock. Closing a socket makes the blocked connect or read on that thread
     * throw, which ends it.
     */
    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket) throws IOException {
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        eventBus.post(new onConnectedEvent());
        setState(STATE_CONNECTED);
    }

    /**
     * A failed or lost link goes back to waiting; the owner decides whether to reconnect.
     */
    private synchronized void linkDown(Thread thread) {
        // A thread that was already cancelled or replaced still reaches here when its socket
        // fails. The identity check keeps it from resetting the state of a newer link. For
        // example, the reader stopped by stop() finds both fields null and changes nothing.
        if (thread == connectThread || thread == connectedThread) {
            connectThread = null;
            connectedThread = null;
            setState(STATE_LISTEN);
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        /**
         * Volatile because cancel reads it from another thread. It is null until the socket is
         * made, and a cancel before then closes nothing.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                synchronized (BluetoothService.this) {
                    // A cancel that came before the socket existed, or a newer connect, has
                    // replaced this thread, so the socket it just opened is closed instead of
                    // used.
                    if (connectThread != this) {
                        closeQuietly(socket);
                        return;
                    }
                    connected(socket);
                }
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                closeQuietly(socket);
                linkDown(this);
            }
        }

        void cancel() {
            closeQuietly(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int count = inputStream.read(buffer);
                    // read gives -1 when the stream ends.
                    if (count < 0) {
                        break;
                    }
                    // Only the count bytes just read are copied, since the next read reuses the
                    // buffer.
                    eventBus.post(new onReadEvent(Arrays.copyOf(buffer, count)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancel();
            linkDown(this);
        }

        void write(byte[] bytes) {
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Closing the socket makes the blocked read in run throw, so that thread reports
                // the lost link.
                cancel();
            }
        }

        void cancel() {
            closeQuietly(socket);
        }
    }

    /**
     * Data read from the device.
     */
    public static class onReadEvent {
        /**
         * The array is handed out as is, without a copy.
         */
        private final byte[] data;

        public onReadEvent(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * The link to the device is up.
     */
    public static class onConnectedEvent {
    }

    /**
     * The link changed to one of the STATE_ values.
     */
    public static class onStateChangedEvent {
        private final int state;

        public onStateChangedEvent(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
}

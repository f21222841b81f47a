// Stand-in for the USB serial library com.felhr.usbserial (not served by Maven Central / Google
// Maven): a plain serial port over the device's first bulk IN and OUT endpoints. Line settings
// are accepted but not sent to the adapter; CTS and DSR never change.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {

    private static final int TIMEOUT = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile Thread readThread;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Null when the device has no bulk endpoint pair.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Any device with a bulk IN and OUT pair is accepted here, while the library picks a
        // chip-specific driver (CDC, FTDI, CP210x and others) for each supported device.
        return isSupported(device) ? new UsbSerialDevice(device, connection) : null;
    }

    public static boolean isSupported(UsbDevice device) {
        return findInterface(device) != null;
    }

    private static UsbInterface findInterface(UsbDevice device) {
        if (device == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (findEndpoint(candidate, UsbConstants.USB_DIR_IN) != null && findEndpoint(candidate, UsbConstants.USB_DIR_OUT) != null) {
                return candidate;
            }
        }
        return null;
    }

    private static UsbEndpoint findEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public boolean open() {
        if (connection == null) {
            return false;
        }
        usbInterface = findInterface(device);
        if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
            return false;
        }
        inEndpoint = findEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
        return true;
    }

    /**
     * This only stops reading and releases the interface, leaving the connection open, while the
     * library's drivers also close the connection.
     */
    public void close() {
        readThread = null;
        if (connection != null && usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
    }

    public void write(byte[] buffer) {
        if (outEndpoint != null) {
            connection.bulkTransfer(outEndpoint, buffer, buffer.length, TIMEOUT);
        }
    }

    /**
     * Received data goes to the callback from a reading thread until close.
     */
    public int read(UsbReadCallback callback) {
        if (inEndpoint == null) {
            return -1;
        }
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
            while (readThread == Thread.currentThread()) {
                int count = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT);
                if (count > 0) {
                    callback.onReceivedData(Arrays.copyOf(buffer, count));
                }
            }
        });
        thread.setDaemon(true);
        readThread = thread;
        thread.start();
        return 0;
    }

    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public void getCTS(UsbCTSCallback callback) {
    }

    public void getDSR(UsbDSRCallback callback) {
    }
}

/*
 * Holds an ESC/POS printer's configuration: the transport, the TCP, USB and Bluetooth address
 * details, and the print geometry (dpi, paper width in millimetres, characters per line). It is
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them. setUsbDevice and setBluetoothDevice copy the device's ids or address into the plain fields
 * stored beside the device object.
 */
package com.elderen.android.sdk.equipment;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public final class ESCPOSPrinterSettings implements Parcelable {
    /**
     * Stays null until set; it is written to the parcel as -1.
     */
    private ConnectionType connectionType;
    private String ipAddress;
    /**
     * Port and the three geometry values start at ZERO, while the USB ids and the Bluetooth
     * address start null.
     */
    private OrmDecimal port = OrmDecimal.ZERO;

    /**
     * Filled by setUsbDevice but also settable directly; setting them directly leaves usbDevice
     * unchanged.
     */
    private OrmDecimal usbDeviceVendorId;
    private OrmDecimal usbDeviceProductId;
    private UsbDevice usbDevice;

    private String bluetoothDeviceAddress;
    private BluetoothDevice bluetoothDevice;

    private OrmDecimal dpi = OrmDecimal.ZERO;
    private OrmDecimal printerWidthMM = OrmDecimal.ZERO;
    private OrmDecimal nbrCharactersPerLine = OrmDecimal.ZERO;

    public ESCPOSPrinterSettings() {
    }

    /**
     * Used by CREATOR. Every read must match writeToParcel field for field, because moving one
     * read shifts every later value.
     */
    ESCPOSPrinterSettings(Parcel in) {
        // Reads back null for -1 or any code that ConnectionType does not know.
        connectionType = ConnectionType.parse(ParcelableHelper.readInt(in));

        ipAddress = ParcelableHelper.readString(in);
        port = ParcelableHelper.readDecimal(in);

        usbDeviceVendorId = ParcelableHelper.readDecimal(in);
        usbDeviceProductId = ParcelableHelper.readDecimal(in);
        // UsbDevice's class loader is passed for unmarshalling the nested parcelable.
        usbDevice = ParcelableHelper.readParcelable(in, UsbDevice.class.getClassLoader());

        bluetoothDeviceAddress = ParcelableHelper.readString(in);
        bluetoothDevice = ParcelableHelper.readParcelable(in, BluetoothDevice.class.getClassLoader());

        dpi = ParcelableHelper.readDecimal(in);
        printerWidthMM = ParcelableHelper.readDecimal(in);
        nbrCharactersPerLine = ParcelableHelper.readDecimal(in);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public OrmDecimal getPort() {
        return port;
    }

    public void setPort(OrmDecimal port) {
        this.port = port;
    }

    //region Usb
    public OrmDecimal getUsbDeviceVendorId() {
        return usbDeviceVendorId;
    }

    public void setUsbDeviceVendorId(OrmDecimal usbDeviceVendorId) {
        this.usbDeviceVendorId = usbDeviceVendorId;
    }

    public OrmDecimal getUsbDeviceProductId() {
        return usbDeviceProductId;
    }

    public void setUsbDeviceProductId(OrmDecimal usbDeviceProductId) {
        this.usbDeviceProductId = usbDeviceProductId;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * A device with vendor id 1208 and product id 514 sets the ids to 1208 and 514. Null resets
     * both to ZERO rather than to the null a new instance starts with.
     */
    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;

        if (usbDevice != null) {
            usbDeviceVendorId = OrmDecimal.valueOf(usbDevice.getVendorId());
            usbDeviceProductId = OrmDecimal.valueOf(usbDevice.getProductId());
        } else {
            usbDeviceVendorId = OrmDecimal.ZERO;
            usbDeviceProductId = OrmDecimal.ZERO;
        }
    }
    //endregion

    //region Bluetooth
    public String getBluetoothDeviceAddress() {
        return bluetoothDeviceAddress;
    }

    public void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // Null clears the address to null, so the address and the device object stay paired.
        if (bluetoothDevice != null)
            bluetoothDeviceAddress = bluetoothDevice.getAddress();
        else
            bluetoothDeviceAddress = null;
    }
    //endregion

    //region ESCPOS
    public OrmDecimal getDpi() {
        return dpi;
    }

    public void setDpi(OrmDecimal dpi) {
        this.dpi = dpi;
    }

    public OrmDecimal getPrinterWidthMM() {
        return printerWidthMM;
    }

    public void setPrinterWidthMM(OrmDecimal printerWidthMM) {
        this.printerWidthMM = printerWidthMM;
    }

    public OrmDecimal getNbrCharactersPerLine() {
        return nbrCharactersPerLine;
    }

    public void setNbrCharactersPerLine(OrmDecimal nbrCharactersPerLine) {
        this.nbrCharactersPerLine = nbrCharactersPerLine;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 matches no connection type, so a type not yet set reads back as null.
        ParcelableHelper.write(dest, connectionType != null ? connectionType.value : -1);

        ParcelableHelper.write(dest, ipAddress);
        ParcelableHelper.write(dest, port);


        ParcelableHelper.write(dest, usbDeviceVendorId);
        ParcelableHelper.write(dest, usbDeviceProductId);
        // The caller's flags are passed on to the nested parcelables.
        ParcelableHelper.write(dest, usbDevice, flags);

        ParcelableHelper.write(dest, bluetoothDeviceAddress);
        ParcelableHelper.write(dest, bluetoothDevice, flags);

        ParcelableHelper.write(dest, dpi);
        ParcelableHelper.write(dest, printerWidthMM);
        ParcelableHelper.write(dest, nbrCharactersPerLine);
    }

    /**
     * Parcelable requires a static CREATOR; it delegates to the Parcel constructor.
     */
    public static final Creator<ESCPOSPrinterSettings> CREATOR = new Creator<ESCPOSPrinterSettings>() {
        @Override
        public ESCPOSPrinterSettings createFromParcel(Parcel in) {
            return new ESCPOSPrinterSettings(in);
        }

        @Override
        public ESCPOSPrinterSettings[] newArray(int size) {
            return new ESCPOSPrinterSettings[size];
        }
    };
    //endregion
}

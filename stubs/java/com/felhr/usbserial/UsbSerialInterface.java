// Stand-in for the USB serial library com.felhr.usbserial (not served by Maven Central / Google
// Maven): the line settings and callbacks that the equipment drivers use.
package com.felhr.usbserial;

public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}

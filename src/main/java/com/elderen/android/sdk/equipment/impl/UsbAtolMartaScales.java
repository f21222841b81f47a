/*
 * Reads a USB scale that streams ASCII weight frames unprompted. onConnected creates the frame
 * buffer and installs usbReadCallback. The callback assembles frames byte by byte across read
 * chunks, parses each finished frame and stores the result as the last weight. fetchWeight sends
 * nothing to the scale: once the port is connected, it returns that stored weight, or ZERO if none
 * has arrived yet.
 */
package com.elderen.android.sdk.equipment.impl;

import android.hardware.usb.UsbDevice;

import com.felhr.usbserial.UsbSerialInterface;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.UsbScales;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UsbAtolMartaScales extends UsbScales {

    /**
     * A frame starts with the byte pair SOH, STX (0x01, 0x02) and ends with ETX, EOT (0x03, 0x04).
     */
    private byte ETX = (byte) 0x03;
    private byte EOT = (byte) 0x04;
    private byte SOH = (byte) 0x01;
    private byte STX = (byte) 0x02;

    /**
     * Holds the frame being assembled; it must exist before the callback runs, since the callback
     * writes to it unconditionally.
     */
    private ByteArrayOutputStream outputStream;
    /**
     * prevByte and processing persist between callbacks, so a start or end pair split across two
     * USB reads is still recognised.
     */
    private byte prevByte;
    private boolean processing;

    private UsbSerialInterface.UsbReadCallback usbReadCallback = data -> {
        if (data != null && data.length > 0) {
            boolean foundWeight = false;
            try {
                for (byte b : data) {
                    if (!processing) {
                        // Outside a frame, bytes are skipped until SOH followed by STX, and both
                        // are then written so the buffer starts at the frame's first byte.
                        if (prevByte == SOH && b == STX) {
                            processing = true;
                            outputStream.write(new byte[]{prevByte, b});
                        }
                    } else {
                        // EOT is written too, so the buffer holds the whole frame from SOH to EOT.
                        if (prevByte == ETX && b == EOT) {
                            processing = false;
                            foundWeight = true;
                        }
                        outputStream.write(b);
                    }

                    prevByte = b;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (foundWeight) {
                byte[] resultBytes = outputStream.toByteArray();
                outputStream.reset();

                OrmDecimal weight = parseRawWeight(resultBytes);
                if (weight != null) {
                    setLastWeight(weight);
                }
            }
        }
    };

    public UsbAtolMartaScales(ClientHelper helper) {
        super(helper);
    }

    @Override
    protected OrmDecimal parseRawWeight(byte[] data) {
        // The frame is read as a status in byte 2, a sign in byte 3, six ASCII digits in 4-9 and a
        // unit in 10-11. Status 0x46 or 0x55, or a frame under 14 bytes, yields null.
        if (data.length >= 14) {
            if (data[2] == 0x46) {
                return null;
            }

            if (data[2] == 0x55) {
                return null;
            }

            byte sign = data[3];
            OrmDecimal weight = null;
            String dimension = null;

            try {
                String rawNumber = new String(new byte[]
                        { data[4], data[5], data[6], data[7], data[8], data[9] }, "US-ASCII");
                dimension = new String(new byte[]
                        { data[10], data[11] }, "US-ASCII").toLowerCase();

                // A number that fails to parse leaves weight null, so the callback keeps the
                // previous last weight.
                weight = OrmDecimal.valueOf(rawNumber);
            } catch (NumberFormatException | UnsupportedEncodingException e) {

            }

            if (weight != null) {

                // Gram readings are divided by 1000: digits "001250" with unit "g " give 1.25, and
                // sign byte 45, ASCII '-', makes it -1.25.
                if (dimension != null && dimension.trim().startsWith("g")) {
                    weight = weight.divide(OrmDecimal.valueOf(1000));
                }

                if (sign == 45)
                    weight = weight.negate();
            }

            return weight;
        } else {
            return null;
        }
    }

    @Override
    public Single<OrmDecimal> fetchWeight() {
        return tryConnect().retry(3).flatMap(ignored -> {
            OrmDecimal currentWeight = getLastWeight();
            if (currentWeight != null)
                return Single.just(currentWeight);
            else
                return Single.just(OrmDecimal.ZERO);
        }).subscribeOn(getScheduler());
    }

    @Override
    public String getDriverName() {
        return "Атол Марта";
    }

    @Override
    protected Completable onConnected(UsbDevice device) {
        return Completable.<UsbDevice>create(emitter -> {
            try {
                // The stream is created before the callback is installed so the first incoming
                // bytes have a buffer.
                outputStream = new ByteArrayOutputStream();
                getSerialPort().read(usbReadCallback);
                emitter.onComplete();
            } catch (Exception ex) {
                ex.printStackTrace();
                emitter.onError(ex);
            }
        }).subscribeOn(getScheduler());
    }
}

/*
 * Drives a USB scale that answers weight requests with binary packets. fetchWeight makes sure the
 * port is connected, then subscribes to weightSubject and sends a framed request built by writeCmd
 * on each subscription. onConnected installs usbReadCallback, which checks each packet's header
 * and CRC. For a weight reply, the callback parses the value, records it as the last weight and
 * pushes it into weightSubject, which ends the pending fetch. crc16 serves both outgoing framing
 * and incoming checks.
 */
package com.elderen.android.sdk.equipment.impl;

import android.hardware.usb.UsbDevice;

import com.felhr.usbserial.UsbSerialInterface;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.UsbScales;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MassaKScales extends UsbScales {

    private static final byte HEADER0 = (byte) 0xF8;
    private static final byte HEADER1 = (byte) 0x55;
    private static final byte HEADER2 = (byte) 0xCE;

    private static final byte CMD_GET_MASSA = (byte) 0x23;
    private static final byte CMD_ACK_MASSA = (byte) 0x24;

    /**
     * Expects at least 16 bytes in one callback: a header in 0-2, a little-endian payload length
     * in 3-4, the payload from 5 with the command byte first, and a checksum in 14-15. Shorter
     * chunks and packets failing any check are dropped silently.
     */
    private UsbSerialInterface.UsbReadCallback usbReadCallback = data -> {
        if (data != null && data.length >= 16) {

            // Проверяем хедер пакета
            byte[] header = new byte[]{data[0], data[1], data[2]};
            if (Arrays.equals(header, new byte[]{HEADER0, HEADER1, HEADER2})) {
                // Two bytes padded with zeros and read as a little-endian int give an unsigned
                // 16-bit value; for example, bytes 0x06, 0x00 give 6.
                int packetLength = ByteBuffer.wrap(new byte[]{data[3], data[4], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt();

                int checkSum = ByteBuffer.wrap(new byte[]{data[14], data[15], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (checkSum == crc16(Arrays.copyOfRange(data, 5, packetLength + 5))) {
                    if (data[5] == CMD_ACK_MASSA) {
                        OrmDecimal weight = parseRawWeight(data);
                        if (weight != null) {
                            setLastWeight(weight);
                            this.weightSubject.onNext(weight);
                        }
                    }
                }
            }
        }
    };

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and initial value 0. For each byte, eight shift steps
     * over the high byte of the running crc produce a table value, which is folded in with the
     * byte after crc is shifted left by 8. The result is masked to 16 bits.
     */
    private int crc16(byte[] bytes) {
        int poly = 0x1021;
        int crc = 0;
        for (byte b : bytes) {
            // CRC of the current high byte, then shift in the next data byte
            int highBits = crc >> 8 << 8;
            int tableValue = 0;
            for (int i = 0; i < 8; i++) {
                if (((highBits ^ tableValue) & 0x8000) != 0) {
                    tableValue = tableValue << 1 ^ poly;
                } else {
                    tableValue <<= 1;
                }
                highBits <<= 1;
            }
            crc = crc << 8 ^ tableValue ^ b & 0xff;
        }
        crc &= 0xffff;
        return crc;
    }

    public MassaKScales(ClientHelper helper) {
        super(helper);
    }

    @Override
    protected OrmDecimal parseRawWeight(byte[] data) {
        if (data.length >= 16) {
            // A zero in this byte makes the reading rejected with null.
            byte sign = data[11];
            if (sign == 0) return null;

            byte decimalSeparator = data[10];
            byte[] rawWeightData = new byte[] {data[6], data[7], data[8], data[9]};
            // Bytes 6-9 are a signed little-endian integer, and byte 10 sets the decimal places.
            // With raw 12345, code 0x1 gives 12.345 and code 0x4 leaves 12345; codes outside 0-4
            // also leave it unscaled.
            int rawWeight = ByteBuffer.wrap(rawWeightData).order(ByteOrder.LITTLE_ENDIAN).getInt();
            OrmDecimal weight = OrmDecimal.valueOf(rawWeight);
            switch (decimalSeparator) {
                case 0x4:
                    weight = weight.divide(OrmDecimal.valueOf(1));
                    break;
                case 0x3:
                    weight = weight.divide(OrmDecimal.valueOf(10));
                    break;
                case 0x2:
                    weight = weight.divide(OrmDecimal.valueOf(100));
                    break;
                case 0x1:
                    weight = weight.divide(OrmDecimal.valueOf(1000));
                    break;
                case 0x0:
                    weight = weight.divide(OrmDecimal.valueOf(10000));
                    break;
            }
            return weight;
        } else {
            return null;
        }
    }

    private Completable writeCmd(byte[] cmd) {
        return Single.<byte[]>create(emitter -> {
            // The frame is the header, the payload length in two little-endian bytes, the payload,
            // then its CRC in two little-endian bytes, so a one-byte request has length bytes
            // 0x01, 0x00.
            byte[] lengthBuffer = new byte[]{(byte) cmd.length, (byte) (cmd.length >> 8)};
            int crc = crc16(cmd);
            byte[] checkSumBuffer = new byte[]{(byte) crc, (byte) (crc >> 8)};

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(HEADER0);
            outputStream.write(HEADER1);
            outputStream.write(HEADER2);
            outputStream.write(lengthBuffer);
            outputStream.write(cmd);
            outputStream.write(checkSumBuffer);

            emitter.onSuccess(outputStream.toByteArray());
        }).flatMapCompletable(data -> write(data));
    }

    @Override
    public String getDriverName() {
        return "Масса К (USB)";
    }

    /**
     * Carries weights from the read callback to fetchWeight; a PublishSubject delivers only values
     * emitted after subscribing.
     */
    private PublishSubject<OrmDecimal> weightSubject = PublishSubject.create();

    @Override
    public Single<OrmDecimal> fetchWeight() {
        // Each wait for a reply times out after 500 ms and is retried up to 10 times; every retry
        // resubscribes and so resends the request, and after that the timeout error propagates.
        // The first weight ends the fetch, and ZERO is returned only if the stream completes
        // empty.
        return tryConnect().retry(3).ignoreElement()
                .andThen(weightSubject.doOnSubscribe(d -> {
                    writeCmd(new byte[] {CMD_GET_MASSA}).subscribe(); // Команда запроса веса
                }).timeout(500, TimeUnit.MILLISECONDS).retry(10).subscribeOn(getScheduler()))
                .take(1).single(OrmDecimal.ZERO).subscribeOn(getScheduler());
    }

    @Override
    protected Completable onConnected(UsbDevice device) {
        return Completable.<UsbDevice>create(emitter -> {
            try {
                // Installing the callback on each connection is what enables packet parsing; a
                // failure becomes the Completable's error.
                getSerialPort().read(usbReadCallback);
                emitter.onComplete();
            } catch (Exception ex) {
                ex.printStackTrace();
                emitter.onError(ex);
            }
        }).subscribeOn(getScheduler());
    }
}

package com.elderen.android.sdk.shared.utils;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized ByteArrayOutputStream.
 */
public class FastByteArrayOutputStream extends OutputStream {

    private byte[] buffer = new byte[5 * 1024];
    private int size;

    private void ensureCapacity(int capacity) {
        if (capacity > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length << 1, capacity));
    }

    @Override
    public void write(int b) {
        ensureCapacity(size + 1);
        buffer[size++] = (byte) b;
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        ensureCapacity(size + length);
        System.arraycopy(bytes, offset, buffer, size, length);
        size += length;
    }

    /**
     * A copy of the bytes written so far, exactly as long as what was written.
     */
    public byte[] getByteArray() {
        return Arrays.copyOf(buffer, size);
    }
}

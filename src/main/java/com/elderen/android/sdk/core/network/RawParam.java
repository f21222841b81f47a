package com.elderen.android.sdk.core.network;

import okhttp3.MediaType;

/**
 * Binary parameter class for multi-part type requests.
 */
public class RawParam {
    private final byte[] bytes;
    private final String fileName;
    private final MediaType contentType;

    /**
     * Creates a binary parameter from the provided bytes and file name.
     */
    public RawParam(byte[] bytes, String fileName) {
        // The content type is left null.
        this(bytes, fileName, null);
    }

    /**
     * Creates a binary parameter from the provided content type, bytes, and file name.
     */
    public RawParam(byte[] bytes, String fileName, MediaType contentType) {
        // The array is stored, not copied, so later changes by the caller show in the request.
        this.bytes = bytes;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /**
     * Package-private: only classes in this package read the parameter.
     */
    byte[] getBytes() {
        return this.bytes;
    }

    String getFileName() {
        return this.fileName;
    }

    MediaType getContentType() {
        return this.contentType;
    }
}

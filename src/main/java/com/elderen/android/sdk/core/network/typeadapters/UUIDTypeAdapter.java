/*
 * Gson adapter that writes UUIDs as their standard hyphenated string and reads strings back
 * through OrmHelper.idFromString; JSON null maps to null.
 */
package com.elderen.android.sdk.core.network.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.io.IOException;
import java.util.UUID;

public class UUIDTypeAdapter extends TypeAdapter<UUID> {

    @Override
    public void write(JsonWriter out, UUID value) throws IOException {
        if (value == null) out.nullValue();
        else out.value(value.toString());
    }

    @Override
    public UUID read(JsonReader in) throws IOException {
        // A JSON null is consumed and yields null instead of reaching the string parser.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return OrmHelper.idFromString(in.nextString());
    }
}

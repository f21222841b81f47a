/*
 * Gson adapter that carries OrmDecimal values as JSON numbers: written through doubleValue, read
 * with nextDouble and rebuilt by OrmDecimal.valueOf.
 */
package com.elderen.android.sdk.core.network.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.io.IOException;

public class OrmDecimalTypeAdapter extends TypeAdapter<OrmDecimal> {

    @Override
    public void write(JsonWriter out, OrmDecimal value) throws IOException {
        // A null field is written as an explicit JSON null, which the null branch in read
        // consumes.
        if (value == null) out.nullValue();
        else out.value(value.doubleValue());
    }

    @Override
    public OrmDecimal read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return OrmDecimal.valueOf(in.nextDouble());
    }
}

/*
 * Gson adapter that writes BigDecimal values as JSON numbers and reads them back, converting
 * through a double each way; JSON null maps to null in both directions.
 */
package com.elderen.android.sdk.core.network.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalTypeAdapter extends TypeAdapter<BigDecimal> {

    @Override
    public void write(JsonWriter out, BigDecimal value) throws IOException {
        if (value == null) out.nullValue();
        else out.value(value.doubleValue());
    }

    @Override
    public BigDecimal read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // BigDecimal.valueOf uses the double's canonical string, so JSON 0.1 reads as 0.1 and 2.50
        // reads as 2.5.
        return BigDecimal.valueOf(in.nextDouble());
    }
}

/*
 * Gson adapter that writes OrmCurrencyNumber values as JSON numbers through their double value and
 * rebuilds them with OrmCurrencyNumber.valueOf; JSON null maps to null both ways.
 */
package com.elderen.android.sdk.core.network.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import java.io.IOException;

public class OrmCurrencyTypeAdapter extends TypeAdapter<OrmCurrencyNumber> {

    @Override
    public void write(JsonWriter out, OrmCurrencyNumber value) throws IOException {
        if (value == null) out.nullValue();
        else out.value(value.doubleValue());
    }

    @Override
    public OrmCurrencyNumber read(JsonReader in) throws IOException {
        // The null token has to be consumed here, because returning without nextNull would leave
        // the reader still positioned on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return OrmCurrencyNumber.valueOf(in.nextDouble());
    }
}

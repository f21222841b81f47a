/*
 * Gson adapter that writes Joda DateTime values as strings and reads them back, using the same
 * shared formatter on both sides so that written text parses again; JSON null maps to null.
 */
package com.elderen.android.sdk.core.network.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeTypeAdapter extends TypeAdapter<DateTime> {

    @Override
    public void write(JsonWriter out, DateTime value) throws IOException {
        if (value == null) out.nullValue();
        else out.value(StaticHelper.JSON_DATE_TIME_FORMATTER.print(value));
    }

    @Override
    public DateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Joda throws IllegalArgumentException when the text does not match the formatter.
        return StaticHelper.JSON_DATE_TIME_FORMATTER.parseDateTime(in.nextString());
    }
}

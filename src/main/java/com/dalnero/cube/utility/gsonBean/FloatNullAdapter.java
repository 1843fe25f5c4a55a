/*
 * Reads a JSON float by taking the token as trimmed text and parsing it, so any value that cannot
 * be used becomes 0 instead of an exception. Writing emits a plain JSON number, and a null Float
 * is written as 0 rather than as JSON null.
 */
package com.dalnero.cube.utility.gsonBean;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson float adapter: null, "" and text that is not a number read as 0; "1.5" and 1.5 read as 1.5.
 */
public class FloatNullAdapter extends TypeAdapter<Float> {
    @Override
    public Float read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return 0f;
        }
        // nextString also accepts a number token and returns its text, so 1.5 and "1.5" both parse
        // the same way, and " 2 " trims to "2".
        String result = in.nextString().trim();
        if (result.isEmpty()) {
            return 0f;
        }
        try {
            return Float.parseFloat(result);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    @Override
    public void write(JsonWriter out, Float value) throws IOException {
        out.value(value == null ? 0f : value);
    }
}

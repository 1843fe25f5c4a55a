/*
 * Reads a JSON integer as trimmed text and parses it in two steps: first as a whole number, then
 * as a decimal truncated toward zero. Any input that still cannot be used becomes 0 instead of an
 * exception, and a null Integer is written as 0.
 */
package com.dalnero.cube.utility.gsonBean;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson int adapter: null, "" and text that is not a number read as 0; "12" and 12 read as 12,
 * "12.7" as 12.
 */
public class IntNullAdapter extends TypeAdapter<Integer> {
    @Override
    public Integer read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return 0;
        }
        String result = in.nextString().trim();
        if (result.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            // This is the fallback for decimals: "12.7" fails parseInt, then parses as 12.7, and
            // the cast truncates it to 12; "-3.9" gives -3.
            try {
                return (int) Double.parseDouble(result);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        out.value(value == null ? 0 : value);
    }
}

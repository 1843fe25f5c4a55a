/* Stand-in for Branch's io.branch.referral.util.ContentMetadata: the custom key/values a link carries. */
package io.branch.referral.util;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ContentMetadata {
    private final HashMap<String, String> customMetadata = new HashMap<>();

    public ContentMetadata() {
    }

    @NonNull
    public ContentMetadata addCustomMetadata(@NonNull String key, String value) {
        customMetadata.put(key, value);
        return this;
    }

    @NonNull
    public HashMap<String, String> getCustomMetadata() {
        return customMetadata;
    }

    @NonNull
    public JSONObject convertToJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> e : customMetadata.entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
        } catch (JSONException ignored) {
            // keys are never null here
        }
        return json;
    }
}

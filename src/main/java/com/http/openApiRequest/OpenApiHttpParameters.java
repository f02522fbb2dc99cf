package com.http.openApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of an openapi request, sent as a JSON body.
 */
public class OpenApiHttpParameters {
    private final JSONObject params = new JSONObject();

    public void add(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    @Override
    public String toString() {
        return params.toString();
    }
}

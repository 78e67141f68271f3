package com.lenovo.smartpan.http;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Body of a device API call: posted by {@link HttpRequest#postJson} as the JSON object
 * {"method": method, "session": session, "params": {...}}.
 */
public class RequestBody {

    private static final Gson GSON = new Gson();

    private final String method;
    private final String session;
    private final Map<String, Object> params;

    public RequestBody(String method, String session, Map<String, Object> params) {
        this.method = method;
        this.session = session;
        this.params = params;
    }

    /**
     * A null session is sent as "", a null params map as {}.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", method);
            json.put("session", session == null ? "" : session);
            Object value = params == null ? new JSONObject() : toJsonValue(params);
            json.put("params", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Turns a parameter value into what org.json writes: maps become objects, collections and
     * arrays become arrays, JSON values, strings, numbers and booleans stay, enums give their
     * name, and other objects (beans) are written by Gson.
     */
    static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character || value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        try {
            return new JSONTokener(GSON.toJson(value)).nextValue();
        } catch (JSONException e) {
            return String.valueOf(value);
        }
    }
}

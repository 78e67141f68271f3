/*
 * Thin wrappers over Gson that turn objects into JSON text and back: by class, by reflective Type
 * for generic collections, or into a string-keyed map. Each call builds a new Gson with default
 * settings, so calls share no configuration.
 */
package com.lenovo.smartpan.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 用Gson解析JSON串的工具类
 */
public class GsonUtils {

    public GsonUtils() {
    }

    /**
     * 对象转JSON串
     *
     * @param private_object
     * @return
     */
    public static String encodeJSON(Object private_object) {
        String json;
        Gson gson = new Gson();
        json = gson.toJson(private_object);
        return json;
    }

    /**
     * JSON串转对象
     *
     * @param json_string
     * @param classType
     * @return <T>
     */
    public static <T> T decodeJSON(String json_string, Class<T> classType) {
        T t = null;
        Gson gson = new Gson();
        // Gson returns null for null or empty input and throws JsonSyntaxException for malformed
        // JSON, so callers get one or the other.
        t = gson.fromJson(json_string, classType);
        return t;
    }

    /**
     * 常用于List等范型
     *
     * @param json_string
     * @param type
     * @return <T>
     */
    public static <T> T decodeJSON(String json_string, Type type) {

        String jobStr = "{}";
        //json串为"{}"时返回null
        if (json_string.equals(jobStr)) {
            return null;
        } else
            return new Gson().fromJson(json_string, type);

    }

    /**
     * JSON串转HashMap
     *
     * @param json_string
     * @return
     */
    public static Map<String, Object> decodeJSONToMap(String json_string) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic Map<String, Object> type for Gson.
        // JSON numbers then come back as Double, so {"a":1} gives a=1.0.
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Object object = gson.fromJson(json_string, type);
        return (Map<String, Object>) object;
    }

}

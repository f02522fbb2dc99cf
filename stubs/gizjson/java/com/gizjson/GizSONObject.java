package com.gizjson;

import com.google.gson.Gson;

/**
 * Stand-in for the maker's JSON library, which cannot be had: parseObject hands on to Gson,
 * which maps the JSON keys to the fields of the same name.
 */
public class GizSONObject {
    private static final Gson GSON = new Gson();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }
}

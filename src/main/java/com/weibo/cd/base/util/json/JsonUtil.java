/*
 * Shares one configured Gson for converting between JSON and objects.
 */
package com.weibo.cd.base.util.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class JsonUtil {

    /**
     * Field names map to lower case with underscores, so userName becomes user_name. GsonIgnore
     * fields are skipped, and null fields are written as JSON null rather than left out.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setExclusionStrategies(new GsonIgnoreStrategy())
            .serializeNulls()
            .create();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(JsonElement json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

}

/*
 * Shares one Gson across the IM code and reads stored JSON columns without throwing: empty text
 * and parse failures both give null, and a failure is logged with the caller's label.
 */
package app.optional.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The one Gson instance of the IM code (Gson is thread-safe).
 */
public final class JsonUtils {
    public static final Gson GSON = new Gson();

    /**
     * A map of strings, as the stored ext columns hold it.
     */
    static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    private JsonUtils() {
    }

    /**
     * Reads a stored JSON column; null for a null or empty text, or one that does not parse (logged
     * with where).
     */
    static <T> T fromJson(String json, Type type, String where) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            ImLogger.error(where, e);
            return null;
        }
    }
}

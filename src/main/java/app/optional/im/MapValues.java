/*
 * Static helpers that read typed values out of raw maps and convert between JSON text and objects
 * through the shared JsonUtils Gson instance. Each getter starts from a default and overwrites it
 * only when the key is present and the value converts. Any conversion failure is logged under the
 * "im-g" tag instead of thrown. The map itself must not be null, since containsKey runs outside
 * the try block.
 */
package app.optional.im;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MapValues {

    public static long getLong(Map map, String key){
        return getLong(map, key, 0);
    }

    public static long getLong(Map map, String key, long defaultVal){
        long val = defaultVal;
        if (map.containsKey(key)) {
            try {
                // Accepts any Number, so Integer and Double values also work. A present key with a
                // null value throws inside the try and leaves the default.
                val = ((Number) map.get(key)).longValue();
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        return val;
    }

    public static String getAsString(Map map, String key){
        return getString(map, key, "");
    }

    public static String getString(Map map, String key, String defaultVal){
        String val = defaultVal;
        if (map.containsKey(key)) {
            try {
                // A present key mapped to null returns null, not the default.
                val = (String) map.get(key);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        return val;
    }

    public static int getInt(Map map, String key){
        return getInt(map, key, 0);
    }


    public static int getInt(Map map, String key, int defaultVal){
        int val = defaultVal;
        if (map.containsKey(key)) {
            try {
                // Unboxing through the cast accepts only an Integer value. A Long or Double raises
                // ClassCastException, which is caught and leaves the default.
                val = (int)map.get(key);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        return val;
    }

    public static Boolean getBoolean(Map map, String key){
        return getBoolean(map, key, false);
    }

    public static Boolean getBoolean(Map map, String key, Boolean defaultVal){
        Boolean val = defaultVal;
        if (map.containsKey(key)) {
            try {
                val = (Boolean) map.get(key);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        return val;
    }

    public static List<Long> getLongList(Map map, String key){
        List<Long> list = new ArrayList<>();
        if (map.containsKey(key)) {
            try {
                Type type = new TypeToken<List<Long>>() {}.getType();
                // Expects the value as a JSON array string; for example, "[1, 2]" gives [1, 2] as
                // Longs. A missing key or a parse failure returns an empty list.
                list = JsonUtils.GSON.fromJson((String) map.get(key), type);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        return list;
    }

    public static Map<String, String> getStringMap(Map map, String key) {
        if (map.containsKey(key)) {
            try {
                return JsonUtils.GSON.fromJson((String) map.get(key), Map.class);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        // Null when the key is missing or the value fails to parse.
        return null;
    }
    
    public static <T> T getObject(Map map, String key, Class<T> t){
        T object = null;
        if (map.containsKey(key)) {
            try {
                // fromJson catches its own parse errors; the surrounding catch handles a value
                // that is not a String.
                object = fromJson((String) map.get(key), t);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }

        return object;
    }

    public static <T> String toJson(List<T> list){
        return JsonUtils.GSON.toJson(list);
    }

    public static String toJson(Object o){
        return JsonUtils.GSON.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> cls){
        T t = null;
        try {
            t = JsonUtils.GSON.fromJson(json, cls);
        } catch (Exception e) {
            Timber.tag("im-g").e(e);
        }

        return t;
    }

    /**
     * Builds a result map carrying a "code" entry and a "message" entry.
     */
    public static HashMap buildResult(int code, String msg){
        HashMap result = new HashMap();
        result.put("code", code);
        result.put("message", msg);

        return result;
    }
}

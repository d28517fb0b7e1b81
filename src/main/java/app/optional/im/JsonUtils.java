package app.optional.im;

import com.google.gson.Gson;

/**
 * The one Gson instance of the IM code (Gson is thread-safe).
 */
public final class JsonUtils {
    public static final Gson GSON = new Gson();

    private JsonUtils() {
    }
}

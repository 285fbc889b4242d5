/*
 * Parses JSON into a given class through one shared Gson instance that every call reuses.
 */
package co.mellevel.lib.stat.util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * Null or empty JSON gives null; malformed JSON throws JsonSyntaxException.
     */
    public static <T> T gson2Bean(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}

package core;

import com.google.gson.Gson;

/**
 * The library's shared Gson instance.
 */
public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}

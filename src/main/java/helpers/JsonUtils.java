package helpers;

import com.google.gson.Gson;

public class JsonUtils {

    /**
     * Parses json into the given class, or gives null when it cannot be parsed.
     */
    public static <T> T fromJson(Gson gson, String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}

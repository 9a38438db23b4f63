/*
 * Reads a JSON element as its string form through Gson's getAsString.
 */
package parsing;

import com.google.gson.JsonElement;

public class JsonValues {

    public static String asString(JsonElement element) {
        return element.getAsString();
    }
}

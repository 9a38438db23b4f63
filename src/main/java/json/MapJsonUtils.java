package json;

import java.util.ArrayList;
import java.util.Hashtable;

import core.AppContext;

/**
 * Writes the maps and lists that widget responses send as JSON text.
 */
public class MapJsonUtils {

    public static String toJson(Hashtable map) {
        return AppContext.getGson().toJson(map);
    }

    public static String toJson(ArrayList list) {
        return AppContext.getGson().toJson(list);
    }
}

package json;

import java.util.ArrayList;
import java.util.Hashtable;

import core.GsonUtil;

/**
 * Writes the maps and lists that widget responses send as JSON text.
 */
public class MapJsonUtils {

    public static String toJson(Hashtable map) {
        return GsonUtil.getGson().toJson(map);
    }

    public static String toJson(ArrayList list) {
        return GsonUtil.getGson().toJson(list);
    }
}

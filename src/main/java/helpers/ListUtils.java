package helpers;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * List helpers of the slider card.
 */
public class ListUtils {

    public static <R> List<R> map(List<Float> list, Function1<Float, R> transform) {
        List<R> result = new ArrayList<>(list.size());
        for (Float item : list) {
            result.add(transform.invoke(item));
        }
        return result;
    }

    // -1 when the list is null or does not hold the item
    public static int indexOf(List list, Object item) {
        return list == null ? -1 : list.indexOf(item);
    }
}

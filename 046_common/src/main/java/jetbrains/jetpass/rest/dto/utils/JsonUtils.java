package jetbrains.jetpass.rest.dto.utils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the JSON classes.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * A list of the items, in their order; null for null.
     */
    @Nullable
    public static <T> List<T> iterableToList(@Nullable Iterable<? extends T> items) {
        if (items == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (T item : items) {
            result.add(item);
        }
        return result;
    }
}

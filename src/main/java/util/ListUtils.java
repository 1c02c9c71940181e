package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    /** A read-only list of the given strings, in order. */
    public static List<String> listOf(String[] items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }
}

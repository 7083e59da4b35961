// Stand-in for the host library's array helpers.
package collections;

import java.util.Arrays;
import java.util.List;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static <T> List<T> fromArray(T[] values) {
        return Arrays.asList(values);
    }
}

// Stand-in for the host library's type helpers: a registry of the given values that pass a type check.
package types;

import java.util.List;
import java.util.function.Predicate;

public final class TypeHelpers {
    private TypeHelpers() {
    }

    public static core.Registry fromValues(List<?> values, Predicate<Object> check) {
        return value -> values.contains(value) && check.test(value);
    }
}

// Stand-in for the finance base-data module's BDUtil (kd.fi.bd).
package kd.fi.bd.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class BDUtil {

    public static <T, R> Set<R> extractToSet(Collection<T> items, Function<T, R> extractor) {
        return items.stream().map(extractor).collect(Collectors.toSet());
    }
}

package collections;

import java.util.Collections;
import java.util.Map;

import tuples.Pair;

public final class Maps {
    private Maps() {
    }

    /**
     * A map holding the one entry that pair gives, its first as the key.
     */
    public static <K, V> Map<K, V> mapOf(Pair<K, V> pair) {
        return Collections.singletonMap(pair.first, pair.second);
    }
}

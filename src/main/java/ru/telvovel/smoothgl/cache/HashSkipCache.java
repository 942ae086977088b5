package ru.telvovel.smoothgl.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * Seen-hash table of the hash-skip cache, with its hit and miss counts. Nothing feeds it yet:
 * the BufferBuilder.end() hook is a no-op. Disabling clears the table and the counts.
 */
public final class HashSkipCache {
    private static volatile boolean enabled = false;
    private static final Set<Long> seen = new HashSet<>();
    private static long hits = 0;
    private static long misses = 0;

    private HashSkipCache() {}

    public static synchronized void setEnabled(boolean v) {
        enabled = v;
        if (!v) {
            seen.clear();
            hits = 0;
            misses = 0;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static synchronized int size() {
        return seen.size();
    }

    public static synchronized double hitRate() {
        long total = hits + misses;
        return total == 0 ? 0.0 : (double) hits / total;
    }
}

package ru.telvovel.smoothgl.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each buffer hash is seen, to predict the hottest buffers. Counts are halved
 * every AGE_INTERVAL frames so buffers that are no longer drawn fade out.
 */
public final class BufferPredictor {
    private static final int AGE_INTERVAL = 600;

    private static volatile boolean enabled = false;
    private static final Map<Long, Integer> accessCounts = new HashMap<>();
    private static int framesSinceAging = 0;

    private BufferPredictor() {}

    /** Disabling forgets every count. */
    public static synchronized void setEnabled(boolean v) {
        enabled = v;
        if (!v) {
            accessCounts.clear();
            framesSinceAging = 0;
        }
    }

    public static synchronized void recordAccess(long hash) {
        if (!enabled) return;
        accessCounts.merge(hash, 1, Integer::sum);
    }

    public static synchronized void onFrameStart() {
        if (++framesSinceAging < AGE_INTERVAL) return;
        framesSinceAging = 0;
        accessCounts.replaceAll((hash, count) -> count / 2);
        accessCounts.values().removeIf(count -> count == 0);
    }

    /** The n most-accessed hashes, most first. */
    public static synchronized long[] getHotPredictions(int n) {
        return accessCounts.entrySet().stream()
            .sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
            .limit(n)
            .mapToLong(Map.Entry::getKey)
            .toArray();
    }
}

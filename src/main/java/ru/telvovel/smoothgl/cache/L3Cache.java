package ru.telvovel.smoothgl.cache;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicLong;

import ru.telvovel.smoothgl.gpu.GpuBufferCache;
import ru.telvovel.smoothgl.gpu.GpuHashCompute;
import ru.telvovel.smoothgl.hash.XxHash64;

/**
 * Dedup cache: reports whether a buffer with the same sampled hash has been
 * seen recently.
 * 
 * Optimizations:
 * - XxHash64 for hashing
 * - Entry-count-bounded, tier-aware eviction
 * - Adaptive sampling for different buffer sizes
 * - Parallel hashing for large buffers
 */
public final class L3Cache {

    private static volatile boolean enabled = false;
    private static volatile int maxEntries = 8192;
    private static volatile int maxBufferBytes = 256 * 1024;

    /**
     * Bounds of the adaptive sample size.
     */
    private static final int MIN_SAMPLE_BYTES = 32;
    private static final int MAX_SAMPLE_BYTES = 128;

    // Tiered cache entry with frequency tracking
    private static class CacheEntry {
        CacheTier tier;
        long lastSeen;
        int frequency;
        int sizeBytes;

        CacheEntry(final int sizeBytes) {
            this.lastSeen = System.nanoTime();
            this.frequency = 1;
            this.sizeBytes = sizeBytes;
            // New entries start in L2; hit() is the only place a tier changes.
            this.tier = CacheTier.L2; // Start in L2
        }

        void hit() {
            this.frequency++;
            this.lastSeen = System.nanoTime();
            // Promote to L1 if frequently accessed
            if (frequency > 10 && tier == CacheTier.L2) {
                tier = CacheTier.L1;
            }
        }
    }

    private enum CacheTier {
        L1, L2, L3
    }

    /**
     * The true flag makes this map access-ordered: get() moves an entry to the end, so iteration
     * runs from least to most recently used. Every read and write must hold the CACHE monitor.
     */
    private static final Map<Long, CacheEntry> CACHE = new LinkedHashMap<Long, CacheEntry>(2048, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, CacheEntry> e) {
            // maxEntries is re-read on every insert, so a changed limit applies from the next put.
            // Each insert removes at most one entry.
            if (size() <= maxEntries)
                return false;

            // Tier-aware eviction: drop the first L3 entry, otherwise the least frequently used one
            long minFreq = Long.MAX_VALUE;
            Map.Entry<Long, CacheEntry> toRemove = null;

            // Linear scan on each overflowing insert. Because the comparison is strict, a tie in
            // frequency keeps the entry met first, which is the least recently used one. The entry
            // just inserted comes last and is not a candidate, so a new buffer is always admitted.
            int candidates = size() - 1;
            for (Map.Entry<Long, CacheEntry> entry : entrySet()) {
                if (candidates-- == 0)
                    break;
                final CacheEntry ent = entry.getValue();
                if (ent.tier == CacheTier.L3) {
                    toRemove = entry;
                    break;
                }
                if (ent.frequency < minFreq) {
                    minFreq = ent.frequency;
                    toRemove = entry;
                }
            }

            // The chosen victim is removed here and false is returned, so the map does not also
            // drop its eldest entry. True is returned only when the scan picks nothing.
            if (toRemove != null) {
                remove(toRemove.getKey());
                return false;
            }
            return true;
        }
    };

    private static final AtomicLong hits = new AtomicLong();
    private static final AtomicLong misses = new AtomicLong();
    private static final AtomicLong skippedBytes = new AtomicLong();
    private static final AtomicLong totalBytes = new AtomicLong();

    // Counters for redundant active-buffer snapshots reported by the observer.
    private static final AtomicLong activeSkips = new AtomicLong();
    private static final AtomicLong activeSkipBytes = new AtomicLong();

    // Metrics
    private static final AtomicLong smallHits = new AtomicLong();
    private static final AtomicLong smallMisses = new AtomicLong();
    private static final AtomicLong mediumHits = new AtomicLong();
    private static final AtomicLong mediumMisses = new AtomicLong();
    private static final AtomicLong largeHits = new AtomicLong();
    private static final AtomicLong largeMisses = new AtomicLong();
    private static final AtomicLong collisions = new AtomicLong();

    // Tier hit statistics
    private static final AtomicLong l1Hits = new AtomicLong();
    private static final AtomicLong l2Hits = new AtomicLong();
    private static final AtomicLong l3Hits = new AtomicLong();

    // Feature flags
    private static volatile boolean predictiveEnabled = false;
    private static volatile boolean gpuCacheEnabled = false;
    private static volatile boolean deltaEnabled = false;
    private static volatile boolean spatialEnabled = false;
    private static volatile int spatialChunkX = 0;
    private static volatile int spatialChunkZ = 0;
    private static volatile boolean parallelHashEnabled = false;
    private static final ForkJoinPool hashPool = ForkJoinPool.commonPool();
    private static final int PARALLEL_HASH_THRESHOLD = 65536; // 64KB

    // Bloom filter for fast negative lookups
    private static volatile boolean bloomEnabled = false;
    private static BloomFilter bloomFilter;

    // Adaptive cache size based on memory pressure
    private static volatile boolean adaptiveSizingEnabled = false;
    private static volatile double memoryPressureThreshold = 0.8; // 80%
    private static final int MIN_ENTRIES = 1024;
    private static final int MAX_ENTRIES_LIMIT = 65536;

    // Compression metrics of evicted entries
    private static volatile boolean compressionEvictionEnabled = false;
    private static final AtomicLong compressedEntries = new AtomicLong();
    private static final AtomicLong compressedBytesSaved = new AtomicLong();

    // GPU hash computation
    private static volatile boolean gpuHashEnabled = false;

    // Predictive caching (prefetch based on patterns)
    private static volatile boolean prefetchEnabled = false;
    private static volatile int lastChunkX = 0;
    private static volatile int lastChunkZ = 0;

    // Per-thread cell holding the most recent hash computed by observe(), so a
    // later observer can reuse it.
    private static final ThreadLocal<long[]> PENDING_HASH = ThreadLocal.withInitial(() -> new long[] { 0L });

    private static volatile boolean activeSkipEnabled = false;

    public static void setActiveSkipEnabled(final boolean value) {
        activeSkipEnabled = value;
    }

    public static boolean isActiveSkipEnabled() {
        return activeSkipEnabled;
    }

    public static long activeSkips() {
        return activeSkips.get();
    }

    public static long activeSkipBytes() {
        return activeSkipBytes.get();
    }

    /** Called by the observer when it confirms a redundant active snapshot. */
    public static void recordActiveSkip(final long bytes) {
        activeSkips.incrementAndGet();
        activeSkipBytes.addAndGet(bytes);
    }

    public static void publishPendingHash(final long hash) {
        PENDING_HASH.get()[0] = hash;
    }

    /**
     * Read-and-clear: a second call without a new publish returns 0.
     */
    public static long consumePendingHash() {
        final long[] cell = PENDING_HASH.get();
        final long h = cell[0];
        cell[0] = 0L;
        return h;
    }

    private L3Cache() {
    }

    public static void setEnabled(final boolean value) {
        enabled = value;
        // Disabling clears entries and the main and size counters. Tier, active-skip and
        // compression counters keep their values.
        if (!value) {
            synchronized (CACHE) {
                CACHE.clear();
            }
            hits.set(0);
            misses.set(0);
            skippedBytes.set(0);
            totalBytes.set(0);
            smallHits.set(0);
            smallMisses.set(0);
            mediumHits.set(0);
            mediumMisses.set(0);
            largeHits.set(0);
            largeMisses.set(0);
            collisions.set(0);
            BufferPredictor.setEnabled(false);
        } else if (predictiveEnabled) {
            // Re-enabling turns the predictor back on when predictive caching is still on.
            BufferPredictor.setEnabled(true);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setMaxEntries(final int count) {
        // The limit is floored at 64 entries.
        maxEntries = Math.max(64, count);
    }

    public static int getMaxEntries() {
        return maxEntries;
    }

    public static void setMaxBufferBytes(final int bytes) {
        // Buffers are always accepted up to at least 1 KiB.
        maxBufferBytes = Math.max(1024, bytes);
    }

    // Feature control methods
    public static void setPredictiveEnabled(final boolean value) {
        predictiveEnabled = value;
        BufferPredictor.setEnabled(value);
    }

    public static boolean isPredictiveEnabled() {
        return predictiveEnabled;
    }

    public static void setGpuCacheEnabled(final boolean value) {
        gpuCacheEnabled = value;
        GpuBufferCache.setEnabled(value);
        if (value) {
            GpuBufferCache.initialize();
        }
    }

    public static boolean isGpuCacheEnabled() {
        return gpuCacheEnabled;
    }

    public static void setDeltaEnabled(final boolean value) {
        deltaEnabled = value;
        DeltaEncoder.setEnabled(value);
    }

    public static boolean isDeltaEnabled() {
        return deltaEnabled;
    }

    public static void setSpatialEnabled(final boolean value) {
        spatialEnabled = value;
    }

    public static boolean isSpatialEnabled() {
        return spatialEnabled;
    }

    public static void setSpatialChunkPosition(final int chunkX, final int chunkZ) {
        spatialChunkX = chunkX;
        spatialChunkZ = chunkZ;
    }

    public static void setParallelHashEnabled(final boolean value) {
        parallelHashEnabled = value;
    }

    public static boolean isParallelHashEnabled() {
        return parallelHashEnabled;
    }

    public static void setBloomEnabled(final boolean value) {
        bloomEnabled = value;
        if (value && bloomFilter == null) {
            // The filter is sized from maxEntries at creation and created only once. Later limit
            // changes do not resize it, and disabling the filter keeps its contents.
            bloomFilter = new BloomFilter(maxEntries, 0.01); // 1% false positive rate
        }
    }

    public static boolean isBloomEnabled() {
        return bloomEnabled;
    }

    public static void setAdaptiveSizingEnabled(final boolean value) {
        adaptiveSizingEnabled = value;
    }

    public static boolean isAdaptiveSizingEnabled() {
        return adaptiveSizingEnabled;
    }

    public static void setMemoryPressureThreshold(final double threshold) {
        // The threshold is clamped to the range 0.5 to 0.95.
        memoryPressureThreshold = Math.max(0.5, Math.min(0.95, threshold));
    }

    public static double getMemoryPressureThreshold() {
        return memoryPressureThreshold;
    }

    public static void setCompressionEvictionEnabled(final boolean value) {
        compressionEvictionEnabled = value;
    }

    public static boolean isCompressionEvictionEnabled() {
        return compressionEvictionEnabled;
    }

    public static void setGpuHashEnabled(final boolean value) {
        gpuHashEnabled = value;
        GpuHashCompute.setEnabled(value);
    }

    public static boolean isGpuHashEnabled() {
        return gpuHashEnabled;
    }

    public static void setPrefetchEnabled(final boolean value) {
        prefetchEnabled = value;
    }

    public static boolean isPrefetchEnabled() {
        return prefetchEnabled;
    }

    /**
     * Intended once per frame. Each step runs only when its feature flag is set.
     */
    public static void onFrameStart() {
        if (predictiveEnabled) {
            BufferPredictor.onFrameStart();
        }
        if (adaptiveSizingEnabled) {
            checkMemoryPressure();
        }
        if (prefetchEnabled) {
            checkPrefetch();
        }
    }

    private static void checkPrefetch() {
        // Detect a change of the spatial chunk position
        final int dx = spatialChunkX - lastChunkX;
        final int dz = spatialChunkZ - lastChunkZ;

        // lastChunk is updated only on a move, so an unchanged position triggers nothing.
        if (dx != 0 || dz != 0) {
            // Position changed: query the hottest predictions
            BufferPredictor.getHotPredictions(32);

            lastChunkX = spatialChunkX;
            lastChunkZ = spatialChunkZ;
        }
    }

    private static void checkMemoryPressure() {
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // When the heap has no configured limit, maxMemory is very large and the pressure reads
        // near zero.
        final double memoryPressure = (double) usedMemory / maxMemory;

        if (memoryPressure > memoryPressureThreshold) {
            // High memory pressure - reduce cache size
            final int currentSize = cacheSize();
            // Under pressure the target is 70% of maxEntries, never below MIN_ENTRIES. For
            // example, 8192 gives 5734, and 1200 gives 1024. maxEntries itself is left unchanged.
            final int targetSize = Math.max(MIN_ENTRIES, (int) (maxEntries * 0.7));

            if (currentSize > targetSize) {
                // Trigger eviction
                evictToSize(targetSize);
            }
        } else if (memoryPressure < (memoryPressureThreshold - 0.1)) {
            // Low memory pressure - can increase cache size
            final int currentMax = maxEntries;
            // Growth is 20% per frame start, capped at MAX_ENTRIES_LIMIT. For example, 8192
            // becomes 9830.
            final int targetMax = Math.min(MAX_ENTRIES_LIMIT, (int) (maxEntries * 1.2));

            if (currentMax < targetMax) {
                maxEntries = targetMax;
            }
        }
    }

    private static void evictToSize(final int targetSize) {
        synchronized (CACHE) {
            while (CACHE.size() > targetSize) {
                long oldestTime = Long.MAX_VALUE;
                Long oldestHash = null;
                CacheTier lowestTier = CacheTier.L1;

                for (Map.Entry<Long, CacheEntry> entry : CACHE.entrySet()) {
                    final CacheEntry ent = entry.getValue();
                    // L3 entries win over all others. Among them, and otherwise among all entries,
                    // the one with the oldest lastSeen is evicted.
                    if (ent.tier == CacheTier.L3 && ent.lastSeen < oldestTime) {
                        oldestTime = ent.lastSeen;
                        oldestHash = entry.getKey();
                        lowestTier = CacheTier.L3;
                    } else if (ent.tier != CacheTier.L3 && ent.lastSeen < oldestTime && lowestTier != CacheTier.L3) {
                        oldestTime = ent.lastSeen;
                        oldestHash = entry.getKey();
                        lowestTier = ent.tier;
                    }
                }

                if (oldestHash != null) {
                    final CacheEntry removed = CACHE.remove(oldestHash);
                    if (compressionEvictionEnabled && removed.tier == CacheTier.L3) {
                        // Track compression metrics
                        compressedEntries.incrementAndGet();
                        // Estimate compression savings (70% compression ratio)
                        final long saved = (long) (removed.sizeBytes * 0.7);
                        compressedBytesSaved.addAndGet(saved);
                    }
                }
            }
        }
    }

    /**
     * Observes raw buffer bytes and reports whether they have been seen before.
     * 
     * @param data the buffer to observe
     * @return true if this buffer was seen before (cache hit), false if new (cache
     *         miss)
     */
    public static boolean observe(final ByteBuffer data) {
        if (!enabled)
            return false;
        if (data == null)
            return false;

        final int len = data.remaining();
        // Empty and oversized buffers return false without counting as a miss and without touching
        // totalBytes.
        if (len <= 0 || len > maxBufferBytes)
            return false;

        totalBytes.addAndGet(len);

        // Adaptive sampled hash
        long hash = adaptiveSampledHash(data, len);

        // Spatial tagging: include chunk position in hash
        if (spatialEnabled) {
            // The mask stops a negative Z from sign-extending over the X half. For example, X=1
            // and Z=-1 give 0x00000001FFFFFFFF. The same bytes at different chunk positions
            // therefore map to different keys.
            final long spatialHash = ((long) spatialChunkX << 32) | (spatialChunkZ & 0xFFFFFFFFL);
            hash = hash ^ spatialHash;
            hash = hash * 0x100000001b3L; // FNV prime
        }

        // Bloom filter check for fast negative
        if (bloomEnabled && bloomFilter != null) {
            // A bloom negative inserts the entry and returns early. It skips the pending-hash
            // publish, the predictor, the size-category counters and the GPU store, so those only
            // reflect lookups that passed the filter.
            if (!bloomFilter.mightContain(hash)) {
                // Definitely not in cache - fast miss; remember it for next time
                bloomFilter.add(hash);
                synchronized (CACHE) {
                    CACHE.put(hash, new CacheEntry(len));
                }
                misses.incrementAndGet();
                return false;
            }
        }

        if (activeSkipEnabled) {
            // Published only when active skip is on. consumePendingHash() resets the cell to 0, so
            // 0 reads as "nothing pending" for the next caller on this thread.
            PENDING_HASH.get()[0] = hash;
        }

        final boolean hit;
        synchronized (CACHE) {
            // get() on an access-ordered map also moves the entry to most-recent, which protects
            // it from eviction.
            final CacheEntry entry = CACHE.get(hash);
            if (entry != null) {
                entry.hit();
                hit = true;
                // Track tier hit
                switch (entry.tier) {
                    case L1 -> l1Hits.incrementAndGet();
                    case L2 -> l2Hits.incrementAndGet();
                    case L3 -> l3Hits.incrementAndGet();
                    default -> {
                    }
                }
                // Add to bloom filter
                if (bloomEnabled && bloomFilter != null) {
                    bloomFilter.add(hash);
                }
            } else {
                CACHE.put(hash, new CacheEntry(len));
                hit = false;
                // GPU cache integration: store buffer data for potential reuse
                if (gpuCacheEnabled) {
                    GpuBufferCache.storeOnGpu(hash, data);
                }
                // Add to bloom filter
                if (bloomEnabled && bloomFilter != null) {
                    bloomFilter.add(hash);
                }
            }
        }

        if (predictiveEnabled) {
            BufferPredictor.recordAccess(hash);
        }

        // Track by buffer size category
        if (len < 4096) {
            if (hit)
                smallHits.incrementAndGet();
            else
                smallMisses.incrementAndGet();
        } else if (len < 32768) {
            if (hit)
                mediumHits.incrementAndGet();
            else
                mediumMisses.incrementAndGet();
        } else {
            if (hit)
                largeHits.incrementAndGet();
            else
                largeMisses.incrementAndGet();
        }

        if (hit) {
            hits.incrementAndGet();
            skippedBytes.addAndGet(len);
        } else {
            misses.incrementAndGet();
        }

        return hit;
    }

    /**
     * Adaptive sampled hash: samples different amounts based on buffer size.
     * Larger buffers get more sample points.
     * Uses XxHash64, or parallel hashing for very large buffers.
     */
    private static long adaptiveSampledHash(final ByteBuffer buf, final int len) {
        // Adaptive sample size based on buffer size
        final int sampleBytes;
        // Sample size by length: 20 bytes samples all 20, 10000 samples 32, 50000 samples 64, and
        // 200000 samples 128. The bands keep the hashing cost bounded while sampling more of
        // larger buffers.
        if (len <= 32) {
            sampleBytes = len; // Hash entire small buffer
        } else if (len <= 16384) {
            sampleBytes = 32; // 32 samples for medium
        } else if (len <= 65536) {
            sampleBytes = 64; // 64 samples for large
        } else {
            sampleBytes = 128; // 128 samples for very large
        }

        // Use parallel hashing for large buffers
        if (parallelHashEnabled && len >= PARALLEL_HASH_THRESHOLD) {
            return parallelSampledHash(buf, len, sampleBytes);
        }

        // GPU hashing is not wired in; this falls through to the CPU hash
        if (gpuHashEnabled && len >= (256 * 1024) && GpuHashCompute.isAvailable()) {
        }

        return XxHash64.sampledHash(buf, len, sampleBytes);
    }

    /**
     * Parallel sampled hash for large buffers using ForkJoinPool.
     */
    private static long parallelSampledHash(final ByteBuffer buf, final int len, final int sampleBytes) {
        final int pos = buf.position();
        final int numThreads = Runtime.getRuntime().availableProcessors();
        // Each task covers chunkSize sample slots, with a floor of 8. With 128 samples and 8 CPUs,
        // chunkSize is 16 and all 8 tasks run. With 64 CPUs, chunkSize is 8 and only the first 16
        // tasks get work.
        final int chunkSize = Math.max(sampleBytes / numThreads, 8);

        final HashTask[] tasks = new HashTask[numThreads];
        for (int i = 0; i < numThreads; i++) {
            final int start = i * chunkSize;
            final int end = Math.min(start + chunkSize, sampleBytes);
            // Tasks past the sample range stay null, and their slot in hashes stays 0. That 0 is
            // still folded into the result, so the combined hash depends on availableProcessors().
            if (start >= sampleBytes) {
                tasks[i] = null;
                continue;
            }
            tasks[i] = new HashTask(buf, pos, len, sampleBytes, start, end);
        }

        // Run tasks and collect results
        long[] hashes = new long[numThreads];
        // Tasks are invoked one after another; each may split further inside the pool. Any
        // exception falls back to the single-threaded hash for this buffer.
        try {
            for (int i = 0; i < numThreads; i++) {
                if (tasks[i] != null) {
                    hashes[i] = hashPool.invoke(tasks[i]);
                }
            }
        } catch (Exception e) {
            // Fallback to single-threaded
            return XxHash64.sampledHash(buf, len, sampleBytes);
        }

        // Combine hashes
        long combinedHash = 0xcbf29ce484222325L;
        for (long h : hashes) {
            combinedHash = combinedHash ^ h;
            combinedHash = combinedHash * 0x100000001b3L;
        }
        // The length is folded in so that buffers whose samples agree but whose lengths differ get
        // different keys.
        combinedHash ^= len;
        combinedHash *= 0x100000001b3L;

        return combinedHash;
    }

    private static class HashTask extends RecursiveTask<Long> {
        private final ByteBuffer buf;
        private final int pos;
        private final int len;
        private final int sampleBytes;
        private final int start;
        private final int end;

        HashTask(final ByteBuffer buf, final int pos, final int len, final int sampleBytes, final int start,
                final int end) {
            this.buf = buf;
            this.pos = pos;
            this.len = len;
            this.sampleBytes = sampleBytes;
            this.start = start;
            this.end = end;
        }

        @Override
        protected Long compute() {
            // Ranges of 16 slots or fewer are hashed directly; larger ones are halved until they
            // fit. The stride is len/sampleBytes, so the slots spread over the whole buffer. For
            // example, len=131072 with 128 samples gives stride 1024, and slot s starts at s*1024.
            if (end - start <= 16) {
                // Base case: FNV-1a over a few sampled bytes
                long hash = 0xcbf29ce484222325L;
                int stride = len / sampleBytes;
                for (int i = 0; i < 8 && start + i < end; i++) {
                    // Absolute get() is used, so the buffer's position is never moved and reads
                    // are bounded by pos+len.
                    final int base = pos + (start + i) * stride;
                    for (int j = 0; j < 8 && base + j < pos + len; j++) {
                        hash ^= (buf.get(base + j) & 0xFF);
                        hash *= 0x100000001b3L;
                    }
                }
                return hash;
            }
            // Divide and conquer
            final int mid = (start + end) / 2;
            final HashTask left = new HashTask(buf, pos, len, sampleBytes, start, mid);
            final HashTask right = new HashTask(buf, pos, len, sampleBytes, mid, end);
            left.fork();
            final long rightHash = right.compute();
            final long leftHash = left.join();
            // The left half is multiplied in first, so two equal halves do not cancel to zero.
            return (leftHash * 0x100000001b3L) ^ rightHash;
        }
    }

    // Metrics accessors
    public static long hits() {
        return hits.get();
    }

    public static long misses() {
        return misses.get();
    }

    public static double hitRate() {
        final long h = hits.get();
        final long m = misses.get();
        final long t = h + m;
        // A zero total yields 0.0 instead of dividing by zero.
        return t == 0 ? 0.0 : (double) h / t;
    }

    public static long skippedBytes() {
        return skippedBytes.get();
    }

    public static long totalBytes() {
        return totalBytes.get();
    }

    public static int cacheSize() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }

    // Size-category metrics
    public static long smallHits() {
        return smallHits.get();
    }

    public static long smallMisses() {
        return smallMisses.get();
    }

    public static double smallHitRate() {
        final long h = smallHits.get();
        final long m = smallMisses.get();
        final long t = h + m;
        return t == 0 ? 0.0 : (double) h / t;
    }

    public static long mediumHits() {
        return mediumHits.get();
    }

    public static long mediumMisses() {
        return mediumMisses.get();
    }

    public static double mediumHitRate() {
        final long h = mediumHits.get();
        final long m = mediumMisses.get();
        final long t = h + m;
        return t == 0 ? 0.0 : (double) h / t;
    }

    public static long largeHits() {
        return largeHits.get();
    }

    public static long largeMisses() {
        return largeMisses.get();
    }

    public static double largeHitRate() {
        final long h = largeHits.get();
        final long m = largeMisses.get();
        final long t = h + m;
        return t == 0 ? 0.0 : (double) h / t;
    }

    public static long collisions() {
        return collisions.get();
    }

    public static long l1Hits() {
        return l1Hits.get();
    }

    public static long l2Hits() {
        return l2Hits.get();
    }

    public static long l3Hits() {
        return l3Hits.get();
    }

    public static long compressedEntries() {
        return compressedEntries.get();
    }

    public static long compressedBytesSaved() {
        return compressedBytesSaved.get();
    }

    // Tiered cache efficiency report
    public static String getEfficiencyReport() {
        // Tier rates are shares of tier hits, not of all lookups.
        final long totalTierHits = l1Hits.get() + l2Hits.get() + l3Hits.get();
        final double l1Rate = totalTierHits == 0 ? 0.0 : (double) l1Hits.get() / totalTierHits;
        final double l2Rate = totalTierHits == 0 ? 0.0 : (double) l2Hits.get() / totalTierHits;
        final double l3Rate = totalTierHits == 0 ? 0.0 : (double) l3Hits.get() / totalTierHits;

        return String.format(
            "L3 Cache: hits=%d misses=%d hitRate=%.2f%% | Small(<4KB): %.2f%% Medium(4-32KB): %.2f%% Large(>32KB): %.2f%% | " +
            "Tiers: L1=%.1f%% L2=%.1f%% L3=%.1f%% | Compression: compressed=%d saved=%.2fMB | Skipped=%.2fMB Total=%.2fMB CacheSize=%d",
            hits.get(), misses.get(), hitRate() * 100.0,
            smallHitRate() * 100.0, mediumHitRate() * 100.0, largeHitRate() * 100.0,
            l1Rate * 100.0, l2Rate * 100.0, l3Rate * 100.0,
            compressedEntries.get(), compressedBytesSaved.get() / (1024.0 * 1024.0),
            skippedBytes.get() / (1024.0 * 1024.0),
            totalBytes.get() / (1024.0 * 1024.0),
            cacheSize());
    }
}

/*
 * Exercises L3Cache, whose observe reports true when equal bytes were seen before and false on a
 * miss, together with its GPU cache, GPU hash shader, XxHash64 and BloomFilter. Each test starts
 * the game and enables the cache. The AfterEach turns every optional feature off and restores the
 * default sizes, because these settings are static and would otherwise carry into later tests.
 * Buffers come from a seeded Random, so one seed always gives the same bytes and therefore the
 * same key.
 */
package ru.telvovel.smoothgl.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.gpu.GpuBufferCache;
import ru.telvovel.smoothgl.gpu.GpuHashCompute;
import ru.telvovel.smoothgl.hash.XxHash64;

class L3CacheTest {

    /**
     * The same len and seed give identical bytes, so buffer(100, 0) twice is one key; wrap leaves
     * position 0 and limit len.
     */
    private static ByteBuffer buffer(int len, int seed) {
        byte[] bytes = new byte[len];
        new Random(seed).nextBytes(bytes);
        return ByteBuffer.wrap(bytes);
    }

    /** After the start, which sets the cache from the config. */
    @BeforeEach
    void enable() throws Exception {
        Game.start();
        L3Cache.setEnabled(true);
    }

    @AfterEach
    void reset() {
        L3Cache.setBloomEnabled(false);
        L3Cache.setSpatialEnabled(false);
        L3Cache.setActiveSkipEnabled(false);
        L3Cache.setParallelHashEnabled(false);
        L3Cache.setMaxEntries(8192);
        L3Cache.setMaxBufferBytes(262144);
        // Draining the pending hash keeps a value left by active skip from being read in the next
        // test.
        L3Cache.consumePendingHash();
        L3Cache.setEnabled(false);
    }

    @Test
    void evictsTheLeastUsedEntryWhenFull() {
        // Asking for 10 entries leaves the limit at 64, the floor.
        L3Cache.setMaxEntries(10);
        assertEquals(64, L3Cache.getMaxEntries(), "floored at 64");
        // Fills all 64 slots with misses, giving each entry one use.
        for (int i = 0; i < 64; i++) L3Cache.observe(buffer(100, i));
        // The hit on seed 0 gives it two uses, more than any other entry.
        assertTrue(L3Cache.observe(buffer(100, 0)));
        // The 65th key misses and the size stays at 64, so something had to be evicted.
        assertFalse(L3Cache.observe(buffer(100, 64)));
        assertEquals(64, L3Cache.cacheSize());
        assertTrue(L3Cache.observe(buffer(100, 0)), "the reused entry stays");
        // Seeds 1 to 63 each had one use against two for seed 0, so the eviction fell among them,
        // and the test expects seed 1.
        assertFalse(L3Cache.observe(buffer(100, 1)), "the least used one went");

        // The second phase relies on this off and on toggle to start from an empty cache.
        L3Cache.setEnabled(false);
        L3Cache.setEnabled(true);
        // Two sightings each give every one of the 64 entries a second use before the new key
        // arrives.
        for (int i = 0; i < 64; i++) {
            L3Cache.observe(buffer(100, i));
            L3Cache.observe(buffer(100, i));
        }
        assertFalse(L3Cache.observe(buffer(100, 64)));
        assertTrue(L3Cache.observe(buffer(100, 64)), "a new buffer is admitted when every entry was reused");
    }

    @Test
    void parallelHashSamplesTheWholeBufferAndEqualHalvesDoNotCancel() {
        // Both buffers are 131072 bytes, twice 65536, so each half is 64 KiB.
        L3Cache.setParallelHashEnabled(true);
        ByteBuffer first = buffer(131072, 7);
        // second copies the first half of first and then fresh bytes from seed 8; flip sets
        // position 0 and limit 131072.
        ByteBuffer second = ByteBuffer.allocate(131072).put(first.duplicate().limit(65536));
        second.put(buffer(65536, 8)).flip();
        assertFalse(L3Cache.observe(first));
        // A miss here shows the second half is read, not only a prefix sample.
        assertFalse(L3Cache.observe(second), "differs only in its second half");

        // The all-zero and all-one buffers each have identical halves; if equal half hashes
        // cancelled, both would share a key and the second observe would hit.
        ByteBuffer ones = ByteBuffer.allocate(131072);
        while (ones.hasRemaining()) ones.put((byte) 1);
        assertFalse(L3Cache.observe(ByteBuffer.allocate(131072)));
        assertFalse(L3Cache.observe(ones.flip()), "uniform buffers of other bytes");
        // A second all-zero buffer hits, showing the first one was stored.
        assertTrue(L3Cache.observe(ByteBuffer.allocate(131072)));
    }

    @Test
    void emptyAndOversizedBuffersAreNotCounted() {
        // The limit then behaves as 1024 bytes: a 1025-byte buffer is skipped and a 1024-byte one
        // is counted.
        L3Cache.setMaxBufferBytes(10);
        assertFalse(L3Cache.observe(buffer(1025, 1)));
        assertFalse(L3Cache.observe(ByteBuffer.allocate(0)));
        // Skipped buffers, oversized or empty, change neither the miss count nor totalBytes.
        assertEquals(0, L3Cache.misses());
        assertEquals(0, L3Cache.totalBytes());
        assertFalse(L3Cache.observe(buffer(1024, 1)));
        assertEquals(1, L3Cache.misses());
    }

    @Test
    void pendingHashIsHandedOnOnlyWithActiveSkip() {
        // Without active skip a miss leaves no pending hash, so consume returns 0.
        L3Cache.observe(buffer(64, 1));
        assertEquals(0, L3Cache.consumePendingHash());
        L3Cache.setActiveSkipEnabled(true);
        L3Cache.observe(buffer(64, 1));
        assertNotEquals(0, L3Cache.consumePendingHash());
        // Consuming clears the value, so a second read returns 0.
        assertEquals(0, L3Cache.consumePendingHash(), "read once");

        // A bloom fast miss returns before the hand-off; the next sighting hands it on.
        L3Cache.setBloomEnabled(true);
        assertFalse(L3Cache.observe(buffer(64, 2)));
        assertEquals(0, L3Cache.consumePendingHash());
        assertTrue(L3Cache.observe(buffer(64, 2)));
        assertNotEquals(0, L3Cache.consumePendingHash());
    }

    @Test
    void spatialTaggingSeparatesEqualBytesByChunk() {
        L3Cache.setSpatialEnabled(true);
        // Chunks (1, -1) and (-1, 1) mirror each other; a tag symmetric in the two coordinates
        // would merge them, and the second miss shows it does not.
        L3Cache.setSpatialChunkPosition(1, -1);
        assertFalse(L3Cache.observe(buffer(64, 3)));
        L3Cache.setSpatialChunkPosition(-1, 1);
        assertFalse(L3Cache.observe(buffer(64, 3)));
        L3Cache.setSpatialChunkPosition(1, -1);
        // Back in the first chunk the same bytes hit, so the chunk tag is part of the key.
        assertTrue(L3Cache.observe(buffer(64, 3)));
    }

    @Test
    void gpuCacheStoresNewBuffersAndLeavesThemForTheUpload() {
        // With the GPU cache on, a miss also stores the bytes in GpuBufferCache.
        L3Cache.setGpuCacheEnabled(true);
        try {
            ByteBuffer data = buffer(512, 4);
            L3Cache.observe(data);
            assertEquals(1, GpuBufferCache.cacheSize());
            assertEquals(512, GpuBufferCache.usedGpuMemory());
            // remaining is still 512, so storing did not move the caller's position and a later
            // upload still sees every byte.
            assertEquals(512, data.remaining());

            // Evicted from the cache but still on the GPU: storing it again replaces its buffer.
            L3Cache.setMaxEntries(64);
            // 64 new keys at a limit of 64 push data out of L3Cache while GpuBufferCache keeps
            // every buffer: 1 + 64 = 65 entries.
            for (int i = 100; i < 164; i++) L3Cache.observe(buffer(512, i));
            // data misses again, yet the GPU cache stays at 65 entries and 65 * 512 = 33280 bytes,
            // so its old GPU buffer was replaced, not added.
            assertFalse(L3Cache.observe(data));
            assertEquals(65, GpuBufferCache.cacheSize());
            assertEquals(65 * 512, GpuBufferCache.usedGpuMemory());
        } finally {
            L3Cache.setGpuCacheEnabled(false);
        }
        // Switching the GPU cache off empties it.
        assertEquals(0, GpuBufferCache.cacheSize());
    }

    @Test
    void gpuHashComputeShaderBuilds() {
        // isAvailable after enabling shows the hash compute shader was built on this GL context.
        L3Cache.setGpuHashEnabled(true);
        try {
            assertTrue(GpuHashCompute.isAvailable());
        } finally {
            L3Cache.setGpuHashEnabled(false);
        }
    }

    @Test
    void xxHashIsPositionIndependentAndSampledHashReadsOnlyItsSample() {
        ByteBuffer plain = buffer(100, 5);
        ByteBuffer shifted = ByteBuffer.allocate(107);
        // shifted holds the same 100 bytes at offsets 7 to 106, and its position is set back to 7.
        shifted.position(7);
        shifted.put(plain.duplicate()).position(7);
        // The hash reads only from position to limit, so the 7-byte offset makes no difference,
        // and the next line shows the position is left unmoved.
        assertEquals(XxHash64.hash(plain), XxHash64.hash(shifted));
        assertEquals(7, shifted.position());
        // Dropping the last byte changes the hash, so every byte within the limit counts.
        assertNotEquals(XxHash64.hash(plain), XxHash64.hash(plain.duplicate().limit(99)));

        // With arguments 100 and 64, byte 80 lies outside the sample and byte 10 inside it:
        // changing the first keeps the hash, changing the second alters it.
        long sampled = XxHash64.sampledHash(plain, 100, 64);
        plain.put(80, (byte) (plain.get(80) + 1));
        assertEquals(sampled, XxHash64.sampledHash(plain, 100, 64));
        plain.put(10, (byte) (plain.get(10) + 1));
        assertNotEquals(sampled, XxHash64.sampledHash(plain, 100, 64));
    }

    @Test
    void bloomFilterHasNoFalseNegatives() {
        // Sized for 5000 keys at a 1% false-positive rate.
        BloomFilter bloom = new BloomFilter(5000, 0.01);
        Random random = new Random(6);
        long[] keys = random.longs(5000).toArray();
        for (long key : keys) bloom.add(key);
        for (long key : keys) assertTrue(bloom.mightContain(key));
        long falsePositives = random.longs(5000).filter(bloom::mightContain).count();
        // 5000 fresh keys at 1% expect about 50 false positives; the bound of 150 leaves room for
        // chance.
        assertTrue(falsePositives < 150, "false positives " + falsePositives);
    }
}

package ru.telvovel.smoothgl.gpu;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL44;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * GPU-side buffer cache using Persistent Mapped Buffers (GL 4.4+) with fallback to regular buffers.
 * Keeps geometry on the GPU keyed by hash, evicting the least recently used entries when full.
 * 
 * Falls back when GL_ARB_buffer_storage is unavailable:
 *   - Uses regular glBufferData instead of glBufferStorage
 *   - No persistent mapping
 */
public final class GpuBufferCache {

    /**
     * Byte budget for cached buffers; setMaxGpuMemory keeps it at 1 MiB or more.
     */
    private static volatile int maxGpuMemory = 64 * 1024 * 1024; // 64MB default
    private static final AtomicLong usedGpuMemory = new AtomicLong(0);
    /**
     * Plain HashMap; every access goes through synchronized (gpuCache).
     */
    private static final Map<Long, GpuBufferEntry> gpuCache = new HashMap<>();
    private static volatile boolean enabled = false;
    private static volatile boolean persistentMappingAvailable = false;

    private static class GpuBufferEntry {
        int vboId;
        long sizeBytes;
        long lastUsed;
        ByteBuffer mappedPtr; // Mapped pointer for direct writes (null if fallback mode)

        GpuBufferEntry(int vboId, long sizeBytes, ByteBuffer mappedPtr) {
            this.vboId = vboId;
            this.sizeBytes = sizeBytes;
            this.lastUsed = System.nanoTime();
            this.mappedPtr = mappedPtr;
        }
    }

    private GpuBufferCache() {}

    public static void setEnabled(boolean v) {
        enabled = v;
        if (!v) {
            clear();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setMaxGpuMemory(int bytes) {
        // Floor of 1 MiB matches the largest chunk storeOnGpu accepts, so one entry always fits
        // after eviction.
        maxGpuMemory = Math.max(1 * 1024 * 1024, bytes);
    }

    public static int getMaxGpuMemory() {
        return maxGpuMemory;
    }

    /**
     * Initializes GPU cache. Checks for GL_ARB_buffer_storage support and enables persistent mapping if available.
     */
    public static void initialize() {
        if (!GL.getCapabilities().GL_ARB_buffer_storage) {
            SmoothGL.LOGGER.warn("[GpuBufferCache] GL_ARB_buffer_storage not available, using fallback");
            persistentMappingAvailable = false;
            return;
        }

        persistentMappingAvailable = true;
        SmoothGL.LOGGER.info("[GpuBufferCache] Persistent mapping available");
    }

    /**
     * Stores data in GPU memory, using a persistent mapped buffer when available.
     * Returns the VBO ID for later rendering, or -1 on failure.
     */
    public static int storeOnGpu(long hash, ByteBuffer data) {
        if (!enabled) return -1;

        int len = data.remaining();
        // Entries over 1 MiB are refused, so a single store never needs more than the minimum
        // budget.
        if (len <= 0 || len > 1024 * 1024) return -1; // Reject 0 and >1MB chunks

        // Check if we need to evict old entries
        if (usedGpuMemory.get() + len > maxGpuMemory) {
            evictOldest(len);
        }

        ByteBuffer mappedPtr = null;
        int vboId;

        if (persistentMappingAvailable) {
            vboId = GL30.glGenBuffers();
            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vboId);

            // Create persistent mapped buffer
            int flags = GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT;
            // Immutable storage of exactly len bytes; this buffer cannot be resized, only deleted.
            GL44.glBufferStorage(GL30.GL_ARRAY_BUFFER, len, flags);

            // Map for direct access
            mappedPtr = GL44.glMapBufferRange(GL30.GL_ARRAY_BUFFER, 0, len, flags);
            if (mappedPtr == null) {
                SmoothGL.LOGGER.error("[GpuBufferCache] Failed to map buffer");
                GL30.glDeleteBuffers(vboId);
                return -1;
            }

            // Copy data directly to mapped memory. The copy reads a duplicate, so the caller's
            // buffer keeps its position for the upload that follows.
            mappedPtr.put(data.duplicate());
            // Leaves mappedPtr at position 0 with limit len, covering the whole written data.
            mappedPtr.flip();

            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
        } else {
            // Fallback: use regular glBufferData
            vboId = GL30.glGenBuffers();
            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vboId);
            GL30.glBufferData(GL30.GL_ARRAY_BUFFER, data, GL30.GL_STATIC_DRAW);
            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
        }

        synchronized (gpuCache) {
            // A hash already present is removed first, so its old buffer is freed and its size
            // no longer counted.
            removeFromGpu(hash);
            gpuCache.put(hash, new GpuBufferEntry(vboId, len, mappedPtr));
        }
        usedGpuMemory.addAndGet(len);

        return vboId;
    }

    /**
     * Gets GPU buffer ID for a chunk by hash.
     * Returns -1 if not in GPU cache.
     */
    public static int getVboId(long hash) {
        if (!enabled) return -1;

        synchronized (gpuCache) {
            GpuBufferEntry entry = gpuCache.get(hash);
            if (entry != null) {
                // Touching lastUsed is what keeps an entry away from LRU eviction.
                entry.lastUsed = System.nanoTime();
                return entry.vboId;
            }
        }
        return -1;
    }

    /**
     * Removes a chunk from GPU cache.
     */
    public static void removeFromGpu(long hash) {
        synchronized (gpuCache) {
            GpuBufferEntry entry = gpuCache.remove(hash);
            if (entry != null) {
                // Unmap if persistent (only if it was created with mapping)
                if (entry.mappedPtr != null) {
                    // The entry's own buffer is bound to be unmapped; deleting it below leaves
                    // GL_ARRAY_BUFFER unbound.
                    GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, entry.vboId);
                    GL44.glUnmapBuffer(GL30.GL_ARRAY_BUFFER);
                }
                GL30.glDeleteBuffers(entry.vboId);
                usedGpuMemory.addAndGet(-entry.sizeBytes);
            }
        }
    }

    /**
     * Evicts oldest GPU buffers until there's room for new data.
     */
    private static void evictOldest(long requiredBytes) {
        // Room left for the rest; with a 64 MiB budget and a 1 MiB request, eviction stops once
        // usage is at most 63 MiB.
        long targetMemory = maxGpuMemory - requiredBytes;

        synchronized (gpuCache) {
            while (usedGpuMemory.get() > targetMemory && !gpuCache.isEmpty()) {
                // Find oldest entry
                long oldestTime = Long.MAX_VALUE;
                Long oldestHash = null;

                // Linear scan per evicted entry, so freeing k entries costs k passes over the map.
                for (Map.Entry<Long, GpuBufferEntry> entry : gpuCache.entrySet()) {
                    if (entry.getValue().lastUsed < oldestTime) {
                        oldestTime = entry.getValue().lastUsed;
                        oldestHash = entry.getKey();
                    }
                }

                if (oldestHash != null) {
                    // Re-enters the same monitor, which Java allows; removal lowers usedGpuMemory
                    // so the loop ends.
                    removeFromGpu(oldestHash);
                }
            }
        }
    }

    /**
     * Clears all GPU cached buffers.
     */
    public static void clear() {
        synchronized (gpuCache) {
            for (GpuBufferEntry entry : gpuCache.values()) {
                if (entry.mappedPtr != null) {
                    GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, entry.vboId);
                    GL44.glUnmapBuffer(GL30.GL_ARRAY_BUFFER);
                }
                GL30.glDeleteBuffers(entry.vboId);
            }
            gpuCache.clear();
            usedGpuMemory.set(0);
        }
    }

    /**
     * Gets current GPU memory usage.
     */
    public static long usedGpuMemory() {
        return usedGpuMemory.get();
    }

    /**
     * Gets cache size (number of buffers).
     */
    public static int cacheSize() {
        synchronized (gpuCache) {
            return gpuCache.size();
        }
    }

    /**
     * Gets GPU cache statistics.
     */
    public static String getReport() {
        return String.format(
            "GPU Cache: entries=%d used=%.2fMB/%.2fMB persistent=%s",
            cacheSize(),
            usedGpuMemory.get() / 1024.0 / 1024.0,
            maxGpuMemory / 1024.0 / 1024.0,
            persistentMappingAvailable ? "yes" : "no"
        );
    }
}

package ru.telvovel.smoothgl.vulkan;

import java.util.HashMap;
import java.util.Map;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * Caches placeholder pipeline handles keyed by GL program and depth/blend state.
 */
public class VulkanPipelineCache {
    private static volatile boolean initialized = false;
    private static final Map<String, Long> pipelineCache = new HashMap<>();
    private static long nextPipelineHandle = 1; // Start at 1; 0 means no pipeline

    private VulkanPipelineCache() {}

    public static void initialize() {
        if (initialized) return;
        SmoothGL.LOGGER.info("[VulkanPipelineCache] Pipeline cache initialized");
        initialized = true;
    }

    /**
     * Get a pipeline handle for a given GL configuration.
     * Caches handles to avoid recreation.
     *
     * @param programId   GL program ID
     * @param depthTestEnabled  Whether depth test is enabled
     * @param blendEnabled      Whether blending is enabled
     * @return pipeline handle, or 0 if the cache is not initialized
     */
    public static long getOrCreatePipeline(int programId, boolean depthTestEnabled, boolean blendEnabled) {
        if (!initialized) return 0;

        // Create cache key from state
        String cacheKey = String.format("prog_%d_depth_%b_blend_%b",
            programId, depthTestEnabled, blendEnabled);

        Long cached = pipelineCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        // Create new pipeline
        long pipelineHandle = nextPipelineHandle++;
        pipelineCache.put(cacheKey, pipelineHandle);
        SmoothGL.LOGGER.debug("[VulkanPipelineCache] Created pipeline for state: {}", cacheKey);

        return pipelineHandle;
    }

    public static void clearCache() {
        pipelineCache.clear();
        SmoothGL.LOGGER.info("[VulkanPipelineCache] Pipeline cache cleared");
    }

    public static String getStats() {
        return String.format("Cached pipelines: %d", pipelineCache.size());
    }
}

/*
 * The test checks that the bridge keeps one cached Vulkan pipeline for each distinct draw state.
 * Switching depth and blend on adds one pipeline, and switching back reuses the first. While the
 * bridge is disabled, even a new program adds none.
 */
package ru.telvovel.smoothgl.vulkan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GLToVulkanBridgeTest {

    private static int pipelines() {
        // The count is taken by stripping the prefix from the stats text. Any other wording there
        // would throw NumberFormatException.
        return Integer.parseInt(VulkanPipelineCache.getStats().replace("Cached pipelines: ", ""));
    }

    @Test
    void onePipelinePerDistinctDrawState() {
        GLToVulkanBridge bridge = GLToVulkanBridge.INSTANCE;
        GLToVulkanBridge.setEnabled(true);
        GLToVulkanBridge.initialize();
        // The cache and the bridge state are cleared so the counts below start from zero.
        VulkanPipelineCache.clearCache();
        bridge.resetState();

        bridge.glUseProgram(7);
        bridge.glDrawElements(null, 6, 0);
        // An elements draw and an arrays draw with the same state share one pipeline.
        bridge.glDrawArrays(null, 3, 0);
        assertEquals(1, pipelines());

        bridge.glEnableDepth();
        bridge.glEnableBlend();
        bridge.glDrawArrays(null, 3, 0);
        assertEquals(2, pipelines());

        bridge.glDisableDepth();
        bridge.glDisableBlend();
        bridge.glDrawElements(null, 6, 0);
        assertEquals(2, pipelines(), "a state seen before reuses its pipeline");

        // This leaves the bridge disabled when the test ends.
        GLToVulkanBridge.setEnabled(false);
        bridge.glUseProgram(8);
        bridge.glDrawElements(null, 6, 0);
        assertEquals(2, pipelines());
    }
}

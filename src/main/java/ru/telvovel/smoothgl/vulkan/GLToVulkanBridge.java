package ru.telvovel.smoothgl.vulkan;

import org.lwjgl.opengl.GL15;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * Tracks OpenGL state (program, buffers, depth test, blend) and looks up
 * a matching pipeline from {@link VulkanPipelineCache} when a draw call
 * arrives after the state changed. Draw calls themselves are not issued.
 */
public class GLToVulkanBridge {
    public static final GLToVulkanBridge INSTANCE = new GLToVulkanBridge();

    private static volatile boolean enabled = false;
    private static boolean vulkanInitialized = false;

    // Tracked GL state
    private int currentActiveProgram = 0;
    private long currentVertexBuffer = 0;
    private long currentIndexBuffer = 0;
    private boolean isDepthTestEnabled = false;
    private boolean isBlendEnabled = false;

    private boolean isDirty = true;
    private long activeVulkanPipeline = 0;

    private GLToVulkanBridge() {}

    public static void setEnabled(boolean v) {
        enabled = v;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void initialize() {
        if (vulkanInitialized) return;

        try {
            VulkanPipelineCache.initialize();
            vulkanInitialized = true;
            SmoothGL.LOGGER.info("[GLToVulkanBridge] Vulkan backend initialized (stub mode)");
        } catch (Throwable t) {
            SmoothGL.LOGGER.error("[GLToVulkanBridge] Failed to initialize Vulkan", t);
            enabled = false;
        }
    }

    /**
     * Tracks the active GL program.
     */
    public void glUseProgram(int programId) {
        if (!enabled) return;

        if (currentActiveProgram != programId) {
            currentActiveProgram = programId;
            isDirty = true; // Mark pipeline state dirty
        }
    }

    /**
     * Tracks the bound buffer.
     * target: GL_ARRAY_BUFFER or GL_ELEMENT_ARRAY_BUFFER
     */
    public void glBindBuffer(int target, long vulkanBufferHandle) {
        if (!enabled) return;

        if (target == GL15.GL_ARRAY_BUFFER) {
            currentVertexBuffer = vulkanBufferHandle;
        } else if (target == GL15.GL_ELEMENT_ARRAY_BUFFER) {
            currentIndexBuffer = vulkanBufferHandle;
        }
    }

    /**
     * Tracks enabling the depth test.
     */
    public void glEnableDepth() {
        if (!enabled) return;

        if (!isDepthTestEnabled) {
            isDepthTestEnabled = true;
            isDirty = true;
        }
    }

    /**
     * Tracks disabling the depth test.
     */
    public void glDisableDepth() {
        if (!enabled) return;

        if (isDepthTestEnabled) {
            isDepthTestEnabled = false;
            isDirty = true;
        }
    }

    /**
     * Tracks enabling blending.
     */
    public void glEnableBlend() {
        if (!enabled) return;

        if (!isBlendEnabled) {
            isBlendEnabled = true;
            isDirty = true;
        }
    }

    /**
     * Tracks disabling blending.
     */
    public void glDisableBlend() {
        if (!enabled) return;

        if (isBlendEnabled) {
            isBlendEnabled = false;
            isDirty = true;
        }
    }

    /**
     * Indexed draw: refreshes the active pipeline if the state changed.
     */
    public void glDrawElements(Object commandBuffer, int indexCount, int firstIndex) {
        if (!enabled || !vulkanInitialized) return;

        if (isDirty) {
            activeVulkanPipeline = VulkanPipelineCache.getOrCreatePipeline(
                currentActiveProgram,
                isDepthTestEnabled,
                isBlendEnabled
            );
            isDirty = false;
        }
    }

    /**
     * Non-indexed draw: refreshes the active pipeline if the state changed.
     */
    public void glDrawArrays(Object commandBuffer, int vertexCount, int firstVertex) {
        if (!enabled || !vulkanInitialized) return;

        if (isDirty) {
            activeVulkanPipeline = VulkanPipelineCache.getOrCreatePipeline(
                currentActiveProgram,
                isDepthTestEnabled,
                isBlendEnabled
            );
            isDirty = false;
        }
    }

    /**
     * Resets the tracked state to defaults.
     */
    public void resetState() {
        currentActiveProgram = 0;
        currentVertexBuffer = 0;
        currentIndexBuffer = 0;
        isDepthTestEnabled = false;
        isBlendEnabled = false;
        isDirty = true;
    }
}

package ru.telvovel.smoothgl.hardware;

import org.lwjgl.opengl.GL11;

/**
 * Detects the GPU vendor and model to pick vendor-specific tuning values
 * (frames in flight, ring buffer size, packed FBO usage).
 *
 * <p>Detection reads the OpenGL vendor/renderer strings from glGetString.
 * The result is cached as a static enum so all subsequent checks are O(1).</p>
 */
public final class GpuDetector {

    private GpuDetector() {}

    public enum GpuType {
        INTEGRATED_INTEL,    // Intel HD/Iris/UHD — shared memory
        DISCRETE_NVIDIA,     // GeForce/Quadro
        DISCRETE_AMD,        // Radeon
        DISCRETE_OTHER,      // unknown vendor
        UNKNOWN              // detection failed
    }

    /**
     * Stays UNKNOWN until detect() runs, so the recommendation getters return their non-Intel
     * values before detection.
     */
    private static GpuType detectedType = GpuType.UNKNOWN;
    private static String gpuName = "Unknown";

    /**
     * Detect the GPU. Must be called after the OpenGL context is created.
     * Safe to call multiple times — re-detects each call.
     */
    public static void detect() {
        try {
            String vendor = GL11.glGetString(GL11.GL_VENDOR);
            String renderer = GL11.glGetString(GL11.GL_RENDERER);
            // gpuName is set before the vendor check, so it holds the renderer even when the type
            // ends up UNKNOWN.
            gpuName = renderer != null ? renderer : "Unknown";

            if (vendor == null) {
                detectedType = GpuType.UNKNOWN;
                return;
            }

            String v = vendor.toLowerCase();
            String r = renderer != null ? renderer.toLowerCase() : "";

            // Intel is matched on the renderer as well as the vendor, and this test runs first, so
            // a renderer naming Intel wins even when the vendor string names another company.
            if (v.contains("intel") || r.contains("intel")) {
                detectedType = GpuType.INTEGRATED_INTEL;
            } else if (v.contains("nvidia")) {
                detectedType = GpuType.DISCRETE_NVIDIA;
            } else if (v.contains("amd") || v.contains("advanced micro devices") || r.contains("radeon")) {
                detectedType = GpuType.DISCRETE_AMD;
            } else {
                detectedType = GpuType.DISCRETE_OTHER;
            }
        } catch (Throwable t) {
            detectedType = GpuType.UNKNOWN;
        }
    }

    public static GpuType getGpuType() {
        return detectedType;
    }

    public static String getGpuName() {
        return gpuName;
    }

    public static boolean isIntelIntegrated() {
        return detectedType == GpuType.INTEGRATED_INTEL;
    }

    public static boolean isDiscreteNvidia() {
        return detectedType == GpuType.DISCRETE_NVIDIA;
    }

    public static boolean isDiscreteAmd() {
        return detectedType == GpuType.DISCRETE_AMD;
    }

    /**
     * Maximum frames-in-flight to allow: 3 on Intel iGPU, 2 otherwise.
     */
    public static int getRecommendedMaxFramesInFlight() {
        switch (detectedType) {
            case INTEGRATED_INTEL:   return 3;
            case DISCRETE_NVIDIA:
            case DISCRETE_AMD:
            case DISCRETE_OTHER:     return 2;
            case UNKNOWN:            return 2;
        }
        // Not reached for any current constant; it only satisfies the compiler, since the switch
        // has no default.
        return 2;
    }

    /**
     * Ring buffer size for particle buffers: 3 on Intel iGPU, 2 otherwise.
     */
    public static int getRecommendedParticleRingBufferSize() {
        switch (detectedType) {
            case INTEGRATED_INTEL:   return 3;
            case DISCRETE_NVIDIA:
            case DISCRETE_AMD:
            case DISCRETE_OTHER:     return 2;
            case UNKNOWN:            return 2;
        }
        // Not reached for any current constant; it only satisfies the compiler, since the switch
        // has no default.
        return 2;
    }

    /**
     * Whether a single packed FBO should be used instead of separate FBOs.
     * Only true on Intel integrated GPUs.
     */
    public static boolean shouldUsePackedFbo() {
        return detectedType == GpuType.INTEGRATED_INTEL;
    }
}

/*
 * Adjusts the value reached through mc.field_1690.method_42503() toward a configured target FPS.
 * Each frame, onFrame turns the millisecond gap since the last frame into an FPS sample stored in
 * a 60-slot ring. At most every five seconds, adjustRenderDistance averages the ring and moves the
 * value one configured step, clamped to 2..32. All state is static. setEnabled(true) restarts both
 * timers. Clearing the config flag turns the feature off from inside onFrame.
 */
package ru.telvovel.smoothgl.dynamic;

import net.minecraft.class_310;

import ru.telvovel.smoothgl.SmoothGL;
import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Dynamic render distance.
 * Automatically adjusts render distance based on current FPS
 * towards the target FPS from the config.
 */
public final class DynamicRenderDistance {
    private DynamicRenderDistance() {}

    private static volatile boolean enabled = false;
    private static long lastAdjustTime = 0;
    private static final long ADJUST_INTERVAL_MS = 5000; // Adjust every 5 seconds
    private static final int MIN_RENDER_DISTANCE = 2;
    private static final int MAX_RENDER_DISTANCE = 32;

    // FPS smoothing
    private static final int FPS_HISTORY_SIZE = 60;
    /**
     * Zero marks an unused slot, and calculateAverageFps skips zeros. Nothing clears the ring, so
     * after re-enabling, older samples still count.
     */
    private static final float[] fpsHistory = new float[FPS_HISTORY_SIZE];
    private static int fpsHistoryIndex = 0;
    private static long lastFrameTime = 0;

    public static void setEnabled(boolean v) {
        enabled = v;
        if (v) {
            lastAdjustTime = System.currentTimeMillis();
            lastFrameTime = System.currentTimeMillis();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Called every frame to track FPS and potentially adjust render distance.
     */
    public static void onFrame() {
        if (!enabled) return;

        var cfg = SmoothGLClient.config();
        // Once disabled here, the feature stays off even if the flag returns, until
        // setEnabled(true) is called.
        if (cfg == null || !cfg.enableDynamicRenderDistance) {
            enabled = false;
            return;
        }

        long now = System.currentTimeMillis();

        // Track FPS
        if (lastFrameTime == 0) {
            lastFrameTime = now;
            return;
        }

        long delta = now - lastFrameTime;
        // Millisecond resolution makes samples coarse. A 16 ms gap gives 62.5 FPS and 17 ms gives
        // about 58.8. Frames under 1 ms give 0 and are not recorded.
        if (delta > 0) {
            float fps = 1000.0f / delta;
            fpsHistory[fpsHistoryIndex] = fps;
            fpsHistoryIndex = (fpsHistoryIndex + 1) % FPS_HISTORY_SIZE;
        }
        lastFrameTime = now;

        // Adjust render distance periodically
        if (now - lastAdjustTime < ADJUST_INTERVAL_MS) {
            return;
        }
        // The interval is consumed before adjusting. If adjustRenderDistance bails out early, the
        // next attempt is five seconds later.
        lastAdjustTime = now;

        adjustRenderDistance(cfg);
    }

    private static void adjustRenderDistance(SmoothConfig cfg) {
        var mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return;

        // Calculate average FPS
        float avgFps = calculateAverageFps();
        if (avgFps <= 0) return;

        // Get current render distance
        int currentDistance = mc.field_1690.method_42503().method_41753();

        // Determine target FPS from config
        double targetFps = cfg.dynamicRenderTargetFps;
        double tolerance = cfg.dynamicRenderToleranceFps;

        // Adjust render distance
        int targetDistance = currentDistance;
        // Values on the band edges cause no change. For example, with target 60, tolerance 5 and
        // step 2: avg 50 takes 12 down to 10, avg 70 takes 12 up to 14, and 55..65 leaves it
        // alone.
        if (avgFps < targetFps - tolerance) {
            // FPS too low, reduce render distance
            targetDistance = Math.max(MIN_RENDER_DISTANCE, currentDistance - cfg.dynamicRenderStep);
        } else if (avgFps > targetFps + tolerance) {
            // FPS too high, increase render distance
            targetDistance = Math.min(MAX_RENDER_DISTANCE, currentDistance + cfg.dynamicRenderStep);
        }

        // Apply change if needed
        if (targetDistance != currentDistance) {
            mc.field_1690.method_42503().method_41748(targetDistance);
            SmoothGL.LOGGER.info("[DynamicRenderDistance] Adjusted to {} (FPS: {}, target: {})",
                targetDistance, String.format("%.1f", avgFps), String.format("%.1f", targetFps));
        }
    }

    private static float calculateAverageFps() {
        float sum = 0;
        int count = 0;
        for (float fps : fpsHistory) {
            if (fps > 0) {
                sum += fps;
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }

    public static String getStats() {
        float avgFps = calculateAverageFps();
        var mc = class_310.method_1551();
        // Reports 0 chunks when class_310.method_1551() or its field_1690 is null.
        int currentDistance = mc != null && mc.field_1690 != null
            ? mc.field_1690.method_42503().method_41753()
            : 0;

        return String.format("Render distance: %d chunks (avg FPS: %.1f)", currentDistance, avgFps);
    }
}

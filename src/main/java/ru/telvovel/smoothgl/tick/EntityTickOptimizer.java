package ru.telvovel.smoothgl.tick;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Skips AI updates for entities that are farther from the local player
 * than the configured entityTickOptimizationDistance.
 */
public final class EntityTickOptimizer {
    private static volatile boolean enabled = false;

    private static long totalTicks = 0;
    private static long skippedTicks = 0;
    private static long startTimeMs = 0;

    private EntityTickOptimizer() {}

    public static void setEnabled(boolean v) {
        enabled = v;
        if (v && startTimeMs == 0) {
            startTimeMs = System.currentTimeMillis();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Check if entity should skip AI updates based on distance to player.
     * Returns true if entity is very far away and should be skipped.
     */
    public static boolean shouldSkipAi(class_1297 entity) {
        if (!enabled) return false;

        SmoothConfig cfg = SmoothGLClient.config();
        if (cfg == null || !cfg.enableEntityTickOptimization) {
            enabled = false;
            return false;
        }

        // Never skip players
        if (entity.method_5864() == class_1299.field_6097) {
            return false;
        }

        // Keep ticking living entities while method_6065() is set
        if (entity instanceof class_1309 living) {
            if (living.method_6065() != null) return false;
        }

        // Get player position
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return false;

        // Calculate squared distance
        double dist = mc.field_1724.method_5858(entity);
        double maxDist = cfg.entityTickOptimizationDistance;

        // Beyond max distance: skip AI
        if (dist > maxDist * maxDist) {
            skippedTicks++;
            return true;
        }

        totalTicks++;
        return false;
    }

    public static String getStats() {
        double skipRate = (totalTicks + skippedTicks) > 0
            ? (skippedTicks / (double)(totalTicks + skippedTicks)) * 100.0
            : 0.0;
        return String.format("Entity ticks: %d total, %d skipped (%.1f%%)",
            totalTicks + skippedTicks, skippedTicks, skipRate);
    }

    public static void resetStats() {
        totalTicks = 0;
        skippedTicks = 0;
        startTimeMs = System.currentTimeMillis();
    }
}

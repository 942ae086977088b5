package ru.telvovel.smoothgl.input;

import net.minecraft.class_310;

import ru.telvovel.smoothgl.SmoothGL;
import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Input pipeline skeleton (no-op stub).
 *
 * Only the API surface exists here: the pump counts calls but does not
 * touch vanilla input handling. Pump is a no-op via early return when
 * disabled.
 */
public final class InputPipeline {

    /**
     * Volatile so a disable from pump() on one thread is seen by setEnabled/isEnabled callers on
     * another; the counters below are not volatile.
     */
    private static volatile boolean enabled = false;
    private static long totalPumps = 0;
    private static long startTimeMs = 0;

    private InputPipeline() {}

    public static void setEnabled(boolean v) {
        enabled = v;
        // The start time is set only on the first enable, so later re-enables keep the original
        // rate baseline until resetStats().
        if (v && startTimeMs == 0) startTimeMs = System.currentTimeMillis();
    }

    public static boolean isEnabled() { return enabled; }

    /**
     * Pump pending input events. Currently a placeholder that only
     * increments a counter. Turns itself off when the config flag is off.
     */
    public static void pump() {
        if (!enabled) return;
        SmoothConfig cfg = SmoothGLClient.config();
        // A missing config counts as disabled, and clearing the flag here makes later calls return
        // at the first check without reading config again.
        if (cfg == null || !cfg.enableInputPipeline) {
            enabled = false;
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // Counts only when this call is on the client's own thread; calls from other threads
        // return without counting.
        if (!mc.method_18854()) return;

        try {
            // For now, just count.
            totalPumps++;
        } catch (Throwable t) {
            SmoothGL.LOGGER.warn("[InputPipeline] pump() threw, disabling for this session: {}", t.toString());
            // Clears the config flag rather than the local one, so the next pump() sees it and
            // sets enabled false.
            cfg.enableInputPipeline = false;
        }
    }

    public static String getStats() {
        // Before any enable the start time is zero, so the rate reports 0 instead of dividing by a
        // huge elapsed time.
        long elapsedMs = startTimeMs > 0 ? System.currentTimeMillis() - startTimeMs : 0;
        double elapsedSec = elapsedMs / 1000.0;
        double pumpsPerSec = elapsedSec > 0 ? totalPumps / elapsedSec : 0;
        return String.format("Input frames: %d (%.1f/sec) [placeholder]", totalPumps, pumpsPerSec);
    }

    public static void resetStats() {
        totalPumps = 0;
        startTimeMs = System.currentTimeMillis();
    }
}

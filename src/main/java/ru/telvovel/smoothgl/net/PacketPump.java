package ru.telvovel.smoothgl.net;

import net.minecraft.class_310;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Packet pump skeleton, the network twin of InputPipeline: pump() runs once a render frame and
 * only counts, without touching vanilla packet handling. Turns itself off when
 * enablePacketPump is off.
 */
public final class PacketPump {

    private static volatile boolean enabled = false;
    private static long totalPumps = 0;
    private static long startTimeMs = 0;

    private PacketPump() {}

    public static void setEnabled(boolean v) {
        enabled = v;
        // The rate baseline is set on the first enable only, until resetStats().
        if (v && startTimeMs == 0) startTimeMs = System.currentTimeMillis();
    }

    public static boolean isEnabled() { return enabled; }

    public static void pump() {
        if (!enabled) return;
        SmoothConfig cfg = SmoothGLClient.config();
        if (cfg == null || !cfg.enablePacketPump) {
            enabled = false;
            return;
        }
        class_310 mc = class_310.method_1551();
        // Counts only on the client's own thread.
        if (mc == null || !mc.method_18854()) return;
        totalPumps++;
    }

    public static String getStats() {
        long elapsedMs = startTimeMs > 0 ? System.currentTimeMillis() - startTimeMs : 0;
        double elapsedSec = elapsedMs / 1000.0;
        double pumpsPerSec = elapsedSec > 0 ? totalPumps / elapsedSec : 0;
        return String.format("Packet drains: %d (%.1f/sec) [placeholder]", totalPumps, pumpsPerSec);
    }

    public static void resetStats() {
        totalPumps = 0;
        startTimeMs = System.currentTimeMillis();
    }
}

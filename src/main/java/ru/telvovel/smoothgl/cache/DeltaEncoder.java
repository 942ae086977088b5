package ru.telvovel.smoothgl.cache;

/**
 * Switch for delta encoding of cached buffers, set through L3Cache.setDeltaEnabled. No encoder
 * is wired in yet.
 */
public final class DeltaEncoder {
    private static volatile boolean enabled = false;

    private DeltaEncoder() {}

    public static void setEnabled(boolean v) {
        enabled = v;
    }
}

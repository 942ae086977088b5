package ru.telvovel.smoothgl.pacing;

import java.util.ArrayDeque;

import org.lwjgl.opengl.GL32;

/**
 * Bounds how many frames the CPU may queue ahead of the GPU. Each frame end inserts a GL fence;
 * each frame start drops the fences the GPU has passed and, while maxFramesInFlight are still
 * pending, waits on the oldest. Render thread only, with the GL context current.
 */
public final class FramePacer {
    /** Longest wait on one fence, so a lost GPU can never hang the render thread. */
    private static final long WAIT_TIMEOUT_NS = 100_000_000L;

    private static volatile boolean enabled = false;
    private static volatile int maxFramesInFlight = 2;
    private static final ArrayDeque<Long> fences = new ArrayDeque<>();

    private FramePacer() {}

    /** Disabling deletes the pending fences, so it must run with the GL context current. */
    public static void setEnabled(boolean v) {
        enabled = v;
        if (!v) {
            while (!fences.isEmpty()) GL32.glDeleteSync(fences.poll());
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Kept within 1..3, the range the settings slider offers. */
    public static void setMaxFramesInFlight(int frames) {
        maxFramesInFlight = Math.max(1, Math.min(3, frames));
    }

    public static int getMaxFramesInFlight() {
        return maxFramesInFlight;
    }

    public static int pendingFences() {
        return fences.size();
    }

    /** Frame start: forget passed fences, then wait until fewer than maxFramesInFlight are pending. */
    public static void onFrameStart() {
        if (!enabled) return;
        fences.removeIf(fence -> {
            if (GL32.glGetSynci(fence, GL32.GL_SYNC_STATUS, null) != GL32.GL_SIGNALED) return false;
            GL32.glDeleteSync(fence);
            return true;
        });
        while (fences.size() >= maxFramesInFlight) {
            long oldest = fences.poll();
            GL32.glClientWaitSync(oldest, GL32.GL_SYNC_FLUSH_COMMANDS_BIT, WAIT_TIMEOUT_NS);
            GL32.glDeleteSync(oldest);
        }
    }

    /** Frame end: fence the commands of this frame. */
    public static void onFrameEnd() {
        if (!enabled) return;
        fences.add(GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0));
    }
}

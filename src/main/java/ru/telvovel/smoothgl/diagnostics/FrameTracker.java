package ru.telvovel.smoothgl.diagnostics;

/**
 * Rolling frame-time ring buffer. Records the time (ns) between the most recent frames so
 * a summary of the last N seconds can be exported on demand.
 *
 * <p>Thread-safety: {@link #recordFrame()} is called from the render thread only. Snapshots
 * take copies under {@code synchronized} so they can be read from any thread.
 */
public final class FrameTracker {
    /**
     * Ring buffer capacity: 60000 frames.
     * Memory cost: 60000 * 8 bytes = 480 KB.
     */
    private static final FrameTracker INSTANCE = new FrameTracker();
    /**
     * A compile-time constant, so it is already usable when INSTANCE above is constructed.
     */
    private static final int CAPACITY = 60000;

    /** Public accessor for the shared tracker. */
    public static FrameTracker get() {
        return INSTANCE;
    }

    private final long[] frameNs = new long[CAPACITY];
    private volatile int head = 0;  // next write slot
    private volatile int size = 0;  // valid entries (0..CAPACITY)
    /**
     * Zero means there is no previous frame, so the next recordFrame only sets the baseline.
     * Disabling resets it so the paused gap is never stored as a frame.
     */
    private long lastNs = 0;
    private static volatile boolean enabled = false;

    private FrameTracker() {}

    public static void setEnabled(boolean v) {
        enabled = v;
        if (!v) INSTANCE.lastNs = 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Mark the start of a new frame and record the time since the previous one. */
    public void recordFrame() {
        if (!enabled) return;
        long now = System.nanoTime();
        if (lastNs != 0) {
            long delta = now - lastNs;
            frameNs[head] = delta;
            // Wraps at CAPACITY. Once size is saturated, each new frame overwrites the oldest.
            head = (head + 1) % CAPACITY;
            if (size < CAPACITY) size++;
        }
        lastNs = now;
    }

    /** Snapshot of all currently tracked frame deltas (nanoseconds). Safe to call from any thread. */
    public synchronized long[] snapshot() {
        int n = size;
        long[] out = new long[n];
        // oldest entry is at head - n (modulo capacity)
        int start = (head - n + CAPACITY) % CAPACITY;
        for (int i = 0; i < n; i++) out[i] = frameNs[(start + i) % CAPACITY];
        return out;
    }

    /** Snapshot limited to the last {@code seconds} of frames. Newer frames only. */
    public synchronized long[] snapshotLastSeconds(double seconds) {
        // A zero or negative budget still returns one frame, since the first frame already meets
        // it.
        long budgetNs = (long) (seconds * 1_000_000_000L);
        int n = size;
        if (n == 0) return new long[0];
        // Walk from newest to oldest, summing real deltaNs. Stop when we reach the time budget.
        long acc = 0;
        int taken = 0;
        for (int i = 0; i < n; i++) {
            int idx = (head - 1 - i + CAPACITY) % CAPACITY;
            acc += frameNs[idx];
            taken++;
            // The frame that crosses the budget is included. At 16 ms frames, 1 second takes 63
            // frames, since 62 frames only reach 992 ms. If the whole buffer is shorter than the
            // budget, all of it is returned.
            if (acc >= budgetNs) break;
        }
        // Copied oldest first, the same order as snapshot().
        long[] out = new long[taken];
        int start = (head - taken + CAPACITY) % CAPACITY;
        for (int i = 0; i < taken; i++) {
            out[i] = frameNs[(start + i) % CAPACITY];
        }
        return out;
    }

    public int bufferedFrames() {
        return size;
    }
}

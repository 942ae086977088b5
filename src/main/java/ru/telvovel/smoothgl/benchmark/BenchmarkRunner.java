package ru.telvovel.smoothgl.benchmark;

import java.util.Arrays;
import java.util.function.Consumer;

import ru.telvovel.smoothgl.diagnostics.FrameStats;

/**
 * Timed benchmark: records the frame-to-frame times for a fixed number of seconds, then reports
 * them through FrameStats. Fed once a frame by onFrame() on the render thread.
 */
public final class BenchmarkRunner {
    private static final BenchmarkRunner INSTANCE = new BenchmarkRunner();

    public static BenchmarkRunner get() {
        return INSTANCE;
    }

    private volatile boolean active = false;
    private long[] samples = new long[1024];
    private int count = 0;
    private long lastFrameNs = 0;
    private long endNs = 0;
    private int seconds;
    private String label;
    private Consumer<String> out;

    private BenchmarkRunner() {}

    public synchronized void start(int seconds, String label, Consumer<String> out) {
        if (active) {
            out.accept("[SmoothGL] A benchmark is already running ('" + this.label
                + "'). Run /smoothgl benchmark cancel to stop it.");
            return;
        }
        this.seconds = seconds;
        this.label = label;
        this.out = out;
        count = 0;
        // Zero means the first frame after the start only sets the baseline.
        lastFrameNs = 0;
        endNs = System.nanoTime() + seconds * 1_000_000_000L;
        active = true;
        out.accept("[SmoothGL] Benchmark '" + label + "' started for " + seconds + "s. Keep playing.");
    }

    public synchronized void onFrame() {
        if (!active) return;
        long now = System.nanoTime();
        if (lastFrameNs != 0) {
            if (count == samples.length) samples = Arrays.copyOf(samples, count * 2);
            samples[count++] = now - lastFrameNs;
        }
        lastFrameNs = now;
        if (now >= endNs) {
            active = false;
            FrameStats stats = new FrameStats(Arrays.copyOf(samples, count));
            for (String line : stats.detailedReport(label + " (" + seconds + "s)")) out.accept(line);
        }
    }

    /** Stops a running benchmark without a report; does nothing when none runs. */
    public synchronized void cancel() {
        if (!active) return;
        active = false;
        out.accept("[SmoothGL] Benchmark '" + label + "' cancelled after " + count + " frames.");
    }

    public boolean isActive() {
        return active;
    }
}

package ru.telvovel.smoothgl.profiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Stutter profiler. Keeps a rolling window of recent frame times and records a
 * {@link StutterEvent} for every frame that took more than twice the median of the frames before
 * it. While a frame runs long, a watchdog thread samples the render thread's stack so the event
 * can name a likely cause through {@link StutterClassifier}.
 */
public final class StutterProfiler {

    public record StutterEvent(double durationMs, double medianMs, StutterClassifier.Result cause) {}

    private static final int WINDOW = 120;
    private static final int MIN_FRAMES = 30;
    private static final int MAX_EVENTS = 64;
    private static final long SAMPLE_INTERVAL_MS = 2;

    private final ArrayDeque<Double> recentMs = new ArrayDeque<>();
    private final ArrayDeque<StutterEvent> events = new ArrayDeque<>();
    private long totalFrames = 0;
    private long totalStutters = 0;
    private long lastFrameNs = 0;

    // Shared with the watchdog thread.
    private volatile Thread renderThread;
    private volatile long frameStartNs = 0;
    private volatile double medianMs = 0;
    private volatile StackTraceElement[] slowStack;
    private Thread watchdog;

    /** Called at the start of every frame on the render thread. */
    public void onFrame() {
        SmoothConfig cfg = SmoothGLClient.config();
        if (cfg == null || !cfg.enableProfiler) {
            // Forget the last frame so the paused time is never taken for a frame.
            lastFrameNs = 0;
            frameStartNs = 0;
            return;
        }
        long now = System.nanoTime();
        if (watchdog == null) startWatchdog();
        if (lastFrameNs != 0) {
            double durationMs = (now - lastFrameNs) / 1_000_000.0;
            totalFrames++;
            if (recentMs.size() >= MIN_FRAMES && durationMs > 2 * medianMs) {
                totalStutters++;
                synchronized (events) {
                    events.addLast(new StutterEvent(durationMs, medianMs,
                        StutterClassifier.classify(slowStack, durationMs)));
                    if (events.size() > MAX_EVENTS) events.removeFirst();
                }
            }
            recentMs.addLast(durationMs);
            if (recentMs.size() > WINDOW) recentMs.removeFirst();
            medianMs = median();
        }
        slowStack = null;
        lastFrameNs = now;
        frameStartNs = now;
    }

    private double median() {
        double[] sorted = recentMs.stream().mapToDouble(Double::doubleValue).toArray();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    /**
     * Daemon thread that, once the current frame has run past twice the median, keeps the render
     * thread's stack for that frame.
     */
    private void startWatchdog() {
        renderThread = Thread.currentThread();
        watchdog = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(SAMPLE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long start = frameStartNs;
                double median = medianMs;
                if (start == 0 || median <= 0 || slowStack != null) continue;
                if ((System.nanoTime() - start) / 1_000_000.0 > 2 * median) {
                    StackTraceElement[] stack = renderThread.getStackTrace();
                    // Kept only if the same frame is still running.
                    if (frameStartNs == start) slowStack = stack;
                }
            }
        }, "SmoothGL-StutterWatchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Copy of the recorded events, worst first. */
    public List<StutterEvent> snapshotEvents() {
        List<StutterEvent> copy;
        synchronized (events) {
            copy = new ArrayList<>(events);
        }
        copy.sort(Comparator.comparingDouble(StutterEvent::durationMs).reversed());
        return copy;
    }

    public long totalFrames() {
        return totalFrames;
    }

    public long totalStutters() {
        return totalStutters;
    }
}

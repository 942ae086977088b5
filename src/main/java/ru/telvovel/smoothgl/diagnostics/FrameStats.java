/*
 * Turns an array of frame durations in nanoseconds into fixed summary figures, all computed once
 * in the constructor. The constructor sorts a copy so that percentiles are read straight from
 * sorted positions. summaryLine, detailedReport and stabilityVerdict only read the final fields.
 * Input that is null or has fewer than two samples leaves every field at zero.
 */
package ru.telvovel.smoothgl.diagnostics;

import java.util.Arrays;

/**
 * Computes performance statistics from a list of frame times (nanoseconds).
 */
public final class FrameStats {
    /** Basic frame-pacing stats derived from raw frame-time samples (nanoseconds). */
    public final int    frames;
    public final double avgFps;
    public final double onePercentLowFps;
    public final double pointOnePercentLowFps;
    public final double avgMs, minMs, medianMs, p99Ms, maxMs;
    public final double stddevMs;
    /** Jitter = p99 - median, a proxy for "how often does something stutter". */
    public final double jitterMs;

    /**
     * With zeroed fields, avgFps is 0, so the stability ratio becomes 0 / max(1, 0) = 0 and the
     * verdict reads TERRIBLE.
     */
    public FrameStats(long[] frameNs) {
        if (frameNs == null || frameNs.length < 2) {
            this.frames = 0;
            this.avgFps = this.onePercentLowFps = this.pointOnePercentLowFps = 0;
            this.avgMs = this.minMs = this.medianMs = this.p99Ms = this.maxMs = 0;
            this.stddevMs = this.jitterMs = 0;
            return;
        }
        // Sorting a clone leaves the caller's array in its recorded order.
        long[] sorted = frameNs.clone();
        Arrays.sort(sorted);
        int n = sorted.length;

        long total = 0;
        for (long v : sorted) total += v;
        this.frames = n;
        this.avgMs  = total / 1e6 / n;
        // This is frames divided by total seconds. For example, 100 frames summing to 1.6e9 ns
        // give 62.5 FPS.
        this.avgFps = 1e9 * n / total;
        this.minMs    = sorted[0] / 1e6;
        this.medianMs = sorted[n / 2] / 1e6;
        // The index 0.99 * n truncates and always stays below n. For n = 100 it is 99, the
        // maximum. For n = 2 it is (int) 1.98 = 1, also the maximum.
        this.p99Ms    = sorted[(int)(n * 0.99)] / 1e6;
        this.maxMs    = sorted[n - 1] / 1e6;
        this.jitterMs = p99Ms - medianMs;

        // The "1% low" figure is the FPS of the mean of the slowest n/100 frames. Below 200
        // samples only the single slowest frame is used. For example, n = 250 averages the top 2.
        int slowCount = Math.max(1, n / 100);
        long slowSum = 0;
        for (int i = n - slowCount; i < n; i++) slowSum += sorted[i];
        this.onePercentLowFps = 1e9 * slowCount / slowSum;

        // The same rule applies at 0.1%. Under 2000 samples this equals 1000 / maxMs.
        int verySlowCount = Math.max(1, n / 1000);
        long verySlowSum = 0;
        for (int i = n - verySlowCount; i < n; i++) verySlowSum += sorted[i];
        this.pointOnePercentLowFps = 1e9 * verySlowCount / verySlowSum;

        double variance = 0;
        double avgNs = (double) total / n;
        for (long v : sorted) {
            double d = v - avgNs;
            variance += d * d;
        }
        // Dividing by n gives the population standard deviation, not the sample one.
        this.stddevMs = Math.sqrt(variance / n) / 1e6;
    }

    /** Returns a one-line summary suitable for HUD or chat display. */
    public String summaryLine() {
        return String.format(
            "%d frames | avg %.0f FPS | 1%% low %.0f | 0.1%% low %.0f | jitter %.2fms | stddev %.2fms",
            frames, avgFps, onePercentLowFps, pointOnePercentLowFps, jitterMs, stddevMs);
    }

    /** Returns a multi-line report with ASCII progress bars. */
    public String[] detailedReport(String scenarioName) {
        return new String[] {
            "=== SmoothGL Frame Stats: " + scenarioName + " ===",
            String.format("Frames analyzed : %d", frames),
            String.format("Average FPS     : %.1f", avgFps),
            String.format("1%% low FPS      : %.1f  %s", onePercentLowFps,
                bar(onePercentLowFps / Math.max(1, avgFps))),
            String.format("0.1%% low FPS    : %.1f  %s", pointOnePercentLowFps,
                bar(pointOnePercentLowFps / Math.max(1, avgFps))),
            String.format("Frame time (ms) : min=%.2f  median=%.2f  avg=%.2f  p99=%.2f  max=%.2f",
                minMs, medianMs, avgMs, p99Ms, maxMs),
            String.format("Stability       : jitter=%.2fms  stddev=%.2fms %s",
                jitterMs, stddevMs, stabilityVerdict()),
        };
    }

    /**
     * Qualitative stability assessment. Based on 1% low relative to average.
     */
    public String stabilityVerdict() {
        // The max(1, …) guard keeps the zeroed case from dividing by zero. For example, avg 120
        // with a 1% low of 90 gives 0.75, which is GOOD.
        double ratio = onePercentLowFps / Math.max(1, avgFps);
        if (ratio >= 0.85) return "[EXCELLENT — buttery smooth]";
        if (ratio >= 0.70) return "[GOOD — minor variance]";
        if (ratio >= 0.50) return "[MEDIOCRE — noticeable stutter]";
        if (ratio >= 0.30) return "[POOR — heavy stuttering]";
        return "[TERRIBLE — game feels broken]";
    }

    /** 10-char progress bar ratio in [0,1]. */
    private static String bar(double ratio) {
        ratio = Math.max(0, Math.min(1, ratio));
        // Clamped ratios map to tenths, rounded. For example, 0.75 * 10 = 7.5 rounds to 8 '#'
        // characters.
        int filled = (int) Math.round(ratio * 10);
        StringBuilder sb = new StringBuilder(12);
        sb.append('[');
        for (int i = 0; i < 10; i++) sb.append(i < filled ? '#' : '.');
        sb.append(']');
        return sb.toString();
    }
}

/*
 * Collects garbage-collector pause times from JVM management notifications into per-collector
 * PauseStats and turns them into advice text. setEnabled(true) attaches one listener to each
 * notifying collector bean, once; onNotification then records each pause under the collector's
 * name while enabled is true. snapshot and aggregate hand out copies or freshly merged stats, so
 * callers never hold the live PauseStats. recommendation reads the merged totals plus current heap
 * usage. reset empties the map but leaves the listeners attached.
 */
package ru.telvovel.smoothgl.gc;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * Passive GC monitor.
 *
 * <ol>
 *   <li>Listens to {@code GarbageCollectionNotification} events from every
 *       {@link GarbageCollectorMXBean} that is a notification emitter.</li>
 *   <li>Records pause durations per collector in a ring buffer, with
 *       count/sum/max and p50/p99 percentiles.</li>
 *   <li>Logs a one-line warning when a pause ≥ {@value STUTTER_MS} ms hits.</li>
 *   <li>On {@code /smoothgl gc} builds heap-size and GC-flag recommendations
 *       from the recorded pauses and current heap usage.</li>
 * </ol>
 *
 * <p>It does not change GC settings at runtime; it only suggests JVM flags.</p>
 */
public final class GcTuner {

    /**
     * Eager singleton; the private constructor means get() is the only way to reach the shared
     * state.
     */
    private static final GcTuner INSTANCE = new GcTuner();
    public static GcTuner get() { return INSTANCE; }

    /** STW pause threshold above which we log a stutter warning. */
    private static final long STUTTER_MS = 16;

    /**
     * count, sumMs, maxMs and stutterCount cover every recorded pause, but buf keeps only the last
     * CAP, so percentiles describe recent pauses only.
     */
    public static final class PauseStats {
        private static final int CAP = 1024;
        private final long[] buf = new long[CAP];
        private int head = 0;
        public long count = 0;
        public long sumMs = 0;
        public long maxMs = 0;
        public long stutterCount = 0;

        synchronized void record(long ms) {
            // head always points at the slot for the next write; the 1025th record overwrites slot
            // 0, the oldest sample.
            buf[head] = ms; head = (head + 1) % CAP;
            count++; sumMs += ms;
            if (ms > maxMs) maxMs = ms;
            if (ms >= STUTTER_MS) stutterCount++;
        }
        /** Merges the samples and totals of {@code other} into this. */
        synchronized void merge(PauseStats other) {
            // Only the last ≤ CAP samples of other are kept in its ring buffer.
            int copyN = (int) Math.min(other.count, CAP);
            for (int i = 0; i < copyN; i++) {
                // Reads other's newest copyN samples oldest first; adding CAP keeps the index
                // non-negative, e.g. other.head=3, copyN=5 reads slots 1022, 1023, 0, 1, 2.
                buf[head] = other.buf[(other.head - copyN + i + CAP) % CAP];
                head = (head + 1) % CAP;
            }
            count += other.count; sumMs += other.sumMs; stutterCount += other.stutterCount;
            if (other.maxMs > maxMs) maxMs = other.maxMs;
        }

        /**
         * The copy owns its own buffer, so later records to this instance do not change it.
         */
        synchronized PauseStats copy() {
            PauseStats c = new PauseStats();
            System.arraycopy(buf, 0, c.buf, 0, CAP);
            c.head = head; c.count = count; c.sumMs = sumMs; c.maxMs = maxMs; c.stutterCount = stutterCount;
            return c;
        }

        public synchronized double avgMs() { return count == 0 ? 0 : (double) sumMs / count; }
        public synchronized long pMs(double pct) {
            if (count == 0) return 0;
            // Before wrapping, slots 0..count-1 hold every sample; after wrapping, the whole
            // buffer is used.
            int n = (int) Math.min(count, CAP);
            long[] sorted = Arrays.copyOf(buf, n);
            Arrays.sort(sorted);
            // Nearest-rank index with clamping, e.g. n=100 and pct=0.99 gives round(98.01)=98, the
            // second largest sample.
            int idx = Math.min(n - 1, Math.max(0, (int) Math.round(pct * (n - 1))));
            return sorted[idx];
        }
        public long p50Ms()        { return pMs(0.50); }
        public long p99Ms()        { return pMs(0.99); }
    }

    /**
     * computeIfAbsent on this ConcurrentHashMap creates each collector's entry once even when
     * notifications race.
     */
    private final Map<String, PauseStats> stats = new ConcurrentHashMap<>();
    private final List<NotificationEmitter> registered = new ArrayList<>();
    private volatile boolean installed = false;
    private volatile boolean enabled = false;

    private GcTuner() {}

    public void setEnabled(boolean v) {
        // install runs before enabled is set; turning it off later leaves listeners attached, and
        // onNotification just returns early.
        if (v && !installed) install();
        enabled = v;
    }
    public boolean isEnabled() { return enabled; }

    private synchronized void install() {
        if (installed) return;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Beans that cannot emit notifications are skipped and not counted in registered.
            if (!(bean instanceof NotificationEmitter emitter)) continue;
            try {
                emitter.addNotificationListener(this::onNotification, null, null);
                registered.add(emitter);
            } catch (Throwable t) {
                SmoothGL.LOGGER.warn("[GcTuner] failed to attach to {}: {}", bean.getName(), t.toString());
            }
        }
        // Set even if every attach failed, so install is never retried.
        installed = true;
        SmoothGL.LOGGER.info("[GcTuner] installed on {} collector(s)", registered.size());
    }

    private void onNotification(Notification notification, Object handback) {
        if (!enabled) return;
        if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())) return;
        // Any failure while decoding or recording one notification is swallowed, so the listener
        // keeps handling later ones.
        try {
            GarbageCollectionNotificationInfo info =
                GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
            String name = info.getGcName();
            // Beans named "... Cycles" (ZGC, Shenandoah) time whole concurrent cycles; their pauses
            // come from the matching "... Pauses" bean, so the cycles are not recorded.
            if (name.endsWith("Cycles")) return;
            long pauseMs = info.getGcInfo().getDuration();
            stats.computeIfAbsent(name, k -> new PauseStats()).record(pauseMs);
            if (pauseMs >= STUTTER_MS) {
                SmoothGL.LOGGER.warn("[GcTuner] {} paused {}ms — cause: {}",
                    name, pauseMs, info.getGcCause());
            }
        } catch (Throwable ignored) {}
    }

    public Map<String, PauseStats> snapshot() {
        Map<String, PauseStats> out = new HashMap<>();
        for (Map.Entry<String, PauseStats> e : stats.entrySet()) out.put(e.getKey(), e.getValue().copy());
        return out;
    }

    /** Aggregates across all collectors. Never returns null. */
    public PauseStats aggregate() {
        PauseStats agg = new PauseStats();
        // Totals add up exactly, but with more than CAP merged samples the buffer keeps only the
        // last CAP, so collectors merged first can drop out of the percentiles.
        for (PauseStats s : stats.values()) agg.merge(s);
        return agg;
    }

    /** Returns a list of human-readable recommendations. */
    public List<String> recommendation() {
        List<String> out = new ArrayList<>();
        PauseStats agg = aggregate();
        if (agg.count == 0) {
            out.add("Not enough data yet — play for a minute then try /smoothgl gc again.");
            return out;
        }

        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = mem.getHeapMemoryUsage();
        // MemoryUsage reports -1 when the max is undefined; integer division then gives 0 MiB,
        // which triggers the heap-size advice, while heapUsedPct is guarded to 0.
        long heapMaxMib = heap.getMax() / (1024 * 1024);
        long heapUsedPct = heap.getMax() > 0 ? (heap.getUsed() * 100L / heap.getMax()) : 0;

        // Each rule is checked independently, so several suggestions can be returned together.
        if (heapMaxMib < 4096) {
            out.add(String.format("Heap is only %d MiB — Minecraft 1.21+ wants at least 4 GiB. Add -Xmx4G to launcher.", heapMaxMib));
        }
        if (heapUsedPct > 85) {
            out.add(String.format("Heap is %d%% full — bump -Xmx by ~25%% or expect heavy fulls.", heapUsedPct));
        }
        if (agg.p99Ms() >= 50) {
            out.add(String.format("p99 GC pause = %d ms (target ≤ 20 ms). Try -XX:MaxGCPauseMillis=20.", agg.p99Ms()));
        }
        if (agg.maxMs >= 200) {
            out.add(String.format("Worst pause = %d ms (visible freeze). Add -XX:+UseG1GC -XX:G1HeapRegionSize=8m.", agg.maxMs));
        }
        // Full collections are judged by collector names, not by the recorded GC cause.
        if (anyFullGcSeen()) {
            out.add("Full GC observed — try -XX:+ExplicitGCInvokesConcurrent and confirm -Xms == -Xmx.");
        }
        // The healthy line appears only when no rule fired.
        if (out.isEmpty()) {
            out.add("Looks healthy. p99 = " + agg.p99Ms() + " ms, max = " + agg.maxMs + " ms.");
        }
        return out;
    }

    private boolean anyFullGcSeen() {
        for (String name : stats.keySet()) {
            String n = name.toLowerCase();
            // Lowercasing matches names such as "MarkSweepCompact" or "G1 Old Generation"; only
            // collectors that recorded a pause since the last reset are checked.
            if (n.contains("full") || n.contains("marksweep") || n.contains("old generation")) return true;
        }
        return false;
    }

    /**
     * Listeners and the enabled flag are untouched; entries reappear on the next recorded pause.
     */
    public void reset() { stats.clear(); }
}

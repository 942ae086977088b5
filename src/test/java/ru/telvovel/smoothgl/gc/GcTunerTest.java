/*
 * Checks GcTuner: PauseStats keeps the newest pauses in a ring while its totals count every pause,
 * merging sums both sides, and recommendations follow the pause thresholds. A last test checks
 * that a notification from a ZGC cycle bean is not recorded as a pause. Reflection reaches the
 * private stats map and onNotification. The tuner is a shared singleton, so the tests save its
 * enabled flag and reset it in finally.
 */
package ru.telvovel.smoothgl.gc;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

import org.junit.jupiter.api.Test;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

class GcTunerTest {

    /**
     * Records the given pauses in milliseconds, in order.
     */
    private static GcTuner.PauseStats pauses(long... ms) {
        GcTuner.PauseStats stats = new GcTuner.PauseStats();
        for (long m : ms) stats.record(m);
        return stats;
    }

    @Test
    void ringKeepsNewestPausesWhileTotalsCountAll() {
        GcTuner.PauseStats stats = new GcTuner.PauseStats();
        // 1030 pauses of 1 to 1030 ms; the ring holds the newest 1024.
        for (int ms = 1; ms <= 1030; ms++) stats.record(ms);
        assertEquals(1030, stats.count);
        assertEquals(1030, stats.maxMs);
        // Pauses of 16 ms and above count as stutters: 1030 - 15 = 1015.
        assertEquals(1030 - 15, stats.stutterCount);
        assertEquals(7, stats.pMs(0.0), "the oldest six were overwritten");
        // Sorted ring values run from 7 to 1030, so index 512 holds 7 + 512 = 519.
        assertEquals(7 + 512, stats.p50Ms());

        GcTuner.PauseStats merged = pauses(5, 30);
        // Merged pauses 5, 30, 100 and 1: count 4, sum 136, max 100, stutters 30 and 100.
        merged.merge(pauses(100, 1));
        assertEquals(4, merged.count);
        assertEquals(136, merged.sumMs);
        assertEquals(100, merged.maxMs);
        assertEquals(2, merged.stutterCount);
        // Sorted 1, 5, 30, 100, the median takes the upper middle value, 30.
        assertEquals(30, merged.p50Ms());
    }

    @SuppressWarnings("unchecked")
    private static List<String> recommend(String collector, GcTuner.PauseStats stats) throws Exception {
        // reset empties the map, then a single collector's stats are put in through reflection
        // before asking for the recommendation.
        GcTuner tuner = GcTuner.get();
        Field field = GcTuner.class.getDeclaredField("stats");
        field.setAccessible(true);
        tuner.reset();
        if (stats != null) ((Map<String, GcTuner.PauseStats>) field.get(tuner)).put(collector, stats);
        return tuner.recommendation();
    }

    @Test
    void recommendationThresholds() throws Exception {
        GcTuner tuner = GcTuner.get();
        boolean was = tuner.isEnabled();
        // Off, so the JVM's own collections cannot add to the pauses under test.
        tuner.setEnabled(false);
        try {
            assertTrue(recommend(null, null).get(0).startsWith("Not enough data yet"));
            // 99 pauses of 49 ms and one of 199 ms: p99 49 and max 199 give the single healthy
            // line.
            long[] healthy = new long[100];
            java.util.Arrays.fill(healthy, 49);
            healthy[0] = 199;
            assertEquals(List.of("Looks healthy. p99 = 49 ms, max = 199 ms."), recommend("G1 Young Generation", pauses(healthy)));
            // With 50, 50 and 200, both p99 and the worst pause are 200 ms, so both warning lines
            // appear and nothing else.
            List<String> bad = recommend("G1 Young Generation", pauses(50, 50, 200));
            assertTrue(bad.get(0).startsWith("p99 GC pause = 200 ms"), bad.toString());
            assertTrue(bad.get(1).startsWith("Worst pause = 200 ms"), bad.toString());
            assertEquals(2, bad.size());
            // Even a single 5 ms pause on the old-generation bean puts the Full GC warning first.
            assertTrue(recommend("G1 Old Generation", pauses(5)).get(0).startsWith("Full GC observed"));
        } finally {
            tuner.reset();
            tuner.setEnabled(was);
        }
    }

    @Test
    void concurrentCycleBeansAreNotRecordedAsPauses() throws Exception {
        GcTuner tuner = GcTuner.get();
        boolean was = tuner.isEnabled();
        tuner.setEnabled(true);
        try {
            // A real collection's info, awaited so its own notification cannot land in another test.
            tuner.reset();
            System.gc();
            // Waits up to 500 * 10 ms = 5 s for this collection to be recorded.
            for (int i = 0; i < 500 && tuner.aggregate().count == 0; i++) Thread.sleep(10);
            GcInfo last = null;
            // Keeps the last non-null GcInfo from any collector, reused as the payload below.
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                GcInfo info = ((com.sun.management.GarbageCollectorMXBean) bean).getLastGcInfo();
                if (info != null) last = info;
            }
            Method handler = GcTuner.class.getDeclaredMethod("onNotification", Notification.class, Object.class);
            handler.setAccessible(true);
            // The same payload is sent under two bean names, so only the name decides what is
            // kept.
            for (String bean : new String[] {"ZGC Cycles", "ZGC Pauses"}) {
                Notification n = new Notification(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION, bean, 1);
                n.setUserData(new GarbageCollectionNotificationInfo(bean, "end of GC", "Proactive", last).toCompositeData(null));
                handler.invoke(tuner, n, null);
            }
            Map<String, GcTuner.PauseStats> pauses = tuner.snapshot();
            assertTrue(pauses.containsKey("ZGC Pauses"));
            // Only the pause bean may appear in the snapshot; the cycle bean must be left out.
            assertFalse(pauses.containsKey("ZGC Cycles"));
        } finally {
            tuner.reset();
            tuner.setEnabled(was);
        }
    }
}

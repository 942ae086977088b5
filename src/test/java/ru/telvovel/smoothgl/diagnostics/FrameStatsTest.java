/*
 * Checks FrameStats, built from frame times in nanoseconds: percentiles, 1% and 0.1% lows, and
 * stability verdicts. The last test checks that FrameTracker.snapshotLastSeconds returns the
 * newest frames up to and including the one that crosses the time limit.
 */
package ru.telvovel.smoothgl.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FrameStatsTest {

    /**
     * Milliseconds become nanoseconds by multiplying by 1,000,000 and truncating to long, so 16
     * becomes 16,000,000.
     */
    private static FrameStats ms(double... frameMs) {
        return new FrameStats(Arrays.stream(frameMs).mapToLong(m -> (long) (m * 1_000_000)).toArray());
    }

    @Test
    void percentilesAndLows() {
        double[] frames = new double[100];
        // Frames of 100 down to 1 ms are stored in reverse order, so the statistics have to sort
        // before picking values.
        for (int i = 0; i < 100; i++) frames[99 - i] = i + 1;
        FrameStats s = ms(frames);
        assertEquals(100, s.frames);
        assertEquals(1.0, s.minMs);
        // Sorted, 100 samples put 51 ms at index 50.
        assertEquals(51.0, s.medianMs, "upper of the two middle samples");
        assertEquals(100.0, s.p99Ms);
        assertEquals(50.5, s.avgMs, 1e-9);
        // The slowest frame is 100 ms, so 1000 / 100 = 10 FPS.
        assertEquals(10.0, s.onePercentLowFps, 1e-9, "below 200 frames the slowest frame alone");

        double[] many = new double[250];
        Arrays.fill(many, 10);
        // Of 250 frames, the 1% low is expected from the two worst frames, (40 + 60) / 2 = 50 ms,
        // giving 20 FPS, and the 0.1% low from the single worst frame, 60 ms.
        many[3] = 40;
        many[7] = 60;
        FrameStats lows = ms(many);
        assertEquals(20.0, lows.onePercentLowFps, 1e-9);
        assertEquals(1000.0 / 60, lows.pointOnePercentLowFps, 1e-9);
    }

    @Test
    void verdictBandsFollowOnePercentLowOverAverage() {
        // Below 200 frames the ratio is average frame time over the slowest.
        assertTrue(ms(8, 10).stabilityVerdict().startsWith("[EXCELLENT"));
        // Average over slowest: (8, 10) 9/10 = 0.9, (5, 10) 7.5/10 = 0.75, (2, 10) 6/10 = 0.6,
        // four 2.5 and a 10 give 4/10 = 0.4, nine 1 and a 10 give 1.9/10 = 0.19.
        assertTrue(ms(5, 10).stabilityVerdict().startsWith("[GOOD"));
        assertTrue(ms(2, 10).stabilityVerdict().startsWith("[MEDIOCRE"));
        assertTrue(ms(2.5, 2.5, 2.5, 2.5, 10).stabilityVerdict().startsWith("[POOR"));
        assertTrue(ms(1, 1, 1, 1, 1, 1, 1, 1, 1, 10).stabilityVerdict().startsWith("[TERRIBLE"));
        // A single sample yields frames == 0, and the verdict falls to TERRIBLE.
        FrameStats empty = ms(16);
        assertEquals(0, empty.frames);
        assertTrue(empty.stabilityVerdict().startsWith("[TERRIBLE"));
        assertTrue(ms(16, 16).detailedReport("x")[3].endsWith("[##########]"));
    }

    @Test
    void lastSecondsWindowIncludesTheCrossingFrame() throws Exception {
        FrameTracker tracker = FrameTracker.get();
        boolean was = FrameTracker.isEnabled();
        // Turning the tracker off and on again is how this test starts it afresh.
        FrameTracker.setEnabled(false);
        FrameTracker.setEnabled(true);
        try {
            // Twelve frames recorded about 5 ms apart, roughly 60 ms in all.
            for (int i = 0; i < 12; i++) {
                tracker.recordFrame();
                Thread.sleep(5);
            }
            long budget = 30_000_000L;
            // The limit is passed in seconds: 30,000,000 ns / 1e9 = 0.03 s.
            long[] window = tracker.snapshotLastSeconds(budget / 1e9);
            long sum = Arrays.stream(window).sum();
            // The window must reach 30 ms and fall below it without its oldest frame, so exactly
            // one frame crosses the limit.
            assertTrue(sum >= budget && sum - window[0] < budget, Arrays.toString(window));
            long[] all = tracker.snapshot();
            // The window must equal the tail of the full snapshot, in the same order.
            assertArrayEquals(Arrays.copyOfRange(all, all.length - window.length, all.length), window, "newest frames, oldest first");
        } finally {
            FrameTracker.setEnabled(was);
        }
    }
}

/*
 * The test checks that FramePacer keeps the number of pending fences bounded by the max frames in
 * flight. It also checks that the max is clamped to 1..3 and that disabling the pacer drops
 * pending fences. The second test calls the onFrameStart and onFrameEnd hooks directly rather than
 * drawing frames.
 */
package ru.telvovel.smoothgl.pacing;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ru.telvovel.smoothgl.Game;

class FramePacerTest {

    @Test
    void framesKeepAtMostMaxFencesPendingShownOnHud() throws Exception {
        Game.run("frames 10");
        int pending = FramePacer.pendingFences();
        // With the default max of 2, one or two fences stay pending after ten frames, and the HUD
        // shows that same count.
        assertTrue(pending >= 1 && pending <= 2, "pending " + pending);
        assertTrue(Game.run("screen").contains("FramePacer: " + pending + " pending fences"));
    }

    @Test
    void frameStartWaitsUntilFewerThanMaxArePending() throws Exception {
        Game.start();
        try {
            for (int max : new int[] {1, 3}) {
                FramePacer.setMaxFramesInFlight(max);
                // Five ends queue more fences than the max allows. Start must then wait until
                // fewer than max remain, so for max 1 none are left.
                for (int i = 0; i < 5; i++) FramePacer.onFrameEnd();
                FramePacer.onFrameStart();
                assertTrue(FramePacer.pendingFences() < max, max + ": " + FramePacer.pendingFences());
            }
            // Worked: 0 is clamped up to 1, and 9 is clamped down to 3.
            FramePacer.setMaxFramesInFlight(0);
            assertEquals(1, FramePacer.getMaxFramesInFlight());
            FramePacer.setMaxFramesInFlight(9);
            assertEquals(3, FramePacer.getMaxFramesInFlight());

            FramePacer.onFrameEnd();
            // Disabling drops the pending fence at once, and frames drawn while disabled add none.
            FramePacer.setEnabled(false);
            assertEquals(0, FramePacer.pendingFences());
            Game.run("frames 2");
            assertEquals(0, FramePacer.pendingFences());
        } finally {
            FramePacer.setEnabled(true);
            FramePacer.setMaxFramesInFlight(2);
        }
    }
}

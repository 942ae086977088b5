/*
 * Checks DynamicRenderDistance: sustained low FPS lowers the view distance, and a direct call to
 * its private adjustment shows the dead band around the target and the clamps at both ends. The
 * distance option is read with method_41753 and set with method_41748, and each test sets it back
 * to 12.
 */
package ru.telvovel.smoothgl.dynamic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.minecraft.class_7172;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.config.SmoothConfig;

class DynamicRenderDistanceTest {

    private static class_7172<Integer> viewDistance() throws Exception {
        return Game.start().field_1690.method_42503();
    }

    @Test
    void lowFpsLowersViewDistanceAfterTheInterval() throws Exception {
        Game.run("/smoothgl set enableDynamicRenderDistance true");
        try {
            // 20 FPS, under the 60 +- 5 target, for a little more than the 5 s interval.
            Game.run("frames 110 50");
            // 12 drops to 10, one step of 2 chunks.
            assertEquals(10, viewDistance().method_41753());
            // The network report shows the new distance.
            assertTrue(Game.run("/smoothgl network").contains("Render distance: 10 chunks"));
        } finally {
            Game.run("/smoothgl set enableDynamicRenderDistance false");
            viewDistance().method_41748(12);
        }
    }

    /** Runs one adjustment with every recorded frame at 20 FPS. */
    private static int adjust(int distance, double target) throws Exception {
        // The private fpsHistory is filled with 20 so the average is exactly 20 FPS whatever
        // earlier frames recorded, and a fresh config changes only the target.
        Field history = DynamicRenderDistance.class.getDeclaredField("fpsHistory");
        history.setAccessible(true);
        Arrays.fill((float[]) history.get(null), 20f);
        viewDistance().method_41748(distance);
        SmoothConfig cfg = new SmoothConfig();
        cfg.dynamicRenderTargetFps = target;
        Method adjust = DynamicRenderDistance.class.getDeclaredMethod("adjustRenderDistance", SmoothConfig.class);
        adjust.setAccessible(true);
        adjust.invoke(null, cfg);
        return viewDistance().method_41753();
    }

    @Test
    void deadBandAndClamps() throws Exception {
        try {
            // Average 20: targets 25 and 15 are 5 away and change nothing, 25.5 is over by 5.5 and
            // lowers by 2, 14.5 is under by 5.5 and raises by 2.
            assertEquals(12, adjust(12, 25));
            assertEquals(12, adjust(12, 15));
            assertEquals(10, adjust(12, 25.5));
            assertEquals(14, adjust(12, 14.5));
            // 3 - 2 = 1 is raised to the floor of 2, and 31 + 2 = 33 is capped at 32.
            assertEquals(2, adjust(3, 60));
            assertEquals(32, adjust(31, 5));
        } finally {
            viewDistance().method_41748(12);
        }
    }
}

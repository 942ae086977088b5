/*
 * The test checks the HUD overlay through the last drawn frame's recorded texts and fills, and
 * through the text dump. It verifies the title's top-right place, the FPS line, the ON/off switch
 * list, and F7 hiding and showing the whole HUD. It also checks that the HashSkipCache stats line
 * appears only while that cache is on.
 */
package ru.telvovel.smoothgl.hud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_332;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.cache.HashSkipCache;

class StatusHudTest {

    @Test
    void hudDrawsTopRightEveryFrameAndF7TogglesIt() throws Exception {
        Game.run("frames 3");
        // lastFrame keeps what the last frame drew, so texts.get(0) is the first text drawn in it.
        class_332 frame = class_310.method_1551().lastFrame;
        class_332.DrawnText title = frame.texts.get(0);
        assertEquals("SmoothGL v0.3.0-alpha", title.text());
        // With a window 854 wide, the title's x must be past 427 and its y under 20. The first
        // fill must end at x 850, which leaves 4 px to the right edge.
        assertTrue(title.x() > 854 / 2 && title.y() < 20, title.toString());
        assertEquals(854 - 4, frame.fills.get(0).x2());
        String screen = Game.run("screen");
        assertTrue(screen.matches("(?s).*FPS +\\d+ +\\(\\d+\\.\\d\\d ms\\).*"), screen);
        assertTrue(screen.contains("  [ON ] FramePacer") && screen.contains("  [off] L3Cache"), screen);

        Game.run("key F7");
        Game.run("frames 1");
        // While the HUD is hidden, the dump is empty.
        assertEquals("", Game.run("screen"));
        Game.run("key F7");
        Game.run("frames 1");
        assertTrue(Game.run("screen").contains("SmoothGL v0.3.0-alpha"));
    }

    @Test
    void hashCacheSwitchShowsItsHudLine() throws Exception {
        try {
            Game.run("/smoothgl set enableHashCache true");
            assertTrue(HashSkipCache.isEnabled());
            Game.run("frames 1");
            String screen = Game.run("screen");
            assertTrue(screen.contains("HashSkipCache: 0 entries, 0.0% hit rate") && screen.contains("[ON ] HashSkipCache"), screen);
        } finally {
            Game.run("/smoothgl set enableHashCache false");
        }
        // One more frame is drawn after switching the cache off, so the dump reflects the current
        // switches.
        Game.run("frames 1");
        assertFalse(Game.run("screen").contains("HashSkipCache: "));
    }
}

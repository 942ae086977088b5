/*
 * The test drives the render settings screen through the Game harness using text commands. F8
 * opens the screen, and clicks at fixed pixel positions flip toggles or set sliders. The harness's
 * "screen" text dump is then checked for labels and values. The first test resets its changes in a
 * finally block, while the second turns its toggle back off at the end.
 */
package ru.telvovel.smoothgl.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.cache.HashSkipCache;
import ru.telvovel.smoothgl.pacing.FramePacer;

class RenderSettingsGUITest {

    /** Widgets start at x 327 (window 854 wide), y 50, 30 apart; sliders after a 10 px gap. */
    @Test
    void f8OpensScreenWhoseTogglesSlidersAndSaveWork() throws Exception {
        // The test asserts that the client's field_1755 holds a RenderSettingsGUI after F8 and is
        // null once the screen closes.
        class_310 client = Game.start();
        try {
            Game.run("key F8");
            assertInstanceOf(RenderSettingsGUI.class, client.field_1755);
            // One frame is drawn before the dump is read, so the dump shows the newly opened
            // screen.
            Game.run("frames 1");
            String screen = Game.run("screen");
            for (String label : new String[] {"SmoothGL Render Settings", "FPS: ", "L3 Cache: OFF", "Hash Cache: OFF", "Frame Pacer: ON", "Packet Pump: ON",
                    "Input Pipeline: ON", "Dynamic Render Dist: OFF", "Entity Tick Opt: OFF", "FSR Upscaling: OFF",
                    "L3 Cache Size: ", "Frame Pacer Frames: ", "FSR Quality: ", "FSR Scale: ", "Save & Close", "Close"}) {
                assertTrue(screen.contains(label), label + " missing in\n" + screen);
            }

            // From the javadoc, toggle rows sit at y 50, 80, 110 and so on, so y 90 falls in the
            // second row at 80, which is Hash Cache. Eight toggles end at 290, and the 10 px gap
            // puts the sliders at 300 and 330. That makes 523 340 hit Frame Pacer Frames, and the
            // value set there is 3.
            Game.run("click 427 90");
            assertTrue(HashSkipCache.isEnabled());
            Game.run("click 523 340");
            assertEquals(3, FramePacer.getMaxFramesInFlight());
            Game.run("frames 1");
            screen = Game.run("screen");
            assertTrue(screen.contains("Hash Cache: ON") && screen.contains("Frame Pacer Frames: 3"), screen);

            // Scrolling down 5 notches moves everything up 50 px; Save & Close goes from 440 to 390.
            Game.run("scroll -5");
            Game.run("frames 1");
            assertTrue(Game.run("screen").contains(" 398  Save & Close"));
            // After the scroll, y 400 lies inside the Save & Close row that now starts at 390.
            Game.run("click 427 400");
            assertNull(client.field_1755);
            // Save & Close writes Game.CONFIG, which is read back here as JSON text.
            String saved = Files.readString(Game.CONFIG);
            assertTrue(saved.contains("\"enableHashCache\": true") && saved.contains("\"maxFramesInFlight\": 3"), saved);
        } finally {
            // These resets run even when an assertion fails, so the other tests start with the
            // hash cache off and two frames in flight.
            Game.run("/smoothgl set enableHashCache false");
            Game.run("/smoothgl set maxFramesInFlight 2");
        }
    }

    @Test
    void closeAndLeftAltLeaveWithoutSaving() throws Exception {
        class_310 client = Game.start();
        String before = Files.readString(Game.CONFIG);
        Game.run("key F8");
        Game.run("click 427 60");
        Game.run("key LALT");
        assertNull(client.field_1755);
        Game.run("key F8");
        assertTrue(Game.run("frames 1").isEmpty());
        assertTrue(Game.run("screen").contains("L3 Cache: ON"));
        Game.run("click 427 480");
        assertNull(client.field_1755);
        assertEquals(before, Files.readString(Game.CONFIG));
        // L3 Cache was switched on only in memory, as the unchanged file shows, and this turns it
        // back off.
        Game.run("/smoothgl set enableL3Cache false");
    }
}

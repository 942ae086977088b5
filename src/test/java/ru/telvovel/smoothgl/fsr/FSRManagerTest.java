/*
 * Checks FSR upscaling on a real GL context: probe listeners record the bound framebuffer and
 * viewport at START and read the window's centre pixel at END. The assertions require the scene to
 * go to a smaller framebuffer and come out on the window, through the CAS shader and through the
 * blit fallback. A further test checks clamping of the quality mode and the render scale.
 */
package ru.telvovel.smoothgl.fsr;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import ru.telvovel.smoothgl.Game;

class FSRManagerTest {
    /**
     * The listeners stay registered for the rest of the run with no unregister call here, so this
     * flag is what turns them into no-ops.
     */
    private static boolean probing;
    private static int boundAtStart;
    private static int[] viewportAtStart = new int[4];
    /**
     * Holds the RGBA bytes of the one pixel read back.
     */
    private static final ByteBuffer centre = BufferUtils.createByteBuffer(4);

    /**
     * Registered after the mod's own handlers: at START the scene target is bound (the window is
     * cleared black behind it), at END the window's centre pixel is read after the upscale.
     */
    private static void probeFrames() throws Exception {
        Game.start();
        WorldRenderEvents.START.register(context -> {
            if (!probing) return;
            // The binding is saved, the window cleared black, and the binding restored, so the
            // scene's own target is untouched and a sky-blue centre can only come from the
            // upscale.
            boundAtStart = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportAtStart);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, boundAtStart);
        });
        WorldRenderEvents.END.register(context -> {
            // 427, 240 is the centre of the 854x480 window.
            if (probing) GL11.glReadPixels(427, 240, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, centre);
        });
    }

    /** The stand-in client clears its scene to sky blue (115, 153, 230). */
    private static void assertSkyUpscaledToWindow() {
        assertNotEquals(0, boundAtStart, "scene drawn into the low-resolution framebuffer");
        // 854 * 0.67 = 572.18 and 480 * 0.67 = 321.6, truncated to 572 and 321.
        assertArrayEquals(new int[] {0, 0, 572, 321}, viewportAtStart);
        // Each channel may differ by up to 2 to allow for filtering and rounding.
        assertEquals(115, centre.get(0) & 0xFF, 2);
        assertEquals(153, centre.get(1) & 0xFF, 2);
        assertEquals(230, centre.get(2) & 0xFF, 2);
        // After the frame the window framebuffer, 0, must be bound again.
        assertEquals(0, GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
    }

    @Test
    void enableRendersLowResolutionAndUpscalesToWindowByShaderOrBlit() throws Exception {
        probeFrames();
        probing = true;
        try {
            Game.run("/smoothgl set enableFSR true");
            Game.run("frames 2");
            assertSkyUpscaledToWindow();
            // Quality mode 2 corresponds to a scale of 0.67 in the stats line.
            assertTrue(Game.run("/smoothgl info").contains("FSR: mode=2 scale=0.67 render=572x321 display=854x480 CAS=enabled"));

            // Without the CAS program the upscale falls back to a linear blit.
            java.lang.reflect.Field program = FSRManager.class.getDeclaredField("upscaleProgram");
            program.setAccessible(true);
            // Deleting the program and setting the field to -1 leaves the manager without its
            // shader, so the next frame takes the blit path.
            GL30.glDeleteProgram((int) program.get(null));
            program.set(null, -1);
            // clear resets position and limit so the next read writes from index 0.
            centre.clear();
            Game.run("frames 1");
            assertSkyUpscaledToWindow();
        } finally {
            probing = false;
            Game.run("/smoothgl set enableFSR false");
        }
        // One frame after disabling is enough for the stats to report FSR as disabled.
        Game.run("frames 1");
        assertEquals("FSR: disabled", FSRManager.getStats());
    }

    @Test
    void qualityModeAndScaleAreClamped() {
        try {
            // Mode 9 is clamped to 3 (scale 0.77) and -1 to 0 (scale 0.5); render scale is held
            // between 0.25 and 1.
            FSRManager.setQualityMode(9);
            assertEquals(3, FSRManager.getQualityMode());
            assertEquals(0.77f, FSRManager.getRenderScale());
            FSRManager.setQualityMode(-1);
            assertEquals(0, FSRManager.getQualityMode());
            assertEquals(0.5f, FSRManager.getRenderScale());
            FSRManager.setRenderScale(2f);
            assertEquals(1f, FSRManager.getRenderScale());
            FSRManager.setRenderScale(0.1f);
            assertEquals(0.25f, FSRManager.getRenderScale());
        } finally {
            // Restores mode 2, the mode checked above.
            FSRManager.setQualityMode(2);
        }
    }
}

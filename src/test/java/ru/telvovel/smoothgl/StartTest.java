/*
 * Checks what a single Game.start() leaves behind: the config JSON written at start, module
 * switches that match the loaded config, the GPU name read once GL is up, and the JIT warmup log
 * line. Each test calls Game.start() first, then reads static module state and the Game log.
 */
package ru.telvovel.smoothgl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import com.google.gson.Gson;

import ru.telvovel.smoothgl.config.SmoothConfig;
import ru.telvovel.smoothgl.gc.GcTuner;
import ru.telvovel.smoothgl.hardware.GpuDetector;
import ru.telvovel.smoothgl.net.PacketPump;
import ru.telvovel.smoothgl.pacing.FramePacer;

class StartTest {

    @Test
    void startWritesDefaultConfigAndSetsModulesFromIt() throws Exception {
        // The raw JSON captured at start is parsed back with Gson, so the assertions check the
        // text that was written rather than the object in memory.
        Game.start();
        assertNotNull(Game.configAtStart, "config/smoothgl.json written at start");
        SmoothConfig written = new Gson().fromJson(Game.configAtStart, SmoothConfig.class);
        assertEquals(64.0, written.entityCullDistance);
        assertEquals(2, written.maxFramesInFlight);
        assertTrue(written.enableFramePacer && written.enableGcWatcher && written.enablePacketPump);

        // Each module switch is compared with the live config value rather than with a literal
        // true, so the check holds whatever that config says.
        SmoothConfig live = SmoothGLClient.config();
        assertEquals(live.enableFramePacer, FramePacer.isEnabled());
        assertEquals(live.enablePacketPump, PacketPump.isEnabled());
        assertEquals(live.enableGcWatcher, GcTuner.get().isEnabled());
    }

    @Test
    void gpuIsDetectedOnceGlIsUpAndLogged() throws Exception {
        Game.start();
        // The renderer string comes straight from GL, so equality shows the detector queried it
        // after the context existed.
        String renderer = GL11.glGetString(GL11.GL_RENDERER);
        assertEquals(renderer, GpuDetector.getGpuName());
        assertNotEquals(GpuDetector.GpuType.UNKNOWN, GpuDetector.getGpuType());
        assertTrue(Game.log().contains("GPU: " + renderer), Game.log());
    }

    @Test
    void jitWarmupPreloadsClassesAndLogs() throws Exception {
        Game.start();
        // Warmup finishes on its own schedule, so the log is polled every 50 ms for up to 20 s
        // before the assertion runs.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!Game.log().contains("[JitWarmupV2] Pre-loaded") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The JOML classes of the list are on the class path; the game's own are not here.
        assertTrue(Game.log().matches("(?s).*\\[JitWarmupV2\\] Pre-loaded 9/\\d+ classes.*JIT-warmed in \\d+ ms.*"), Game.log());
    }
}

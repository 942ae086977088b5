/*
 * The test checks the stutter profiler. No frames are counted while it is off. A frame of at least
 * 150 ms among normal frames is reported by /smoothgl stutters with a median and a cause.
 * StutterClassifier picks a cause from a stack by the class names of its frames, taking them from
 * the first frame onward.
 */
package ru.telvovel.smoothgl.profiler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.gc.GcTuner;
import ru.telvovel.smoothgl.profiler.StutterClassifier.Cause;

class StutterProfilerTest {

    @Test
    void slowFrameIsListedWithItsCause() throws Exception {
        Game.start();
        Game.run("/smoothgl set enableProfiler false");
        assertTrue(Game.run("/smoothgl stutters").contains("Profiler is OFF"));
        // The frame total is read first, so the check is on the change, which must be zero.
        long framesBefore = SmoothGLClient.profiler().totalFrames();
        Game.run("frames 3");
        assertEquals(framesBefore, SmoothGLClient.profiler().totalFrames(), "no frames counted while off");
        // Without recorded GC pauses the cause comes from the render thread's stack.
        GcTuner.get().reset();
        try {
            Game.run("/smoothgl set enableProfiler true");
            // A hundred ordinary frames give the median. The second number of the next command
            // makes that one frame last at least 150 ms, which the duration check below relies on.
            Game.run("frames 100");
            Game.run("frames 1 150");
            Game.run("frames 20");
            String report = Game.run("/smoothgl stutters 1");
            // The last report line must read "[chat]", then the duration, the median in brackets,
            // an arrow, the cause name, a colon and some detail.
            assertTrue(report.matches("(?s).*Worst 1 stutters of last \\d+ frames.*Causes: .*"
                + "\n\\[chat\\]   \\d+\\.\\dms \\(median \\d+\\.\\dms\\) → [A-Z_]+: [^\n]+"), report);
            // The stack was taken in the launcher's frame sleep, under the test runner's classes.
            assertTrue(SmoothGLClient.profiler().snapshotEvents().stream().anyMatch(e -> e.durationMs() >= 150
                && e.durationMs() < 200 && e.cause().cause() == Cause.MOD), report);
        } finally {
            Game.run("/smoothgl set enableProfiler false");
        }
    }

    private static StackTraceElement[] stack(String... classes) {
        StackTraceElement[] stack = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) stack[i] = new StackTraceElement(classes[i], "run", null, 1);
        return stack;
    }

    private static Cause classify(String... classes) {
        return StutterClassifier.classify(stack(classes), 1e9).cause();
    }

    @Test
    void classifierTakesTheFirstSpecificFrameThenModThenRender() {
        assertEquals(Cause.CHUNK_LOAD, classify("net.minecraft.client.render.WorldRenderer", "net.minecraft.client.render.chunk.ChunkBuilder"));
        assertEquals(Cause.NETWORK, classify("io.netty.channel.Channel", "java.nio.file.Files"));
        assertEquals(Cause.IO, classify("java.nio.file.Files", "io.netty.channel.Channel"));
        assertEquals(Cause.MOD, classify("net.minecraft.client.render.WorldRenderer", "com.example.OtherMod"));
        assertEquals(Cause.RENDER, classify("java.lang.Thread", "net.minecraft.client.render.WorldRenderer", "org.lwjgl.opengl.GL11"));
        assertEquals(Cause.UNKNOWN, classify("java.lang.Thread", "ru.telvovel.smoothgl.SmoothGLClient"));
        // A null stack still yields a cause, UNKNOWN, with the detail "no stack captured".
        assertEquals("UNKNOWN: no stack captured", StutterClassifier.classify(null, 1e9).toString());
    }
}

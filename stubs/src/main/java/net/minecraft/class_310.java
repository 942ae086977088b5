// Stand-in for Minecraft (not served here): MinecraftClient, the game client. It holds the window, options, world, player and open
// screen, and renders a frame by firing the host's world, HUD and screen draws.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.lwjgl.opengl.GL11;

public class class_310 {
    private static class_310 instance;

    public final class_309 field_1774 = new class_309();
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;

    private final class_1041 window;
    private final Thread thread = Thread.currentThread();
    /** What the last rendered frame drew; the launcher prints it. */
    public class_332 lastFrame = new class_332();
    private int framesThisSecond;
    private int fps;
    private long secondStartNs = System.nanoTime();

    /** Makes the window with its GL context current on this thread. */
    public class_310() {
        this.window = new class_1041(854, 480);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Frames rendered in the last whole second. */
    public int method_47599() {
        return fps;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** One frame: the world pass between its START and END events, the HUD, the open screen, the swap. */
    public void method_1523(boolean tick) {
        WorldRenderContext world = new WorldRenderContext() {};
        WorldRenderEvents.START.invoker().onStart(world);
        GL11.glClearColor(0.45f, 0.6f, 0.9f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        WorldRenderEvents.END.invoker().onEnd(world);

        class_332 context = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(context, new class_9779() {});
        if (field_1755 != null) field_1755.method_25394(context, 0, 0, 0f);
        lastFrame = context;
        window.method_15998();

        framesThisSecond++;
        long now = System.nanoTime();
        if (now - secondStartNs >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStartNs = now;
        }
        if (tick) method_1574();
    }

    /** One client tick. */
    public void method_1574() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}

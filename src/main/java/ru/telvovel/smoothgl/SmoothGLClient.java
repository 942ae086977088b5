/*
 * Starts the mod on the client. onInitializeClient loads SmoothConfig once and keeps it, with one
 * StutterProfiler and one CullStats, in static fields that mixins and modules read through the
 * accessors. It then copies the config's switches into each module's static setters and registers
 * the command, keybinds, GPU detection at client start, the HUD draw and the world render start
 * and end callbacks. On each frame, onFrameStart feeds the trackers and pumps in a fixed order and
 * binds the FSR framebuffer when FSR is on; onFrameEnd unbinds it, rolls the cull counts and
 * fences the frame.
 */
package ru.telvovel.smoothgl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_310;

import ru.telvovel.smoothgl.benchmark.BenchmarkRunner;
import ru.telvovel.smoothgl.cache.HashSkipCache;
import ru.telvovel.smoothgl.cache.L3Cache;
import ru.telvovel.smoothgl.command.SmoothGLCommand;
import ru.telvovel.smoothgl.config.SmoothConfig;
import ru.telvovel.smoothgl.cull.CullStats;
import ru.telvovel.smoothgl.diagnostics.FrameTracker;
import ru.telvovel.smoothgl.dynamic.DynamicRenderDistance;
import ru.telvovel.smoothgl.fsr.FSRManager;
import ru.telvovel.smoothgl.gc.GcTuner;
import ru.telvovel.smoothgl.hardware.GpuDetector;
import ru.telvovel.smoothgl.hud.StatusHud;
import ru.telvovel.smoothgl.input.InputPipeline;
import ru.telvovel.smoothgl.input.SmoothGLKeybinds;
import ru.telvovel.smoothgl.jit.JitWarmupV2;
import ru.telvovel.smoothgl.net.PacketPump;
import ru.telvovel.smoothgl.pacing.FramePacer;
import ru.telvovel.smoothgl.profiler.StutterProfiler;
import ru.telvovel.smoothgl.tick.EntityTickOptimizer;

/**
 * Client entrypoint: loads the config, pushes it into the live modules and hooks the mod into
 * the client's commands, keys, HUD and frames.
 */
public class SmoothGLClient implements ClientModInitializer {

    /**
     * Null until onInitializeClient runs, which is why the mixins check config() for null before
     * reading it.
     */
    private static SmoothConfig config;
    private static StutterProfiler profiler;
    private static CullStats cullStats;

    /** Framebuffer size last handed to FSRManager; zero until FSR has buffers. */
    private static int fsrWidth = 0;
    private static int fsrHeight = 0;

    public static SmoothConfig config() { return config; }
    public static StutterProfiler profiler() { return profiler; }
    public static CullStats cullStats() { return cullStats; }

    public static boolean isSodiumPresent() {
        return FabricLoader.getInstance().isModLoaded("sodium");
    }

    @Override
    public void onInitializeClient() {
        // A missing file is written out during load, so an unwritable config folder throws
        // UncheckedIOException here and none of the setup below runs.
        config = SmoothConfig.load();
        profiler = new StutterProfiler();
        cullStats = new CullStats();

        L3Cache.setEnabled(config.enableL3Cache);
        L3Cache.setMaxEntries(config.l3CacheMaxEntries);
        L3Cache.setMaxBufferBytes(config.l3CacheMaxBufferBytes);
        // Active skip needs both flags: enableL3ActiveSkip on its own leaves it off.
        L3Cache.setActiveSkipEnabled(config.enableL3Cache && config.enableL3ActiveSkip);
        HashSkipCache.setEnabled(config.enableHashCache);
        // FramePacer clamps this to 1..3, so a config value of 0 becomes 1 and 5 becomes 3.
        FramePacer.setMaxFramesInFlight(config.maxFramesInFlight);
        // The fence queue is still empty here, so disabling makes no GL call before a context
        // exists.
        FramePacer.setEnabled(config.enableFramePacer);
        PacketPump.setEnabled(config.enablePacketPump);
        InputPipeline.setEnabled(config.enableInputPipeline);
        DynamicRenderDistance.setEnabled(config.enableDynamicRenderDistance);
        EntityTickOptimizer.setEnabled(config.enableEntityTickOptimization);
        // Quality mode and scale are set before FSR is enabled; the double scale is narrowed to
        // float, 0.67 by default.
        FSRManager.setQualityMode(config.fsrQualityMode);
        FSRManager.setRenderScale((float) config.fsrRenderScale);
        FSRManager.setEnabled(config.enableFSR);
        GcTuner.get().setEnabled(config.enableGcWatcher);
        JitWarmupV2.scheduleAsync(100);

        SmoothGLCommand.register();
        SmoothGLKeybinds.register();

        // Detection runs once the client has started, after this method has returned.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            GpuDetector.detect();
            SmoothGL.LOGGER.info("[SmoothGL] GPU: {} ({})", GpuDetector.getGpuName(), GpuDetector.getGpuType());
        });
        HudRenderCallback.EVENT.register((context, tickCounter) -> StatusHud.render(context, class_310.method_1551()));
        // START and END bracket each world render, pairing the FSR bind and unbind and the
        // FramePacer wait and fence.
        WorldRenderEvents.START.register(context -> onFrameStart());
        WorldRenderEvents.END.register(context -> onFrameEnd());
    }

    /**
     * FramePacer.onFrameStart can block on a GPU fence for up to its timeout, so every tracker
     * above it takes its frame timestamp before that wait.
     */
    private static void onFrameStart() {
        FrameTracker.get().recordFrame();
        BenchmarkRunner.get().onFrame();
        profiler.onFrame();
        DynamicRenderDistance.onFrame();
        InputPipeline.pump();
        PacketPump.pump();
        L3Cache.onFrameStart();
        FramePacer.onFrameStart();
        // Zeroing the stored size makes the check below treat the next enabled frame as new: with
        // a 1920x1080 window, fsrWidth 0 differs from 1920, so setResolution(1920, 1080) runs.
        if (!FSRManager.isEnabled()) {
            fsrWidth = fsrHeight = 0;
            return;
        }
        class_1041 window = class_310.method_1551().method_22683();
        int width = window.method_4489();
        int height = window.method_4506();
        // Buffers are (re)built when FSR was just enabled or the window changed size.
        if (width != fsrWidth || height != fsrHeight) {
            FSRManager.setResolution(width, height);
            fsrWidth = width;
            fsrHeight = height;
        }
        // Bound on every enabled frame, whether or not the size changed.
        FSRManager.bindFBO();
    }

    private static void onFrameEnd() {
        if (FSRManager.isEnabled()) FSRManager.unbindFBO();
        // Rolls this frame's cull counts into the last-frame values and the totals.
        cullStats.endFrame();
        // The fence covers the commands issued up to the end of world render.
        FramePacer.onFrameEnd();
    }
}

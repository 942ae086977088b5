/*
 * Registers the client-side /smoothgl command tree and implements each subcommand as a private
 * static handler that reports back to the player through msg. register() hooks a callback into
 * Fabric's client command registration event, and that callback builds a Brigadier tree whose
 * branches fill in defaults when optional arguments are left out. Handlers read from the other
 * modules' singletons and static accessors: the frame tracker, stutter profiler, GC tuner, caches,
 * network pumps and the shared SmoothConfig. State changes only through the benchmark start and
 * cancel branches, the gc on/off/reset branches, the FrameTracker switch-on in diagnose and share,
 * and setKey, which edits SmoothConfig, pushes the value into the matching module and saves it.
 */
package ru.telvovel.smoothgl.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.benchmark.BenchmarkRunner;
import ru.telvovel.smoothgl.cache.HashSkipCache;
import ru.telvovel.smoothgl.cache.L3Cache;
import ru.telvovel.smoothgl.config.SmoothConfig;
import ru.telvovel.smoothgl.diagnostics.FrameStats;
import ru.telvovel.smoothgl.diagnostics.FrameTracker;
import ru.telvovel.smoothgl.dynamic.DynamicRenderDistance;
import ru.telvovel.smoothgl.fsr.FSRManager;
import ru.telvovel.smoothgl.gc.GcTuner;
import ru.telvovel.smoothgl.input.InputPipeline;
import ru.telvovel.smoothgl.net.PacketPump;
import ru.telvovel.smoothgl.pacing.FramePacer;
import ru.telvovel.smoothgl.profiler.StutterClassifier;
import ru.telvovel.smoothgl.profiler.StutterProfiler;
import ru.telvovel.smoothgl.tick.EntityTickOptimizer;

/**
 * /smoothgl client-side command for toggling modules and inspecting
 * current state at runtime.
 */
public final class SmoothGLCommand {
    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private SmoothGLCommand() {}

    /**
     * This only queues a callback; the tree is built when Fabric fires
     * ClientCommandRegistrationCallback.EVENT, so this must run before that event fires during
     * client start-up.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Every executes lambda returns 1, Brigadier's success count, even when the handler
            // only printed a refusal or an error. Brigadier checks argument ranges such as 5..600
            // seconds before any lambda runs, so handlers never see values outside them.
            dispatcher.register(
                ClientCommandManager.literal("smoothgl")
                    // /smoothgl benchmark [seconds] [label]
                    .then(ClientCommandManager.literal("benchmark")
                        .executes(ctx -> startBench(ctx.getSource(), 30, "default"))
                        .then(ClientCommandManager.literal("cancel").executes(ctx -> {
                            // cancel is a literal beside the integer seconds argument, so
                            // "/smoothgl benchmark cancel" cannot be read as a duration. It prints
                            // no confirmation of its own.
                            BenchmarkRunner.get().cancel();
                            return 1;
                        }))
                        .then(ClientCommandManager.argument("seconds", IntegerArgumentType.integer(5, 600))
                            .executes(ctx -> startBench(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "seconds"), "default"))
                            .then(ClientCommandManager.argument("label", StringArgumentType.word())
                                .executes(ctx -> startBench(ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "seconds"),
                                    StringArgumentType.getString(ctx, "label"))))))
                    // /smoothgl info
                    .then(ClientCommandManager.literal("info").executes(ctx -> {
                        printInfo(ctx.getSource()); return 1;
                    }))
                    // /smoothgl diagnose [seconds]
                    .then(ClientCommandManager.literal("diagnose")
                        .executes(ctx -> { diagnose(ctx.getSource(), 30.0); return 1; })
                        .then(ClientCommandManager.argument("seconds", IntegerArgumentType.integer(1, 60))
                            .executes(ctx -> {
                                // The integer argument widens to the double parameter of diagnose,
                                // so 15 becomes 15.0 and later prints as "last 15s".
                                diagnose(ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "seconds"));
                                return 1;
                            })))
                    // /smoothgl share — copy diagnose report to clipboard for Discord
                    .then(ClientCommandManager.literal("share").executes(ctx -> {
                        share(ctx.getSource()); return 1;
                    }))
                    // /smoothgl roadmap — plan summary
                    .then(ClientCommandManager.literal("roadmap").executes(ctx -> {
                        roadmap(ctx.getSource()); return 1;
                    }))
                    // /smoothgl stutters [count] — show recent hitch events
                    .then(ClientCommandManager.literal("stutters")
                        .executes(ctx -> { stutterReport(ctx.getSource(), 10); return 1; })
                        .then(ClientCommandManager.argument("count", IntegerArgumentType.integer(1, 64))
                            .executes(ctx -> {
                                stutterReport(ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "count"));
                                return 1;
                            })))
                    // /smoothgl gc [on|off|reset] — control + report on GC monitor
                    .then(ClientCommandManager.literal("gc")
                        .executes(ctx -> { gcReport(ctx.getSource()); return 1; })
                        .then(ClientCommandManager.literal("on").executes(ctx -> {
                            // The GC monitor's enabled state is set directly on GcTuner here,
                            // separately from the enableGcWatcher key that setKey handles.
                            GcTuner.get().setEnabled(true);
                            msg(ctx.getSource(), "[SmoothGL] GC monitor ON"); return 1;
                        }))
                        .then(ClientCommandManager.literal("off").executes(ctx -> {
                            GcTuner.get().setEnabled(false);
                            msg(ctx.getSource(), "[SmoothGL] GC monitor OFF"); return 1;
                        }))
                        .then(ClientCommandManager.literal("reset").executes(ctx -> {
                            GcTuner.get().reset();
                            msg(ctx.getSource(), "[SmoothGL] GC stats cleared"); return 1;
                        })))
                    // /smoothgl network — network, render distance and entity tick stats
                    .then(ClientCommandManager.literal("network").executes(ctx -> {
                        networkReport(ctx.getSource()); return 1;
                    }))
                    // /smoothgl set <key> <value>
                    .then(ClientCommandManager.literal("set")
                        .then(ClientCommandManager.argument("key", StringArgumentType.word())
                            .then(ClientCommandManager.argument("value", StringArgumentType.word())
                                .executes(ctx -> setKey(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "key"),
                                    StringArgumentType.getString(ctx, "value"))))))
                    // Default = help
                    .executes(ctx -> {
                        // Runs when /smoothgl is typed with no subcommand and lists the available
                        // subcommands.
                        msg(ctx.getSource(),
                            "[SmoothGL] benchmark | diagnose | share | info | roadmap | stutters | "
                          + "gc [on/off/reset] | network | set <k> <v>");
                        return 1;
                    })
            );
        });
    }

    /**
     * Bare "/smoothgl benchmark" arrives here as 30 seconds with label "default"; a label needs a
     * seconds value before it.
     */
    private static int startBench(FabricClientCommandSource src, int seconds, String label) {
        // The lambda captures src, so every progress line the runner emits goes to the chat of
        // whoever started the run, through msg.
        BenchmarkRunner.get().start(seconds, label, line -> msg(src, line));
        return 1;
    }

    /**
     * The first call only switches the tracker on and returns, so a report needs a second run
     * after play; nothing is measured on the call that enables it.
     */
    private static void diagnose(FabricClientCommandSource src, double seconds) {
        if (!FrameTracker.isEnabled()) {
            FrameTracker.setEnabled(true);
            msg(src, "[SmoothGL] FrameTracker enabled — play for ~" + ((int) seconds) + "s, then run again.");
            return;
        }
        // The check below rejects fewer than 30 samples. That holds for any window length: a
        // 60-second request with only 12 samples buffered is refused just like a 1-second one.
        long[] samples = FrameTracker.get().snapshotLastSeconds(seconds);
        if (samples.length < 30) {
            msg(src, "[SmoothGL] Need more frames in buffer (have " + samples.length + "). Play for a few seconds.");
            return;
        }
        FrameStats stats = new FrameStats(samples);
        // The label uses %.0f, so 30.0 formats as "last 30s" and any fraction is rounded away.
        for (String line : stats.detailedReport(String.format("last %.0fs", seconds))) {
            msg(src, line);
        }
        msg(src, "[SmoothGL] Use /smoothgl share to copy this report to clipboard.");
    }

    /**
     * /smoothgl share — build a compact Markdown report from the most
     * recent 30-second window and place it on the system clipboard so
     * the user can paste it into Discord. Auto-enables the tracker if
     * not already on, with a hint to play for a bit first.
     */
    private static void share(FabricClientCommandSource src) {
        // Same two-step pattern as diagnose, but the window is fixed at 30 seconds regardless of
        // what diagnose was last run with.
        if (!FrameTracker.isEnabled()) {
            FrameTracker.setEnabled(true);
            msg(src, "[SmoothGL] FrameTracker enabled — play for ~30s, then run /smoothgl share again.");
            return;
        }
        // Identical 30-sample minimum to diagnose, but this message omits the current sample
        // count.
        long[] samples = FrameTracker.get().snapshotLastSeconds(30.0);
        if (samples.length < 30) {
            msg(src, "[SmoothGL] Need more frames in buffer. Play for a few seconds first.");
            return;
        }
        FrameStats stats = new FrameStats(samples);
        SmoothConfig c = SmoothGLClient.config();

        StringBuilder sb = new StringBuilder();
        // The report is wrapped in triple-backtick fences so chat tools that render Markdown show
        // it as a monospace block.
        sb.append("```\n");
        sb.append("SmoothGL diagnose — last 30s\n");
        sb.append(stats.summaryLine()).append('\n');
        sb.append("Verdict: ").append(stats.stabilityVerdict()).append('\n');
        // %n inserts the platform line separator, while the other lines use '\n', so line endings
        // can be mixed on Windows.
        sb.append(String.format("min=%.2f median=%.2f avg=%.2f p99=%.2f max=%.2f ms%n",
            stats.minMs, stats.medianMs, stats.avgMs, stats.p99Ms, stats.maxMs));
        // The module line reflects config flags only, not whether each module is actually running;
        // the Sodium entry comes from SmoothGLClient.isSodiumPresent() instead.
        sb.append("Modules: ");
        sb.append("FramePacer=").append(c.enableFramePacer ? "on" : "off").append(" ");
        sb.append("HashCache=").append(c.enableHashCache ? "on" : "off").append(" ");
        sb.append("PacketPump=").append(c.enablePacketPump ? "on" : "off").append(" ");
        sb.append("Sodium=").append(SmoothGLClient.isSodiumPresent() ? "yes" : "no").append('\n');
        sb.append("```");

        // Catching Throwable around the class_310 chain means any failure there becomes a chat
        // message, and the command still returns normally.
        try {
            class_310.method_1551().field_1774
                .method_1455(sb.toString());
            msg(src, "[SmoothGL] Report copied to clipboard — paste into Discord!");
        } catch (Throwable t) {
            msg(src, "[SmoothGL] Clipboard write failed: " + t.getMessage());
        }
    }

    /**
     * Four exits come first: no profiler, profiler disabled in config, or no captured events each
     * print a hint and stop before any report.
     */
    private static void stutterReport(FabricClientCommandSource src, int max) {
        StutterProfiler profiler = SmoothGLClient.profiler();
        if (profiler == null) { msg(src, "[SmoothGL] Profiler not available."); return; }
        if (!SmoothGLClient.config().enableProfiler) {
            msg(src, "[SmoothGL] Profiler is OFF. Run /smoothgl set enableProfiler true (costs FPS).");
            return;
        }
        // The tally below counts every event in this snapshot, but only the first max are listed,
        // so cause totals can cover more events than are shown.
        List<StutterProfiler.StutterEvent> events = profiler.snapshotEvents();
        if (events.isEmpty()) { msg(src, "[SmoothGL] No stutters captured yet — play for a minute."); return; }
        // The header count is min(max, events.size()): with max 10 and 4 events it prints "Worst
        // 4". Whether the list is really worst-first depends on the order snapshotEvents returns.
        msg(src, String.format("[SmoothGL] Worst %d stutters of last %d frames (total stutters: %d):",
            Math.min(max, events.size()), profiler.totalFrames(), profiler.totalStutters()));
        // Aggregate by cause for a quick top-levels overview
        Map<StutterClassifier.Cause, Integer> tally = new EnumMap<>(
            StutterClassifier.Cause.class);
        // merge starts each cause at 1 and adds 1 on repeats, so three GC events and one other
        // event give GC=3 and the other cause =1.
        for (StutterProfiler.StutterEvent ev : events) tally.merge(ev.cause().cause(), 1, Integer::sum);
        StringBuilder sumLine = new StringBuilder("[SmoothGL] Causes: ");
        // EnumMap iterates in the enum's declaration order, so causes appear in that order, not
        // sorted by count, and causes with no events are left out.
        tally.forEach((k, v) -> sumLine.append(k).append('=').append(v).append(' '));
        msg(src, sumLine.toString());
        int shown = 0;
        for (StutterProfiler.StutterEvent ev : events) {
            // The post-increment compares before counting, so with max 10 events at positions 0..9
            // are printed and the eleventh stops the loop.
            if (shown++ >= max) break;
            msg(src, String.format("  %.1fms (median %.1fms) → %s",
                ev.durationMs(), ev.medianMs(), ev.cause()));
        }
    }

    /**
     * A disabled monitor and an empty snapshot are reported separately, so the user can tell "off"
     * apart from "on but no collections seen yet".
     */
    private static void gcReport(FabricClientCommandSource src) {
        if (!GcTuner.get().isEnabled()) {
            msg(src, "[SmoothGL] GC monitor is OFF. Run /smoothgl gc on (then play 1+ minute).");
            return;
        }
        Map<String, GcTuner.PauseStats> snap =
            GcTuner.get().snapshot();
        if (snap.isEmpty()) {
            msg(src, "[SmoothGL] No GC events observed yet — play for a minute then retry.");
            return;
        }
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates to whole MiB: a maxMemory of 2147483648 bytes gives 2048.
        long heapMaxMib = rt.maxMemory() / (1024L * 1024L);
        // Used heap is totalMemory minus freeMemory, which counts only the heap the JVM has
        // currently reserved, not the maximum it may grow to.
        long heapUseMib = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
        msg(src, String.format("[SmoothGL] GC report — heap %d / %d MiB used", heapUseMib, heapMaxMib));
        // One line per entry of the GcTuner snapshot; %-22s left-pads the key so the stat columns
        // line up in chat.
        for (Map.Entry<String, GcTuner.PauseStats> e : snap.entrySet()) {
            var s = e.getValue();
            msg(src, String.format("  %-22s count=%d  avg=%.1fms  p50=%dms  p99=%dms  max=%dms  stutters=%d",
                e.getKey(), s.count, s.avgMs(), s.p50Ms(), s.p99Ms(), s.maxMs, s.stutterCount));
        }
        msg(src, "[SmoothGL] Recommendation:");
        // Each recommendation string from GcTuner is printed as its own bullet line.
        for (String line : GcTuner.get().recommendation()) {
            msg(src, "  • " + line);
        }
    }

    /**
     * Reads only the four modules' getStats() strings, with no enabled check, so a disabled module
     * still shows whatever its stats string contains.
     */
    private static void networkReport(FabricClientCommandSource src) {
        msg(src, "[SmoothGL] Network latency reduction:");
        msg(src, "  PacketPump: " + PacketPump.getStats());
        msg(src, "  InputPipeline: " + InputPipeline.getStats());
        msg(src, "[SmoothGL] These modules drain queues every render frame instead of every game tick.");
        msg(src, "[SmoothGL] On high-FPS clients this saves up to ~45 ms of perceived latency.");
        // Empty messages act as blank spacer lines between the three sections.
        msg(src, "");
        msg(src, "[SmoothGL] Dynamic render distance:");
        msg(src, "  " + DynamicRenderDistance.getStats());
        msg(src, "");
        msg(src, "[SmoothGL] Entity tick optimization:");
        msg(src, "  " + EntityTickOptimizer.getStats());
    }

    /**
     * Prints fixed text and reads no runtime state.
     */
    private static void roadmap(FabricClientCommandSource src) {
        msg(src, "[SmoothGL] Roadmap — Make Minecraft feel right.");
        msg(src, "  [DONE] 1. Diagnostics — HUD, /diagnose, /share, /benchmark, /gc");
        msg(src, "  [DONE] 2. Smoothness  — FramePacer, GcTuner, JitWarmupV2, BufferPreTouch, StutterProfiler v2");
        msg(src, "  [DONE] 3. Latency     — PacketPump, NetworkTuner, InputPipeline");
        msg(src, "  [DONE] 4. L3 Cache    — observe + active skip per-VBO");
        msg(src, "  [TBD ] 5. FSR Upscaling — AMD FidelityFX Super Resolution");
        msg(src, "[SmoothGL] Track progress at: https://mod-tracker.example/project");
    }

    /**
     * Config values are shown first; the L3 and FSR detail lines below additionally query the live
     * modules.
     */
    private static void printInfo(FabricClientCommandSource src) {
        SmoothConfig c = SmoothGLClient.config();
        msg(src, "[SmoothGL] Active config:");
        msg(src, "  enableEntityCull=" + c.enableEntityCull + " (" + c.entityCullDistance + ")");
        msg(src, "  enableBlockEntityCull=" + c.enableBlockEntityCull + " (" + c.blockEntityCullDistance + ")");
        msg(src, "  enableParticleCull=" + c.enableParticleCull + " (" + c.particleCullDistance + ")");
        msg(src, "  enableLayerCull=" + c.enableLayerCull);
        msg(src, "  enablePacketPump=" + c.enablePacketPump);
        msg(src, "  enableInputPipeline=" + c.enableInputPipeline);
        msg(src, "  enableProfiler=" + c.enableProfiler);
        msg(src, "  enableAdaptive=" + c.enableAdaptive);
        msg(src, "  enableGcWatcher=" + c.enableGcWatcher);
        msg(src, "  enableFramePacer=" + c.enableFramePacer + " (maxFrames=" + c.maxFramesInFlight + ")");
        msg(src, "  enableHashCache=" + c.enableHashCache + " (max=" + c.hashCacheMaxSize + ")");
        msg(src, "  enableL3Cache=" + c.enableL3Cache + " (entries=" + c.l3CacheMaxEntries + ", maxBuf=" + c.l3CacheMaxBufferBytes + "B)");
        // The efficiency report is gated on the config flag, whereas the observe block further
        // down is gated on L3Cache.isEnabled(), so the two can disagree if config and module state
        // differ.
        if (c.enableL3Cache) {
            msg(src, "    " + L3Cache.getEfficiencyReport());
        }
        // The config flag is printed as-is, and [LIVE] is appended only when L3Cache itself
        // reports active skip on, which makes a mismatch between the two visible.
        msg(src, "  enableL3ActiveSkip=" + c.enableL3ActiveSkip + (L3Cache.isActiveSkipEnabled() ? " [LIVE]" : ""));
        msg(src, "  enableFSR=" + c.enableFSR);
        if (c.enableFSR) {
            msg(src, "    " + FSRManager.getStats());
        }
        // hitRate is scaled by 100 for display, so 0.25 prints as 25.0%. Byte counts divided by
        // 1024 truncate, so 1536 bytes shows as 1 KB.
        if (L3Cache.isEnabled()) {
            msg(src,
                String.format(
                    "  L3 observe: %d entries | hits=%d misses=%d | hitRate=%.1f%% | dupKB=%d",
                    L3Cache.cacheSize(),
                    L3Cache.hits(),
                    L3Cache.misses(),
                    L3Cache.hitRate() * 100.0,
                    L3Cache.skippedBytes() / 1024));
            // Active-skip totals are printed only while skipping is live, nested under the observe
            // block because skipping depends on the cache being enabled.
            if (L3Cache.isActiveSkipEnabled()) {
                msg(src,
                    String.format(
                        "  L3 active : skipped %d uploads (%d KB saved on GPU)",
                        L3Cache.activeSkips(),
                        L3Cache.activeSkipBytes() / 1024));
            }
        }
    }

    /**
     * Changes one SmoothConfig field by name. Many keys also push the new value straight into
     * their module so it takes effect without a restart; others such as the cull distances and
     * hashCacheMaxSize only change the config.
     */
    private static int setKey(FabricClientCommandSource src, String key, String value) {
        SmoothConfig c = SmoothGLClient.config();
        // ok separates an unknown key, which has already printed its own message, from a key that
        // was handled, so only handled keys are echoed and saved.
        boolean ok = true;
        try {
            switch (key) {
                // Boolean.parseBoolean never throws: only "true", in any case, gives true, so
                // "yes" or "1" quietly sets false and is still reported as success.
                case "enableEntityCull"          -> c.enableEntityCull = Boolean.parseBoolean(value);
                case "enableBlockEntityCull"     -> c.enableBlockEntityCull = Boolean.parseBoolean(value);
                case "enableParticleCull"        -> c.enableParticleCull = Boolean.parseBoolean(value);
                case "enableLayerCull"           -> c.enableLayerCull = Boolean.parseBoolean(value);
                // The config field is assigned before the module call, and the module receives the
                // parsed field, not the raw string.
                case "enablePacketPump"          -> { c.enablePacketPump = Boolean.parseBoolean(value);
                                                       PacketPump.setEnabled(c.enablePacketPump); }
                case "enableInputPipeline"       -> { c.enableInputPipeline = Boolean.parseBoolean(value);
                                                       InputPipeline.setEnabled(c.enableInputPipeline); }
                case "enableDynamicRenderDistance"   -> { c.enableDynamicRenderDistance = Boolean.parseBoolean(value);
                                                           DynamicRenderDistance.setEnabled(c.enableDynamicRenderDistance); }
                case "enableEntityTickOptimization"  -> { c.enableEntityTickOptimization = Boolean.parseBoolean(value);
                                                           EntityTickOptimizer.setEnabled(c.enableEntityTickOptimization); }
                case "enableFSR"                 -> { c.enableFSR = Boolean.parseBoolean(value);
                                                       FSRManager.setEnabled(c.enableFSR); }
                // Integer.parseInt and Double.parseDouble throw NumberFormatException, a
                // RuntimeException, before the assignment, so on bad input the field keeps its old
                // value and nothing is saved.
                case "fsrQualityMode"            -> { c.fsrQualityMode = Integer.parseInt(value);
                                                       FSRManager.setQualityMode(c.fsrQualityMode); }
                case "fsrRenderScale"            -> { c.fsrRenderScale = Double.parseDouble(value);
                                                       FSRManager.setRenderScale((float) c.fsrRenderScale); }
                case "enableProfiler"            -> c.enableProfiler = Boolean.parseBoolean(value);
                case "enableAdaptive"            -> c.enableAdaptive = Boolean.parseBoolean(value);
                case "enableGcWatcher"           -> c.enableGcWatcher = Boolean.parseBoolean(value);
                case "enableFramePacer"          -> { c.enableFramePacer = Boolean.parseBoolean(value);
                                                       FramePacer.setEnabled(c.enableFramePacer); }
                case "maxFramesInFlight"         -> { c.maxFramesInFlight = Integer.parseInt(value);
                                                       FramePacer.setMaxFramesInFlight(c.maxFramesInFlight); }
                case "enableHashCache"           -> { c.enableHashCache = Boolean.parseBoolean(value);
                                                       HashSkipCache.setEnabled(c.enableHashCache); }
                case "hashCacheMaxSize"          -> c.hashCacheMaxSize = Integer.parseInt(value);
                case "enableL3Cache"             -> { c.enableL3Cache = Boolean.parseBoolean(value);
                                                       L3Cache.setEnabled(c.enableL3Cache);
                                                       // Active skip is set to the conjunction of both
                                                       // flags, so turning enableL3Cache off also stops
                                                       // skipping even while enableL3ActiveSkip stays true,
                                                       // and turning it back on restores skipping.
                                                       L3Cache.setActiveSkipEnabled(
                                                           c.enableL3Cache && c.enableL3ActiveSkip); }
                // The same conjunction means enabling active skip while the L3 cache is off only
                // stores the flag, and skipping stays off until the cache is enabled.
                case "enableL3ActiveSkip"        -> { c.enableL3ActiveSkip = Boolean.parseBoolean(value);
                                                       L3Cache.setActiveSkipEnabled(
                                                           c.enableL3Cache && c.enableL3ActiveSkip); }
                case "l3CacheMaxEntries"         -> { c.l3CacheMaxEntries = Integer.parseInt(value);
                                                       L3Cache.setMaxEntries(c.l3CacheMaxEntries); }
                case "l3CacheMaxBufferBytes"     -> { c.l3CacheMaxBufferBytes = Integer.parseInt(value);
                                                       L3Cache.setMaxBufferBytes(c.l3CacheMaxBufferBytes); }
                case "entityCullDistance"        -> c.entityCullDistance = Double.parseDouble(value);
                case "blockEntityCullDistance"   -> c.blockEntityCullDistance = Double.parseDouble(value);
                case "particleCullDistance"      -> c.particleCullDistance = Double.parseDouble(value);
                // Unknown keys are rejected only here at run time; Brigadier accepts any single
                // word as the key.
                default -> { ok = false; msg(src, "[SmoothGL] Unknown key: " + key); }
            }
            // The echo shows the raw input string, not the parsed value, so "/smoothgl set
            // enableFramePacer yes" prints "yes" although the stored value is false.
            if (ok) {
                msg(src, "[SmoothGL] " + key + " = " + value);
                // The config is saved on every successful set, so each change is written to disk
                // immediately.
                c.save();
            }
        } catch (RuntimeException ex) {
            // The handler also catches a RuntimeException thrown by a module setter after the
            // config field was changed; in that case save is skipped, but the in-memory config
            // keeps the new value.
            msg(src, "[SmoothGL] Bad value '" + value + "' for " + key + ": " + ex.getMessage());
        }
        // Returns 1 for known, unknown and malformed input alike, so Brigadier always counts the
        // command as succeeded.
        return 1;
    }

    /**
     * The single output path for all feedback: each string becomes one chat line for the source
     * that ran the command, including the empty spacer lines.
     */
    private static void msg(FabricClientCommandSource src, String text) {
        src.sendFeedback(class_2561.method_43470(text));
    }
}

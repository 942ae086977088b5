/*
 * Draws a text panel in the top-right corner each time render is called. It first updates an
 * exponentially smoothed frame time, then, if the panel is visible and the config and text
 * renderer are present, builds status lines from config flags, cull counters, the benchmark
 * runner, the frame pacer and both caches. Each line is paired with its own color in two parallel
 * lists, which are measured to size a translucent background box before the lines are drawn onto
 * it top to bottom. Visibility is the only state set from outside; the timing fields are changed
 * only by render.
 */
package ru.telvovel.smoothgl.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.benchmark.BenchmarkRunner;
import ru.telvovel.smoothgl.cache.HashSkipCache;
import ru.telvovel.smoothgl.cache.L3Cache;
import ru.telvovel.smoothgl.config.SmoothConfig;
import ru.telvovel.smoothgl.cull.CullStats;
import ru.telvovel.smoothgl.pacing.FramePacer;

/**
 * Top-right status overlay rendered on top of vanilla HUD. Shows FPS,
 * config state, cull and cache stats and available commands. Toggled with F7.
 */
public final class StatusHud {

    /**
     * Layout in pixels: PAD is the inner margin on every side and LINE_GAP the space added below
     * each 9-pixel text row.
     */
    private static final int PAD        = 4;
    private static final int LINE_GAP   = 1;
    /**
     * Colors are ARGB; the background uses alpha 0xC0 so the scene shows through, while every text
     * color is fully opaque.
     */
    private static final int BG_COLOR   = 0xC0000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int LABEL_COLOR = 0xFFB0B0B0;
    private static final int OK_COLOR   = 0xFF80E27E;
    private static final int OFF_COLOR  = 0xFF707070;
    private static final int WARN_COLOR = 0xFFFFB74D;
    private static final int BENCH_COLOR = 0xFF4FC3F7;

    /**
     * volatile so a change made through toggle or setVisible is seen by whichever thread calls
     * render.
     */
    private static volatile boolean visible = true;

    /**
     * Zero means no frame has been timed yet; the seed values of 60 FPS and 16 ms stand until
     * samples pull them toward the real rate.
     */
    private static long lastFrameNs = 0;
    private static double smoothedFps = 60.0;
    private static double smoothedMs = 16.0;

    private StatusHud() {}

    public static void toggle() { visible = !visible; }
    public static boolean isVisible() { return visible; }
    public static void setVisible(boolean v) { visible = v; }

    public static void render(class_332 ctx, class_310 mc) {
        // Track frame time even when hidden — keeps the smoothed FPS useful
        // if the player enables the HUD mid-play.
        long now = System.nanoTime();
        // The first call only records a timestamp, since there is no earlier frame to measure
        // against.
        if (lastFrameNs != 0) {
            double frameMs = (now - lastFrameNs) / 1_000_000.0;
            // Exponential moving average that weights each new frame at 5 percent: from 16 ms, a
            // 36 ms frame gives 16*0.95 + 36*0.05 = 17.0 ms, about 58.8 FPS.
            smoothedMs = smoothedMs * 0.95 + frameMs * 0.05;
            // The threshold avoids dividing by a value near zero; below it the previous FPS value
            // is kept.
            if (smoothedMs > 0.001) smoothedFps = 1000.0 / smoothedMs;
        }
        lastFrameNs = now;

        if (!visible) return;
        SmoothConfig cfg = SmoothGLClient.config();
        // Nothing is drawn until the config exists and the client has a text renderer.
        if (cfg == null) return;
        class_327 tr = mc.field_1772;
        if (tr == null) return;

        CullStats cs = SmoothGLClient.cullStats();
        BenchmarkRunner bench = BenchmarkRunner.get();

        // texts and colors are parallel lists: every text added must be followed by exactly one
        // color, or the draw loop pairs lines with the wrong color or reads past the end of
        // colors.
        List<String> texts = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        texts.add("SmoothGL v0.3.0-alpha");
        colors.add(TEXT_COLOR);

        texts.add(String.format("FPS  %5.0f   (%.2f ms)", smoothedFps, smoothedMs));
        // FPS switches to the warning color at exactly 60 or below.
        colors.add(smoothedFps > 60 ? OK_COLOR : WARN_COLOR);

        texts.add("");
        colors.add(TEXT_COLOR);

        // The benchmark banner appears only while a run is active, placed above the cull stats.
        if (bench.isActive()) {
            texts.add("[BENCHMARK RUNNING]");
            colors.add(BENCH_COLOR);
            texts.add("type /smoothgl benchmark cancel to stop");
            colors.add(LABEL_COLOR);
            texts.add("");
            colors.add(TEXT_COLOR);
        }

        // Cull stats
        texts.add("Cull (last frame / total):");
        colors.add(LABEL_COLOR);
        texts.add(String.format("  entities    %5d / %d",
            cs.lastFrameEntitiesCulled(), cs.totalEntitiesCulled()));
        colors.add(TEXT_COLOR);
        texts.add(String.format("  block ents  %5d / %d",
            cs.lastFrameBlockEntitiesCulled(), cs.totalBlockEntitiesCulled()));
        colors.add(TEXT_COLOR);
        texts.add(String.format("  particles   %5d / %d",
            cs.lastFrameParticlesCulled(), cs.totalParticlesCulled()));
        colors.add(TEXT_COLOR);

        texts.add("");
        colors.add(TEXT_COLOR);

        // Module state
        texts.add("Modules:");
        colors.add(LABEL_COLOR);
        addModule(texts, colors, "EntityCull",      cfg.enableEntityCull);
        addModule(texts, colors, "BlockEntityCull", cfg.enableBlockEntityCull);
        addModule(texts, colors, "ParticleCull",    cfg.enableParticleCull);
        addModule(texts, colors, "LayerCull",       cfg.enableLayerCull);
        addModule(texts, colors, "PacketPump",      cfg.enablePacketPump);
        addModule(texts, colors, "FramePacer",      cfg.enableFramePacer);
        addModule(texts, colors, "HashSkipCache",   cfg.enableHashCache);
        addModule(texts, colors, "L3Cache",         cfg.enableL3Cache);
        addModule(texts, colors, "Profiler",        cfg.enableProfiler);
        addModule(texts, colors, "Adaptive",        cfg.enableAdaptive);

        texts.add("");
        colors.add(TEXT_COLOR);

        // Each optional section below is listed only when its module flag is on, and each ends
        // with a blank spacer line.
        if (cfg.enableFramePacer) {
            texts.add(String.format("FramePacer: %d pending fences",
                FramePacer.pendingFences()));
            colors.add(OK_COLOR);
            texts.add("");
            colors.add(TEXT_COLOR);
        }

        if (cfg.enableHashCache) {
            texts.add(String.format("HashSkipCache: %d entries, %.1f%% hit rate",
                HashSkipCache.size(),
                HashSkipCache.hitRate() * 100));
            colors.add(OK_COLOR);
            texts.add("");
            colors.add(TEXT_COLOR);
        }

        if (cfg.enableL3Cache) {
            long h = L3Cache.hits();
            long m = L3Cache.misses();
            double rate = L3Cache.hitRate() * 100;
            texts.add(String.format("L3Cache: %d entries | %d hit / %d miss (%.1f%%)",
                L3Cache.cacheSize(), h, m, rate));
            // Hit rates of 30 percent or less are shown in the label color instead of green.
            colors.add(rate > 30 ? OK_COLOR : LABEL_COLOR);
            texts.add(String.format("  observe: %d KB dup / %d KB total",
                L3Cache.skippedBytes() / 1024, L3Cache.totalBytes() / 1024));
            colors.add(TEXT_COLOR);
            if (L3Cache.isActiveSkipEnabled()) {
                texts.add(String.format("  active : %d skipped, %d KB saved on GPU",
                    L3Cache.activeSkips(), L3Cache.activeSkipBytes() / 1024));
                colors.add(OK_COLOR);
            }
            texts.add("");
            colors.add(TEXT_COLOR);
        }

        texts.add("F7 to toggle | /smoothgl benchmark");
        colors.add(LABEL_COLOR);

        // Draw background + text in top right
        int lineH = 9 + LINE_GAP; // vanilla font height
        int maxWidth = 0;
        for (String t : texts) {
            // The widest line sets the box width, so a single long cache line widens the whole
            // panel.
            int w = tr.method_1727(t);
            if (w > maxWidth) maxWidth = w;
        }
        int boxW = maxWidth + PAD * 2;
        // The last line needs no gap below it: with 30 lines, 30*10 + 8 - 1 = 307 pixels.
        int boxH = texts.size() * lineH + PAD * 2 - LINE_GAP;
        int screenW = mc.method_22683().method_4486();
        // The right edge sits 4 pixels inside the screen width, matching the 4-pixel top margin.
        int x = screenW - boxW - 4;
        int y = 4; // top-right — avoid clashing with the vanilla hotbar area

        // The background is filled first so the text drawn after it lands on top.
        ctx.method_25294(x, y, x + boxW, y + boxH, BG_COLOR);
        int ty = y + PAD;
        for (int i = 0; i < texts.size(); i++) {
            ctx.method_25303(tr, texts.get(i), x + PAD, ty, colors.get(i));
            ty += lineH;
        }
    }

    /**
     * Adds one module row; the equal-width tags keep the module names aligned in a column.
     */
    private static void addModule(List<String> texts, List<Integer> colors, String name, boolean on) {
        texts.add("  " + (on ? "[ON ] " : "[off] ") + name);
        colors.add(on ? OK_COLOR : OFF_COLOR);
    }
}

package ru.telvovel.smoothgl.profiler;

import ru.telvovel.smoothgl.gc.GcTuner;

/**
 * Heuristic stutter cause classifier. Given a captured stack trace
 * and the observed frame duration, picks the most likely culprit category.
 *
 * <p>This is intentionally simple: a few string matches against
 * well-known class names. It will not catch every case.
 *
 * <p>Categories:
 * <ul>
 *   <li>{@link Cause#GC GC} — worst recent GC pause is long enough to explain the frame</li>
 *   <li>{@link Cause#CHUNK_LOAD CHUNK_LOAD} — chunk builder / chunk render</li>
 *   <li>{@link Cause#NETWORK NETWORK} — Netty / ClientConnection code</li>
 *   <li>{@link Cause#IO IO} — blocking IO / texture upload</li>
 *   <li>{@link Cause#MOD MOD} — code outside the known JDK / Mojang / Fabric / SmoothGL packages</li>
 *   <li>{@link Cause#RENDER RENDER} — vanilla render code</li>
 *   <li>{@link Cause#UNKNOWN UNKNOWN} — couldn't categorise</li>
 * </ul>
 */
public final class StutterClassifier {
    private StutterClassifier() {}

    public enum Cause {
        GC, CHUNK_LOAD, NETWORK, IO, MOD, RENDER, UNKNOWN
    }

    public record Result(Cause cause, String detail) {
        @Override
        public String toString() {
            return cause + ": " + detail;
        }
    }

    public static Result classify(StackTraceElement[] stack, double frameDurMs) {
        // A recent GC pause of at least 16 ms covering half the frame wins over stack matching.
        try {
            GcTuner.PauseStats agg = GcTuner.get().aggregate();
            if (agg.count > 0L && agg.maxMs >= 16L && agg.maxMs >= frameDurMs * 0.5) {
                return new Result(Cause.GC, String.format("GC pause likely (worst recent pause %d ms vs frame %.1f ms)",
                        agg.maxMs, frameDurMs));
            }
        } catch (Throwable e) {}

        if (stack == null || stack.length == 0) return new Result(Cause.UNKNOWN, "no stack captured");

        String topMojang = null;
        String topMod = null;
        for (int i = 0; i < Math.min(stack.length, 32); i++) {
            String cls = stack[i].getClassName();
            String mtd = stack[i].getMethodName();
            if (cls.startsWith("net.minecraft.client.render.chunk.")
                    || cls.contains("ChunkBuilder")
                    || cls.contains("ChunkRenderer")) {
                return new Result(Cause.CHUNK_LOAD, "chunk meshing on render thread (" + simpleName(cls) + "." + mtd + ")");
            }
            if (cls.startsWith("io.netty.")
                    || cls.contains("ClientConnection")
                    || cls.contains("NetworkThreadUtils")) {
                return new Result(Cause.NETWORK, "network packet handling (" + simpleName(cls) + "." + mtd + ")");
            }
            if (cls.startsWith("java.nio.file.")
                    || cls.contains("FileChannel")
                    || cls.contains("ResourceManager")
                    || cls.contains("TextureManager")
                    || cls.contains("NativeImage")) {
                return new Result(Cause.IO, "blocking IO / texture upload (" + simpleName(cls) + "." + mtd + ")");
            }
            if (cls.startsWith("net.minecraft.client.render.")
                    || cls.contains("WorldRenderer")
                    || cls.contains("EntityRenderer")) {
                if (topMojang == null) topMojang = simpleName(cls) + "." + mtd;
            }
            // Anything that isn't a known JDK / Mojang / Fabric / SmoothGL package
            // is presumed third-party.
            if (!cls.startsWith("net.minecraft.")
                    && !cls.startsWith("com.mojang.")
                    && !cls.startsWith("java.")
                    && !cls.startsWith("javax.")
                    && !cls.startsWith("sun.")
                    && !cls.startsWith("jdk.")
                    && !cls.startsWith("org.spongepowered.")
                    && !cls.startsWith("net.fabricmc.")
                    && !cls.startsWith("ru.telvovel.smoothgl.")
                    && !cls.startsWith("org.joml.")
                    && !cls.startsWith("org.lwjgl.")
                    && topMod == null) {
                topMod = simpleName(cls) + "." + mtd;
            }
        }
        if (topMod != null) return new Result(Cause.MOD, "third-party mod code (" + topMod + ")");
        if (topMojang != null) return new Result(Cause.RENDER, "vanilla render path (" + topMojang + ")");
        return new Result(Cause.UNKNOWN, "stack did not match any known pattern");
    }

    private static String simpleName(String fqcn) {
        int dot = fqcn.lastIndexOf('.');
        return dot < 0 ? fqcn : fqcn.substring(dot + 1);
    }
}

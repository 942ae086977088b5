/*
 * Warms up class loading and JIT compilation away from the render thread in three timed steps,
 * then logs the time each step took. First it forces initialisation of a fixed list of class
 * names. Next it runs matrix, vector and box-overlap loops whose length scales with intensity.
 * Last it requests a GC. scheduleAsync uses an AtomicBoolean so that at most one warmup thread
 * starts per JVM. Each math helper returns a value that is added to a shared sum, which keeps the
 * loop results observable.
 */
package ru.telvovel.smoothgl.jit;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * JIT warmup.
 *
 *   1. Class pre-loading via Class.forName() for hot classes, so that
 *      loading and initialisation happen off the render thread.
 *
 *   2. Math microbench warmup — float math shaped like world-render
 *      geometry math (matrix transforms, vector crossings, AABB
 *      intersections), scaled by intensity.
 *
 * Runs once in a daemon thread at MIN priority. Failure to load any one
 * class doesn't abort the rest.
 */
public final class JitWarmupV2 {

    /**
     * Set by the first call with a positive intensity and never reset, so every later call returns
     * without starting a thread.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /** Hot classes worth pre-loading off the render thread. */
    private static final String[] WARMUP_CLASSES = {
            "org.joml.Matrix4f",
            "org.joml.Matrix3f",
            "org.joml.Matrix4x3f",
            "org.joml.Vector2f",
            "org.joml.Vector3f",
            "org.joml.Vector4f",
            "org.joml.Vector3d",
            "org.joml.Quaternionf",
            "org.joml.AxisAngle4f",
            "net.minecraft.util.math.MathHelper",
            "net.minecraft.util.math.Box",
            "net.minecraft.util.math.Vec3d",
            "net.minecraft.util.math.Vec3i",
            "net.minecraft.util.math.BlockPos",
            "net.minecraft.util.math.ChunkPos",
            "net.minecraft.util.math.ChunkSectionPos",
            "net.minecraft.util.math.Direction",
            "net.minecraft.client.util.math.MatrixStack",
            "net.minecraft.client.render.BufferBuilder",
            "net.minecraft.client.render.BufferRenderer",
            "net.minecraft.client.render.VertexFormat",
            "net.minecraft.client.render.VertexFormats",
            "net.minecraft.client.render.VertexFormatElement",
            "net.minecraft.client.render.VertexConsumer",
            "net.minecraft.client.render.VertexConsumerProvider",
            "net.minecraft.client.render.Frustum",
            "net.minecraft.client.render.Camera",
            "net.minecraft.client.render.LightmapTextureManager",
            "net.minecraft.client.render.RenderLayer",
            "net.minecraft.client.render.RenderPhase",
            "net.minecraft.client.render.OverlayTexture",
            "com.mojang.blaze3d.systems.RenderSystem",
            "com.mojang.blaze3d.platform.GlStateManager",
            "com.mojang.blaze3d.platform.GlConst",
            "com.mojang.blaze3d.vertex.VertexBuffer",
            "net.minecraft.client.render.WorldRenderer",
            "net.minecraft.client.render.GameRenderer",
            "net.minecraft.client.render.chunk.ChunkBuilder",
            "net.minecraft.client.render.chunk.ChunkRendererRegion",
            "net.minecraft.client.render.block.BlockRenderManager",
            "net.minecraft.client.render.block.BlockModelRenderer",
            "net.minecraft.client.render.block.entity.BlockEntityRenderDispatcher",
            "net.minecraft.client.render.entity.EntityRenderDispatcher",
            "net.minecraft.client.render.entity.EntityRenderers",
            "net.minecraft.client.render.entity.feature.FeatureRenderer",
            "net.minecraft.client.render.entity.model.EntityModel",
            "net.minecraft.client.model.ModelPart",
            "net.minecraft.client.model.Model",
            "net.minecraft.client.particle.Particle",
            "net.minecraft.client.particle.ParticleManager",
            "net.minecraft.client.particle.ParticleTextureSheet",
            "net.minecraft.client.render.item.ItemRenderer",
            "net.minecraft.client.render.model.BakedModel",
            "net.minecraft.client.render.model.BakedQuad"
    };

    public static void scheduleAsync(int intensity) {
        // A non-positive intensity returns before the flag is touched, so a later call with a
        // positive value can still start the warmup.
        if (intensity <= 0) return;
        if (!STARTED.compareAndSet(false, true)) return;

        // As a daemon, the thread does not keep the JVM alive at exit. Minimum priority leaves the
        // CPU to other threads.
        Thread t = new Thread(() -> runWarmup(intensity),
                "SmoothGL-JIT-WarmupV2");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void runWarmup(int intensity) {
        long start = System.nanoTime();
        int loaded = 0;
        // 1) Class pre-load
        for (String cls : WARMUP_CLASSES) {
            try {
                // Passing true for initialize runs static initialisers now instead of on first
                // use. Any Throwable skips that name and the loop moves on to the rest.
                Class.forName(cls, true, JitWarmupV2.class.getClassLoader());
                // Only successful loads are counted; the log reports this count against the list
                // length.
                loaded++;
            } catch (Throwable ignored) {
                // Classes that can't be loaded are skipped.
            }
        }
        long t1 = System.nanoTime();

        // 2) Math microbench. Scaled by intensity (100 → 50k iterations).
        int iters = 50_000 * intensity / 100;
        // The iteration count uses integer arithmetic with the multiply done first, so intensity
        // 100 gives 50,000, 50 gives 25,000 and 1 gives 500 instead of truncating to zero.
        double sink = 0;
        // The three helpers run one after another on this thread, each with the same iteration
        // count.
        sink += warmupMatrixMath(iters);
        sink += warmupVecMath(iters);
        sink += warmupBoxIntersection(iters);

        // sink prevents HotSpot dead-code eliminating the loops.
        if (Double.isNaN(sink)) SmoothGL.LOGGER.info("[JitWarmupV2] sink hit NaN (impossible)");

        long t2 = System.nanoTime();

        // 3) GC settle.
        System.gc();
        // t3 - t2 measures only how long System.gc() blocked; the JVM may treat the call as a
        // hint.
        long t3 = System.nanoTime();

        // Each duration is nanoseconds divided by 1,000,000, truncated to whole milliseconds.
        SmoothGL.LOGGER.info(
                "[JitWarmupV2] Pre-loaded {}/{} classes ({} ms), JIT-warmed in {} ms, GC settle {} ms — total {} ms",
                loaded, WARMUP_CLASSES.length,
                (t1 - start) / 1_000_000,
                (t2 - t1) / 1_000_000,
                (t3 - t2) / 1_000_000,
                (t3 - start) / 1_000_000);
    }

    /**
     * m is reset to identity on every iteration, so only that iteration's translate, rotations and
     * scale apply. v, however, is transformed in place and carries its value into the next
     * iteration, so acc depends on the whole sequence.
     */
    private static double warmupMatrixMath(int iters) {
        try {
            Matrix4f m = new Matrix4f();
            Vector3f v = new Vector3f(1.0f, 2.0f, 3.0f);
            float acc = 0;
            for (int i = 0; i < iters; i++) {
                m.identity()
                        .translate(i * 0.001f, i * 0.002f, i * 0.003f)
                        .rotateY(i * 0.01f)
                        .rotateX(i * 0.005f)
                        .scale(1.0f + (i % 7) * 0.001f);
                m.transformPosition(v);
                acc += v.x + v.y + v.z;
            }
            return acc;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static double warmupVecMath(int iters) {
        try {
            Vector3f a = new Vector3f(1.0f, 2.0f, 3.0f);
            Vector3f b = new Vector3f(4.0f, 5.0f, 6.0f);
            Vector3f c = new Vector3f();
            float acc = 0;
            for (int i = 0; i < iters; i++) {
                a.add(0.001f, 0.002f, 0.003f);
                // cross(b, c) writes a × b into c and leaves a unchanged.
                a.cross(b, c);
                acc += c.length() + a.dot(b);
                // The mask test is true once every 1,024 iterations (i = 1023, 2047, ...). Each
                // reset stops a's components from drifting more than about 1.0, 2.0 and 3.0 from
                // their start.
                if ((i & 0x3FF) == 1023) a.set(1.0f, 2.0f, 3.0f);
            }
            return acc;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Arrays hold the min x, y, z followed by the max x, y, z. b starts 0.5 into a and slides
     * 0.0001 per step, so the boxes overlap only while b's min corner stays below 1.0, meaning i <
     * 5,000. At 50,000 iterations that gives about 5,000 hits.
     */
    private static double warmupBoxIntersection(int iters) {
        // Heats up the AABB overlap test pattern.
        float[] a = {0, 0, 0, 1, 1, 1};
        float[] b = {0.5f, 0.5f, 0.5f, 1.5f, 1.5f, 1.5f};
        int hits = 0;
        for (int i = 0; i < iters; i++) {
            // Slightly vary b to avoid pure constant folding.
            float t = i * 0.0001f;
            float bx0 = b[0] + t, by0 = b[1] + t, bz0 = b[2] + t;
            float bx1 = b[3] + t, by1 = b[4] + t, bz1 = b[5] + t;
            // The comparisons are strict, so boxes that only touch on a face are not counted as
            // overlapping.
            boolean overlap =
                    a[0] < bx1 && a[3] > bx0 &&
                            a[1] < by1 && a[4] > by0 &&
                            a[2] < bz1 && a[5] > bz0;
            if (overlap) hits++;
        }
        return hits;
    }
}

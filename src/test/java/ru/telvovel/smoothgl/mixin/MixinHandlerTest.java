/*
 * The test calls mixin handler methods by name through Game.handler, passing hand-built Mixin
 * callback infos. It then reads back whether each handler cancelled or set a return value. It
 * covers skipping AI for far mobs, distance culling of entities, block entities and particles with
 * their HUD counts, and the L3 cache skipping byte-identical vertex uploads. Switches are changed
 * with the /smoothgl command and set back in finally blocks.
 */
package ru.telvovel.smoothgl.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_703;
import net.minecraft.class_9801;

import ru.telvovel.smoothgl.Game;
import ru.telvovel.smoothgl.cache.L3Cache;
import ru.telvovel.smoothgl.tick.EntityTickOptimizer;

class MixinHandlerTest {

    /** A mob as the game would make it, with the mixin's members. */
    static final class Mob extends MobEntityMixin {
        /**
         * Placing the mob at (x, 0, 0) in the client's field_1687 makes its distance to the player
         * at the origin equal to x.
         */
        Mob(double x) {
            super(class_1299.field_6051, class_310.method_1551().field_1687);
            method_5814(x, 0, 0);
        }
    }

    /**
     * The second argument makes the info cancellable. A cancel means the handler stopped tickNewAi
     * for this mob.
     */
    private static boolean tickCancelled(Mob mob) throws Exception {
        CallbackInfo ci = new CallbackInfo("tickNewAi", true);
        Game.handler(mob, "smoothgl$skipFarAi", ci);
        return ci.isCancelled();
    }

    @Test
    void farMobsSkipAiAndAreCountedInNetwork() throws Exception {
        Game.start();
        Game.run("/smoothgl set enableEntityTickOptimization true");
        try {
            // The count starts here, and the report below shows 2 total and 1 skipped for the
            // three calls that follow.
            EntityTickOptimizer.resetStats();
            assertTrue(tickCancelled(new Mob(100)));
            assertFalse(tickCancelled(new Mob(10)));
            Mob attacked = new Mob(100);
            attacked.method_6015(class_310.method_1551().field_1724);
            assertFalse(tickCancelled(attacked));
            assertTrue(Game.run("/smoothgl network").contains("Entity ticks: 2 total, 1 skipped (50.0%)"));
        } finally {
            Game.run("/smoothgl set enableEntityTickOptimization false");
        }
        // With the optimization switched off, even a mob 100 away runs its AI.
        assertFalse(tickCancelled(new Mob(100)));
    }

    private static class_1297 entityAt(double x) {
        class_1297 entity = new class_1297(class_1299.field_6051, class_310.method_1551().field_1687);
        entity.method_5814(x, 0, 0);
        return entity;
    }

    private static boolean entityCulled(double x) throws Exception {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("shouldRender", true);
        // Each empty anonymous subclass only gives an instance to call the handler on. The other
        // arguments are null or zero.
        Game.handler(new EntityRenderDispatcherMixin() {}, "smoothgl$cullFarEntity", entityAt(x), null, 0.0, 0.0, 0.0, cir);
        // A cull must also set false as the return value, while a pass leaves the value unset
        // (null).
        assertEquals(cir.isCancelled() ? Boolean.FALSE : null, cir.getReturnValue());
        return cir.isCancelled();
    }

    private static boolean blockEntityCulled(int x) throws Exception {
        CallbackInfo ci = new CallbackInfo("render", true);
        Game.handler(new BlockEntityRenderDispatcherMixin() {}, "smoothgl$cullFarBlockEntity",
            new class_2586(new class_2338(x, 0, 0)), 0f, null, null, ci);
        return ci.isCancelled();
    }

    private static boolean particleCulled(double x) throws Exception {
        CallbackInfoReturnable<class_703> cir = new CallbackInfoReturnable<>("addParticle", true);
        Game.handler(new ParticleManagerMixin() {}, "smoothgl$cullFarParticle", null, x, 0.0, 0.0, 0.0, 0.0, 0.0, cir);
        // The particle handler leaves the return value null whether it culls or not.
        assertNull(cir.getReturnValue());
        return cir.isCancelled();
    }

    @Test
    void farEntitiesBlockEntitiesAndParticlesAreCulledAndCountedOnHud() throws Exception {
        Game.start();
        Game.run("frames 1");
        // Distances 64 / 48 / 32 by default; the player stands at 0,0,0.
        assertTrue(entityCulled(65));
        assertFalse(entityCulled(63));
        // Block entities are culled already at exactly 48. Entities and particles are only tested
        // one unit either side of their limits of 64 and 32.
        assertTrue(blockEntityCulled(48));
        assertFalse(blockEntityCulled(47));
        assertTrue(particleCulled(33));
        assertFalse(particleCulled(31));
        Game.run("frames 1");
        String hud = Game.run("screen");
        // Each line reads culled / seen. Each culled count is exactly 1, from the three culled
        // calls above.
        assertTrue(hud.matches("(?s).*  entities        1 / [1-9]\\d*\n.*  block ents      1 / [1-9]\\d*\n.*  particles       1 / [1-9]\\d*\n.*"), hud);

        Game.run("/smoothgl set enableEntityCull false");
        Game.run("/smoothgl set enableBlockEntityCull false");
        Game.run("/smoothgl set enableParticleCull false");
        try {
            // With every cull switch off, even 500 away is drawn. The finally block turns the
            // switches back on because they start on.
            assertFalse(entityCulled(500));
            assertFalse(blockEntityCulled(500));
            assertFalse(particleCulled(500));
        } finally {
            Game.run("/smoothgl set enableEntityCull true");
            Game.run("/smoothgl set enableBlockEntityCull true");
            Game.run("/smoothgl set enableParticleCull true");
        }
    }

    @Test
    void l3CacheObservesBuiltBuffersAndSkipsIdenticalUploads() throws Exception {
        Game.run("/smoothgl set enableL3Cache true");
        Game.run("/smoothgl set enableL3ActiveSkip true");
        try {
            // activeSkips is checked as a change from this value, while hits and misses are
            // checked as exact counts.
            long skipsBefore = L3Cache.activeSkips();
            BufferBuilderL3Mixin builder = new BufferBuilderL3Mixin() {};
            VertexBufferL3Mixin vertexBuffer = new VertexBufferL3Mixin() {};
            byte[] bytes = new byte[256];
            // The (byte) cast keeps the low 8 bits, so for example index 40 gives 280 − 256 = 24.
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
            boolean[] cancelled = new boolean[2];
            class_9801 built = null;
            for (int round = 0; round < 2; round++) {
                // Each round wraps a fresh clone, so the second skip rests on equal content, not
                // on the same buffer object.
                built = new class_9801(ByteBuffer.wrap(bytes.clone()));
                // This info is not cancellable and carries built as its return value, which is how
                // the handler sees the finished bytes.
                Game.handler(builder, "smoothgl$onEndNullable", new CallbackInfoReturnable<>("endNullable", false, built));
                CallbackInfo upload = new CallbackInfo("upload", true);
                Game.handler(vertexBuffer, "smoothgl$maybeSkipUpload", built, upload);
                // In round 0 the hash misses and the upload goes ahead. In round 1 the same bytes
                // hit and the upload is cancelled.
                cancelled[round] = upload.isCancelled();
            }
            assertFalse(cancelled[0]);
            assertTrue(cancelled[1]);
            assertNull(built.method_60818(), "a skipped upload closes the built buffer");
            assertEquals(1, L3Cache.hits());
            assertEquals(1, L3Cache.misses());
            assertEquals(skipsBefore + 1, L3Cache.activeSkips());

            assertTrue(Game.run("/smoothgl info").contains("L3 active : skipped " + L3Cache.activeSkips() + " uploads"));
            Game.run("frames 1");
            String hud = Game.run("screen");
            // Worked: 1 hit out of 1 hit plus 1 miss gives 50.0%.
            assertTrue(hud.contains("L3Cache: 1 entries | 1 hit / 1 miss (50.0%)") && hud.contains("  active : "), hud);

            // An upload with no hash pending puts other bytes in the buffer, so the same bytes again are uploaded.
            Game.handler(vertexBuffer, "smoothgl$maybeSkipUpload", new class_9801(ByteBuffer.allocate(16)), new CallbackInfo("upload", true));
            built = new class_9801(ByteBuffer.wrap(bytes.clone()));
            Game.handler(builder, "smoothgl$onEndNullable", new CallbackInfoReturnable<>("endNullable", false, built));
            CallbackInfo upload = new CallbackInfo("upload", true);
            Game.handler(vertexBuffer, "smoothgl$maybeSkipUpload", built, upload);
            assertFalse(upload.isCancelled());
        } finally {
            // Active skip is turned off before the cache it depends on.
            Game.run("/smoothgl set enableL3ActiveSkip false");
            Game.run("/smoothgl set enableL3Cache false");
        }
    }
}

/*
 * Stops far particles before they are made. The handler runs first in addParticle and compares the
 * spawn point's squared distance from the player with particleCullDistance squared. Past it, the
 * cull is counted in CullStats and the call returns null. Parameters and velocity play no part in
 * the decision.
 */
package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_2394;
import net.minecraft.class_310;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Particle distance cull at ParticleManager#addParticle: a particle spawned farther from the
 * player than particleCullDistance is never made, and the call returns null.
 */
@Mixin(class_702.class)
public abstract class ParticleManagerMixin {

    /**
     * The full descriptor selects the overload taking six doubles; require = 0 lets Mixin skip it
     * if absent.
     */
    @Inject(method = "addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void smoothgl$cullFarParticle(class_2394 parameters, double x, double y, double z,
                                          double velocityX, double velocityY, double velocityZ,
                                          CallbackInfoReturnable<class_703> cir) {
        SmoothConfig cfg = SmoothGLClient.config();
        if (cfg == null || !cfg.enableParticleCull) return;
        class_746 player = class_310.method_1551().field_1724;
        // Without a player there is nothing to measure from, so every particle is made.
        if (player == null) return;
        double max = cfg.particleCullDistance;
        // The raw spawn point is used, with no centre offset; at the default 32 the limit is 1024.
        if (player.method_5649(x, y, z) > max * max) {
            SmoothGLClient.cullStats().particleCulled();
            // Any caller that uses the returned particle receives null for a culled one.
            cir.setReturnValue(null);
        }
    }
}

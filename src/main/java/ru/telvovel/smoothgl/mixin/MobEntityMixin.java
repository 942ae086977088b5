package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.tick.EntityTickOptimizer;

/**
 * MobEntity#tickNewAi hook for the entity tick optimizer: a mob farther from the player than
 * entityTickOptimizationDistance skips its AI for this tick.
 *
 * Extends the target's superclass so that {@code this} is the mob itself.
 */
@Mixin(class_1308.class)
public abstract class MobEntityMixin extends class_1309 {

    protected MobEntityMixin(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    @Inject(method = "tickNewAi", at = @At("HEAD"), cancellable = true, require = 0)
    private void smoothgl$skipFarAi(CallbackInfo ci) {
        if (SmoothGLClient.config() == null) return;
        if (EntityTickOptimizer.shouldSkipAi((class_1297) (Object) this)) {
            ci.cancel();
        }
    }
}

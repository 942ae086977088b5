/*
 * Skips drawing far block entities. The handler runs first in the target's render and compares the
 * squared distance from the player to the block's centre with blockEntityCullDistance squared.
 * Past it, the call is cancelled and counted in CullStats. Nothing is culled before the config
 * loads, while this cull is off or without a player.
 */
package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Block entity distance cull at BlockEntityRenderDispatcher#render: one whose block centre is
 * farther from the player than blockEntityCullDistance is skipped.
 */
@Mixin(class_824.class)
public abstract class BlockEntityRenderDispatcherMixin {

    /**
     * With require = 0, Mixin skips this injection instead of failing when the target method is
     * absent.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void smoothgl$cullFarBlockEntity(class_2586 blockEntity, float tickDelta, class_4587 matrices,
                                             class_4597 vertexConsumers, CallbackInfo ci) {
        SmoothConfig cfg = SmoothGLClient.config();
        if (cfg == null || !cfg.enableBlockEntityCull) return;
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        class_2338 pos = blockEntity.method_11016();
        double max = cfg.blockEntityCullDistance;
        // The 0.5 offsets measure from the block centre, and the value is compared with max
        // squared: at the default 48, anything above 2304 culls.
        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > max * max) {
            SmoothGLClient.cullStats().blockEntityCulled();
            ci.cancel();
        }
    }
}

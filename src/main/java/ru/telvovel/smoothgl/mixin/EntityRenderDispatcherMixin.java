package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.config.SmoothConfig;

/**
 * Entity distance cull at EntityRenderDispatcher#shouldRender: an entity farther from the camera
 * than entityCullDistance is not drawn.
 */
@Mixin(class_898.class)
public abstract class EntityRenderDispatcherMixin {

    /**
     * x, y and z are the camera position; the distance is compared squared.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true, require = 0)
    private void smoothgl$cullFarEntity(class_1297 entity, class_4604 frustum, double x, double y, double z,
                                        CallbackInfoReturnable<Boolean> cir) {
        SmoothConfig cfg = SmoothGLClient.config();
        if (cfg == null || !cfg.enableEntityCull) return;
        double max = cfg.entityCullDistance;
        if (entity.method_5649(x, y, z) > max * max) {
            SmoothGLClient.cullStats().entityCulled();
            cir.setReturnValue(false);
        }
    }
}

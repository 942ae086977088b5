/*
 * Injects at the head of class_425's render method, receiving the draw context, mouse position and
 * frame delta. When a config is loaded and fastSplash is set, the code enters an empty branch, so
 * rendering is unchanged in every case.
 */
package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.telvovel.smoothgl.SmoothGLClient;

/**
 * SplashOverlay render hook for the fastSplash option. Currently has no effect.
 */
@Mixin(class_425.class)
public class SplashOverlayMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void smoothgl$boostSplash(class_332 context, int mouseX, int mouseY,
                                       float delta, CallbackInfo ci) {
        // A null config, before one is loaded, skips the fastSplash read.
        if (SmoothGLClient.config() != null && SmoothGLClient.config().fastSplash) {
            // No effect yet.
        }
    }
}

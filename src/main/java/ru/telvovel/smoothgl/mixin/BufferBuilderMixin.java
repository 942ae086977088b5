/*
 * Injects at the return of class_287's "end" method as the hook point for the hash-skip cache. The
 * body only checks HashSkipCache.isEnabled() and returns either way, so it never changes the
 * result or cancels.
 */
package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.telvovel.smoothgl.cache.HashSkipCache;

/**
 * BufferBuilder.end() hook for the hash-skip cache. Currently a no-op.
 */
@Mixin(class_287.class)
public abstract class BufferBuilderMixin {

    /**
     * With require = 0, Mixin does not fail when this injection matches no target.
     */
    @Inject(method = "end", at = @At("RETURN"), require = 0,
            cancellable = true)
    private void smoothgl$onBufferEnd(CallbackInfoReturnable<?> cir) {
        if (!HashSkipCache.isEnabled()) return;
    }
}

package ru.telvovel.smoothgl.mixin;

import java.nio.ByteBuffer;

import net.minecraft.class_287;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.telvovel.smoothgl.cache.L3Cache;

/**
 * Capture chunk vertex bytes at BufferBuilder#endNullable.
 *
 * The returned BuiltBuffer's vertex data is a ByteBuffer ready to be
 * uploaded into a GL VBO. We hand it to L3Cache for hashing +
 * counter tracking before it reaches the GPU.
 */
@Mixin(class_287.class)
public abstract class BufferBuilderL3Mixin {

    /**
     * require = 0 means a missing target method does not fail mixin application; the hook simply
     * never runs.
     */
    @Inject(method = "endNullable",
            at = @At("RETURN"),
            require = 0)
    private void smoothgl$onEndNullable(CallbackInfoReturnable<class_9801> cir) {
        if (!L3Cache.isEnabled()) return;
        class_9801 built = cir.getReturnValue();
        // endNullable returns null for an empty build, and there is nothing to observe then.
        if (built == null) return;
        try {
            // ByteBuffer view of the packed vertex data.
            ByteBuffer buf = built.method_60818();
            L3Cache.observe(buf);
        } catch (Throwable t) {
            // Disable L3 for session if API changed.
            L3Cache.setEnabled(false);
        }
    }
}

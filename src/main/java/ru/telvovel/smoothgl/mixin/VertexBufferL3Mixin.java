package ru.telvovel.smoothgl.mixin;

import net.minecraft.class_291;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.telvovel.smoothgl.cache.L3Cache;

/**
 * L3 byte-skip in VertexBuffer.upload.
 *
 * Compares the pending content hash from L3Cache against `lastHash` stored
 * per VertexBuffer instance. If the same bytes came back we cancel the upload
 * entirely — the GPU buffer already holds this data.
 *
 * When disabled the `isActiveSkipEnabled()` check returns early.
 *
 * Per-VertexBuffer-instance state means we only compare against the last upload
 * from THIS specific VBO slot — not against arbitrary chunk hashes.
 */
@Mixin(class_291.class)
public abstract class VertexBufferL3Mixin {

    /** Last hash uploaded to this VBO. 0 = never uploaded / first frame. */
    @Unique
    private long smoothgl$lastHash = 0L;

    @Inject(method = "upload(Lnet/minecraft/client/render/BuiltBuffer;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void smoothgl$maybeSkipUpload(class_9801 built, CallbackInfo ci) {
        if (!L3Cache.isActiveSkipEnabled()) return;

        // The hash is consumed here, so each pending hash applies to at most one upload, whether
        // that upload is skipped or not.
        long pending = L3Cache.consumePendingHash();
        if (pending == 0L) {
            // No hash this round — fall through to vanilla upload. The VBO then holds bytes of
            // unknown hash, so the next upload is never compared against the old one.
            smoothgl$lastHash = 0L;
            return;
        }
        long prev = smoothgl$lastHash;
        // Zero means nothing was recorded yet, so a real content hash of zero can never trigger a
        // skip.
        if (prev == 0L || prev != pending) {
            // First upload through this VBO, or content actually changed —
            // record the hash and let vanilla proceed.
            smoothgl$lastHash = pending;
            return;
        }

        // Bytes are identical to what we last put in this VBO. Skip it.
        // We MUST close() the BuiltBuffer ourselves — the cancel() short-circuits
        // vanilla's own close-after-upload step, so without this we'd leak the
        // off-heap ByteBuffer it's holding.
        try {
            // The size is read before close(), because the data cannot be trusted after the buffer
            // is closed.
            long bytes = built != null && built.method_60818() != null
                    ? built.method_60818().remaining()
                    : 0L;
            if (built != null) built.close();
            // Counts the skip only if close() did not throw; on failure the cancel is not reached
            // and vanilla uploads as usual.
            L3Cache.recordActiveSkip(bytes);
            ci.cancel();
        } catch (Throwable t) {
            // Disable rather than crash the render thread.
            L3Cache.setActiveSkipEnabled(false);
        }
    }
}

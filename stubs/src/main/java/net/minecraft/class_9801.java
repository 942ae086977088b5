// Stand-in for Minecraft (not served here): BuiltBuffer, packed vertex bytes; close frees them.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_9801 implements AutoCloseable {
    private ByteBuffer buffer;

    public class_9801(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer method_60818() {
        return buffer;
    }

    @Override
    public void close() {
        buffer = null;
    }
}

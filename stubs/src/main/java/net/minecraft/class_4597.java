// Stand-in for Minecraft (not served here): VertexConsumerProvider.
package net.minecraft;

public interface class_4597 {
}

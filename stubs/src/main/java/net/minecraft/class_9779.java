// Stand-in for Minecraft (not served here): RenderTickCounter.
package net.minecraft;

public interface class_9779 {
}

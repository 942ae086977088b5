// Stand-in for Minecraft (not served here): ParticleEffect.
package net.minecraft;

public interface class_2394 {
}

// Stand-in for Minecraft (not served here): ParticleManager, a mixin target.
package net.minecraft;

public class class_702 {
}

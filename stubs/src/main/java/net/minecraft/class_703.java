// Stand-in for Minecraft (not served here): Particle.
package net.minecraft;

public class class_703 {
}

// Stand-in for Minecraft (not served here): World.
package net.minecraft;

public abstract class class_1937 {
}

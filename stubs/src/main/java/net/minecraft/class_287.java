// Stand-in for Minecraft (not served here): BufferBuilder, a mixin target.
package net.minecraft;

public class class_287 {
}

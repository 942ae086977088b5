// Stand-in for Minecraft (not served here): VertexBuffer, a mixin target.
package net.minecraft;

public class class_291 {
}

// Stand-in for Minecraft (not served here): EntityRenderDispatcher, a mixin target.
package net.minecraft;

public class class_898 {
}

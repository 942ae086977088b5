// Stand-in for Minecraft (not served here): BlockEntityRenderDispatcher, a mixin target.
package net.minecraft;

public class class_824 {
}

// Stand-in for Minecraft (not served here): MatrixStack.
package net.minecraft;

public class class_4587 {
}

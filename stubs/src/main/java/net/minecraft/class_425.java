// Stand-in for Minecraft (not served here): SplashOverlay, a mixin target.
package net.minecraft;

public class class_425 {
}

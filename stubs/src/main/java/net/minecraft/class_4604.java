// Stand-in for Minecraft (not served here): Frustum.
package net.minecraft;

public class class_4604 {
}

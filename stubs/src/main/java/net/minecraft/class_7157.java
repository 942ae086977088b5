// Stand-in for Minecraft (not served here): CommandRegistryAccess.
package net.minecraft;

public interface class_7157 {
}

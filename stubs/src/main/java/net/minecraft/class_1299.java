// Stand-in for Minecraft (not served here): EntityType, with the player and zombie types.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_746> field_6097 = new class_1299<>();
    public static final class_1299<class_1308> field_6051 = new class_1299<>();

    private class_1299() {}
}

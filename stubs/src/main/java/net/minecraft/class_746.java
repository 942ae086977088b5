// Stand-in for Minecraft (not served here): ClientPlayerEntity.
package net.minecraft;

public class class_746 extends class_1309 {
    public class_746(class_638 world) {
        super(class_1299.field_6097, world);
    }
}

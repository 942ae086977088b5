// Stand-in for Minecraft (not served here): LivingEntity, with its last attacker.
package net.minecraft;

public class class_1309 extends class_1297 {
    private class_1309 attacker;

    public class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    public class_1309 method_6065() {
        return attacker;
    }

    public void method_6015(class_1309 attacker) {
        this.attacker = attacker;
    }
}

// Stand-in for Minecraft (not served here): GameOptions, with the view distance option (start 12).
package net.minecraft;

public class class_315 {
    private final class_7172<Integer> field_1870 = new class_7172<>(12);

    public class_7172<Integer> method_42503() {
        return field_1870;
    }
}

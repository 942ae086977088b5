// Stand-in for Minecraft (not served here): Entity: its type and position.
package net.minecraft;

public class class_1297 {
    private final class_1299<?> type;
    private double x, y, z;

    /**
     * The world argument is dropped here; Minecraft's Entity keeps it as the entity's world.
     */
    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }
}

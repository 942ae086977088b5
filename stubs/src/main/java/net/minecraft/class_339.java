// Stand-in for Minecraft (not served here): ClickableWidget, a widget's place and message.
package net.minecraft;

public abstract class class_339 {
    int field_22760;
    int field_22761;
    final int field_22758;
    final int field_22759;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_46419(int y) {
        this.field_22761 = y;
    }

    /**
     * This stub checks only the bounds, unlike Minecraft, which also requires the widget to be
     * active and visible.
     */
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= field_22760 && mouseX < field_22760 + field_22758
            && mouseY >= field_22761 && mouseY < field_22761 + field_22759;
    }

    /** A click inside the widget. */
    public abstract void method_25348(double mouseX, double mouseY);
}

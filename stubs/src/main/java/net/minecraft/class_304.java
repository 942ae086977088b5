// Stand-in for Minecraft (not served here): KeyBinding: the key it is bound to and its queued presses.
package net.minecraft;

public class class_304 {
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == code;
    }

    /** Host side: the game's key handler queues one press. */
    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}

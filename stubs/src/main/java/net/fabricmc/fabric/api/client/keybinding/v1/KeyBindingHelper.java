// Stand-in for Fabric API (not served here): the host's list of the key bindings mods register.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    /** Host side: the launcher presses the bindings listed here. */
    public static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }
}

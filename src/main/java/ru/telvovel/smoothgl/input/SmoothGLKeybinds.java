/*
 * Registers two key bindings through Fabric's KeyBindingHelper, defaulting to F7 and F8 in the
 * "category.smoothgl" category, and polls both at the end of every client tick. register() must
 * run before the first tick callback, because the listener reads the static fields that register()
 * assigns.
 */
package ru.telvovel.smoothgl.input;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

import ru.telvovel.smoothgl.gui.RenderSettingsGUI;
import ru.telvovel.smoothgl.hud.StatusHud;

/**
 * SmoothGL keybind registry.
 *
 * Defaults:
 *   F7 — toggle Status HUD
 *   F8 — open Render Settings GUI
 *
 * In /options → Controls a "SmoothGL" category appears.
 */
public final class SmoothGLKeybinds {

    /**
     * Assigned only in register() and null before it runs; the tick listener reads both without a
     * null check.
     */
    private static class_304 toggleHudKey;
    private static class_304 openRenderSettingsKey;

    private SmoothGLKeybinds() {}

    public static void register() {
        toggleHudKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.smoothgl.toggle_hud",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F7,
                "category.smoothgl"
        ));
        openRenderSettingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.smoothgl.render_settings",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F8,
                "category.smoothgl"
        ));

        // Each while loop calls its handler once for every true result of method_1436, so two true
        // results in one tick toggle the HUD twice and leave it as it was.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (toggleHudKey.method_1436()) {
                StatusHud.toggle();
            }
            while (openRenderSettingsKey.method_1436()) {
                // The settings screen opens only when field_1755 is null; otherwise the loop still
                // runs through each true result without opening anything.
                if (client.field_1755 == null) {
                    client.method_1507(RenderSettingsGUI.getInstance());
                }
            }
        });
    }
}

/*
 * Logs a warning from initialize unless the enabled flag is already set, and isEnabled returns
 * false in every case, whatever that flag holds.
 */
package ru.telvovel.smoothgl.renderer;

import ru.telvovel.smoothgl.SmoothGL;

public final class RendererZenAPI {
    private static volatile boolean enabled = false;

    private RendererZenAPI() {}

    public static void initialize() {
        if (enabled) return;

        SmoothGL.LOGGER.warn("[RendererZenAPI] Not initialized - dependencies missing (Lombok, HarfBuzz, custom classes)");
    }

    public static boolean isEnabled() {
        return false;
    }
}

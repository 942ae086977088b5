/*
 * Shows a settings screen for the SmoothGL modules and writes those settings to the client config.
 * method_25426 builds a centred column of eight ON/OFF toggles, four sliders and two closing
 * buttons. Each toggle flips its module's static flag at once and relabels itself, and each slider
 * turns its fraction into a module value in method_25344. Scrolling only changes scrollOffset.
 * Before each draw, updateWidgetPositions re-lays the column from that offset using the same steps
 * as method_25426, so the two must stay in step. Save & Close copies the modules' live state into
 * the config and saves it, while Close and left Alt leave changes unsaved.
 */
package ru.telvovel.smoothgl.gui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import ru.telvovel.smoothgl.SmoothGLClient;
import ru.telvovel.smoothgl.cache.HashSkipCache;
import ru.telvovel.smoothgl.cache.L3Cache;
import ru.telvovel.smoothgl.dynamic.DynamicRenderDistance;
import ru.telvovel.smoothgl.fsr.FSRManager;
import ru.telvovel.smoothgl.input.InputPipeline;
import ru.telvovel.smoothgl.net.PacketPump;
import ru.telvovel.smoothgl.pacing.FramePacer;
import ru.telvovel.smoothgl.tick.EntityTickOptimizer;

/**
 * Render settings screen with toggle buttons, sliders and scrollable content.
 */
public class RenderSettingsGUI extends class_437 {

    /**
     * Shared screen handed out by getInstance; method_25419 sets it back to null so the next call
     * builds a fresh one with the then-current parent.
     */
    private static RenderSettingsGUI instance;
    /**
     * Screen passed to field_22787.method_1507 on closing; for an instance from getInstance it is
     * whatever field_1755 held when that instance was created.
     */
    private final class_437 parent;

    // Widgets
    private class_4185 l3CacheToggle;
    private class_4185 hashCacheToggle;
    private class_4185 framePacerToggle;
    private class_4185 packetPumpToggle;
    private class_4185 inputPipelineToggle;
    private class_4185 dynamicRenderToggle;
    private class_4185 entityTickToggle;
    private class_4185 fsrToggle;
    private class_357 l3CacheSizeSlider;
    private class_357 framePacerFramesSlider;
    private class_357 fsrQualitySlider;
    private class_357 fsrScaleSlider;

    // Scrolling
    private int scrollOffset = 0;
    /**
     * A verticalAmount of 1.0 lowers scrollOffset by 10, moving every widget 10 pixels down; the
     * scaled amount is truncated, so 0.5 gives -5 and 0.05 gives 0.
     */
    private static final int SCROLL_SPEED = 10;

    /**
     * Protected, so code outside this package and its subclasses obtains the screen through
     * getInstance.
     */
    protected RenderSettingsGUI(class_437 parent) {
        super(class_2561.method_43470("SmoothGL Render Settings"));
        this.parent = parent;
    }

    public static RenderSettingsGUI getInstance() {
        // Lazy creation: the parent is read only here, so reopening the screen before it is closed
        // keeps its first parent.
        if (instance == null) {
            instance = new RenderSettingsGUI(class_310.method_1551().field_1755);
        }
        return instance;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // With every widget 200 wide, x = field_22789 / 2 - 100 centres the column; for example,
        // 854 gives x 327, spanning 327 to 527.
        int x = this.field_22789 / 2 - 100;
        // The toggles land at y 50, 80, ..., 260; these start and step values are repeated in
        // updateWidgetPositions and must match it.
        int y = 50;
        int buttonHeight = 25;
        int spacing = 30;

        // L3 Cache Toggle
        l3CacheToggle = class_4185.method_46430(
            class_2561.method_43470("L3 Cache: " + (L3Cache.isEnabled() ? "ON" : "OFF")),
            btn -> {
                // The flag is read again after setEnabled rather than inverted locally, so the new
                // label shows the state the module actually ended up in.
                L3Cache.setEnabled(!L3Cache.isEnabled());
                btn.method_25355(class_2561.method_43470("L3 Cache: " + (L3Cache.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        // The widgets are kept in fields because updateWidgetPositions moves each one by reference
        // on every draw.
        method_37063(l3CacheToggle);
        y += spacing;

        // Hash Cache Toggle
        hashCacheToggle = class_4185.method_46430(
            class_2561.method_43470("Hash Cache: " + (HashSkipCache.isEnabled() ? "ON" : "OFF")),
            btn -> {
                HashSkipCache.setEnabled(!HashSkipCache.isEnabled());
                btn.method_25355(class_2561.method_43470("Hash Cache: " + (HashSkipCache.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(hashCacheToggle);
        y += spacing;

        // Frame Pacer Toggle
        framePacerToggle = class_4185.method_46430(
            class_2561.method_43470("Frame Pacer: " + (FramePacer.isEnabled() ? "ON" : "OFF")),
            btn -> {
                FramePacer.setEnabled(!FramePacer.isEnabled());
                btn.method_25355(class_2561.method_43470("Frame Pacer: " + (FramePacer.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(framePacerToggle);
        y += spacing;

        // Packet Pump Toggle
        packetPumpToggle = class_4185.method_46430(
            class_2561.method_43470("Packet Pump: " + (PacketPump.isEnabled() ? "ON" : "OFF")),
            btn -> {
                PacketPump.setEnabled(!PacketPump.isEnabled());
                btn.method_25355(class_2561.method_43470("Packet Pump: " + (PacketPump.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(packetPumpToggle);
        y += spacing;

        // Input Pipeline Toggle
        inputPipelineToggle = class_4185.method_46430(
            class_2561.method_43470("Input Pipeline: " + (InputPipeline.isEnabled() ? "ON" : "OFF")),
            btn -> {
                InputPipeline.setEnabled(!InputPipeline.isEnabled());
                btn.method_25355(class_2561.method_43470("Input Pipeline: " + (InputPipeline.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(inputPipelineToggle);
        y += spacing;

        // Dynamic Render Distance Toggle
        dynamicRenderToggle = class_4185.method_46430(
            class_2561.method_43470("Dynamic Render Dist: " + (DynamicRenderDistance.isEnabled() ? "ON" : "OFF")),
            btn -> {
                DynamicRenderDistance.setEnabled(!DynamicRenderDistance.isEnabled());
                btn.method_25355(class_2561.method_43470("Dynamic Render Dist: " + (DynamicRenderDistance.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(dynamicRenderToggle);
        y += spacing;

        // Entity Tick Optimizer Toggle
        entityTickToggle = class_4185.method_46430(
            class_2561.method_43470("Entity Tick Opt: " + (EntityTickOptimizer.isEnabled() ? "ON" : "OFF")),
            btn -> {
                EntityTickOptimizer.setEnabled(!EntityTickOptimizer.isEnabled());
                btn.method_25355(class_2561.method_43470("Entity Tick Opt: " + (EntityTickOptimizer.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(entityTickToggle);
        y += spacing;

        // FSR Toggle
        fsrToggle = class_4185.method_46430(
            class_2561.method_43470("FSR Upscaling: " + (FSRManager.isEnabled() ? "ON" : "OFF")),
            btn -> {
                FSRManager.setEnabled(!FSRManager.isEnabled());
                btn.method_25355(class_2561.method_43470("FSR Upscaling: " + (FSRManager.isEnabled() ? "ON" : "OFF")));
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431();
        method_37063(fsrToggle);
        // The extra 10 pixels separates the sliders from the toggles, putting the first slider at
        // y 300.
        y += spacing + 10;

        // Sliders
        // L3 Cache Size Slider
        l3CacheSizeSlider = new class_357(x, y, 200, 20, class_2561.method_43470("L3 Cache Size: "), 
            L3Cache.getMaxEntries() / 8192.0) {
            {
                // The slider's constructor does not set the label, so each slider sets it here.
                method_25346();
            }

            @Override
            protected void method_25346() {
                // Uses the same 8192 that the constructor argument was divided by: 4096 entries
                // start at 0.5, and 0.5 gives 4096 again. The cast truncates, so 0.3 gives 2457.
                int val = (int)(field_22753 * 8192);
                method_25355(class_2561.method_43470("L3 Cache Size: " + val));
            }

            @Override
            protected void method_25344() {
                int val = (int)(field_22753 * 8192);
                // Applies the size to L3Cache immediately; nothing reaches the config until Save &
                // Close.
                L3Cache.setMaxEntries(val);
            }
        };
        method_37063(l3CacheSizeSlider);
        y += spacing;

        // Frame Pacer Frames Slider
        framePacerFramesSlider = new class_357(x, y, 200, 20, class_2561.method_43470("Frame Pacer Frames: "),
            (FramePacer.getMaxFramesInFlight() - 1.0) / 2.0) {
            {
                method_25346();
            }

            @Override
            protected void method_25346() {
                // The range is 1 to 3: getMaxFramesInFlight 2 gives fraction 0.5, and 0.5 * 2 + 1
                // = 2. Because of truncation, anything below 0.5 gives 1, and 3 is reached only at
                // fraction 1.0.
                int val = (int)(field_22753 * 2) + 1;
                method_25355(class_2561.method_43470("Frame Pacer Frames: " + val));
            }

            @Override
            protected void method_25344() {
                int val = (int)(field_22753 * 2) + 1;
                FramePacer.setMaxFramesInFlight(val);
            }
        };
        method_37063(framePacerFramesSlider);
        y += spacing;

        // FSR Quality Slider
        fsrQualitySlider = new class_357(x, y, 200, 20, class_2561.method_43470("FSR Quality: "),
            FSRManager.getQualityMode() / 3.0) {
            {
                method_25346();
            }

            @Override
            protected void method_25346() {
                // Truncating fraction * 3 gives indices 0 to 3, one for each of the four names;
                // 0.7 gives 2.1, so index 2, "Quality", and index 3 only at fraction 1.0.
                int val = (int)(field_22753 * 3);
                String[] modes = {"Performance", "Balanced", "Quality", "Ultra Quality"};
                method_25355(class_2561.method_43470("FSR Quality: " + modes[val]));
            }

            @Override
            protected void method_25344() {
                int val = (int)(field_22753 * 3);
                FSRManager.setQualityMode(val);
            }
        };
        method_37063(fsrQualitySlider);
        y += spacing;

        // FSR Scale Slider
        fsrScaleSlider = new class_357(x, y, 200, 20, class_2561.method_43470("FSR Scale: "),
            (FSRManager.getRenderScale() - 0.25) / 0.75) {
            {
                method_25346();
            }

            @Override
            protected void method_25346() {
                // Maps fraction 0..1 linearly onto scale 0.25..1.0, the inverse of the
                // constructor's (scale - 0.25) / 0.75; fraction 0 gives 0.25 and scale 1.0 starts
                // at fraction 1.0.
                float val = (float)(field_22753 * 0.75 + 0.25);
                // %.2f rounds only the label; method_25344 passes the unrounded float to
                // setRenderScale.
                method_25355(class_2561.method_43470("FSR Scale: " + String.format("%.2f", val)));
            }

            @Override
            protected void method_25344() {
                float val = (float)(field_22753 * 0.75 + 0.25);
                FSRManager.setRenderScale(val);
            }
        };
        method_37063(fsrScaleSlider);
        // The extra 20 pixels puts Save & Close at y 440 and Close at 470 when unscrolled.
        y += spacing + 20;

        // Save and Close buttons
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Save & Close"),
            btn -> {
                // Saving runs before closing so the config captures the modules' current state;
                // method_25419 then also clears the shared instance.
                saveSettings();
                method_25419();
            }
        ).method_46434(x, y, 200, buttonHeight).method_46431());
        y += spacing;

        // These two buttons are not stored in fields; updateWidgetPositions finds them again by
        // their exact label text, so renaming a label here means changing the comparison there
        // too.
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Close"),
            btn -> method_25419()
        ).method_46434(x, y, 200, buttonHeight).method_46431());
    }

    /**
     * Copies the live module state, not widget values, into the object from
     * SmoothGLClient.config() and then calls save(). Toggles and sliders already apply their
     * changes as they are used, so this step only writes them to the config.
     */
    private void saveSettings() {
        SmoothGLClient.config().enableL3Cache = L3Cache.isEnabled();
        SmoothGLClient.config().enableHashCache = HashSkipCache.isEnabled();
        SmoothGLClient.config().enableFramePacer = FramePacer.isEnabled();
        SmoothGLClient.config().enablePacketPump = PacketPump.isEnabled();
        SmoothGLClient.config().enableInputPipeline = InputPipeline.isEnabled();
        SmoothGLClient.config().enableDynamicRenderDistance = DynamicRenderDistance.isEnabled();
        SmoothGLClient.config().enableEntityTickOptimization = EntityTickOptimizer.isEnabled();
        SmoothGLClient.config().enableFSR = FSRManager.isEnabled();
        SmoothGLClient.config().l3CacheMaxEntries = L3Cache.getMaxEntries();
        SmoothGLClient.config().maxFramesInFlight = FramePacer.getMaxFramesInFlight();
        SmoothGLClient.config().fsrQualityMode = FSRManager.getQualityMode();
        SmoothGLClient.config().fsrRenderScale = FSRManager.getRenderScale();
        SmoothGLClient.config().save();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        scrollOffset += (int)(verticalAmount * -SCROLL_SPEED);
        // The fixed 500 content height plus a 50 margin gives maxScroll 70 when field_22790 is
        // 480; any field_22790 of 550 or more gives 0, which disables scrolling.
        int maxScroll = Math.max(0, getYOfLastElement() + 50 - this.field_22790);
        // Clamps the offset to 0..maxScroll, so scrolling past either end just holds it at the
        // limit.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        // Returns true for every scroll event, even when the offset is already at a limit.
        return true;
    }

    /**
     * The constant 500 sits just past the bottom of the unscrolled Close button (470 + 25 = 495);
     * it does not follow layout changes made in method_25426.
     */
    private int getYOfLastElement() {
        // Fixed total content height
        return 500;
    }

    /**
     * Repositions the widgets on every call before drawing, so a scrollOffset change shows on the
     * next frame; the title and FPS lines use fixed y values and do not scroll.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Update widget positions based on scroll
        updateWidgetPositions();

        // The parent draws the background, then the widgets; the texts below go on top of them.
        super.method_25394(context, mouseX, mouseY, delta);

        // Title
        context.method_27534(this.field_22793, 
            class_2561.method_43470("SmoothGL Render Settings"), 
            this.field_22789 / 2, 20, 0xFFFFFF);

        // FPS Counter
        int fps = class_310.method_1551().method_47599();
        // The FPS value is fetched from method_47599 on each draw, so the green line updates live.
        context.method_27534(this.field_22793,
            class_2561.method_43470("FPS: " + fps),
            this.field_22789 / 2, 35, 0x00FF00);
    }

    /**
     * Recomputes every widget's y from 50 - scrollOffset using the same 30, +10 and +20 steps as
     * method_25426; with scrollOffset 70 the first toggle moves to -20. The x positions are left
     * unchanged.
     */
    private void updateWidgetPositions() {
        int y = 50 - scrollOffset;
        int spacing = 30;

        l3CacheToggle.method_46419(y); y += spacing;
        hashCacheToggle.method_46419(y); y += spacing;
        framePacerToggle.method_46419(y); y += spacing;
        packetPumpToggle.method_46419(y); y += spacing;
        inputPipelineToggle.method_46419(y); y += spacing;
        dynamicRenderToggle.method_46419(y); y += spacing;
        entityTickToggle.method_46419(y); y += spacing;
        fsrToggle.method_46419(y); y += spacing + 10;

        l3CacheSizeSlider.method_46419(y); y += spacing;
        framePacerFramesSlider.method_46419(y); y += spacing;
        fsrQualitySlider.method_46419(y); y += spacing;
        fsrScaleSlider.method_46419(y); y += spacing + 20;

        // Update button positions
        int buttonIndex = 0;
        // Walks the children in the order method_25396 returns them. The first matching button
        // gets y and the next gets y + 30, so Save & Close must come before Close in that list.
        // The toggles are class_4185 too, but their labels never match these two strings.
        for (var child : this.method_25396()) {
            if (child instanceof class_4185 button) {
                if (button.method_25369().getString().equals("Save & Close") || 
                    button.method_25369().getString().equals("Close")) {
                    button.method_46419(y + buttonIndex * spacing);
                    buttonIndex++;
                }
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Left Alt closes the screen without saving; every other key goes to the superclass
        // handler.
        if (keyCode == GLFW.GLFW_KEY_LEFT_ALT) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // field_22787 is used only when non-null, but instance is cleared either way, so a later
        // getInstance builds a new screen.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
        instance = null;
    }
}

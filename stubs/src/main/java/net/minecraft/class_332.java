// Stand-in for Minecraft (not served here): DrawContext. It records the texts and fills drawn, so the launcher
// can print what a frame showed; a fill hides the texts drawn before it at points it covers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public record DrawnText(String text, int x, int y, int color) {}
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    public final List<DrawnText> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
        texts.removeIf(text -> text.x() >= x1 && text.x() < x2 && text.y() >= y1 && text.y() < y2);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        texts.add(new DrawnText(text, x, y, color));
        return x + textRenderer.method_1727(text);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        method_25303(textRenderer, string, centerX - textRenderer.method_1727(string) / 2, y, color);
    }
}

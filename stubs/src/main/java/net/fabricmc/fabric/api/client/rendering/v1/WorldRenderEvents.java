// Stand-in for Fabric API (not served here): fired by the host when a world frame starts and ends.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<Start> START = new Event<>(handlers -> context -> {
        for (Start handler : handlers) handler.onStart(context);
    });

    public static final Event<End> END = new Event<>(handlers -> context -> {
        for (End handler : handlers) handler.onEnd(context);
    });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}

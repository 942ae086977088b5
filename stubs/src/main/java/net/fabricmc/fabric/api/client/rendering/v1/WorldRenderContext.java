// Stand-in for Fabric API (not served here): what the host hands to world render handlers.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface WorldRenderContext {
}

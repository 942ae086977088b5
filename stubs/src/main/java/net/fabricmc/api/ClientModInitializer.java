// Stand-in for Fabric Loader (not served here): a mod's client entrypoint, as fabric.mod.json
// names it.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

// Stand-in for Fabric Loader (not served here): the config folder and the ids of the mods that
// the launcher loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> loadedMods = new HashSet<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** config/ under the working directory. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    /** Host side: the launcher records each mod it loads. */
    public void addMod(String id) {
        loadedMods.add(id);
    }
}

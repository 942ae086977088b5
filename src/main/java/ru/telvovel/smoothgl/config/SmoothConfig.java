package ru.telvovel.smoothgl.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.loader.api.FabricLoader;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * User settings, kept as smoothgl.json in the Fabric config folder. Field names are the keys of
 * the file and of /smoothgl set.
 */
public final class SmoothConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Culling
    public boolean enableEntityCull = true;
    public double entityCullDistance = 64.0;
    public boolean enableBlockEntityCull = true;
    public double blockEntityCullDistance = 48.0;
    public boolean enableParticleCull = true;
    public double particleCullDistance = 32.0;
    public boolean enableLayerCull = false;

    // Latency
    public boolean enablePacketPump = true;
    public boolean enableInputPipeline = true;

    // Diagnostics
    public boolean enableProfiler = false;
    public boolean enableAdaptive = false;
    public boolean enableGcWatcher = true;

    // Frame pacing
    public boolean enableFramePacer = true;
    public int maxFramesInFlight = 2;

    // Caches
    public boolean enableHashCache = false;
    public int hashCacheMaxSize = 4096;
    public boolean enableL3Cache = false;
    public int l3CacheMaxEntries = 8192;
    public int l3CacheMaxBufferBytes = 262144;
    public boolean enableL3ActiveSkip = false;

    // FSR upscaling
    public boolean enableFSR = false;
    public int fsrQualityMode = 2;
    public double fsrRenderScale = 0.67;

    // Dynamic render distance
    public boolean enableDynamicRenderDistance = false;
    public double dynamicRenderTargetFps = 60.0;
    public double dynamicRenderToleranceFps = 5.0;
    public int dynamicRenderStep = 2;

    // Entity tick optimization
    public boolean enableEntityTickOptimization = false;
    public double entityTickOptimizationDistance = 64.0;

    public boolean fastSplash = false;

    /**
     * Reads the config file. A missing file gives the defaults and writes them; a file that cannot
     * be read or parsed gives the defaults with a warning and is left as it is.
     */
    public static SmoothConfig load() {
        Path file = file();
        if (!Files.exists(file)) {
            SmoothConfig defaults = new SmoothConfig();
            defaults.save();
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            SmoothConfig loaded = GSON.fromJson(reader, SmoothConfig.class);
            if (loaded != null) return loaded;
        } catch (IOException | RuntimeException e) {
            SmoothGL.LOGGER.warn("[SmoothConfig] Could not read {}, using defaults: {}", file, e.toString());
        }
        return new SmoothConfig();
    }

    /**
     * Writes the config pretty-printed. Throws UncheckedIOException when the file cannot be
     * written.
     */
    public void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("smoothgl.json");
    }
}

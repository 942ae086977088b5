package ru.telvovel.smoothgl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/**
 * Starts the mod once in the stand-in host, as the launcher does, from a clean config folder,
 * and keeps a copy of everything logged since.
 */
public final class Game {
    public static final Path CONFIG = Path.of("config", "smoothgl.json");
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static class_310 client;
    /** The config file as the start left it, before any test changed it. */
    public static String configAtStart;

    private Game() {}

    public static synchronized class_310 start() throws Exception {
        if (client != null) return client;
        if (Files.exists(CONFIG.getParent())) {
            try (Stream<Path> files = Files.walk(CONFIG.getParent())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { err.write(b); synchronized (LOG) { LOG.write(b); } }
            @Override public void write(byte[] b, int off, int len) { err.write(b, off, len); synchronized (LOG) { LOG.write(b, off, len); } }
        }, true));
        client = Main.start();
        configAtStart = Files.exists(CONFIG) ? Files.readString(CONFIG) : null;
        return client;
    }

    /** Runs one launcher line and returns its output as one text. */
    public static String run(String line) throws Exception {
        start();
        return String.join("\n", Main.run(line));
    }

    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /** Calls a mixin's private handler on a probe of the mixin class, as Mixin would. */
    public static void handler(Object mixin, String name, Object... args) throws Exception {
        for (Class<?> c = mixin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    m.invoke(mixin, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}

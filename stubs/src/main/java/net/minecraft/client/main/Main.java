// Stand-in for the game's start (Minecraft and Fabric Loader are not served here). It plays the
// host's part and no more: it makes the client with its window and GL context, starts each client
// entrypoint that fabric.mod.json names, fires the host's events, and runs typed lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;

public final class Main {
    private static final Map<String, Integer> KEYS = Map.of("F7", 296, "F8", 297, "LALT", 342, "ESC", 256);
    private static final List<String> output = new ArrayList<>();
    private static final FabricClientCommandSource SOURCE = message -> output.add("[chat] " + message.getString());
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private static class_310 client;

    private Main() {}

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            run(line).forEach(System.out::println);
        }
    }

    /** Starts the client and the mods once, on the calling thread, and returns the client. */
    public static synchronized class_310 start() throws Exception {
        if (client != null) return client;
        client = new class_310();
        Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                // Only the id is read here; Fabric Loader also checks versions and dependencies
                // before it loads a mod.
                FabricLoader.getInstance().addMod(mod.get("id").getAsString());
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                // Only client entrypoints run here, one mod at a time, whereas Fabric Loader runs
                // every mod's main entrypoints before any client one.
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    // Only plain class names work here; Fabric's default adapter also takes
                    // Class::method and Class::field forms, and this stub ignores the adapter key.
                    String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        // Fired once at start in this stub, whereas Fabric fires this callback when the client
        // joins a world.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new class_7157() {});
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687);
        return client;
    }

    /** Runs one typed line and returns what it printed, chat lines included. */
    public static synchronized List<String> run(String line) throws Exception {
        output.clear();
        String[] words = line.trim().split("\\s+");
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "" -> { }
            case "frames" -> {
                int count = Integer.parseInt(words[1]);
                long frameNs = (words.length > 2 ? Long.parseLong(words[2]) : 16L) * 1_000_000L;
                for (int i = 0; i < count; i++) {
                    long start = System.nanoTime();
                    client.method_1523(true);
                    long left = frameNs - (System.nanoTime() - start);
                    if (left > 0) Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                }
            }
            case "key" -> {
                int code = KEYS.containsKey(words[1]) ? KEYS.get(words[1]) : Integer.parseInt(words[1]);
                if (screen != null) {
                    screen.method_25404(code, 0, 0);
                } else {
                    for (class_304 key : KeyBindingHelper.KEY_BINDINGS) if (key.method_1417(code, 0)) key.press();
                }
                client.method_1574();
            }
            case "click" -> {
                if (screen != null) screen.method_25402(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
            }
            case "scroll" -> {
                if (screen != null) screen.method_25401(0, 0, 0, Double.parseDouble(words[1]));
            }
            case "screen" -> {
                for (class_332.DrawnText text : client.lastFrame.texts) {
                    output.add(String.format("%4d %4d  %s", text.x(), text.y(), text.text()));
                }
            }
            case "clipboard" -> output.add(client.field_1774.method_1460());
            default -> {
                if (!line.trim().startsWith("/")) {
                    output.add("[error] unknown line: " + line.trim());
                    break;
                }
                try {
                    DISPATCHER.execute(line.trim().substring(1), SOURCE);
                } catch (CommandSyntaxException e) {
                    output.add("[error] " + e.getMessage());
                }
            }
        }
        return new ArrayList<>(output);
    }
}

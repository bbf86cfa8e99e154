package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

/**
 * Stand-in for Fabric Loader: the config folder of the game's run folder, and the mods found as
 * fabric.mod.json files on the class path.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The game runs with its run folder as working directory.
     */
    public Path getConfigDir() {
        // Fabric Loader resolves this folder against the game directory it was launched with, not
        // the working directory.
        return Path.of("config").toAbsolutePath();
    }

    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : readMods()) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    // Fabric Loader also accepts an object entry here, but getAsString throws on
                    // one.
                    configs.add(config.getAsString());
                }
            }
        }
        return configs;
    }

    /**
     * What the game does at start: every client entrypoint of every mod, in class path order.
     */
    public void invokeClientEntrypoints() {
        for (JsonObject mod : readMods()) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("client")) {
                continue;
            }
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                try {
                    // Fabric Loader also accepts adapter objects and field or method references
                    // here, but this accepts only a class name.
                    Class<?> type = Class.forName(entrypoint.getAsString());
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + entrypoint, e);
                }
            }
        }
    }

    private static List<JsonObject> readMods() {
        try {
            List<JsonObject> mods = new ArrayList<>();
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
            return mods;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

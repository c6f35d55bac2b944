// Stand-in for Fabric Loader: the config directory under the game directory, and the mod
// metadata read from the fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FabricLoader {
    /** System property naming the game directory; the working directory by default. */
    public static final String GAME_DIR_PROPERTY = "standin.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, "")).toAbsolutePath();
    }

    /** config/ under the game directory, created when first asked for. */
    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public Optional<ModContainer> getModContainer(String id) {
        String json = modJson();
        if (json == null || !id.equals(field(json, "id"))) return Optional.empty();
        String version = field(json, "version");
        return Optional.of(() -> () -> () -> version);
    }

    /** The class names listed under entrypoints.client in fabric.mod.json (host side). */
    public List<String> clientEntrypoints() {
        List<String> names = new ArrayList<>();
        String json = modJson();
        Matcher list = Pattern.compile("\"client\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json == null ? "" : json);
        if (list.find()) {
            Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (name.find()) names.add(name.group(1));
        }
        return names;
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String modJson() {
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}

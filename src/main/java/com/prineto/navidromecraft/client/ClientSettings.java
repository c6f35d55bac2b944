/*
 * Keeps the client's single persisted setting, whether lyrics are shown, in a properties file in
 * the Fabric config directory. Call load once at startup to read the stored value. After that,
 * toggleLyrics flips the value in memory and rewrites the whole file each time, and lyrics() reads
 * the in-memory copy.
 */
package com.prineto.navidromecraft.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/** Client settings persisted across Minecraft sessions. */
public final class ClientSettings {
  private static final String LYRICS = "lyrics";

  /**
   * Resolved when the object is built, so FabricLoader must already be available at that point.
   */
  private final Path file =
      FabricLoader.getInstance().getConfigDir().resolve("navidromecraft.properties");

  private boolean lyrics;

  /** Load the persisted settings. Missing or unreadable files keep the current values. */
  public void load() {
    if (!Files.isRegularFile(file)) return;
    Properties stored = new Properties();
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      stored.load(reader);
      // A missing key, or any text other than a case-insensitive "true", reads as false.
      lyrics = Boolean.parseBoolean(stored.getProperty(LYRICS, "false"));
    } catch (IOException | IllegalArgumentException e) {
      NavidromeCraftClient.LOGGER.warn("Could not read {}: {}", file, e.toString());
    }
  }

  public boolean lyrics() {
    return lyrics;
  }

  /** Toggle the lyrics display and persist immediately. Returns the new state. */
  public boolean toggleLyrics() {
    // The in-memory value flips even if the write below fails, so the returned state always
    // reflects what is displayed this session.
    lyrics = !lyrics;
    Properties stored = new Properties();
    stored.setProperty(LYRICS, Boolean.toString(lyrics));
    try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
      stored.store(writer, "NavidromeCraft client settings");
    } catch (IOException e) {
      NavidromeCraftClient.LOGGER.warn("Could not write {}: {}", file, e.toString());
    }
    return lyrics;
  }
}

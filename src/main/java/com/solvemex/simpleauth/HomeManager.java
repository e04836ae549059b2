/*
 * Keeps one saved point per player as three doubles, held in memory and mirrored to a
 * pretty-printed JSON file under config. load fills the map from the file once, and each setHome
 * or removeHome then rewrites the whole file from the map. hasHome and getHome only read memory.
 */
package com.solvemex.simpleauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class HomeManager {
    private static final Path HOMES_FILE = Paths.get("config/simpleauth_homes.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts empty, so lookups return nothing when no file exists; load swaps in the parsed map.
     */
    private static Map<String, double[]> homes = new HashMap<>();
    
    public static void load() {
        try {
            Files.createDirectories(HOMES_FILE.getParent());
            if (Files.exists(HOMES_FILE)) {
                String json = Files.readString(HOMES_FILE);
                Map<String, double[]> loaded = GSON.fromJson(json, new TypeToken<Map<String, double[]>>(){}.getType());
                // Gson gives null for empty file content, so the empty map is kept rather than
                // replaced by null.
                if (loaded != null) homes = loaded;
                SimpleAuthMod.LOGGER.info("Loaded {} player homes", homes.size());
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.error("Failed to load homes: {}", e.getMessage());
            // The next save rewrites the file, so the one that failed to load is kept beside it.
            try {
                Files.copy(HOMES_FILE, Paths.get(HOMES_FILE + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }
    
    private static void save() {
        try {
            // Writes the entire map each time; on failure only a log line is left and memory keeps
            // the change.
            Files.writeString(HOMES_FILE, GSON.toJson(homes));
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.error("Failed to save homes: {}", e.getMessage());
        }
    }
    
    public static boolean hasHome(String playerName) {
        // Names are lower-cased on every access, so "Steve" and "steve" share one entry.
        return homes.containsKey(playerName.toLowerCase());
    }
    
    public static double[] getHome(String playerName) {
        // Returns null when the player has none, and otherwise the stored array itself, in x, y, z
        // order.
        return homes.get(playerName.toLowerCase());
    }
    
    public static void setHome(String playerName, double x, double y, double z) {
        homes.put(playerName.toLowerCase(), new double[]{x, y, z});
        save();
        SimpleAuthMod.LOGGER.info("Player {} set home at [{}, {}, {}]", playerName, x, y, z);
    }
    
    public static void removeHome(String playerName) {
        homes.remove(playerName.toLowerCase());
        save();
    }
}

/*
 * Stores player passwords as salted PBKDF2 hashes in a JSON file keyed by lowercased name, and
 * tracks which names are logged in this session. load fills the map from disk, and register and
 * login change it and persist it through save. The loggedIn set lives only in memory and is what
 * AuthHandler checks to freeze or release players. Older unsalted SHA-256 hex entries are still
 * accepted and are rewritten in PBKDF2 form on the next successful login.
 */
package com.solvemex.simpleauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Simple authentication manager
 */
public class AuthManager {
    
    /**
     * A relative path, resolved against the server process's working directory.
     */
    private static final Path PASSWORD_FILE = Paths.get("config/simpleauth_passwords.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced wholesale by load. Keys are always lowercased names.
     */
    private static Map<String, String> passwords = new HashMap<>();
    /**
     * Never saved, so every name is logged out after a restart.
     */
    private static final Set<String> loggedIn = new HashSet<>();
    /**
     * Stored form is pbkdf2$<iterations>$<Base64 salt>$<Base64 key>. The 16 salt bytes become 24
     * Base64 characters and the 32-byte key 44.
     */
    private static final String PBKDF2_PREFIX = "pbkdf2$";
    /**
     * Each entry carries its own count, and verify uses that count. Changing this constant affects
     * only newly hashed passwords.
     */
    private static final int PBKDF2_ITERATIONS = 120000;
    private static final int SALT_LENGTH = 16;
    private static final int KEY_LENGTH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();
    
    public static void load() {
        try {
            Files.createDirectories(PASSWORD_FILE.getParent());
            // A missing file leaves the map as it was.
            if (Files.exists(PASSWORD_FILE)) {
                String json = Files.readString(PASSWORD_FILE);
                Map<String, String> loaded = GSON.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
                if (loaded != null) {
                    // Gson yields null for an empty file, in which case the existing map is kept.
                    passwords = loaded;
                }
                SimpleAuthMod.LOGGER.info("Loaded {} registered players", passwords.size());
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.error("Failed to load passwords: {}", e.getMessage());
            // The next save rewrites the file, so the one that failed to load is kept beside it.
            try {
                // The copy's own failure, such as a missing source, is ignored.
                Files.copy(PASSWORD_FILE, Paths.get(PASSWORD_FILE + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }
    
    private static void save() {
        try {
            // Rewrites the whole map. A failure is only logged, leaving memory ahead of the file.
            Files.writeString(PASSWORD_FILE, GSON.toJson(passwords));
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.error("Failed to save passwords: {}", e.getMessage());
        }
    }
    
    public static boolean isRegistered(String playerName) {
        return passwords.containsKey(playerName.toLowerCase());
    }
    
    public static boolean isLoggedIn(String playerName) {
        return loggedIn.contains(playerName.toLowerCase());
    }
    
    public static boolean register(String playerName, String password) {
        String name = playerName.toLowerCase();
        // A duplicate name returns false and leaves the existing hash untouched.
        if (passwords.containsKey(name)) {
            return false;
        }
        passwords.put(name, hashWithSalt(password));
        // Registering also logs the player in, without a separate login call.
        loggedIn.add(name);
        save();
        SimpleAuthMod.LOGGER.info("Player {} registered", playerName);
        return true;
    }
    
    public static boolean login(String playerName, String password) {
        String name = playerName.toLowerCase();
        String stored = passwords.get(name);
        if (stored == null) {
            return false;
        }
        if (verify(stored, password)) {
            if (!stored.startsWith(PBKDF2_PREFIX)) {
                String upgraded = hashWithSalt(password);
                // hashWithSalt falls back to the plain hash on error. This check stops that
                // fallback from being stored as an upgrade.
                if (upgraded.startsWith(PBKDF2_PREFIX)) {
                    passwords.put(name, upgraded);
                    save();
                }
            }
            loggedIn.add(name);
            SimpleAuthMod.LOGGER.info("Player {} logged in", playerName);
            return true;
        }
        return false;
    }
    
    public static void logout(String playerName) {
        loggedIn.remove(playerName.toLowerCase());
    }
    
    private static String hashWithSalt(String password) {
        try {
            byte[] salt = new byte[SALT_LENGTH];
            RANDOM.nextBytes(salt);
            byte[] derived = pbkdf2(password, salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS);
            Base64.Encoder enc = Base64.getEncoder();
            return PBKDF2_PREFIX + PBKDF2_ITERATIONS + "$" + enc.encodeToString(salt) + "$" + enc.encodeToString(derived);
        } catch (Exception e) {
            return hash(password);
        }
    }
    
    private static boolean verify(String stored, String password) {
        if (stored.startsWith(PBKDF2_PREFIX)) {
            try {
                // Base64 never contains $, so a well-formed entry splits into exactly "pbkdf2",
                // the count, the salt and the key.
                String[] parts = stored.split("\\$");
                if (parts.length != 4) {
                    return false;
                }
                int iterations = Integer.parseInt(parts[1]);
                Base64.Decoder dec = Base64.getDecoder();
                byte[] salt = dec.decode(parts[2]);
                byte[] expected = dec.decode(parts[3]);
                if (iterations <= 0 || expected.length == 0) {
                    return false;
                }
                // The key length comes from the stored key. For example, 32 bytes gives 256 bits.
                byte[] actual = pbkdf2(password, salt, iterations, expected.length * 8);
                // isEqual's running time does not depend on where the arrays first differ.
                return MessageDigest.isEqual(expected, actual);
            } catch (Exception e) {
                return false;
            }
        }
        // Legacy entries are compared as 64-character hex strings.
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
            hash(password).getBytes(StandardCharsets.UTF_8));
    }
    
    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int keyLengthBits) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLengthBits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // Wipes the spec's copy of the password characters even when key derivation throws.
            spec.clearPassword();
        }
    }
    
    private static String hash(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset. Each of the 32 digest bytes becomes two lowercase
            // hex digits; for example, byte -85 prints as "ab".
            byte[] hash = md.digest(password.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return password;
        }
    }
}

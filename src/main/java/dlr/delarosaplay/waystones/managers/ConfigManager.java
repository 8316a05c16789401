/*
 * Wraps the plugin's Bukkit FileConfiguration and turns its raw entries into typed settings, each
 * with a built-in default and, for most numbers, a clamp into a usable range. loadConfig or
 * reloadConfig fetches the live configuration object and then runs validateConfig, which only logs
 * warnings and never rewrites values. Every getter reads the stored object on each call rather
 * than caching, so values changed through setConfigValue, addDefaultMessage or a reload show up on
 * the next read. The config field stays null until loadConfig runs, so it must be called before
 * any getter.
 */
package dlr.delarosaplay.waystones.managers;

import dlr.delarosaplay.waystones.WaystonesPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    
    private final WaystonesPlugin plugin;
    /**
     * Replaced on every load, reload and reset, because Bukkit's reloadConfig builds a new
     * configuration object that an old reference would not see.
     */
    private FileConfiguration config;
    
    public ConfigManager(WaystonesPlugin plugin) {
        this.plugin = plugin;
    }
    
    public void loadConfig() {
        // Writes the bundled config.yml to the data folder only when no file exists yet, so
        // existing edits survive.
        plugin.saveDefaultConfig();
        config = plugin.getConfig();
        // Must follow the assignment above, since validation goes through getters that read this
        // field.
        validateConfig();
        plugin.getLogger().info("Configuration loaded successfully.");
    }
    
    private void validateConfig() {
        // Validate essential config sections
        if (!config.contains("settings")) {
            plugin.getLogger().warning("Settings section missing from config, using defaults.");
        }
        
        if (!config.contains("messages")) {
            plugin.getLogger().warning("Messages section missing from config, using defaults.");
        }
        
        // Validate GUI size (the configured value; getGuiSize() rounds it to a usable size)
        int configuredGuiSize = config.getInt("gui.size", 54);
        // Checks the raw value rather than getGuiSize(), because getGuiSize() returns an already
        // corrected size and so cannot reveal a bad entry.
        if (configuredGuiSize < 27 || configuredGuiSize > 54 || configuredGuiSize % 9 != 0) {
            plugin.getLogger().warning("Invalid GUI size in config, using " + getGuiSize() + ".");
        }
        
        // Validate cooldown
        if (getTeleportCooldown() < 0) {
            plugin.getLogger().warning("Invalid teleport cooldown in config, using default (0).");
        }
    }
    
    // General settings
    public boolean isDisplayNameplates() {
        return config.getBoolean("settings.display-nameplates", true);
    }

    public boolean isLegacyTextures() {
        return config.getBoolean("settings.legacy-textures", false);
    }

    public boolean isIgnoreMonsters() {
        return config.getBoolean("settings.ignore-monsters", false);
    }
    
    public boolean isHideCoordinates() {
        return config.getBoolean("settings.hide-coordinates", false);
    }

    public String getDefaultVisibility() {
        return config.getString("settings.default-visibility", "discover");
    }

    public boolean isDefaultProtection() {
        return config.getBoolean("settings.default-protection", false);
    }

    // Limits
    public int getLimitPerPlayer() {
        return config.getInt("limits.per-player", -1);
    }

    public int getLimitPerServer() {
        return config.getInt("limits.per-server", -1);
    }
    
    // XP Consumption
    public boolean isXpConsumptionEnabled() {
        return config.getBoolean("xp-consumption.enabled", false);
    }
    
    public int getXpConsumptionValue() {
        // Values below 1, including zero and negatives, become 1.
        return Math.max(1, config.getInt("xp-consumption.value", 100));
    }
    
    public String getXpConsumptionMode() {
        // Lower-casing lets "Manhattan" or "FIXED" match; an unrecognised mode such as "chebyshev"
        // falls back to "euclidean".
        String mode = config.getString("xp-consumption.mode", "euclidean").toLowerCase();
        if (!mode.equals("euclidean") && !mode.equals("manhattan") && !mode.equals("fixed")) {
            return "euclidean";
        }
        return mode;
    }
    
    // Teleportation
    public int getTeleportCooldown() {
        // Negative cooldowns become 0.
        return Math.max(0, config.getInt("teleport-cooldown", 0));
    }
    
    // Permissions
    public boolean canChangeVisibilityToPublic() {
        return config.getBoolean("permissions.change-visibility.public", true);
    }
    
    public boolean canChangeVisibilityToPrivate() {
        return config.getBoolean("permissions.change-visibility.private", true);
    }
    
    public boolean canChangeVisibilityToDiscover() {
        return config.getBoolean("permissions.change-visibility.discover", true);
    }
    
    public boolean canChangeProtection() {
        return config.getBoolean("permissions.change-protection", true);
    }
    
    public boolean canChangeSharedWith() {
        return config.getBoolean("permissions.change-shared-with", true);
    }
    
    public boolean canTeleportInFight() {
        return config.getBoolean("permissions.teleport-in-fight", false);
    }
    
    public boolean canTeleportToOtherDimensions() {
        return config.getBoolean("permissions.teleport-other-dimensions", true);
    }
    
    public List<String> getBlacklistedDimensions() {
        // Bukkit returns an empty list, not null, when the key is absent.
        return config.getStringList("blacklisted-dimensions");
    }
    
    // Messages
    public String getMessage(String key) {
        // Config entries take priority; the built-in texts below apply only when the key is
        // missing under "messages".
        String message = config.getString("messages." + key);
        if (message == null) {
            // Return default message if not found in config
            switch (key) {
                case "no-permission":
                    return "You don't have permission to do that.";
                case "waystone-created":
                    return "Waystone created successfully!";
                case "waystone-removed":
                    return "Waystone removed successfully!";
                case "waystone-not-found":
                    return "Waystone not found.";
                case "teleported":
                    return "Teleported to {name}!";
                case "teleport-failed":
                    return "Teleportation failed.";
                case "teleport-cooldown":
                    return "You must wait {time} seconds before teleporting again.";
                case "teleport-no-xp":
                    return "You don't have enough experience levels to teleport.";
                case "teleport-in-fight":
                    return "You cannot teleport while in combat.";
                case "teleport-monsters-nearby":
                    return "You cannot teleport while monsters are nearby.";
                default:
                    // Unknown keys return visible text naming the key instead of null, so callers
                    // never receive null.
                    return "Message not found: " + key;
            }
        }
        
        return message;
    }
    
    /**
     * Replacements come as placeholder/value pairs; for example ("teleported", "{name}", "Home")
     * yields "Teleported to Home!" when the text is not overridden.
     */
    public String getMessage(String key, String... replacements) {
        String message = getMessage(key);
        
        // Steps by two over the pairs; a trailing placeholder with no value is skipped by the
        // bounds check, and with no varargs the message is returned unchanged.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                String placeholder = replacements[i];
                String replacement = replacements[i + 1];
                // String.replace substitutes every occurrence of the placeholder, and later pairs
                // act on text already changed by earlier ones.
                message = message.replace(placeholder, replacement);
            }
        }
        
        return message;
    }
    
    // Crafting
    public boolean isCraftingEnabled() {
        return config.getBoolean("crafting.enabled", true);
    }
    
    // GUI settings
    public String getGuiTitle() {
        return config.getString("gui.title", "Waystones");
    }
    
    public int getGuiSize() {
        // Rounds up to the next multiple of 9 and caps at 54: 30 becomes 36, 50 becomes 54, 60
        // becomes 54, and anything below 9 becomes 27.
        int size = config.getInt("gui.size", 54);
        
        // Validate size (must be multiple of 9 between 9 and 54)
        if (size < 9) size = 27;
        if (size > 54) size = 54;
        if (size % 9 != 0) {
            size = ((size / 9) + 1) * 9;
            // Catches values in 46–53, which round up to 63 before this cap.
            if (size > 54) size = 54;
        }
        
        return size;
    }
    
    // Debug
    public boolean isDebugMode() {
        return config.getBoolean("debug.enabled", false);
    }
    
    // Additional utility methods
    public int getMaxNameLength() {
        // Clamps into 1–32, so a configured 0 gives 1 and 100 gives 32.
        return Math.max(1, Math.min(32, config.getInt("settings.max-name-length", 32)));
    }
    
    public boolean isAutoSaveEnabled() {
        return config.getBoolean("settings.auto-save", true);
    }
    
    public int getAutoSaveInterval() {
        // Enforces a floor of 60 with a default of 300; units are set by the code that schedules
        // the save.
        return Math.max(60, config.getInt("settings.auto-save-interval", 300));
    }
    
    public boolean isBackupEnabled() {
        return config.getBoolean("backup.enabled", false);
    }
    
    public int getBackupInterval() {
        // Enforces a floor of 3600 with a default of 86400.
        return Math.max(3600, config.getInt("backup.interval", 86400));
    }
    
    public int getMaxBackups() {
        return Math.max(1, config.getInt("backup.max-backups", 5));
    }
    
    // Performance settings
    public int getMaxWaystonesPerChunk() {
        return Math.max(1, config.getInt("performance.max-waystones-per-chunk", 4));
    }
    
    public boolean isAsyncSaveEnabled() {
        return config.getBoolean("performance.async-save", true);
    }
    
    public int getCacheSize() {
        return Math.max(10, config.getInt("performance.cache-size", 100));
    }
    
    // Sound settings
    public boolean isSoundEnabled() {
        return config.getBoolean("sounds.enabled", true);
    }
    
    public float getSoundVolume() {
        // Volume is clamped to 0.0–1.0 after narrowing the double to float.
        return Math.max(0.0f, Math.min(1.0f, (float) config.getDouble("sounds.volume", 1.0)));
    }
    
    public float getSoundPitch() {
        // Pitch is clamped to 0.5–2.0, so 3.0 becomes 2.0 and 0.1 becomes 0.5.
        return Math.max(0.5f, Math.min(2.0f, (float) config.getDouble("sounds.pitch", 1.0)));
    }
    
    // Particle settings
    public boolean isParticleEnabled() {
        return config.getBoolean("particles.enabled", true);
    }
    
    public int getParticleCount() {
        return Math.max(1, config.getInt("particles.count", 50));
    }
    
    public double getParticleRange() {
        // Floor of 0.1 keeps the range positive even for zero or negative entries.
        return Math.max(0.1, config.getDouble("particles.range", 0.5));
    }
    
    // Economy integration
    public boolean isEconomyEnabled() {
        return config.getBoolean("economy.enabled", false);
    }
    
    public double getTeleportCost() {
        // Negative costs become 0.0, so a cost can never be negative.
        return Math.max(0.0, config.getDouble("economy.teleport-cost", 0.0));
    }
    
    public double getCreationCost() {
        return Math.max(0.0, config.getDouble("economy.creation-cost", 0.0));
    }
    
    // Utility methods
    public void saveConfig() {
        // Writes the in-memory configuration to disk, including values set through setConfigValue
        // and addDefaultMessage.
        plugin.saveConfig();
    }
    
    public void reloadConfig() {
        // Re-reads config.yml from disk, discarding unsaved in-memory changes.
        plugin.reloadConfig();
        config = plugin.getConfig();
        validateConfig();
        plugin.getLogger().info("Configuration reloaded successfully.");
    }
    
    public void setConfigValue(String path, Object value) {
        // The value is saved to disk right away, so each call costs a file write.
        config.set(path, value);
        saveConfig();
    }
    
    public Object getConfigValue(String path, Object defaultValue) {
        return config.get(path, defaultValue);
    }
    
    public boolean hasConfigValue(String path) {
        return config.contains(path);
    }
    
    // Message helpers with fallbacks
    public void addDefaultMessage(String key, String message) {
        // Adds a message only when it is absent, so texts a server owner has edited are never
        // overwritten.
        if (!config.contains("messages." + key)) {
            config.set("messages." + key, message);
            saveConfig();
        }
    }
    
    public List<String> getConfigKeys(String section) {
        if (config.getConfigurationSection(section) != null) {
            // getKeys(false) lists only the direct children of the section; the result is copied
            // into a new list that callers may modify.
            return new ArrayList<>(config.getConfigurationSection(section).getKeys(false));
        }
        // A missing section, or a path that is not a section, yields an empty list rather than
        // null.
        return new ArrayList<>();
    }
    
    public void resetToDefaults() {
        // Overwrites config.yml on disk with the bundled copy; the reload that follows makes
        // memory match the file.
        plugin.saveResource("config.yml", true);
        reloadConfig();
        plugin.getLogger().info("Configuration reset to defaults.");
    }

    // Teleportation random offset settings
    public boolean isRandomOffsetEnabled() {
        return config.getBoolean("teleportation.random-offset.enabled", true);
    }
    
    public double getMinRandomOffset() {
        // Minimum offset is at least 1.0 even if configured lower.
        return Math.max(1.0, config.getDouble("teleportation.random-offset.min-distance", 1.0));
    }
    
    public double getMaxRandomOffset() {
        // Never below the minimum, so min 5.0 with max 3.0 returns 5.0 and the offset range is
        // never inverted.
        return Math.max(getMinRandomOffset(), config.getDouble("teleportation.random-offset.max-distance", 3.0));
    }
    
    public boolean isFindSafeLocationAfterOffset() {
        // Defaults to true when the key is absent.
        return config.getBoolean("teleportation.random-offset.find-safe-location", true);
    }
}

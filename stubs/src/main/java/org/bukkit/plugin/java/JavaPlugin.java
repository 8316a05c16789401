// Stand-in for the Bukkit API (stubs/): a plugin as a server loads it from the plugin.yml of its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plugin from the plugin.yml of its jar, and lets the plugin switch itself on and off and
 * read its resources and its config.yml.
 */
public abstract class JavaPlugin {

    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /**
     * Loads a plugin jar (or a folder of classes) as a server does: reads its plugin.yml, creates the main class,
     * gives it its data folder plugins/name/, and registers its commands and permission defaults.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IOException("Jar does not contain plugin.yml: " + file);
        }
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.name = (String) description.get("name");
        plugin.classLoader = loader;
        plugin.dataFolder = new File(new File(server.getFolder(), "plugins"), plugin.name);
        plugin.logger = server.createLogger(plugin.name);

        // Only aliases are read from each command's settings; Bukkit also takes its description,
        // usage and permission.
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commands.forEach((commandName, settings) -> {
            PluginCommand command = new PluginCommand();
            plugin.commands.put(commandName, command);
            server.registerCommand(commandName, command);
            Object aliases = settings != null ? settings.get("aliases") : null;
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> server.registerCommand(alias.toString(), command));
            }
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        // Only each node's default is passed on; Bukkit also builds the node's description and
        // children into a Permission.
        permissions.forEach((node, settings) -> {
            if (settings != null && settings.get("default") != null) {
                server.setPermissionDefault(node, settings.get("default").toString());
            }
        });
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** As on a server, the state changes first, then onEnable or onDisable runs. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String commandName) {
        // The lookup matches the name exactly, so an alias or a different letter case gives null;
        // Bukkit lowercases the name, goes through the server's commands, aliases included, and
        // also tries the name with the plugin's name as a prefix.
        return commands.get(commandName);
    }

    /** A file of the plugin's own jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.findResource(filename);
            return url != null ? url.openStream() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        if (out.exists() && !replace) {
            logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
            return;
        }
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + name);
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + dataFolder, e);
        }
    }
}

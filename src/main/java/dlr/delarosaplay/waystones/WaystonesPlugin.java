/*
 * Entry point of a Bukkit plugin that builds its managers and listeners, loads the configuration,
 * and registers the command and event listeners within onEnable. The rest of startup is staggered
 * on the scheduler: database setup at 20 ticks, recipes at 40 and periodic timers at 60, with
 * maintenance queued 100 ticks after a successful database setup. A static instance is set while
 * the plugin is enabled and cleared on disable. Getters expose the shared managers to other code,
 * alongside reload, rebuild and statistics helpers.
 */
package dlr.delarosaplay.waystones;

import dlr.delarosaplay.waystones.commands.WaystoneCommand;
import dlr.delarosaplay.waystones.gui.WaystoneGUI;
import dlr.delarosaplay.waystones.listeners.BlockListener;
import dlr.delarosaplay.waystones.listeners.InventoryListener;
import dlr.delarosaplay.waystones.listeners.PlayerListener;
import dlr.delarosaplay.waystones.listeners.RenameInputListener;
import dlr.delarosaplay.waystones.managers.ConfigManager;
import dlr.delarosaplay.waystones.managers.DatabaseManager;
import dlr.delarosaplay.waystones.managers.WaystoneManager;
import dlr.delarosaplay.waystones.recipes.RecipeManager;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class WaystonesPlugin extends JavaPlugin {

    /**
     * Holds this plugin from the start of onEnable until the end of a successful onDisable, so
     * getInstance yields null outside that window.
     */
    private static WaystonesPlugin instance;
    /**
     * These fields are assigned in onEnable before anything is scheduled; if a constructor throws,
     * the later ones stay null, which is why onDisable and the timers check for null.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private WaystoneManager waystoneManager;
    private RecipeManager recipeManager;
    private PlayerListener playerListener;
    private BlockListener blockListener;
    private RenameInputListener renameInputListener;

    @Override
    public void onEnable() {
        // Assigned before anything else so that getInstance returns this plugin to any code that
        // runs during the rest of enabling.
        instance = this;

        try {
            getLogger().info("\ud83d\udd27 Starting Waystones Plugin initialization...");

            // Initialize managers
            configManager = new ConfigManager(this);
            databaseManager = new DatabaseManager(this);
            waystoneManager = new WaystoneManager(this);
            recipeManager = new RecipeManager(this);

            // Initialize listeners
            playerListener = new PlayerListener(this);
            blockListener = new BlockListener(this);
            renameInputListener = new RenameInputListener(this);

            // Load configuration
            configManager.loadConfig();
            getLogger().info("\u2713 Configuration loaded successfully!");

            // Initialize database with a small delay to ensure worlds are loaded
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Runs 20 ticks after enabling (one second at the normal 20 ticks per second),
                // outside this try block, so a database failure is only logged by
                // initializeDatabase and the plugin stays enabled.
                initializeDatabase();
            }, 20L); // 1 second delay

            // Register commands
            if (getCommand("waystone") != null) {
                // Bukkit returns null for a command not declared in plugin.yml, in which case no
                // executor is set and nothing is logged.
                getCommand("waystone").setExecutor(new WaystoneCommand(this));
                getLogger().info("\u2713 Commands registered successfully!");
            }

            // Register event listeners
            getServer().getPluginManager().registerEvents(blockListener, this);
            getServer().getPluginManager().registerEvents(playerListener, this);
            // No reference is kept to this listener, unlike the other three, so no getter exists
            // for it.
            getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
            getServer().getPluginManager().registerEvents(renameInputListener, this);
            getLogger().info("\u2713 Event listeners registered successfully!");

            // Register recipes after a short delay
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Scheduled for 40 ticks, so it runs after the database task queued at 20 ticks.
                recipeManager.registerRecipes();
                getLogger().info("\u2713 Recipes registered successfully!");
            }, 40L);

            // Start periodic cleanup task (with delay)
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // At 60 ticks the timers start after both the database and recipe steps have had
                // their turn.
                startPeriodicTasks();
                getLogger().info("\u2713 Periodic tasks started!");
            }, 60L); // 3 seconds delay

            // Logged once scheduling is done, before any of the delayed steps above has actually
            // run.
            getLogger().info("\ud83c\udf89 Waystones plugin initialization completed successfully!");

        } catch (Exception e) {
            getLogger().severe("\u274c Failed to enable Waystones plugin: " + e.getMessage());
            e.printStackTrace();
            // Disabling calls onDisable, whose null checks cover managers that were never built.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Maintenance is queued only when initialize returns without throwing, 100 ticks later, which
     * is about 120 ticks after enabling.
     */
    private void initializeDatabase() {
        try {
            getLogger().info("\ud83d\udd27 Initializing database (delayed for world loading)...");
            databaseManager.initialize();
            getLogger().info("\u2713 Database initialized successfully!");

            // Now that database is initialized, start maintenance tasks after a delay
            Bukkit.getScheduler().runTaskLater(this, () -> performStartupMaintenance(), 100L);

        } catch (Exception e) {
            getLogger().severe("\u274c Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Integrity is validated before structures are verified and recreated; an exception in either
     * is logged, and the second step is skipped when the first throws.
     */
    private void performStartupMaintenance() {
        try {
            getLogger().info("\ud83d\udd27 Performing startup maintenance...");

            // Validate data integrity
            databaseManager.validateDataIntegrity();

            // Verify and recreate waystones if needed
            databaseManager.verifyAndRecreateWaystones();

            getLogger().info("\u2713 Startup maintenance completed!");
        } catch (Exception e) {
            getLogger().severe("\u274c Error during startup maintenance: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        try {
            getLogger().info("\ud83d\udd27 Disabling Waystones plugin...");

            // Save all data
            if (databaseManager != null) {
                // Data is saved first so that it is written even if a later step throws.
                databaseManager.saveAll();
                getLogger().info("\u2713 All data saved successfully!");
            }

            // Unregister recipes
            if (recipeManager != null) {
                recipeManager.unregisterRecipes();
                getLogger().info("\u2713 Recipes unregistered successfully!");
            }

            // Cleanup any open inventories and state
            WaystoneGUI.cleanupAll();

            instance = null;
            getLogger().info("\ud83c\udf89 Waystones plugin has been disabled successfully!");

        } catch (Exception e) {
            getLogger().severe("\u274c Error during plugin disable: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each timer's first delay equals its period, so the first run comes one full period after
     * this method, not immediately. These timers are started only from onEnable; reloadPlugin does
     * not reschedule them.
     */
    private void startPeriodicTasks() {
        // Clean up expired rename inputs every 5 minutes (6000 ticks)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Each timer checks its manager for null before using it, as the rename cleanup here
            // does.
            if (renameInputListener != null) {
                renameInputListener.cleanupExpiredRenames();
            }
        }, 6000L, 6000L);

        // Clean up expired cooldowns every 10 minutes (12000 ticks)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (databaseManager != null) {
                databaseManager.cleanupExpiredCooldowns();
            }
        }, 12000L, 12000L);

        // Auto-save at the configured interval (in seconds) if enabled
        if (configManager != null && configManager.isAutoSaveEnabled()) {
            // The interval is in seconds and is multiplied by 20 to get ticks, so 300 seconds
            // gives a delay and period of 6000 ticks. The setting is read once here, so a later
            // reload does not change the schedule.
            int interval = configManager.getAutoSaveInterval();
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                if (databaseManager != null) {
                    databaseManager.saveAll();
                    if (configManager.isDebugMode()) {
                        getLogger().info("Auto-saved waystone data.");
                    }
                }
            }, 20L * interval, 20L * interval);
        }

        // Periodic waystone validation every 30 minutes
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Exceptions from validation are caught and logged as a warning, so one failed run is
            // reported without stopping the plugin.
            if (databaseManager != null) {
                try {
                    databaseManager.validateDataIntegrity();
                    if (configManager.isDebugMode()) {
                        getLogger().info("Periodic waystone validation completed.");
                    }
                } catch (Exception e) {
                    getLogger().warning("Error during periodic waystone validation: " + e.getMessage());
                }
            }
        }, 36000L, 36000L); // Every 30 minutes
    }

    /**
     * Gets the plugin instance
     */
    public static WaystonesPlugin getInstance() {
        // Returns null before onEnable runs or after onDisable has finished.
        return instance;
    }

    /**
     * Gets the config manager
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Gets the database manager
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Gets the waystone manager
     */
    public WaystoneManager getWaystoneManager() {
        return waystoneManager;
    }

    /**
     * Gets the recipe manager
     */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /**
     * Gets the player listener
     */
    public PlayerListener getPlayerListener() {
        return playerListener;
    }

    /**
     * Gets the block listener
     */
    public BlockListener getBlockListener() {
        return blockListener;
    }

    /**
     * Gets the rename input listener
     */
    public RenameInputListener getRenameInputListener() {
        return renameInputListener;
    }

    /**
     * Reloads the plugin configuration and data
     */
    public void reloadPlugin() {
        // Current data is saved before the configuration is reloaded and the database
        // reinitialized, so in-memory changes are written before state is rebuilt from the new
        // settings. Structure verification then runs 40 ticks later. A failure is logged and the
        // plugin stays enabled.
        try {
            getLogger().info("\ud83d\udd27 Reloading Waystones plugin...");

            // Save all current data
            databaseManager.saveAll();

            // Reload configuration
            configManager.reloadConfig();

            // Reload database
            databaseManager.initialize();

            // Verify waystones after reload
            Bukkit.getScheduler().runTaskLater(this, () -> {
                databaseManager.verifyAndRecreateWaystones();
                getLogger().info("\u2713 Waystone verification completed after reload!");
            }, 40L);

            getLogger().info("\u2713 Plugin reloaded successfully!");

        } catch (Exception e) {
            getLogger().severe("\u274c Failed to reload plugin: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Force rebuilds all waystone structures
     */
    public void rebuildAllWaystones() {
        try {
            getLogger().info("\ud83d\udd27 Starting waystone rebuild process...");

            // The rebuild runs off the main thread, and the resulting count is logged back on the
            // main thread through runTask. This try only covers scheduling; an exception thrown
            // inside the asynchronous task is not caught here.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                int rebuilt = databaseManager.rebuildAllWaystones();

                Bukkit.getScheduler().runTask(this, () -> {
                    getLogger().info("\u2713 Waystone rebuild completed! Rebuilt " + rebuilt + " waystones.");
                });
            });

        } catch (Exception e) {
            getLogger().severe("\u274c Failed to rebuild waystones: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gets detailed plugin statistics
     */
    public String getDetailedStats() {
        // When the database manager is null, only the header line is returned. A key absent from
        // the statistics map appends the text "null", because Map.get returns null and
        // StringBuilder prints it as "null".
        StringBuilder stats = new StringBuilder();
        stats.append("=== Waystones Plugin Statistics ===\n");

        if (databaseManager != null) {
            Map<String, Integer> waystoneStats = databaseManager.getWaystoneStatistics();
            stats.append("Total Waystones: ").append(waystoneStats.get("total")).append("\n");
            stats.append("Public Waystones: ").append(waystoneStats.get("public")).append("\n");
            stats.append("Private Waystones: ").append(waystoneStats.get("private")).append("\n");
            stats.append("Protected Waystones: ").append(waystoneStats.get("protected")).append("\n");
            stats.append("Registered Players: ").append(waystoneStats.get("players")).append("\n");
        }

        return stats.toString();
    }
}

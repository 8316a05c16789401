// Stand-in for the Minecraft server (stubs/): worlds, players, plugins, commands, permissions, recipes and ticks.
// It does the server's part of each player action; it is no game: no physics, mobs' minds or network.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * In Bukkit, Server is an interface backed by a running game; this class instead carries out each
 * player action itself, fires the events a server would, and advances time only when tick is
 * called.
 */
public class Server {

    private final File folder;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Logger logger = createLogger("Server");

    /** A server whose files live in folder (plugins/ below it) and which prints to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        createWorld("world");
    }

    public File getFolder() {
        return folder;
    }

    public synchronized void print(String line) {
        out.println(line);
    }

    /** Lines the plugins logged, with their level. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace;
                }
                synchronized (Server.this) {
                    log.add(line);
                    print(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ==================== Plugins ====================

    public JavaPlugin loadPlugin(File file) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(this, file);
        plugins.add(plugin);
        return plugin;
    }

    public void registerCommand(String name, PluginCommand command) {
        commands.putIfAbsent(name.toLowerCase(), command);
    }

    public void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value);
    }

    public String getPermissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    /** Disables every plugin, as a server does when it stops. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * No tick passes unless this is called, and each call runs all of its ticks back to back,
     * whereas a real server ticks on its own about 20 times a second.
     */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    // ==================== Worlds and players ====================

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID uniqueId) {
        return players.get(uniqueId);
    }

    /**
     * Only an exact, case-insensitive name matches here; Bukkit's getPlayer(String) also falls
     * back to an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** A player connects, standing on the ground at the spawn of the first world. */
    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op, new Location(worlds.get("world"), 0.5, World.GROUND_Y + 1, 0.5));
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    // ==================== What the server does for a player's action ====================

    /** The player runs "/command args"; true when a command by that name exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** What the client's tab key gets for the typed line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) {
            return new ArrayList<>();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Right-clicks the top of the block below with the held item; the block takes it unless cancelled. */
    public void placeBlock(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || !rightClickBlock(player, block.getLocation().add(0, -1, 0).getBlock())) {
            return;
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, player, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            block.setType(hand.getType());
            // The stack shrinks in every game mode, unlike a real server, where placing a block in
            // creative mode keeps the held stack.
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) {
                player.getInventory().setItem(EquipmentSlot.HAND, null);
            }
        }
    }

    /** Right-clicks a block; false when a plugin cancelled the click. */
    public boolean rightClickBlock(Player player, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), block);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    public void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The block only turns to air and drops nothing, unlike a survival break on a real
            // server.
            block.setType(Material.AIR);
        }
    }

    /** Chat events come off the main thread, as on a server; an uncancelled line reaches every player. */
    public void chat(Player player, String message) throws InterruptedException {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        Thread chatThread = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread");
        chatThread.start();
        chatThread.join();
        // The original message goes to every online player; on a real server, the message, format
        // and recipients that handlers leave on the event decide what is sent.
        if (!event.isCancelled()) {
            for (Player other : getOnlinePlayers()) {
                other.sendMessage("<" + player.getName() + "> " + message);
            }
        }
    }

    /** A click on a slot of the open view: slots past the top inventory are the player's own, from 0. */
    public void click(Player player, int slot, boolean rightClick) {
        Inventory top = player.getOpenInventory().getTopInventory();
        boolean own = slot >= top.getSize();
        pluginManager.callEvent(new InventoryClickEvent(player, top, own ? player.getInventory() : top,
                own ? slot - top.getSize() : slot, rightClick));
    }

    public void damage(Player player) {
        EntityDamageEvent event = new EntityDamageEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // No health is lost; the only effect of an uncancelled hit here is the recorded damage
            // cause.
            player.setLastDamageCause(event);
        }
    }

    // ==================== Recipes ====================

    public boolean addRecipe(ShapedRecipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Map<NamespacedKey, ShapedRecipe> getRecipes() {
        return new LinkedHashMap<>(recipes);
    }
}

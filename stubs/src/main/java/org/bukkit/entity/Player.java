// Stand-in for the Bukkit API (stubs/): a connected player, as the server keeps it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

public class Player extends Entity implements CommandSender {

    /**
     * Fixed at standing height; a server's eye height changes with pose, for example when
     * sneaking.
     */
    private static final double EYE_HEIGHT = 1.62;

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private boolean op;
    private int level;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory craftingInventory = new Inventory(9, "Crafting");
    private Inventory openInventory;
    private EntityDamageEvent lastDamageCause;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new HashMap<>();
    private final List<String> messages = new ArrayList<>();

    /** The UUID comes from the name, as on a server in offline mode, so it is the same after a restart. */
    public Player(Server server, String name, boolean op, Location location) {
        super(location);
        this.server = server;
        this.name = name;
        this.op = op;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    /**
     * Always 0 here; a server reports the measured ping.
     */
    public int getPing() {
        return 0;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[to " + name + "] " + message);
    }

    /** Everything the player has been told, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** A permission set for this player, else the plugin.yml default (true, false, op, not op), else op only. */
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        String def = server.getPermissionDefault(node);
        if (def == null) {
            return op;
        }
        // Only the spelling "not op" means not op here; Bukkit also accepts forms such as "!op"
        // and "notop", which fall to the op case in this stub.
        switch (def.toLowerCase()) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Always succeeds and fires no teleport event, whereas a server fires PlayerTeleportEvent and
     * returns false when a listener cancels it.
     */
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    /** Turns the player so that the line of sight from the eyes passes through the block's centre. */
    public void lookAt(Block block) {
        Location target = block.getLocation().add(0.5, 0.5, 0.5);
        double dx = target.getX() - location.getX();
        double dy = target.getY() - (location.getY() + EYE_HEIGHT);
        double dz = target.getZ() - location.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        location.setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) Math.toDegrees(-Math.atan2(dy, horizontal)));
    }

    /** Walks from the eyes along the facing direction to the first block that is not air. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        // The ray is sampled every 0.05 blocks and any block that is not air is a hit, unlike
        // Bukkit's trace against block shapes; a ray that only clips a block's corner can be
        // missed.
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (double step = 0; step <= maxDistance; step += 0.05) {
            Block block = getWorld().getBlockAt((int) Math.floor(location.getX() + dx * step),
                    (int) Math.floor(location.getY() + EYE_HEIGHT + dy * step), (int) Math.floor(location.getZ() + dz * step));
            if (block.getType() != Material.AIR) {
                return new RayTraceResult(block);
            }
        }
        return null;
    }

    /** Opening an inventory closes the one that is open, with its close event, as a server does. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        return getOpenInventory();
    }

    public void closeInventory() {
        if (openInventory != null) {
            Inventory closing = openInventory;
            openInventory = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
        }
    }

    /** With nothing open, the top inventory is the player's own crafting grid. */
    public InventoryView getOpenInventory() {
        return new InventoryView(openInventory != null ? openInventory : craftingInventory);
    }

    /**
     * Empty here; a server resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    public void addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
    }

    public Map<PotionEffectType, PotionEffect> getPotionEffects() {
        return potionEffects;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(old -> old.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, JavaPlugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(value -> value.getOwningPlugin() == owningPlugin);
        }
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[sound for " + name + "] " + sound);
    }
}

package dlr.delarosaplay.waystones.listeners;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.gui.WaystoneGUI;
import dlr.delarosaplay.waystones.managers.ConfigManager;
import dlr.delarosaplay.waystones.managers.WaystoneManager;
import dlr.delarosaplay.waystones.objects.Waystone;
import dlr.delarosaplay.waystones.recipes.RecipeManager;
import dlr.delarosaplay.waystones.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles placing, breaking and right-clicking the three-block waystone structure: a base, a
 * pillar one block above it, and a cap two blocks above. The manager keys each waystone by its
 * base location.
 */
public class BlockListener implements Listener {

    private final WaystonesPlugin plugin;
    private final ConfigManager configManager;
    private final WaystoneManager waystoneManager;
    private final RecipeManager recipeManager;

    /**
     * The managers are read once here, so the plugin must create them before it registers this
     * listener.
     */
    public BlockListener(WaystonesPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.waystoneManager = plugin.getWaystoneManager();
        this.recipeManager = plugin.getRecipeManager();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();

        // Check if the item is a waystone item using RecipeManager
        if (!recipeManager.isWaystoneItem(item)) {
            return;
        }

        // Cancel the event to handle it manually
        event.setCancelled(true);

        // Get the waystone variant from the item
        Waystone.WaystoneVariant variant = recipeManager.getVariantFromItem(item);
        if (variant == null) {
            // An item that gives no variant still places, and it gets the andesite look.
            variant = Waystone.WaystoneVariant.ANDESITE; // Default fallback
        }

        Block targetBlock = event.getBlock();
        Location waystoneLocation = targetBlock.getLocation();

        // Generate a default name for the new waystone
        String defaultName = generateWaystoneName(player, variant);

        try {
            // Check create permission
            if (!player.hasPermission("waystones.create")) {
                MessageUtils.sendMessage(player, "&cNo tienes permiso para crear waystones");
                return;
            }

            // Check if waystone already exists at this location
            Waystone existing = waystoneManager.getWaystoneAtLocation(waystoneLocation);
            if (existing != null) {
                MessageUtils.sendMessage(player, "&cYa existe un waystone en esa ubicación");
                return;
            }

            // Check that the pillar and cap spaces are free, so no block is overwritten
            if (!waystoneManager.hasRoomAbove(waystoneLocation)) {
                MessageUtils.sendMessage(player, configManager.getMessage("invalid-location"));
                return;
            }

            // Create waystone object
            String id = plugin.getDatabaseManager().generateUniqueId();
            Waystone newWaystone = new Waystone(id, defaultName, player.getUniqueId(), waystoneLocation, variant);

            // The variant is reassigned above, so the anonymous task needs an effectively final
            // copy.
            final Waystone.WaystoneVariant finalVariant = variant;
            // The task gets its own copy of the location.
            Location finalLocation = waystoneLocation.clone();

            // Placement task with feedback messages, run on the main thread
            new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        // Place the waystone structure blocks
                        placeWaystoneStructure(finalLocation, finalVariant);

                        // Save to database AFTER blocks are placed
                        plugin.getDatabaseManager().addWaystone(newWaystone);

                        MessageUtils.sendMessage(player, "&aWaystone '" + defaultName + "' creado exitosamente!");
                    } catch (Exception e) {
                        plugin.getLogger().severe("Error colocando bloques del waystone: " + e.getMessage());
                        MessageUtils.sendMessage(player, "&cError interno colocando waystone");
                    }
                }
            }.runTask(plugin);

            // Remove one item from the hand that placed the waystone
            ItemStack itemInHand = player.getInventory().getItem(event.getHand());
            if (itemInHand.getAmount() > 1) {
                itemInHand.setAmount(itemInHand.getAmount() - 1);
            } else {
                // Setting the slot to null empties it when the last item is used.
                player.getInventory().setItem(event.getHand(), null);
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Error creando waystone: " + e.getMessage());
            e.printStackTrace();
            MessageUtils.sendMessage(player, "&cError interno creando waystone");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Location location = block.getLocation();

        // Check if this block is part of a waystone
        Waystone waystone = waystoneManager.getWaystoneAtLocation(location);
        if (waystone == null) {
            // Check if the block below is a waystone base
            Location below = location.clone().add(0, -1, 0);
            waystone = waystoneManager.getWaystoneAtLocation(below);
            if (waystone != null) {
                location = below;
            }
        }
        if (waystone == null) {
            // Check if the block two below is a waystone base (this block is the cap)
            Location twoBelow = location.clone().add(0, -2, 0);
            waystone = waystoneManager.getWaystoneAtLocation(twoBelow);
            if (waystone != null) {
                location = twoBelow;
            }
        }

        if (waystone == null) {
            return; // Not part of a waystone
        }

        // Try to remove the waystone
        boolean success = waystoneManager.removeWaystone(player, location);

        if (!success) {
            // If removal failed, cancel the event
            event.setCancelled(true);
            return;
        }

        // Drop the waystone item unless it was just created
        if (shouldDropWaystoneItem(waystone)) {
            ItemStack waystoneItem = recipeManager.createWaystoneItem(waystone.getVariant());
            location.getWorld().dropItemNaturally(location, waystoneItem);
        }

        // Cancel the vanilla block break
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Matches both right-click actions. A click on air has no clicked block and returns below.
        if (!event.getAction().name().contains("RIGHT_CLICK")) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Check if clicking on a waystone block
        if (isWaystoneBlock(clickedBlock)) {
            Location waystoneBaseLocation = findWaystoneBaseLocation(clickedBlock);
            if (waystoneBaseLocation != null) {
                Waystone waystone = waystoneManager.getWaystoneAtLocation(waystoneBaseLocation);
                if (waystone != null) {
                    // Cancelled before the checks, so the vanilla use of the block is suppressed
                    // even when the GUI is refused.
                    event.setCancelled(true);

                    // Check if player has permission to use waystones
                    if (!player.hasPermission("waystones.use")) {
                        MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
                        return;
                    }

                    // Check cooldown
                    if (plugin.getDatabaseManager().isOnCooldown(player.getUniqueId()) &&
                            !player.hasPermission("waystones.bypass.cooldown")) {
                        long remaining = plugin.getDatabaseManager().getRemainingCooldown(player.getUniqueId());
                        MessageUtils.sendMessage(player, configManager.getMessage("teleport-cooldown", "{time}", String.valueOf(remaining)));
                        return;
                    }

                    // Check for monsters nearby
                    if (!configManager.isIgnoreMonsters() && hasNearbyMonsters(player.getLocation())) {
                        MessageUtils.sendMessage(player, configManager.getMessage("teleport-monsters-nearby"));
                        return;
                    }

                    // Check if player is in combat
                    if (!configManager.canTeleportInFight() && isPlayerInCombat(player)) {
                        MessageUtils.sendMessage(player, configManager.getMessage("teleport-in-fight"));
                        return;
                    }

                    // Mark the waystone as discovered by the player
                    boolean newlyDiscovered = !waystone.getDiscoveredBy().contains(player.getUniqueId());
                    waystone.addDiscoveredBy(player.getUniqueId());
                    plugin.getDatabaseManager().saveWaystones();

                    // Show discovery notification
                    if (newlyDiscovered) {
                        MessageUtils.sendMessage(player, "&eHas descubierto: &b" + waystone.getName());
                    }

                    // Open the GUI
                    new WaystoneGUI(plugin, player).openMainGUI();
                    return;
                }
            }
        }

        // Check if the player is holding a waystone item and clicking on a block
        ItemStack item = event.getItem();
        if (item != null && recipeManager.isWaystoneItem(item)) {
            // Let the block place event handle this normally
            return;
        }
    }

    /**
     * Places the waystone structure at the given location
     */
    private void placeWaystoneStructure(Location baseLocation, Waystone.WaystoneVariant variant) {
        Material baseMaterial = getBaseMaterial(variant);
        Material pillarMaterial = getPillarMaterial(variant);
        Material capMaterial = getCapMaterial(variant);

        // Place base block at clicked location
        baseLocation.getBlock().setType(baseMaterial);

        // Place pillar above
        Location pillarLocation = baseLocation.clone().add(0, 1, 0);
        pillarLocation.getBlock().setType(pillarMaterial);

        // Place cap above pillar
        Location capLocation = baseLocation.clone().add(0, 2, 0);
        capLocation.getBlock().setType(capMaterial);
    }

    /**
     * Removes the waystone structure at the given location
     */
    private void removeWaystoneStructure(Location baseLocation) {
        // Remove base block
        baseLocation.getBlock().setType(Material.AIR);

        // Remove pillar above
        Location pillarLocation = baseLocation.clone().add(0, 1, 0);
        pillarLocation.getBlock().setType(Material.AIR);

        // Remove cap above pillar
        Location capLocation = baseLocation.clone().add(0, 2, 0);
        capLocation.getBlock().setType(Material.AIR);
    }

    /**
     * These three tables must stay in step with isBaseMaterial, isPillarMaterial and
     * isCapMaterial. Otherwise a placed waystone stops responding to clicks.
     */
    private Material getBaseMaterial(Waystone.WaystoneVariant variant) {
        switch (variant) {
            case ANDESITE: return Material.POLISHED_ANDESITE;
            case COPPER: return Material.CUT_COPPER;
            case DEEPSLATE: return Material.POLISHED_DEEPSLATE;
            case MOSSY: return Material.MOSSY_STONE_BRICKS;
            case NETHER: return Material.POLISHED_BLACKSTONE;
            case PRISMARINE: return Material.PRISMARINE_BRICKS;
            case SAND: return Material.CUT_SANDSTONE;
            case TUFF: return Material.POLISHED_TUFF;
            default: return Material.STONE_BRICKS;
        }
    }

    private Material getPillarMaterial(Waystone.WaystoneVariant variant) {
        switch (variant) {
            case ANDESITE: return Material.CHISELED_STONE_BRICKS;
            case COPPER: return Material.CHISELED_COPPER;
            case DEEPSLATE: return Material.CHISELED_DEEPSLATE;
            // Mossy shares its pillar with andesite and the default, so the pillar alone does not
            // tell these variants apart.
            case MOSSY: return Material.CHISELED_STONE_BRICKS;
            case NETHER: return Material.CHISELED_POLISHED_BLACKSTONE;
            case PRISMARINE: return Material.DARK_PRISMARINE;
            case SAND: return Material.CHISELED_SANDSTONE;
            case TUFF: return Material.CHISELED_TUFF;
            default: return Material.CHISELED_STONE_BRICKS;
        }
    }

    private Material getCapMaterial(Waystone.WaystoneVariant variant) {
        switch (variant) {
            case ANDESITE: return Material.POLISHED_ANDESITE_SLAB;
            case COPPER: return Material.CUT_COPPER_SLAB;
            case DEEPSLATE: return Material.POLISHED_DEEPSLATE_SLAB;
            case MOSSY: return Material.MOSSY_STONE_BRICK_SLAB;
            case NETHER: return Material.POLISHED_BLACKSTONE_SLAB;
            case PRISMARINE: return Material.PRISMARINE_BRICK_SLAB;
            case SAND: return Material.CUT_SANDSTONE_SLAB;
            case TUFF: return Material.POLISHED_TUFF_SLAB;
            default: return Material.STONE_BRICK_SLAB;
        }
    }

    private boolean isWaystoneBlock(Block block) {
        Material type = block.getType();
        return isBaseMaterial(type) || isPillarMaterial(type) || isCapMaterial(type);
    }

    private boolean isBaseMaterial(Material material) {
        return material == Material.POLISHED_ANDESITE ||
                material == Material.CUT_COPPER ||
                material == Material.POLISHED_DEEPSLATE ||
                material == Material.MOSSY_STONE_BRICKS ||
                material == Material.POLISHED_BLACKSTONE ||
                material == Material.PRISMARINE_BRICKS ||
                material == Material.CUT_SANDSTONE ||
                material == Material.POLISHED_TUFF ||
                material == Material.STONE_BRICKS;
    }

    private boolean isPillarMaterial(Material material) {
        return material == Material.CHISELED_STONE_BRICKS ||
                material == Material.CHISELED_COPPER ||
                material == Material.CHISELED_DEEPSLATE ||
                material == Material.CHISELED_POLISHED_BLACKSTONE ||
                material == Material.DARK_PRISMARINE ||
                material == Material.CHISELED_SANDSTONE ||
                material == Material.CHISELED_TUFF;
    }

    private boolean isCapMaterial(Material material) {
        return material == Material.POLISHED_ANDESITE_SLAB ||
                material == Material.CUT_COPPER_SLAB ||
                material == Material.POLISHED_DEEPSLATE_SLAB ||
                material == Material.MOSSY_STONE_BRICK_SLAB ||
                material == Material.POLISHED_BLACKSTONE_SLAB ||
                material == Material.PRISMARINE_BRICK_SLAB ||
                material == Material.CUT_SANDSTONE_SLAB ||
                material == Material.POLISHED_TUFF_SLAB ||
                material == Material.STONE_BRICK_SLAB;
    }

    /**
     * The checks run base, then pillar, then cap. Any block made of a base material is taken as a
     * base, whatever sits below it.
     */
    private Location findWaystoneBaseLocation(Block clickedBlock) {
        Location clickedLoc = clickedBlock.getLocation();
        Material clickedType = clickedBlock.getType();

        // If we clicked the base block
        if (isBaseMaterial(clickedType)) {
            return clickedLoc;
        }

        // If we clicked the pillar, go down one block
        if (isPillarMaterial(clickedType)) {
            return clickedLoc.clone().add(0, -1, 0);
        }

        // If we clicked the cap, go down two blocks
        if (isCapMaterial(clickedType)) {
            return clickedLoc.clone().add(0, -2, 0);
        }

        return null;
    }

    private String generateWaystoneName(Player player, Waystone.WaystoneVariant variant) {
        int count = plugin.getDatabaseManager().getPlayerWaystoneCount(player.getUniqueId());
        String variantName = variant.getName();
        // Capitalize first letter
        String capitalizedVariant = variantName.substring(0, 1).toUpperCase() + variantName.substring(1);
        // With a variant name "copper" and 2 waystones already counted for the player, this gives
        // "Copper Waystone 3".
        return capitalizedVariant + " Waystone " + (count + 1);
    }

    private boolean shouldDropWaystoneItem(Waystone waystone) {
        // Only drop the item if the waystone is at least 2 seconds old
        long minAge = 2000; // 2 seconds in milliseconds
        long age = System.currentTimeMillis() - waystone.getCreatedAt();
        return age >= minAge;
    }

    private boolean hasNearbyMonsters(Location location) {
        // The half-extents make the searched box 17 blocks wide, 11 high and 17 deep, centred on
        // the player.
        return !location.getWorld().getNearbyEntities(location, 8, 5, 8,
                entity -> entity instanceof Monster).isEmpty();
    }

    private boolean isPlayerInCombat(Player player) {
        // Check if player recently took damage (tracked by player listener)
        if (plugin.getPlayerListener() != null) {
            return plugin.getPlayerListener().isPlayerInCombat(player.getUniqueId());
        }
        // Fallback to basic check
        return player.getLastDamageCause() != null &&
                System.currentTimeMillis() - player.getLastDamageCause().getEntity().getTicksLived() * 50 < PlayerListener.COMBAT_TIME_MS;
    }
}

/*
 * Creates, removes and teleports players to waystones, which are three-block columns (base,
 * pillar, slab capstone) whose records live in the database manager and whose settings come from
 * the config manager. Creation runs a chain of permission, name, dimension, limit and location
 * checks, places the blocks, and only then stores the record. Removal clears the blocks first and
 * then drops the record. Teleporting runs its own checks, charges XP and starts a cooldown, then
 * moves the player after a short scheduled delay. Waystones are found by scanning every stored
 * waystone and matching block coordinates.
 */
package dlr.delarosaplay.waystones.managers;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.listeners.PlayerListener;
import dlr.delarosaplay.waystones.objects.Waystone;
import dlr.delarosaplay.waystones.utils.LocationUtils;
import dlr.delarosaplay.waystones.utils.MessageUtils;
import dlr.delarosaplay.waystones.utils.ValidationUtils;
import dlr.delarosaplay.waystones.utils.WaystoneUtils;

import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class WaystoneManager {

    private final WaystonesPlugin plugin;
    /**
     * The database and config managers are read from the plugin once, in the constructor, and
     * never refreshed, so the plugin must have built them before this manager is created.
     */
    private final DatabaseManager databaseManager;
    private final ConfigManager configManager;

    public WaystoneManager(WaystonesPlugin plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Create a new waystone at the specified location
     */
    public boolean createWaystone(Player player, Location location, String name, Waystone.WaystoneVariant variant) {
        // Check permissions
        if (!player.hasPermission("waystones.create")) {
            // The checks in this method run in a fixed order, and the first one that fails sends
            // its message and returns false. Nothing is placed or stored before the block
            // placement step further down.
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return false;
        }

        // Validate name
        String sanitizedName = ValidationUtils.sanitizeWaystoneName(name);
        // Validation runs on the sanitized name, not the raw input, and the sanitized name is also
        // what gets stored on the new waystone.
        if (!ValidationUtils.isValidWaystoneName(sanitizedName)) {
            MessageUtils.sendMessage(player, "&cNombre de waystone inválido. Usa solo letras, números, espacios, guiones y guiones bajos.");
            return false;
        }

        // Check if dimension is blacklisted
        String worldName = location.getWorld().getName();
        // The blacklist is matched against the exact world name through contains, so only an exact
        // string match blocks creation.
        if (configManager.getBlacklistedDimensions().contains(worldName)) {
            MessageUtils.sendMessage(player, configManager.getMessage("blacklisted-dimension"));
            return false;
        }

        // Check player limits
        int playerLimit = configManager.getLimitPerPlayer();
        // A limit of zero or less turns the per-player cap off, and the waystones.unlimited
        // permission skips this cap and the server cap. For example, with a limit of 3 a player
        // who already owns 3 waystones is refused, while one who owns 2 may create another.
        if (playerLimit > 0 && !player.hasPermission("waystones.unlimited")) {
            int playerCount = databaseManager.getPlayerWaystoneCount(player.getUniqueId());
            if (playerCount >= playerLimit) {
                MessageUtils.sendMessage(player, configManager.getMessage("limit-reached-player",
                        "{limit}", String.valueOf(playerLimit)));
                return false;
            }
        }

        // Check server limits
        int serverLimit = configManager.getLimitPerServer();
        // The server cap counts every stored waystone from every owner, so one player can be
        // refused because of waystones other players built.
        if (serverLimit > 0 && !player.hasPermission("waystones.unlimited")) {
            int totalCount = databaseManager.getTotalWaystoneCount();
            if (totalCount >= serverLimit) {
                MessageUtils.sendMessage(player, configManager.getMessage("limit-reached-server",
                        "{limit}", String.valueOf(serverLimit)));
                return false;
            }
        }

        // Check if location is valid for waystone placement
        if (!isValidWaystoneLocation(location)) {
            // isValidWaystoneLocation fails on a null location, a null world, or a waystone
            // already at these block coordinates.
            MessageUtils.sendMessage(player, configManager.getMessage("invalid-location"));
            return false;
        }

        // Check if there's already a waystone at this location
        Waystone existing = getWaystoneAtLocation(location);
        if (existing != null) {
            MessageUtils.sendMessage(player, configManager.getMessage("waystone-exists"));
            return false;
        }

        // Check build permissions
        if (!ValidationUtils.canPlayerBuildAt(player, location)) {
            MessageUtils.sendMessage(player, "&cNo puedes construir waystones en esta ubicación.");
            return false;
        }

        // Create the waystone
        String id = databaseManager.generateUniqueId();
        // The id is generated before the blocks are placed. If placement fails, the id is simply
        // never stored.
        Waystone waystone = new Waystone(id, sanitizedName, player.getUniqueId(), location, variant);

        // Set default visibility and protection from config
        waystone.setVisibility(Waystone.WaystoneVisibility.fromString(configManager.getDefaultVisibility()));
        // The visibility comes from a config string parsed by WaystoneVisibility.fromString, and
        // protection comes from a config boolean. Both can be changed later on the waystone
        // object.
        waystone.setProtection(configManager.isDefaultProtection());

        // Place the waystone blocks
        if (!placeWaystoneBlocks(location, variant)) {
            // Placement fails without changing any block when the pillar or capstone space is not
            // air. In that case the database is never touched.
            MessageUtils.sendMessage(player, "&cFallo al colocar bloques del waystone. La ubicación puede estar obstruida.");
            return false;
        }

        // Add to database
        databaseManager.addWaystone(waystone);

        // Update player name in database
        databaseManager.updatePlayerName(player.getUniqueId(), player.getName());

        // Play creation effects
        playCreationEffects(location);

        // The record is added only after the blocks stand, and the owner's current name is saved
        // with it.
        MessageUtils.sendMessage(player, configManager.getMessage("waystone-created"));
        return true;
    }

    /**
     * Remove waystone at the specified location
     */
    public boolean removeWaystone(Player player, Location location) {
        // Lookup matches on block coordinates, so any position inside the base block finds the
        // waystone.
        Waystone waystone = getWaystoneAtLocation(location);
        if (waystone == null) {
            MessageUtils.sendMessage(player, configManager.getMessage("waystone-not-found"));
            return false;
        }

        // Check permissions
        boolean isOwner = waystone.isOwner(player.getUniqueId());
        boolean isManager = player.hasPermission("waystones.manager");
        boolean canRemove = player.hasPermission("waystones.remove");

        // The waystones.remove permission is needed by everyone, owners and managers included,
        // before ownership is even looked at.
        if (!canRemove) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return false;
        }

        // Check if waystone is protected and player is not owner/manager
        if (!isOwner && !isManager) {
            // A player who is neither owner nor manager is always refused. The protection flag
            // only decides which message they get.
            if (waystone.isProtection()) {
                MessageUtils.sendMessage(player, configManager.getMessage("waystone-protected"));
                return false;
            } else {
                MessageUtils.sendMessage(player, configManager.getMessage("not-waystone-owner"));
                return false;
            }
        }

        // Remove waystone blocks
        removeWaystoneBlocks(waystone.getLocation(), waystone.getVariant());

        // Remove from database
        databaseManager.removeWaystone(waystone.getId());

        // Play removal effects
        playRemovalEffects(waystone.getLocation());

        // Blocks are cleared before the database record is dropped, and the effects play at the
        // stored location rather than the one the player passed in.
        MessageUtils.sendMessage(player, configManager.getMessage("waystone-removed"));
        return true;
    }

    /**
     * Teleport a player to a waystone destination
     */
    public boolean teleportToWaystone(Player player, String waystoneIdentifier) {
        // A name match wins. The identifier is tried as an id only when no waystone has that name.
        Waystone destination = databaseManager.getWaystoneByName(waystoneIdentifier);
        if (destination == null) {
            destination = databaseManager.getWaystone(waystoneIdentifier);
        }

        if (destination == null) {
            MessageUtils.sendMessage(player, configManager.getMessage("waystone-not-found"));
            return false;
        }

        return teleportToWaystone(player, destination);
    }

    /**
     * Teleport a player to a waystone destination
     */
    public boolean teleportToWaystone(Player player, Waystone destination) {
        UUID playerUuid = player.getUniqueId();

        // Validar waystone destination
        if (!destination.isValid()) {
            // The Waystone's own isValid decides validity, and an invalid destination is refused
            // before any access check.
            MessageUtils.sendMessage(player, configManager.getMessage("invalid-waystone"));
            return false;
        }

        // Check if player can access this waystone
        if (!destination.canPlayerAccess(playerUuid) && !player.hasPermission("waystones.manager")) {
            // An inaccessible waystone gets the same not-found message as a missing one. The
            // waystones.manager permission skips this check.
            MessageUtils.sendMessage(player, configManager.getMessage("waystone-not-found"));
            return false;
        }

        // Check dimension restrictions
        if (!configManager.canTeleportToOtherDimensions() &&
                !player.getWorld().equals(destination.getLocation().getWorld())) {
            // The player's current world is compared with the destination's world, so this only
            // matters when cross-dimension travel is turned off in the config.
            MessageUtils.sendMessage(player, configManager.getMessage("teleport-failed"));
            return false;
        }

        // Check cooldown
        if (!player.hasPermission("waystones.bypass.cooldown") && databaseManager.isOnCooldown(playerUuid)) {
            // The waystones.bypass.cooldown permission skips both this check and the cooldown that
            // is set later. The remaining time goes into the message exactly as the database
            // manager returns it.
            long remainingCooldown = databaseManager.getRemainingCooldown(playerUuid);
            MessageUtils.sendMessage(player, configManager.getMessage("teleport-cooldown",
                    "{time}", String.valueOf(remainingCooldown)));
            return false;
        }

        // Check if player is in combat
        if (!configManager.canTeleportInFight() && isPlayerInCombat(player)) {
            // Combat state is only checked when the config forbids teleporting in a fight.
            MessageUtils.sendMessage(player, configManager.getMessage("teleport-in-fight"));
            return false;
        }

        // Check for nearby monsters
        if (!configManager.isIgnoreMonsters() &&
                WaystoneUtils.hasNearbyMonsters(player.getLocation(), 8.0)) {
            // Monsters are searched within 8.0 blocks of where the player stands now, not around
            // the destination.
            MessageUtils.sendMessage(player, configManager.getMessage("teleport-monsters-nearby"));
            return false;
        }

        // Check XP requirements
        if (configManager.isXpConsumptionEnabled() && !player.hasPermission("waystones.bypass.xp")) {
            // The cost is in XP levels, not experience points. For example, in fixed mode with a
            // value of 5, a player at level 4 is refused and one at level 7 drops to level 2.
            int requiredXP = calculateRequiredXP(player.getLocation(), destination.getLocation());
            if (player.getLevel() < requiredXP) {
                MessageUtils.sendMessage(player, configManager.getMessage("teleport-no-xp"));
                return false;
            }

            // Consume XP
            if (player.getGameMode() != GameMode.CREATIVE) {
                // Creative players still have to pass the level check but are not charged. The
                // charge is taken before the delayed teleport actually runs.
                player.setLevel(player.getLevel() - requiredXP);
            }
        }

        // Add to discovered list
        if (!destination.getDiscoveredBy().contains(playerUuid)) {
            destination.addDiscoveredBy(playerUuid);
            // The player is added to the discovery list the first time they teleport here, and
            // every waystone is saved at that point. Later visits skip the save.
            databaseManager.saveWaystones(); // Guardar cambios
        }

        // Apply cooldown
        int cooldownSeconds = configManager.getTeleportCooldown();
        if (cooldownSeconds > 0 && !player.hasPermission("waystones.bypass.cooldown")) {
            // The cooldown starts now, before the delayed move, and a value of zero or less sets
            // no cooldown.
            databaseManager.setCooldown(playerUuid, cooldownSeconds);
        }

        // Perform teleportation with effects
        performTeleportation(player, destination.getLocation());

        // The success message is sent at once, while the actual move happens 10 ticks later in
        // performTeleportation.
        MessageUtils.sendMessage(player, configManager.getMessage("teleported",
                "{name}", destination.getName()));
        return true;
    }

    /**
     * Perform teleportation with visual effects
     */
    private void performTeleportation(Player player, Location destination) {
        // The origin is cloned now so the departure effects play where the player stood before the
        // move.
        Location origin = player.getLocation().clone();
        Location finalDestination = destination.clone();

        // Add random offset if enabled
        if (configManager.isRandomOffsetEnabled()) {
            double minOffset = configManager.getMinRandomOffset();
            double maxOffset = configManager.getMaxRandomOffset();
            // The offset is drawn uniformly between min and max. For example, with min 2 and max 5
            // it lands anywhere from 2 up to just under 5. If max is below min, Math.max keeps the
            // result at min.
            double randomOffset = Math.max(minOffset, minOffset + (Math.random() * (maxOffset - minOffset)));

            finalDestination = LocationUtils.addRandomOffset(destination, randomOffset);

            if (configManager.isDebugMode()) {
                plugin.getLogger().info("Teleporting player with random offset: " + randomOffset + " blocks");
            }
        }

        // Find safe location (opcional después del offset)
        Location arrival = finalDestination.clone();
        if (configManager.isFindSafeLocationAfterOffset()) {
            // The safe-spot search starts one block above the (possibly offset) target. If it
            // finds nothing, the player lands two blocks above the target instead.
            Location safeLocation = LocationUtils.findSafeLocation(arrival.clone().add(0, 1, 0));
            if (safeLocation != null) {
                arrival = safeLocation;
            } else {
                arrival.add(0, 2, 0); // Default safe position
            }
        } else {
            // Without the search, the player lands one block above the target and nothing else is
            // checked.
            arrival.add(0, 1, 0); // Siempre posición segura básica
        }

        final Location finalArrival = arrival; // Hacer final para la clase anónima

        // Departure effects
        playTeleportEffects(origin, true);

        // Apply temporary effects to player
        player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 20 * 4, 0));
        // Potion durations are in ticks at 20 per second, so 20 * 4 gives 4 seconds of nausea and
        // 20 gives 1 second of blindness. Both start before the move.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0));

        // Teleport after delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // runTaskLater runs this on the server thread 10 ticks, or half a second, after
                // scheduling. The arrival effects use the final landing spot.
                player.teleport(finalArrival);
                playTeleportEffects(finalArrival, false);
            }
        }.runTaskLater(plugin, 10L); // 0.5 second delay
    }

    /**
     * Play creation effects
     */
    private void playCreationEffects(Location location) {
        // The particles are centred on the block with the +0.5 x and z offsets and sit one block
        // above the base.
        location.getWorld().spawnParticle(Particle.PORTAL,
                location.clone().add(0.5, 1, 0.5), 50, 0.5, 0.5, 0.5, 0.001);
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.75f);
    }

    /**
     * Play removal effects
     */
    private void playRemovalEffects(Location location) {
        location.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                location.clone().add(0.5, 1, 0.5), 30, 0.3, 0.3, 0.3, 0.001);
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.8f);
    }

    /**
     * Play teleportation effects
     */
    private void playTeleportEffects(Location location, boolean isDeparture) {
        if (isDeparture) {
            // Departure shows reverse-portal particles and arrival shows portal particles. The
            // sound, volume and pitch are the same for both.
            location.getWorld().spawnParticle(Particle.REVERSE_PORTAL,
                    location.clone().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.001);
            location.getWorld().playSound(location, Sound.BLOCK_PORTAL_TRAVEL, 0.1f, 1.8f);
        } else {
            location.getWorld().spawnParticle(Particle.PORTAL,
                    location.clone().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.001);
            location.getWorld().playSound(location, Sound.BLOCK_PORTAL_TRAVEL, 0.1f, 1.8f);
        }
    }

    /**
     * Place waystone blocks at location
     */
    private boolean placeWaystoneBlocks(Location location, Waystone.WaystoneVariant variant) {
        try {
            // Get materials for the variant
            Material base = getBaseMaterial(variant);
            Material pillar = getPillarMaterial(variant);
            Material capstone = getCapstoneMaterial(variant);

            // Do not overwrite blocks in the pillar and capstone spaces
            if (!hasRoomAbove(location)) {
                // This returns before any block is changed. The base block itself is not checked,
                // so whatever stands there is replaced.
                return false;
            }

            // Place foundation at the specified location
            location.getBlock().setType(base, true);

            // Place pillar (one block above)
            Location pillarLoc = location.clone().add(0, 1, 0);
            // Passing true to setType applies block physics to each placed block and its
            // neighbours.
            pillarLoc.getBlock().setType(pillar, true);

            // Place capstone (two blocks above)
            Location capstoneLoc = location.clone().add(0, 2, 0);
            capstoneLoc.getBlock().setType(capstone, true);

            return true;
        } catch (Exception e) {
            // Any exception during placement is logged and reported as a failure, and
            // createWaystone then stops without storing anything.
            plugin.getLogger().warning("Failed to place waystone blocks at " +
                    LocationUtils.formatLocation(location) + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Get foundation material for variant
     */
    public Material getFoundationMaterial(Waystone.WaystoneVariant variant) {
        // Maps each variant to a foundation block. Any variant not listed here, including the
        // default one, falls back to plain stone.
        switch (variant) {
            case MOSSY:
                return Material.STONE_BRICKS;
            case COPPER:
                return Material.COPPER_BLOCK;
            case TUFF:
                return Material.TUFF;
            case DEEPSLATE:
                return Material.DEEPSLATE;
            case SAND:
                return Material.SANDSTONE;
            case NETHER:
                return Material.BLACKSTONE;
            case ANDESITE:
                return Material.ANDESITE;
            case PRISMARINE:
                return Material.PRISMARINE;
            default:
                return Material.STONE;
        }
    }

    /**
     * Get base material for variant
     */
    public Material getBaseMaterial(Waystone.WaystoneVariant variant) {
        // This is the material placed as the bottom block of the column. Unlisted variants get
        // stone bricks.
        switch (variant) {
            case MOSSY:
                return Material.MOSSY_STONE_BRICKS;
            case COPPER:
                return Material.CUT_COPPER;
            case TUFF:
                return Material.POLISHED_TUFF;
            case DEEPSLATE:
                return Material.POLISHED_DEEPSLATE;
            case SAND:
                return Material.CUT_SANDSTONE;
            case NETHER:
                return Material.POLISHED_BLACKSTONE;
            case ANDESITE:
                return Material.POLISHED_ANDESITE;
            case PRISMARINE:
                return Material.PRISMARINE_BRICKS;
            default:
                return Material.STONE_BRICKS;
        }
    }

    /**
     * Get pillar material for variant
     */
    public Material getPillarMaterial(Waystone.WaystoneVariant variant) {
        // MOSSY, ANDESITE and every unlisted variant share chiseled stone bricks for the middle
        // block.
        switch (variant) {
            case MOSSY:
                return Material.CHISELED_STONE_BRICKS;
            case COPPER:
                return Material.CHISELED_COPPER;
            case TUFF:
                return Material.CHISELED_TUFF;
            case DEEPSLATE:
                return Material.CHISELED_DEEPSLATE;
            case SAND:
                return Material.CHISELED_SANDSTONE;
            case NETHER:
                return Material.CHISELED_POLISHED_BLACKSTONE;
            case ANDESITE:
                return Material.CHISELED_STONE_BRICKS;
            case PRISMARINE:
                return Material.DARK_PRISMARINE;
            default:
                return Material.CHISELED_STONE_BRICKS;
        }
    }

    /**
     * Get capstone material for variant
     */
    public Material getCapstoneMaterial(Waystone.WaystoneVariant variant) {
        // The capstone is always a slab, and unlisted variants get a stone brick slab.
        switch (variant) {
            case MOSSY:
                return Material.MOSSY_STONE_BRICK_SLAB;
            case COPPER:
                return Material.CUT_COPPER_SLAB;
            case TUFF:
                return Material.POLISHED_TUFF_SLAB;
            case DEEPSLATE:
                return Material.POLISHED_DEEPSLATE_SLAB;
            case SAND:
                return Material.CUT_SANDSTONE_SLAB;
            case NETHER:
                return Material.POLISHED_BLACKSTONE_SLAB;
            case ANDESITE:
                return Material.POLISHED_ANDESITE_SLAB;
            case PRISMARINE:
                return Material.PRISMARINE_BRICK_SLAB;
            default:
                return Material.STONE_BRICK_SLAB;
        }
    }

    /**
     * Remove waystone blocks from location
     */
    private void removeWaystoneBlocks(Location location, Waystone.WaystoneVariant variant) {
        // All three blocks are set to air whatever they currently are, and the variant argument is
        // not used in the body.
        try {
            // Remove foundation
            location.getBlock().setType(Material.AIR);

            // Remove pillar
            Location pillarLoc = location.clone().add(0, 1, 0);
            pillarLoc.getBlock().setType(Material.AIR);

            // Remove capstone
            Location capstoneLoc = location.clone().add(0, 2, 0);
            capstoneLoc.getBlock().setType(Material.AIR);

        } catch (Exception e) {
            // A failure is only logged. Nothing is returned, so removeWaystone goes on to delete
            // the database record anyway.
            plugin.getLogger().warning("Failed to remove waystone blocks at " +
                    LocationUtils.formatLocation(location) + ": " + e.getMessage());
        }
    }

    /**
     * Check that the pillar and capstone spaces above the base are free (air), so no block is overwritten
     */
    public boolean hasRoomAbove(Location location) {
        // Material.isAir is true for every air type, so cave air and void air also count as free
        // room.
        return location.clone().add(0, 1, 0).getBlock().getType().isAir()
                && location.clone().add(0, 2, 0).getBlock().getType().isAir();
    }

    /**
     * Check if location is valid for waystone placement
     */
    private boolean isValidWaystoneLocation(Location location) {
        // A null location or a location without a world is rejected before the lookup, which needs
        // the world.
        if (location == null || location.getWorld() == null) {
            return false;
        }

        // Check if there's already a waystone at this location
        if (getWaystoneAtLocation(location) != null) {
            return false;
        }

        return true;
    }

    /**
     * Check if player is in combat
     */
    private boolean isPlayerInCombat(Player player) {
        // Usar el listener de jugadores si está disponible
        if (plugin.getPlayerListener() != null) {
            // When the plugin's player listener is available, the combat decision comes entirely
            // from it.
            return plugin.getPlayerListener().isPlayerInCombat(player.getUniqueId());
        }

        // Fallback basado en el último daño recibido
        return player.getLastDamageCause() != null &&
                System.currentTimeMillis() - (player.getLastDamageCause().getEntity().getTicksLived() * 50) < PlayerListener.COMBAT_TIME_MS;
    }

    /**
     * Calculate required XP based on distance and configuration
     */
    private int calculateRequiredXP(Location from, Location to) {
        // Crossing worlds always costs the flat configured value, whatever the mode is.
        if (!from.getWorld().equals(to.getWorld())) {
            return configManager.getXpConsumptionValue();
        }

        String mode = configManager.getXpConsumptionMode();
        int baseValue = configManager.getXpConsumptionValue();

        switch (mode.toLowerCase()) {
            case "fixed":
                return baseValue;
            case "euclidean":
            case "manhattan":
                double distance = WaystoneUtils.calculateDistance(from, to, mode);
                // In the distance modes the value is the number of blocks per level. For example,
                // 500 blocks with a value of 100 costs 5 levels, while 50 blocks gives 0, which is
                // raised to the minimum of 1.
                return Math.max(1, (int) (distance / baseValue));
            default:
                // An unrecognised mode string is charged like fixed mode.
                return baseValue;
        }
    }

    /**
     * Get waystone at specific location
     */
    public Waystone getWaystoneAtLocation(Location location) {
        // A null location yields null without scanning.
        if (location == null) return null;

        // This is a linear scan over every stored waystone, so the cost grows with the total
        // number of waystones.
        for (Waystone waystone : databaseManager.getAllWaystones()) {
            Location waystoneLocation = waystone.getLocation();
            if (waystoneLocation != null &&
                    waystoneLocation.getWorld().equals(location.getWorld()) &&
                    waystoneLocation.getBlockX() == location.getBlockX() &&
                    waystoneLocation.getBlockY() == location.getBlockY() &&
                    waystoneLocation.getBlockZ() == location.getBlockZ()) {
                // The first waystone whose world and block x, y and z all match is returned.
                return waystone;
            }
        }
        return null;
    }

    /**
     * Get accessible waystones for a player
     */
    public List<Waystone> getAccessibleWaystones(Player player) {
        // Which waystones are accessible is decided entirely by the database manager, from the
        // player's UUID.
        return databaseManager.getAccessibleWaystones(player.getUniqueId());
    }

    /**
     * Clean up invalid waystones
     */
    public int cleanupInvalidWaystones() {
        int removed = 0;
        for (Waystone waystone : databaseManager.getAllWaystones()) {
            // A waystone is removed if its own validity check fails or its location has no loaded
            // world. Each removal adds one to the returned count.
            if (!waystone.isValid() || waystone.getLocation().getWorld() == null) {
                databaseManager.removeWaystone(waystone.getId());
                removed++;
            }
        }

        if (removed > 0) {
            // The log line is written only when at least one waystone was removed, and the count
            // is returned even when it is zero.
            plugin.getLogger().info("Limpiados " + removed + " waystones inválidos.");
        }

        return removed;
    }

    /**
     * Get waystone statistics
     */
    public String getWaystoneStats() {
        // The total comes from the database count, while the public and private figures come from
        // scanning the waystones.
        int total = databaseManager.getTotalWaystoneCount();
        int publicCount = 0;
        int privateCount = 0;

        for (Waystone waystone : databaseManager.getAllWaystones()) {
            // Only PUBLIC and PRIVATE are counted, so a waystone with any other visibility adds to
            // the total but to neither of these figures.
            switch (waystone.getVisibility()) {
                case PUBLIC:
                    publicCount++;
                    break;
                case PRIVATE:
                    privateCount++;
                    break;
            }
        }

        return String.format("Total: %d, Público: %d, Privado: %d", total, publicCount, privateCount);
    }
}

// Stand-in for a Minecraft world (stubs/): flat ground (grass at y=63, stone below), blocks, entities, effects.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.inventory.ItemStack;

public class World {

    public static final int GROUND_Y = 63;

    private record Position(int x, int y, int z) {
    }

    private final String name;
    private final Map<Position, Material> blocks = new HashMap<>();
    private final Map<Position, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ItemStack> drops = new ArrayList<>();
    private final List<String> effects = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed for every world here; on a server the height range depends on the world's dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return new Block(this, x, y, z);
    }

    public synchronized Material getTypeAt(int x, int y, int z) {
        Material ground = y > GROUND_Y || y < getMinHeight() ? Material.AIR : y == GROUND_Y ? Material.GRASS_BLOCK : Material.STONE;
        return blocks.getOrDefault(new Position(x, y, z), ground);
    }

    public synchronized void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(new Position(x, y, z), type);
    }

    /** Like a server, asking for a chunk loads it. */
    public synchronized Chunk getChunkAt(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new Position(chunkX, 0, chunkZ), position -> {
            Chunk chunk = new Chunk();
            chunk.load();
            return chunk;
        });
    }

    /**
     * Only each entity's position is tested against the box, whereas Bukkit tests entity bounding
     * boxes, so an entity whose position lies just outside can still count there.
     */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(Bukkit.getOnlinePlayers());
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : all) {
            Location at = entity.getLocation();
            if (at.getWorld() == this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z
                    && (filter == null || filter.test(entity))) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    public Monster spawnMonster(Location location) {
        Monster monster = new Monster(location);
        entities.add(monster);
        return monster;
    }

    /**
     * Only a copy is recorded; Bukkit spawns an item entity and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        effects.add("drop " + item.getType() + " x" + item.getAmount() + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        effects.add("particle " + particle + " x" + count + (data != null ? " " + data : "") + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        effects.add("sound " + sound + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    /** Items dropped in this world, oldest first. */
    public List<ItemStack> getDrops() {
        return drops;
    }

    /** Particles, sounds and drops, in the order they happened. */
    public List<String> getEffects() {
        return effects;
    }
}

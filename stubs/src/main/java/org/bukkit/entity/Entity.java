// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    protected Location location;
    private final long spawnTick;

    public Entity(Location location) {
        this.location = location.clone();
        this.spawnTick = Bukkit.getScheduler().getCurrentTick();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public int getTicksLived() {
        return (int) (Bukkit.getScheduler().getCurrentTick() - spawnTick);
    }
}

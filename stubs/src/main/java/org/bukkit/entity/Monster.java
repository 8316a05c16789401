// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends Entity {

    public Monster(Location location) {
        super(location);
    }
}

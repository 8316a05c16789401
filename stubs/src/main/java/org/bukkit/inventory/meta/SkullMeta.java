// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {

    private Player owningPlayer;

    public boolean setOwningPlayer(Player owner) {
        owningPlayer = owner;
        return true;
    }
}

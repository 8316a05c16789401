// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND, BLOCK_ANVIL_USE, BLOCK_BEACON_ACTIVATE, BLOCK_BEACON_DEACTIVATE, BLOCK_NOTE_BLOCK_PLING,
    BLOCK_PORTAL_TRAVEL, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, ENTITY_VILLAGER_YES
}

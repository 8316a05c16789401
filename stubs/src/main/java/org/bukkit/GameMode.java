// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}

// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}

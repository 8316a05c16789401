package dlr.delarosaplay.waystones.listeners;

import dlr.delarosaplay.waystones.WaystonesPlugin;

import org.bukkit.event.Listener;

/**
 * Listener de inventarios del plugin
 * Los clics y cierres de los menús los atiende cada WaystoneGUI, que se registra al abrirse
 */
public class InventoryListener implements Listener {

    private final WaystonesPlugin plugin;

    public InventoryListener(WaystonesPlugin plugin) {
        this.plugin = plugin;
    }
}

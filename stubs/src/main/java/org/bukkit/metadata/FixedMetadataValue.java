// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue extends MetadataValue {

    public FixedMetadataValue(JavaPlugin owningPlugin, Object value) {
        super(owningPlugin, value);
    }
}

// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class MetadataValue {

    private final JavaPlugin owningPlugin;
    private final Object value;

    public MetadataValue(JavaPlugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public JavaPlugin getOwningPlugin() {
        return owningPlugin;
    }

    public long asLong() {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public String asString() {
        return value != null ? value.toString() : "";
    }
}

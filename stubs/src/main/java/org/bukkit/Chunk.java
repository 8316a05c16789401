// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit;

/** A 16x16 column of a world; the stand-in keeps every chunk in memory once it is loaded. */
public class Chunk {

    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public boolean load() {
        loaded = true;
        return true;
    }
}

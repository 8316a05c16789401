// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.event;

/** Every event here can be cancelled; the server skips what a cancelled event would have done. */
public class Event {

    /**
     * Unlike Bukkit, where only events that implement Cancellable have this flag.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

/*
 * Records per-player state that other code reads. On join, the player's current name goes to the
 * database manager. Each uncancelled hit on a player stamps the current time under their UUID, and
 * isPlayerInCombat compares the latest stamp with the clock.
 */
package dlr.delarosaplay.waystones.listeners;

import dlr.delarosaplay.waystones.WaystonesPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {

    /**
     * The value is in milliseconds. The check below uses a strict less-than, so a hit exactly
     * 15000 ms ago no longer counts.
     */
    public static final long COMBAT_TIME_MS = 15000; // 15 segundos desde el último daño

    private final WaystonesPlugin plugin;
    private final Map<UUID, Long> lastDamageTimes;

    public PlayerListener(WaystonesPlugin plugin) {
        this.plugin = plugin;
        this.lastDamageTimes = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Registrar el nombre para poder compartir waystones con jugadores que ya estuvieron online
        Player player = event.getPlayer();
        plugin.getDatabaseManager().updatePlayerName(player.getUniqueId(), player.getName());
    }

    /**
     * MONITOR runs after every other priority, so the cancelled flag read here is final and
     * cancelled hits leave no stamp.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!event.isCancelled() && event.getEntity() instanceof Player) {
            lastDamageTimes.put(((Player) event.getEntity()).getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Verifica si el jugador recibió daño en los últimos 15 segundos
     */
    public boolean isPlayerInCombat(UUID playerId) {
        Long lastDamage = lastDamageTimes.get(playerId);
        // Example: damage stamped at 1000 ms and checked at 15999 gives 14999 < 15000, so the
        // player is in combat; checked at 16000 they are not. A player never hurt has no entry and
        // is never in combat.
        return lastDamage != null && System.currentTimeMillis() - lastDamage < COMBAT_TIME_MS;
    }
}

/*
 * Collects a new waystone name from a player's next chat message. startRenameProcess checks that
 * the waystone exists and that the player owns it or holds the manager permission, then stores a
 * pending entry keyed by the player's UUID. onPlayerChat consumes that entry, hides the message
 * and hands the text to processRename on the main thread, which validates the name, rejects
 * duplicates among the owner's waystones, renames and saves. Entries expire after 60 seconds and
 * are also dropped on quit, on an explicit cancel or by the cleanup sweep.
 */
package dlr.delarosaplay.waystones.listeners;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.managers.DatabaseManager;
import dlr.delarosaplay.waystones.objects.Waystone;
import dlr.delarosaplay.waystones.utils.MessageUtils;
import dlr.delarosaplay.waystones.utils.ValidationUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class RenameInputListener implements Listener {
    
    private final WaystonesPlugin plugin;
    private final DatabaseManager databaseManager;
    /**
     * Holds at most one pending rename per player UUID. It is a concurrent map because the chat
     * handler runs off the main thread while the other methods may not.
     */
    private final ConcurrentHashMap<UUID, PendingRename> pendingRenames;
    
    // Clase para tracking de renombrados pendientes
    private static class PendingRename {
        final String waystoneId;
        /**
         * Creation time in epoch milliseconds, measured against the current clock by isExpired.
         */
        final long timestamp;
        
        PendingRename(String waystoneId) {
            this.waystoneId = waystoneId;
            this.timestamp = System.currentTimeMillis();
        }
        
        boolean isExpired() {
            // The comparison is strictly greater than, so an entry created at 1000 ms is still
            // live at 61000 ms and expired from 61001 ms.
            return System.currentTimeMillis() - timestamp > 60000; // 60 segundos
        }
    }
    
    public RenameInputListener(WaystonesPlugin plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
        this.pendingRenames = new ConcurrentHashMap<>();
    }
    
    /**
     * Inicia el proceso de renombrado para un jugador
     */
    public void startRenameProcess(Player player, String waystoneId) {
        UUID playerId = player.getUniqueId();
        
        // Remover cualquier renombrado pendiente anterior
        pendingRenames.remove(playerId);
        
        // Any earlier entry was removed just above. A failed lookup or permission check therefore
        // leaves the player with no pending rename at all.
        Waystone waystone = databaseManager.getWaystone(waystoneId);
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cWaystone no encontrado.");
            return;
        }
        
        // Verificar permisos
        boolean isOwner = waystone.isOwner(playerId);
        boolean isManager = player.hasPermission("waystones.manager");
        
        // Either ownership or the permission is enough; the request is refused only when neither
        // holds.
        if (!isOwner && !isManager) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone o un administrador puede renombrarlo.");
            return;
        }
        
        // Guardar renombrado pendiente
        pendingRenames.put(playerId, new PendingRename(waystoneId));
        
        // Mensajes informativos
        MessageUtils.sendMessage(player, "&e=== &bRenombrar Waystone &e===");
        MessageUtils.sendMessage(player, "&7Nombre actual: &f" + waystone.getName());
        MessageUtils.sendMessage(player, "&7Escribe el nuevo nombre en el chat:");
        MessageUtils.sendMessage(player, "&8(Escribe 'cancelar' para cancelar)");
    }
    
    /**
     * HIGHEST priority runs after lower-priority listeners, so this cancellation comes late and
     * keeps the typed name out of public chat.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Players without an entry pass through untouched, so their normal chat is unaffected.
        PendingRename pending = pendingRenames.get(playerId);
        if (pending == null) {
            return; // No hay renombrado pendiente
        }
        
        // Cancelar el mensaje del chat
        event.setCancelled(true);
        
        // Trimmed so that surrounding spaces neither defeat the cancel keywords nor reach the
        // name.
        String input = event.getMessage().trim();
        
        // Remover el renombrado pendiente
        pendingRenames.remove(playerId);
        
        // Verificar si expiró
        if (pending.isExpired()) {
            // The entry was already removed, so each pending rename is consumed by exactly one
            // chat message, whatever the outcome.
            MessageUtils.sendMessage(player, "&cEl tiempo para renombrar ha expirado.");
            return;
        }
        
        // Verificar cancelación
        if (input.equalsIgnoreCase("cancelar") || input.equalsIgnoreCase("cancel")) {
            MessageUtils.sendMessage(player, "&eRenombrado cancelado.");
            return;
        }
        
        // Procesar el nuevo nombre en el main thread
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The waystone work is deferred to the main thread through the scheduler because this
            // event fires asynchronously. The id comes from the captured entry, not the map.
            processRename(player, pending.waystoneId, input);
        });
    }
    
    /**
     * The waystone is looked up again because it may have been removed between the prompt and the
     * reply.
     */
    private void processRename(Player player, String waystoneId, String newName) {
        Waystone waystone = databaseManager.getWaystone(waystoneId);
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cWaystone no encontrado.");
            return;
        }
        
        // Validar y sanitizar el nuevo nombre
        String sanitizedName = ValidationUtils.sanitizeWaystoneName(newName);
        
        // Validation runs on the sanitized text, not the raw input. A failure ends the process, so
        // the player must start again with the command shown.
        if (!ValidationUtils.isValidWaystoneName(sanitizedName)) {
            MessageUtils.sendMessage(player, "&cNombre inválido. Usa solo letras, números, espacios, guiones y guiones bajos.");
            MessageUtils.sendMessage(player, "&7Longitud máxima: " + plugin.getConfigManager().getMaxNameLength() + " caracteres.");
            MessageUtils.sendMessage(player, "&7Intenta de nuevo con: &b/waystone rename <nuevo_nombre>");
            return;
        }
        
        // Verificar que no exista otro waystone con el mismo nombre
        List<Waystone> playerWaystones = databaseManager.getPlayerWaystones(waystone.getOwner());
        // Names only clash within the same owner's waystones and are compared case-insensitively.
        // For example, "Home" clashes with "home" but not with another owner's "Home".
        for (Waystone existingWaystone : playerWaystones) {
            // The waystone being renamed is skipped, so it can be renamed to a different casing of
            // its own name.
            if (!existingWaystone.getId().equals(waystone.getId()) && 
                existingWaystone.getName().equalsIgnoreCase(sanitizedName)) {
                MessageUtils.sendMessage(player, "&cYa existe un waystone con ese nombre.");
                MessageUtils.sendMessage(player, "&7Intenta de nuevo con: &b/waystone rename <nuevo_nombre>");
                return;
            }
        }
        
        // Aplicar el cambio
        String oldName = waystone.getName();
        // The name is changed in memory first; saveWaystones then persists it.
        waystone.setName(sanitizedName);
        
        // Guardar cambios
        databaseManager.saveWaystones();
        
        // Mensaje de confirmación
        MessageUtils.sendMessage(player, "&a¡Waystone renombrado exitosamente!");
        MessageUtils.sendMessage(player, "&7Anterior: &f" + oldName);
        MessageUtils.sendMessage(player, "&7Nuevo: &b" + sanitizedName);
        
        // Log de debug
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info(player.getName() + " renamed waystone '" + oldName + "' to '" + sanitizedName + "' (ID: " + waystone.getId() + ")");
        }
    }
    
    /**
     * Without this, a departed player's entry would stay in the map until an expiry check or
     * cleanup removed it.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Limpiar renombrados pendientes cuando un jugador se desconecta
        pendingRenames.remove(event.getPlayer().getUniqueId());
    }
    
    /**
     * Verifica si un jugador tiene un renombrado pendiente
     */
    public boolean isPlayerRenaming(UUID playerId) {
        // Expired entries found here are removed on the spot, so the map shrinks even if
        // cleanupExpiredRenames is not called.
        PendingRename pending = pendingRenames.get(playerId);
        if (pending == null) {
            return false;
        }
        
        // Remover si expiró
        if (pending.isExpired()) {
            pendingRenames.remove(playerId);
            return false;
        }
        
        return true;
    }
    
    /**
     * Cancela el renombrado pendiente de un jugador
     */
    public void cancelRename(UUID playerId) {
        // Sends no message; removing an absent key does nothing.
        pendingRenames.remove(playerId);
    }
    
    /**
     * Limpia renombrados expirados
     */
    public void cleanupExpiredRenames() {
        // Sweeps every expired entry in one pass. This covers players who were prompted but never
        // chatted again and never quit.
        pendingRenames.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
}

/*
 * Covers the management menu for one waystone, opened by right-clicking Uno at slot 1 of the main
 * menu. It tests renaming through chat, toggling visibility and protection with a save to
 * waystones.yml, and the back, close and teleport buttons.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dlr.delarosaplay.waystones.objects.Waystone;

import org.junit.jupiter.api.Test;

class ManageGuiTest extends ServerHarness {

    private void manageUno() throws Exception {
        act("cmd Alice /waystone gui", "sleep 0.35", "click Alice 1 right", "sleep 0.35");
    }

    private String title() {
        return player("Alice").getOpenInventory().getTopInventory().getTitle();
    }

    @Test
    void renameThroughChatIsSanitisedCheckedAndKeptFromOthers() throws Exception {
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Alice 5 64 0", "cmd Alice /waystone create Dos");
        manageUno();
        assertEquals("Manage: Uno", title());
        // The chat line is cleaned before use: the &a code is dropped and the run of spaces
        // becomes one, giving Mi Casa. Bob sees nothing because the line is taken as input rather
        // than as chat.
        act("click Alice 12", "chat Alice Mi   &aCasa");
        assertTrue(told("Alice").endsWith("§7Anterior: §fUno\n§7Nuevo: §bMi Casa"));
        assertEquals("", told("Bob"));
        // The lookup by "mi casa" finds the waystone even though the case differs.
        assertEquals("Mi Casa", plugin.getDatabaseManager().getWaystoneByName("mi casa").getName());

        manageUno();
        // The name dos is refused as a duplicate of Dos, so names clash regardless of case.
        act("click Alice 12", "chat Alice dos");
        assertTrue(told("Alice").contains("§cYa existe un waystone con ese nombre."));
        manageUno();
        // Once cancelar ends the prompt, the next line is ordinary chat that both players see.
        act("click Alice 12", "chat Alice cancelar", "chat Alice hola");
        assertTrue(told("Alice").endsWith("§eRenombrado cancelado.\n<Alice> hola"));
        assertEquals("<Alice> hola", told("Bob"));
    }

    @Test
    void visibilityAndProtectionToggleAndSaveBackCloseAndTeleport() throws Exception {
        act("join Alice", "cmd Alice /waystone create Uno", "move Alice 5 64 0", "cmd Alice /waystone create Dos");
        manageUno();
        // Slot 14 toggles visibility and slot 16 toggles protection. Both changes are already in
        // waystones.yml while the menu stays open.
        act("click Alice 14", "sleep 0.35", "click Alice 16");
        Waystone uno = plugin.getDatabaseManager().getWaystoneByName("Uno");
        assertEquals(Waystone.WaystoneVisibility.PUBLIC, uno.getVisibility());
        assertTrue(uno.isProtection());
        String saved = dataFile("waystones.yml");
        assertTrue(saved.contains("visibility: public") && saved.contains("protection: true"));
        assertEquals("Manage: Uno", title());

        act("sleep 0.35", "click Alice 14");
        assertEquals(Waystone.WaystoneVisibility.PRIVATE, uno.getVisibility());
        // Slot 18 goes back to the main menu, slot 26 closes it, and slot 10 teleports. The check
        // x < 4 separates Uno at 0 from Dos at 5.
        act("sleep 0.35", "click Alice 18");
        assertEquals("Waystones", title());
        manageUno();
        act("click Alice 26");
        assertEquals("Crafting", title());
        manageUno();
        act("click Alice 10", "wait 10");
        assertTrue(told("Alice").endsWith("§aTeletransportado a §bUno§a!"));
        assertTrue(player("Alice").getLocation().getX() < 4);
    }
}

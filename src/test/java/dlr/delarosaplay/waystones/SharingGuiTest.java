/*
 * Drives the sharing menu by slot clicks: toggling player heads, switching visibility, refresh,
 * search, manage and close buttons, paging, and the bulk menu. The bulk actions need a second
 * click, and the menu returns on its own afterwards. In these tests each click comes after sleep
 * 0.35 since the menu opened or since the previous click.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dlr.delarosaplay.waystones.objects.Waystone;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class SharingGuiTest extends ServerHarness {

    /**
     * Alice's top inventory is the menu she currently has open.
     */
    private Inventory open() {
        return player("Alice").getOpenInventory().getTopInventory();
    }

    private Waystone uno() {
        return plugin.getDatabaseManager().getWaystoneByName("Uno");
    }

    /**
     * The other players join before the waystone exists, so they are online when the menu is
     * built; told clears the setup messages.
     */
    private void openSharing(String... others) throws Exception {
        act("join Alice");
        for (String other : others) {
            act("join " + other);
        }
        act("cmd Alice /waystone create Uno", "move Alice 3 64 0", "look Alice 0 65 0", "cmd Alice /waystone manage", "sleep 0.35");
        told("Alice");
    }

    @Test
    void headsToggleAuthorisationAndTellBothPlayers() throws Exception {
        openSharing("Bob", "Carl");
        // Heads start at slot 18 in join order, so Bob is at 18 and Carl at 19; an unauthorised
        // player gets a red cross.
        assertEquals("§c§l✗ Bob", open().getItem(18).getItemMeta().getDisplayName());

        // A left click on a head toggles authorisation, redraws it with a green check, and
        // messages both Alice and Bob.
        act("click Alice 18");
        assertTrue(uno().isPlayerAuthorized(player("Bob").getUniqueId()));
        assertEquals("§a§l✓ Bob", open().getItem(18).getItemMeta().getDisplayName());
        assertTrue(told("Alice").startsWith("§aBob ha sido autorizado desde GUI."));
        assertTrue(told("Bob").startsWith("§a¡Has sido autorizado a usar un nuevo waystone!"));

        // A right click on Carl's head only reports his status and changes nothing.
        act("sleep 0.35", "click Alice 19 right");
        assertTrue(told("Alice").contains("§c✗ NO AUTORIZADO para usar 'Uno'"));

        // A second left click on Bob removes him, leaving no authorised players.
        act("sleep 0.35", "click Alice 18");
        assertEquals(0, uno().getAuthorizedPlayersCount());
        assertTrue(told("Bob").startsWith("§c¡Has sido desautorizado de un waystone!"));
    }

    @Test
    void modeRefreshSearchBackAndClose() throws Exception {
        openSharing("Bob");
        // Slot 47 switches visibility to public and shows a lime dye.
        act("click Alice 47");
        assertEquals(Waystone.WaystoneVisibility.PUBLIC, uno().getVisibility());
        assertEquals(Material.LIME_DYE, open().getItem(47).getType());

        // Carl joins after the menu was built and appears at slot 19 only after the refresh button
        // at slot 48 is clicked.
        act("join Carl", "sleep 0.35", "click Alice 48");
        assertEquals("§c§l✗ Carl", open().getItem(19).getItemMeta().getDisplayName());

        // Slot 1 opens the search view and slot 45 returns; slot 46 opens the manage view, whose
        // slot 13 returns; slot 52 closes.
        act("sleep 0.35", "click Alice 1");
        assertEquals("Buscar jugadores", open().getTitle());
        act("sleep 0.35", "click Alice 45");
        assertEquals("Autorizar: Uno", open().getTitle());

        act("sleep 0.35", "click Alice 46");
        assertEquals("Manage: Uno", open().getTitle());
        act("sleep 0.35", "click Alice 13");
        assertEquals("Autorizar: Uno", open().getTitle());
        act("sleep 0.35", "click Alice 52");
        assertEquals("Crafting", open().getTitle());
    }

    @Test
    void playersComeInPagesOf27() throws Exception {
        // The names are built from i: for example i = 27 gives 'a' + 2 = 'c' and digit 7, so Pc7.
        // The 30 names run from Pa0 to Pc9.
        String[] others = new String[30];
        for (int i = 0; i < others.length; i++) {
            others[i] = "P" + (char) ('a' + i / 10) + i % 10;
        }
        openSharing(others);
        // Thirty players at 27 a page make 2 pages.
        assertEquals("§7Página 1 de 2", open().getItem(49).getItemMeta().getDisplayName());

        // Slot 53 goes to page 2, whose first head is Pc7, the 28th player (index 27), so Alice
        // herself is not listed; slot 45 becomes a back arrow there.
        act("click Alice 53");
        assertEquals("§c§l✗ Pc7", open().getItem(18).getItemMeta().getDisplayName());
        assertEquals(Material.ARROW, open().getItem(45).getType());
        act("sleep 0.35", "click Alice 45");
        assertEquals("§c§l✗ Pa0", open().getItem(18).getItemMeta().getDisplayName());
    }

    @Test
    void bulkAuthoriseAllAndClearAllActOnTheSecondClick() throws Exception {
        openSharing("Bob", "Carl");
        // Slot 7 opens the bulk menu.
        act("click Alice 7");
        assertEquals("Gestión Masiva", open().getTitle());

        // Slot 20 authorises all: the first click does nothing, the second authorises Bob and
        // Carl, and after wait 20 the sharing menu is back. Slot 24 clears all the same way, 36
        // goes back, and 44 closes.
        act("sleep 0.35", "click Alice 20");
        assertEquals(0, uno().getAuthorizedPlayersCount());
        act("sleep 0.35", "click Alice 20", "wait 20");
        assertEquals(2, uno().getAuthorizedPlayersCount());
        assertEquals("Autorizar: Uno", open().getTitle());

        act("sleep 0.35", "click Alice 7", "sleep 0.35", "click Alice 24", "sleep 0.35", "click Alice 24", "wait 20");
        assertEquals(0, uno().getAuthorizedPlayersCount());
        assertEquals("Autorizar: Uno", open().getTitle());

        act("sleep 0.35", "click Alice 7", "sleep 0.35", "click Alice 36");
        assertEquals("Autorizar: Uno", open().getTitle());
        act("sleep 0.35", "click Alice 7", "sleep 0.35", "click Alice 44");
        assertEquals("Crafting", open().getTitle());

        // Closing the inventory before the delay runs out means the sharing menu is not reopened.
        act("cmd Alice /waystone manage", "sleep 0.35", "click Alice 7", "sleep 0.35", "click Alice 20", "sleep 0.35",
                "click Alice 20", "close Alice", "wait 20");
        assertEquals("Crafting", open().getTitle());
    }
}

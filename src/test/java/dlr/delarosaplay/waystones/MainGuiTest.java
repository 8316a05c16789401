/*
 * Drives the main waystone menu through clicks. It checks which waystones appear and their lore,
 * teleporting by left click, right-click actions, paging in a 27-slot menu, and the refresh,
 * settings and close buttons. open returns the top inventory of the player's current view.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class MainGuiTest extends ServerHarness {

    private Inventory open(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    @Test
    void menuListsAccessibleWaystonesAndLeftClickTeleports() throws Exception {
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Alice 10 64 0", "cmd Alice /waystone create Dos",
                "cmd Bob /waystone");
        // Bob cannot reach Alice's private waystones, so slot 0 is empty. Sharing Uno with him
        // next makes it his first entry.
        assertNull(open("Bob").getItem(0));

        plugin.getDatabaseManager().getWaystoneByName("Uno").addSharedWith(player("Bob").getUniqueId());
        act("move Bob 0 64 20", "cmd Bob /waystone");
        assertEquals("§eUno", open("Bob").getItem(0).getItemMeta().getDisplayName());
        // The distance line is measured from Bob at 0, 64, 20 to Uno at 0, 64, 0, which gives 20.0
        // blocks.
        assertEquals(java.util.List.of("§7Location: §f0, 64, 0", "§7Dimension: §fworld", "§cPrivate Waystone", "§7Owner: §fAlice",
                "§7Distance: §f20.0 blocks", "", "§7Click to teleport!"), open("Bob").getItem(0).getItemMeta().getLore());

        // A click on slot 54 leaves Bob at z 20, so it does not teleport him.
        act("perm Bob waystones.give true", "cmd Bob /waystone give copper", "cmd Bob /waystone", "click Bob 54", "wait 10");
        assertEquals(20, player("Bob").getLocation().getZ());

        // A right click on Uno by Bob, who does not own it, leaves him in his own Crafting view
        // within 5 blocks of Uno.
        act("sleep 0.35", "click Bob 0 right", "wait 10");
        assertEquals("Crafting", open("Bob").getTitle());
        assertTrue(player("Bob").getLocation().distance(plugin.getDatabaseManager().getWaystoneByName("Uno").getLocation()) < 5);
    }

    @Test
    void pagesRefreshSettingsCloseAndManage() throws Exception {
        // With 27 slots, the bottom row (18 to 26) holds the controls, which leaves 18 entries per
        // page. So 20 waystones make 2 pages, and page 2 opens with WS, the 19th name from WA to
        // WT.
        plugin.getConfig().set("gui.size", 27);
        act("join Alice");
        for (int i = 0; i < 20; i++) {
            act("move Alice " + (i * 3) + " 64 0", "cmd Alice /waystone create W" + (char) ('A' + i));
        }
        act("cmd Alice /waystone gui");
        assertEquals("§7Page 1 of 2", open("Alice").getItem(22).getItemMeta().getDisplayName());
        assertNull(open("Alice").getItem(18));

        act("click Alice 26");
        assertEquals("§eWS", open("Alice").getItem(0).getItemMeta().getDisplayName());
        assertEquals(Material.ARROW, open("Alice").getItem(18).getType());
        // On the last page, slot 26 has no next-page item, just as slot 18 had no back arrow on
        // page 1.
        assertNull(open("Alice").getItem(26));

        act("sleep 0.35", "click Alice 18");
        assertEquals("§7Page 1 of 2", open("Alice").getItem(22).getItemMeta().getDisplayName());

        // Nuevo is created while the menu is open, and the refresh button at slot 23 brings it
        // into slot 0.
        act("move Alice 0 64 40", "cmd Alice /waystone create Nuevo", "sleep 0.35", "click Alice 23");
        assertEquals("§eNuevo", open("Alice").getItem(0).getItemMeta().getDisplayName());

        act("sleep 0.35", "click Alice 0 right");
        assertEquals("Manage: Nuevo", open("Alice").getTitle());

        // Slot 24 opens the settings menu and slot 21 closes the menu.
        act("cmd Alice /waystone gui", "sleep 0.35", "click Alice 24");
        assertEquals("Waystone Settings", open("Alice").getTitle());
        act("cmd Alice /waystone gui", "sleep 0.35", "click Alice 21");
        assertEquals("Crafting", open("Alice").getTitle());
    }
}

/*
 * Checks that the settings command opens a menu with a book in slot 13 and that clicking slot 26
 * closes it, leaving the player's own Crafting view.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class SettingsGuiTest extends ServerHarness {

    @Test
    void settingsCommandOpensTheMenuAndItsBarrierClosesIt() throws Exception {
        act("join Alice", "cmd Alice /waystone settings");
        assertEquals("Waystone Settings", player("Alice").getOpenInventory().getTopInventory().getTitle());
        assertEquals(Material.BOOK, player("Alice").getOpenInventory().getTopInventory().getItem(13).getType());

        act("click Alice 26");
        assertEquals("Crafting", player("Alice").getOpenInventory().getTopInventory().getTitle());
    }
}

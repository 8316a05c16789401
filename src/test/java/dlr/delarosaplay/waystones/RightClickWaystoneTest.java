/*
 * Checks right-clicking a waystone: the first use marks it discovered for the player and opens the
 * main menu. Permission, cooldown, nearby monsters and recent damage each refuse the click and
 * leave the menu closed, and two config keys switch off the last two checks.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RightClickWaystoneTest extends ServerHarness {

    @Test
    void rightClickDiscoversTheWaystoneAndOpensTheMainMenu() throws Exception {
        // Bob uses the top block at y 66; the base at y 64 is used later, so either block of the
        // column counts.
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Bob 3 64 0", "use Bob 0 66 0");

        assertEquals("§eHas descubierto: §bUno", told("Bob"));
        assertTrue(plugin.getDatabaseManager().getWaystoneByName("Uno").getDiscoveredBy().contains(player("Bob").getUniqueId()));
        assertEquals("Waystones", player("Bob").getOpenInventory().getTopInventory().getTitle());

        // A second use after closing prints nothing, because Bob has already discovered the
        // waystone, but it still opens the menu.
        act("close Bob", "use Bob 0 64 0");
        assertEquals("", told("Bob"));
        assertEquals("Waystones", player("Bob").getOpenInventory().getTopInventory().getTitle());
    }

    @Test
    void refusalsKeepTheMenuClosed() throws Exception {
        // endsWith is used because Alice's creation message comes first in the same batch.
        act("join Alice", "cmd Alice /waystone create Uno", "move Alice 3 64 0", "perm Alice waystones.use false", "use Alice 0 65 0");
        assertTrue(told("Alice").endsWith("§cNo tienes permiso para hacer eso."));

        // A 5-second cooldown is set at run time; after a tp and wait 20 the use is refused, and
        // the regex accepts 0 to 5 seconds since timing decides the remainder. The cooldown is
        // then cleared so it cannot mask the later checks.
        plugin.getConfig().set("teleport-cooldown", 5);
        act("perm Alice waystones.use true", "cmd Alice /waystone tp Uno", "wait 20", "use Alice 0 65 0");
        assertTrue(told("Alice").matches("(?s).*§cDebes esperar [0-5] segundos antes de volver a teletransportarte."));
        plugin.getDatabaseManager().removeCooldown(player("Alice").getUniqueId());

        // The monster at x 9 is six blocks from Alice at x 3. Moving to z 30 takes her away from
        // it, so the next refusal comes only from the damage, and her view stays at her own
        // Crafting inventory.
        act("move Alice 3 64 0", "monster 9 64 0", "use Alice 0 65 0");
        assertEquals("§cNo puedes teletransportarte con monstruos cerca.", told("Alice"));

        act("move Alice 3 64 30", "damage Alice", "use Alice 0 65 0");
        assertEquals("§cNo puedes teletransportarte en combate.", told("Alice"));
        assertEquals("Crafting", player("Alice").getOpenInventory().getTopInventory().getTitle());

        // With both keys set, the menu opens even next to the monster and after the recent damage.
        plugin.getConfig().set("settings.ignore-monsters", true);
        plugin.getConfig().set("permissions.teleport-in-fight", true);
        act("move Alice 3 64 0", "use Alice 0 65 0");
        assertEquals("Waystones", player("Alice").getOpenInventory().getTopInventory().getTitle());
    }
}

/*
 * Checks /waystone list: a private waystone stays hidden from a player without access, and its
 * owner sees it with its id, visibility and owner name.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ListCommandTest extends ServerHarness {

    @Test
    void listShowsAccessibleWaystonesWithIdVisibilityAndOwner() throws Exception {
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "cmd Bob /waystone list");
        assertEquals("§7No tienes acceso a ningún waystone.", told("Bob"));

        String id = plugin.getDatabaseManager().getWaystoneByName("Uno").getId();
        act("cmd Alice /waystone list");
        // Alice's creation message is still in her buffer, so it comes before the list.
        assertEquals("§a¡Waystone creado exitosamente!\n§7=== §bWaystones Accesibles §7===\n"
                + "§bUno §7(§f" + id + "§7) - private §7por §fAlice", told("Alice"));
    }
}

/*
 * Checks the plugin's repeating tasks: the auto-save that writes in-memory changes to
 * waystones.yml, the validation that rebuilds a broken block, and the removal of expired rename
 * prompts.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class PeriodicTasksTest extends ServerHarness {

    @Test
    void autoSaveAndValidationPutBackABrokenBlock() throws Exception {
        act("join Alice", "cmd Alice /waystone create Uno");
        // Protection is changed directly on the object, so the file does not show it until the
        // auto-save runs.
        plugin.getDatabaseManager().getWaystoneByName("Uno").setProtection(true);
        assertFalse(dataFile("waystones.yml").contains("protection: true"));
        act("wait 6000");
        assertTrue(dataFile("waystones.yml").contains("protection: true"));

        act("setblock 0 66 0 air");
        // The slab is restored by the periodic validation alone, since no command is sent.
        act("wait 30000");
        assertEquals(Material.POLISHED_ANDESITE_SLAB, block(0, 66, 0));
    }

    @Test
    void renamePromptsExpireAfterSixtySecondsAndAreCleanedUp() throws Exception {
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Alice 5 64 0", "cmd Alice /waystone create Dos");
        plugin.getRenameInputListener().startRenameProcess(player("Alice"), plugin.getDatabaseManager().getWaystoneByName("Uno").getId());
        plugin.getRenameInputListener().startRenameProcess(player("Bob"), plugin.getDatabaseManager().getWaystoneByName("Dos").getId());
        told("Alice");
        told("Bob");
        // After 61 seconds, past the 60-second limit, Alice's reply is refused and Uno keeps its
        // name.
        act("sleep 61", "chat Alice Nuevo");
        assertEquals("§cEl tiempo para renombrar ha expirado.", told("Alice"));
        assertEquals("Uno", plugin.getDatabaseManager().getWaystoneByName("Uno").getName());

        // Bob never answered, so his prompt can only be dropped by the periodic cleanup. After
        // that, his line reaches Alice as normal chat.
        act("wait 6000", "chat Bob hola");
        assertEquals("<Bob> hola", told("Alice"));
    }
}

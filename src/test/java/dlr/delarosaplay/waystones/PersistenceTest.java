/*
 * Stops and restarts the test server to check what survives on disk: each waystone's owner,
 * variant, visibility, protection, shared and discovered sets and id, plus stored player names and
 * placed blocks. It also checks that a waystone whose world is absent after the restart stays in
 * the file through later saves, and that a rename made right after a reload is the name that gets
 * saved.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dlr.delarosaplay.waystones.objects.Waystone;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class PersistenceTest extends ServerHarness {

    @Test
    void waystonesAndPlayerNamesComeBackAfterARestart() throws Exception {
        // After looking at the block at 0, 65, 0, Alice shares Uno with Bob and renames it Casa.
        // Carl uses the same block, and the later clicks open Dos's management menu and toggle its
        // visibility and protection.
        act("join Alice", "join Bob", "join Carl", "cmd Alice /waystone create Uno mossy", "move Alice 3 64 0", "look Alice 0 65 0",
                "cmd Alice /waystone share Bob", "cmd Alice /waystone rename Casa", "move Carl 2 64 2", "use Carl 0 65 0",
                "move Alice 10 64 0", "cmd Alice /waystone create Dos", "cmd Alice /waystone gui", "sleep 0.35", "click Alice 1 right",
                "sleep 0.35", "click Alice 14", "sleep 0.35", "click Alice 16");
        UUID alice = player("Alice").getUniqueId();
        UUID bob = player("Bob").getUniqueId();
        UUID carl = player("Carl").getUniqueId();
        Waystone before = plugin.getDatabaseManager().getWaystoneByName("Dos");
        assertEquals(Waystone.WaystoneVisibility.PUBLIC, before.getVisibility());

        server.stop();
        startServer();

        Waystone casa = plugin.getDatabaseManager().getWaystoneByName("Casa");
        assertEquals(alice, casa.getOwner());
        assertEquals(Waystone.WaystoneVariant.MOSSY, casa.getVariant());
        assertEquals(Waystone.WaystoneVisibility.PRIVATE, casa.getVisibility());
        // Sharing adds Bob next to the owner already in the set, while Carl's discovery puts him
        // only in the discovered set.
        assertEquals(Set.of(alice, bob), casa.getSharedWith()); // Carl solo lo descubrió
        assertEquals(Set.of(alice, carl), casa.getDiscoveredBy());
        Waystone dos = plugin.getDatabaseManager().getWaystoneByName("Dos");
        assertEquals(before.getId(), dos.getId());
        assertEquals(Waystone.WaystoneVisibility.PUBLIC, dos.getVisibility());
        assertTrue(dos.isProtection());
        // Bob's name is read back from storage after the restart.
        assertEquals("Bob", plugin.getDatabaseManager().getPlayerName(bob));
        assertEquals(Material.MOSSY_STONE_BRICKS, block(0, 64, 0));

        act("join Bob", "cmd Bob /waystone list");
        assertTrue(told("Bob").contains("§bCasa"));
    }

    @Test
    void aWaystoneWhoseWorldIsMissingStaysOnDiskThroughASave() throws Exception {
        // The world mundo2 is not present after the restart, so Lejos is not loaded and does not
        // count toward the total.
        act("world mundo2", "join Alice", "move Alice 0 64 0 mundo2", "cmd Alice /waystone create Lejos");
        server.stop();
        startServer();

        act("join Alice", "cmd Alice /waystone create Cerca", "wait 5");
        assertEquals(1, plugin.getDatabaseManager().getTotalWaystoneCount());
        // Even after the save that follows Cerca's creation, Lejos is still in the file.
        assertTrue(dataFile("waystones.yml").contains("name: Lejos"));
    }

    @Test
    void aRenameRightAfterAReloadIsKept() throws Exception {
        act("join Alice op", "cmd Alice /waystone create Uno", "move Alice 0 64 4", "look Alice 0 64 0",
                "cmd Alice /waystone reload", "cmd Alice /waystone rename Hogar", "wait 120");

        // Only one waystone exists, so the first one the iterator returns is Uno under its new
        // name.
        assertEquals("Hogar", plugin.getDatabaseManager().getAllWaystones().iterator().next().getName());
        String saved = dataFile("waystones.yml");
        assertTrue(saved.contains("name: Hogar") && !saved.contains("name: Uno"), saved);
    }
}

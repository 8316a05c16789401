/*
 * Exercises /waystone create end to end. It checks a successful build block by block and against
 * the stored record, then each refusal path, the per-player and per-server limits, and the
 * operator-only commands that bulk-create test waystones. Refusals are checked both by message and
 * by the waystone count staying the same.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dlr.delarosaplay.waystones.objects.Waystone;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class CreateCommandTest extends ServerHarness {

    @Test
    void createBuildsAtThePlayersBlockWithTheConfigDefaults() throws Exception {
        // The fractional position 10.7, 10.2 puts the base on block 10, 10, the block whose
        // coordinates are the player's rounded down.
        act("join Bob", "move Bob 10.7 64 10.2", "cmd Bob /waystone create Casa sand");

        assertEquals("§a¡Waystone creado exitosamente!", told("Bob"));
        assertEquals(Material.CUT_SANDSTONE, block(10, 64, 10));
        // The slab sits two blocks above the base, at y 66.
        assertEquals(Material.CUT_SANDSTONE_SLAB, block(10, 66, 10));
        Waystone casa = plugin.getDatabaseManager().getWaystoneByName("Casa");
        assertEquals(Waystone.WaystoneVariant.SAND, casa.getVariant());
        assertEquals(Waystone.WaystoneVisibility.PRIVATE, casa.getVisibility());
        // With no extra arguments, the record takes the defaults: private and unprotected.
        assertEquals(false, casa.isProtection());
    }

    @Test
    void refusalsLeaveNoWaystone() throws Exception {
        // These config values are set before any command runs: names are limited to 8 characters,
        // and building is not allowed in world_nether.
        plugin.getConfig().set("settings.max-name-length", 8);
        plugin.getConfig().set("blacklisted-dimensions", List.of("world_nether"));
        // The name a$b fails on the $ character. Nombre_largo uses only allowed characters but has
        // 12 of them, against the limit of 8.
        act("world world_nether", "join Bob", "cmd Bob /waystone create a$b", "cmd Bob /waystone create Nombre_largo",
                "move Bob 0 64 0 world_nether", "cmd Bob /waystone create Infierno");
        assertEquals("§cNombre de waystone inválido. Usa solo letras, números, espacios, guiones y guiones bajos.\n"
                + "§cNombre de waystone inválido. Usa solo letras, números, espacios, guiones y guiones bajos.\n"
                + "§cNo se pueden crear waystones en esta dimensión.", told("Bob"));

        act("perm Bob waystones.create false", "move Bob 0 64 0", "cmd Bob /waystone create Casa");
        assertEquals("§cNo tienes permiso para hacer eso.", told("Bob"));
        assertEquals(0, plugin.getDatabaseManager().getTotalWaystoneCount());

        act("perm Bob waystones.create true", "cmd Bob /waystone create Casa", "cmd Bob /waystone create Otra");
        // Otra is tried on the same block as Casa, which already holds a waystone there.
        assertEquals("§a¡Waystone creado exitosamente!\n§cNo se puede colocar un waystone en esta ubicación.", told("Bob"));

        // The stone at y 66 is where the slab of a waystone based at 4, 64, 0 would go. The build
        // fails, leaves the stone in place and adds no record, so the count stays at 1.
        act("setblock 4 66 0 stone", "move Bob 4 64 0", "cmd Bob /waystone create Techo");
        assertEquals("§cFallo al colocar bloques del waystone. La ubicación puede estar obstruida.", told("Bob"));
        assertEquals(Material.STONE, block(4, 66, 0));
        assertEquals(1, plugin.getDatabaseManager().getTotalWaystoneCount());
    }

    @Test
    void limitsPerPlayerAndPerServer() throws Exception {
        plugin.getConfig().set("limits.per-player", 1);
        // With a per-player limit of 1, Bob's second waystone is refused.
        act("join Bob", "join Carl", "cmd Bob /waystone create Uno", "move Bob 5 64 0", "cmd Bob /waystone create Dos");
        assertTrue(told("Bob").endsWith("§cHas alcanzado el límite de 1 waystones."));

        // Carl owns no waystones, yet the server-wide limit of 1 is already used up by Bob's
        // waystone.
        plugin.getConfig().set("limits.per-server", 1);
        act("move Carl 9 64 0", "cmd Carl /waystone create Tres");
        assertEquals("§cEl servidor alcanzó el límite de 1 waystones.", told("Carl"));
        assertEquals(1, plugin.getDatabaseManager().getTotalWaystoneCount());
    }

    @Test
    void adminTestCommandsBuildVariants() throws Exception {
        act("join Alice op", "move Alice 20 64 0", "cmd Alice /waystone testall");
        // testall reports 8 created, matching the eight variant names the give command lists.
        assertTrue(told("Alice").contains("Creados §b8§a waystones de prueba"));
        assertEquals(Material.CHISELED_TUFF, block(55, 65, 0));

        act("move Alice 0 64 30", "cmd Alice /waystone forcetest", "move Alice 0 64 40", "cmd Alice /waystone debug");
        assertTrue(told("Alice").contains("Force-created waystone at your location!"));
        // The total of 10 includes the 8 waystones from testall.
        assertEquals(10, plugin.getDatabaseManager().getTotalWaystoneCount());

        act("join Bob", "cmd Bob /waystone testall");
        assertEquals("§cSolo administradores!", told("Bob"));
    }
}

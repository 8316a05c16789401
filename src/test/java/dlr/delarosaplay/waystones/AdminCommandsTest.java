/*
 * Drives the admin subcommands through the test harness as an operator. It checks the exact chat
 * lines, restored blocks, server log and menu contents they produce, and that a non-operator is
 * refused each one. The first two tests build two waystones, Uno at x 0 and Dos at x 5, for the
 * commands to act on.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends ServerHarness {

    @Test
    void adminListRemoveTeleportCleanupAndStats() throws Exception {
        // The help block is matched with endsWith because the two creation messages come before it
        // in the text told returns.
        act("join Alice op", "cmd Alice /waystone create Uno", "move Alice 5 64 0", "cmd Alice /waystone create Dos", "cmd Alice /waystone admin");
        assertTrue(told("Alice").endsWith("§7=== §bComandos de Administrador §7===\n§b/waystone admin reload §7- Recargar configuración\n"
                + "§b/waystone admin list §7- Listar todos los waystones\n§b/waystone admin remove <id> §7- Remover waystone por ID\n"
                + "§b/waystone admin teleport <id> §7- Teletransportarse a waystone por ID\n§b/waystone admin cleanup §7- Remover waystones inválidos\n"
                + "§b/waystone give <jugador> <variant> [cantidad] §7- Dar waystones a jugadores\n§b/waystone give all [cantidad] §7- Obtener todas las variantes\n"
                + "§b/waystone rebuild §7- Reconstruir TODOS los waystones\n§b/waystone verify §7- Verificar integridad de waystones\n"
                + "§b/waystone stats §7- Ver estadísticas detalladas"));

        String uno = plugin.getDatabaseManager().getWaystoneByName("Uno").getId();
        act("cmd Alice /waystone admin list");
        assertTrue(told("Alice").contains("§bUno §7(§f" + uno + "§7) - private §7por §fAlice §7en §f0, 64, 0"));

        // The check x < 5 separates Uno at x 0 from Dos at x 5 and from the start at x 40, so it
        // proves the teleport went by id. An unknown id only prints not found.
        act("move Alice 40 64 0", "cmd Alice /waystone admin teleport " + uno, "wait 10", "cmd Alice /waystone admin teleport nada");
        assertEquals("§aTeletransportado a §bUno§a!\n§cWaystone no encontrado!", told("Alice"));
        assertTrue(player("Alice").getLocation().getX() < 5);

        // Removing the same id twice shows the second call finds nothing. Cleanup then removes 0
        // because Dos is intact, and stats count only Dos: private, with Alice as the one
        // registered player.
        act("cmd Alice /waystone admin remove " + uno, "cmd Alice /waystone admin remove " + uno, "cmd Alice /waystone admin cleanup",
                "cmd Alice /waystone stats");
        assertEquals("§aWaystone removido exitosamente!\n§cWaystone no encontrado!\n§aRemoví 0 waystones inválidos!\n"
                + "§7=== Waystones Plugin Statistics ===\n§7Total Waystones: 1\n§7Public Waystones: 0\n§7Private Waystones: 1\n"
                + "§7Protected Waystones: 0\n§7Registered Players: 1", told("Alice"));
    }

    @Test
    void reloadRebuildAndVerify() throws Exception {
        act("join Alice op", "cmd Alice /waystone create Uno", "move Alice 5 64 0", "cmd Alice /waystone create Dos");
        Path config = new File(folder.toFile(), "plugins/Waystones/config.yml").toPath();
        // The menu title is edited in config.yml on disk, so the later title check shows that
        // reload picks up the file's contents.
        Files.writeString(config, Files.readString(config).replace("title: Waystones", "title: Mis Piedras"));
        act("cmd Alice /waystone reload", "wait 60", "cmd Alice /waystone gui");
        assertEquals("Mis Piedras", player("Alice").getOpenInventory().getTopInventory().getTitle());
        // Dos fills slot 0, ahead of Uno.
        assertEquals("§eDos", player("Alice").getOpenInventory().getTopInventory().getItem(0).getItemMeta().getDisplayName());

        // Clearing the slab at y 66, two blocks above Uno's base at y 64, lets rebuild show it
        // puts the slab back. The log line counts both waystones.
        act("setblock 0 66 0 air", "cmd Alice /waystone rebuild", "wait 2");
        assertEquals(Material.POLISHED_ANDESITE_SLAB, block(0, 66, 0));
        assertTrue(server.getLog().contains("[INFO] [Waystones] ✓ Waystone rebuild completed! Rebuilt 2 waystones."));

        // Verify restores Dos's missing top slab the same way rebuild did.
        act("setblock 5 66 0 air", "cmd Alice /waystone verify");
        assertEquals(Material.POLISHED_ANDESITE_SLAB, block(5, 66, 0));
    }

    @Test
    void nonAdminsAreRefusedEachCommand() throws Exception {
        act("join Bob", "cmd Bob /waystone create Uno");
        told("Bob");
        act("cmd Bob /waystone admin list", "cmd Bob /waystone reload", "cmd Bob /waystone rebuild", "cmd Bob /waystone verify",
                "cmd Bob /waystone stats");
        // List and reload answer with the permission message, while rebuild, verify and stats use
        // the admin-only one, so both refusal texts are pinned here.
        assertEquals("§cNo tienes permiso para hacer eso.\n§cNo tienes permiso para hacer eso.\n§cSolo administradores!\n"
                + "§cSolo administradores!\n§cSolo administradores!", told("Bob"));
    }
}

/*
 * Checks the rename command, which acts on the waystone the player is looking at, and the rules on
 * names and on who may rename. It also checks that teleport finds the waystone by its new name.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RenameCommandTest extends ServerHarness {

    @Test
    void ownerRenamesTheWaystoneLookedAtAndTpFindsTheNewName() throws Exception {
        // The name is typed with two spaces but the reply shows one, so the words are joined with
        // a single space whatever spacing was typed.
        act("join Alice", "cmd Alice /waystone create Uno", "move Alice 4 64 0", "look Alice 0 66 0",
                "cmd Alice /waystone rename Castillo  Alto");
        assertEquals("§a¡Waystone creado exitosamente!\n§aWaystone renombrado exitosamente!\n§7Anterior: §fUno\n§7Nuevo: §bCastillo Alto",
                told("Alice"));

        // tp with the lowercase castillo reaches Castillo, so name lookup ignores case.
        act("cmd Alice /waystone rename Castillo", "move Alice 30 64 0", "cmd Alice /waystone tp castillo");
        assertEquals("§aWaystone renombrado exitosamente!\n§7Anterior: §fCastillo Alto\n§7Nuevo: §bCastillo\n"
                + "§aTeletransportado a §bCastillo§a!", told("Alice"));
    }

    @Test
    void refusals() throws Exception {
        // Alice looks at Uno and tries dos: it is refused as a duplicate of Dos, so the duplicate
        // check ignores case. a$b fails the character rule, whose reply also gives the
        // 32-character limit.
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Alice 4 64 0", "cmd Alice /waystone create Dos",
                "move Alice 2 64 3", "look Alice 0 64 0", "cmd Alice /waystone rename dos", "cmd Alice /waystone rename a$b");
        assertEquals("§a¡Waystone creado exitosamente!\n§a¡Waystone creado exitosamente!\n§cYa existe un waystone con ese nombre.\n"
                + "§cNombre inválido. Usa solo letras, números, espacios, guiones y guiones bajos.\n§7Longitud máxima: 32 caracteres.",
                told("Alice"));

        // Bob is refused as a non-owner; once he has manager permission the rename goes through,
        // and the new name is read back from the waystone at the base location.
        act("move Bob 3 64 3", "look Bob 0 65 0", "cmd Bob /waystone rename Mio");
        assertEquals("§cSolo el dueño del waystone o un administrador puede renombrarlo.", told("Bob"));
        act("perm Bob waystones.manager true", "cmd Bob /waystone rename Mio");
        assertEquals("Mio", plugin.getWaystoneManager().getWaystoneAtLocation(new org.bukkit.Location(server.getWorld("world"), 0, 64, 0)).getName());
    }
}

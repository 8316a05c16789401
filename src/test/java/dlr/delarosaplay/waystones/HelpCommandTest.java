/*
 * Checks the help text: 17 lines for a plain player, the same text for an unknown subcommand, an
 * admin section appended only for an operator, and the reply a non-player sender gets.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelpCommandTest extends ServerHarness {

    @Test
    void helpAndUnknownSubcommandsPrintTheHelpWithAdminLinesOnlyForAdmins() throws Exception {
        act("join Bob", "join Alice op", "cmd Bob /waystone help");
        String help = told("Bob");
        assertTrue(help.startsWith("§7=== §bWaystones - Ayuda §7===\n§b/waystone create <nombre> [variante] §7- Crear un waystone donde estás"));
        assertTrue(help.endsWith("§b/waystone manage §7- Abrir menú de gestión de permisos"));
        assertEquals(17, help.split("\n").length);

        act("cmd Bob /waystone nada");
        // An unknown subcommand falls back to exactly the same help text.
        assertEquals(help, told("Bob"));

        act("cmd Alice /waystone help");
        String adminHelp = told("Alice");
        // The admin help begins with the full player help, so the admin lines come after it.
        assertTrue(adminHelp.startsWith(help + "\n§b/waystone admin §7- Comandos de administrador"));
        assertTrue(adminHelp.endsWith("§8Usa estos comandos si los waystones desaparecen al reiniciar"));
    }

    @Test
    void consoleIsToldTheCommandIsForPlayers() throws Exception {
        java.util.List<String> printed = new java.util.ArrayList<>();
        // The sender stores each message it receives in printed, so the reply can be compared
        // exactly.
        org.bukkit.command.CommandSender consoleSender = printed::add;
        server.dispatchCommand(consoleSender, "/waystone list");
        assertEquals(java.util.List.of("Este comando solo puede ser usado por jugadores."), printed);
    }
}

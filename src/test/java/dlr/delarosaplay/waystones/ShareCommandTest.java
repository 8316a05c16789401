/*
 * Checks the command side of sharing a waystone, which only the owner or a manager may do while
 * looking at it. Share and unshare handle single players; addall and clearall act on all online
 * players, and only when repeated. The shared command lists the waystone's state and its
 * authorised players.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dlr.delarosaplay.waystones.objects.Waystone;

import org.junit.jupiter.api.Test;

class ShareCommandTest extends ServerHarness {

    /**
     * The waystone is fetched again on each call, so asserts see its current authorised list.
     */
    private Waystone uno() {
        return plugin.getDatabaseManager().getWaystoneByName("Uno");
    }

    @Test
    void shareLetsAPlayerSeenOnceUseThePrivateWaystone() throws Exception {
        // Bob joins and quits before being shared, so he is known only from that earlier visit;
        // the lowercase bob still matches him, and after rejoining he can teleport to Alice's
        // private waystone.
        act("join Alice", "join Bob", "quit Bob", "cmd Alice /waystone create Uno", "move Alice 3 64 0", "look Alice 0 65 0",
                "cmd Alice /waystone share bob", "join Bob", "cmd Bob /waystone tp Uno");
        assertTrue(told("Alice").contains("§7✓ §fbob §7ahora puede usar el waystone §b'Uno'"));
        assertEquals("§aTeletransportado a §bUno§a!", told("Bob"));

        // A repeat share is refused, an unknown name is reported, and unshare also sends Bob a
        // message.
        act("cmd Alice /waystone share Bob", "cmd Alice /waystone share Nadie", "cmd Alice /waystone unshare Bob");
        String said = told("Alice");
        assertTrue(said.contains("§cEste jugador ya está autorizado para usar este waystone."));
        assertTrue(said.contains("§cJugador no encontrado: Nadie"));
        assertTrue(said.contains("§cJugador desautorizado exitosamente."));
        assertTrue(told("Bob").contains("§cHas sido desautorizado de un waystone."));
        assertFalse(uno().isPlayerAuthorized(player("Bob").getUniqueId()));
    }

    @Test
    void sharedListsStateAndAuthorisedPlayersWithOnlineMarks() throws Exception {
        // Carl quits after being shared, so the listing marks Bob online and Carl offline. A
        // command-created waystone shows as private with protection off.
        act("join Alice", "join Bob", "join Carl", "cmd Alice /waystone create Uno", "move Alice 3 64 0", "look Alice 0 65 0",
                "cmd Alice /waystone share Bob", "cmd Alice /waystone share Carl", "quit Carl", "cmd Alice /waystone shared");
        String said = told("Alice");
        assertTrue(said.contains("§7Estado: §cPrivado §7- Solo tú y jugadores autorizados\n§7Protección: §cProtección DESACTIVADA\n"
                + "§7Dueño: §fAlice\n§7Ubicación: §f0, 64, 0\n§7Mundo: §fworld"));
        assertTrue(said.contains("§7Jugadores autorizados: §a2 jugador(es)"));
        assertTrue(said.contains("§a● §fBob §aOnline") && said.contains("§7● §fCarl §7Offline"));
    }

    @Test
    void addAllAndClearAllActOnlyWhenRepeatedWithinTenSeconds() throws Exception {
        // The first addall only arms the action and authorises no one; the second authorises both
        // other online players, Bob and Carl, for a count of 2.
        act("join Alice", "join Bob", "join Carl", "cmd Alice /waystone create Uno", "move Alice 3 64 0", "look Alice 0 65 0",
                "cmd Alice /waystone addall");
        assertEquals(0, uno().getAuthorizedPlayersCount());
        act("cmd Alice /waystone addall");
        assertEquals(2, uno().getAuthorizedPlayersCount());

        // clearall follows the same two-step rule, and each removed player is told the waystone
        // and who removed them.
        act("cmd Alice /waystone clearall", "cmd Alice /waystone clearall");
        assertEquals(0, uno().getAuthorizedPlayersCount());
        assertTrue(told("Carl").endsWith("§cHas sido desautorizado del waystone §b'Uno'\n§7Desautorizado por: §fAlice"));

        // share * followed by share all reaches a count of 2, so both forms count as the same bulk
        // action and the second one confirms it.
        act("cmd Alice /waystone share *", "cmd Alice /waystone share all");
        assertEquals(2, uno().getAuthorizedPlayersCount());
    }

    @Test
    void onlyTheOwnerOrAManagerChangesTheListWhileLookingAtIt() throws Exception {
        // Without a look action Bob is told he must look at a waystone. Once he looks he is
        // refused as a non-owner, and with manager permission manage opens the owner's sharing
        // menu.
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Bob 3 64 0", "cmd Bob /waystone share Alice");
        assertEquals("§cDebes estar mirando un waystone.", told("Bob"));
        act("look Bob 0 65 0", "cmd Bob /waystone share Alice", "cmd Bob /waystone manage");
        assertEquals("§cSolo el dueño del waystone puede autorizar jugadores.\n§cSolo el dueño del waystone puede gestionar permisos.",
                told("Bob"));

        act("perm Bob waystones.manager true", "cmd Bob /waystone manage");
        assertEquals("Autorizar: Uno", player("Bob").getOpenInventory().getTopInventory().getTitle());
    }
}

/*
 * Checks the tab suggestions for the waystone command: subcommands, usable waystone names,
 * variants, players and waystone ids, with admin entries limited to operators.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TabCompleteTest extends ServerHarness {

    private List<String> complete(String name, String line) {
        return server.tabComplete(player(name), line);
    }

    @Test
    void completesSubcommandsNamesVariantsIdsAndPlayers() throws Exception {
        // Alice joins as operator and Bob does not; each creates one waystone.
        act("join Alice op", "join Bob", "cmd Alice /waystone create Uno", "move Bob 5 64 0", "cmd Bob /waystone create Dos");
        List<String> variants = List.of("andesite", "copper", "deepslate", "mossy", "nether", "prismarine", "sand", "tuff");

        // Matches keep the command's own order rather than alphabetical order, and admin is
        // offered only to the operator.
        assertEquals(List.of("add", "authorize", "authorized", "addall", "authorize-all"), complete("Bob", "/waystone a"));
        assertEquals(List.of("add", "authorize", "authorized", "addall", "authorize-all", "admin"), complete("Alice", "/waystone a"));
        // tp offers only each player's own waystone here: even as operator Alice is not offered
        // Bob's Dos.
        assertEquals(List.of("Uno"), complete("Alice", "/waystone tp "));
        assertEquals(List.of("Dos"), complete("Bob", "/waystone tp d"));
        // give offers online players, then the variants, then all and todas; the prefix t leaves
        // only tuff and todas.
        assertEquals(List.of("Alice", "Bob", "andesite", "copper", "deepslate", "mossy", "nether", "prismarine", "sand", "tuff",
                "all", "todas"), complete("Alice", "/waystone give "));
        assertEquals(List.of("tuff", "todas"), complete("Bob", "/waystone give t"));
        // The argument after the create name lists the variants.
        assertEquals(variants, complete("Bob", "/waystone create Casa "));
        // share b gives the matching player plus * and all, which are offered even though they do
        // not start with b.
        assertEquals(List.of("Bob", "*", "all"), complete("Alice", "/waystone share b"));
        String id = plugin.getDatabaseManager().getWaystoneByName("Uno").getId();
        // admin remove completes the waystone id for the operator, while a non-operator gets
        // nothing after admin.
        assertEquals(List.of(id), complete("Alice", "/waystone admin remove " + id));
        assertEquals(List.of(), complete("Bob", "/waystone admin "));
    }
}

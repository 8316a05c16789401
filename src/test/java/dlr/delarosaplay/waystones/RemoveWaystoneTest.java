/*
 * Covers taking a waystone down by breaking its blocks, by the remove command, or with manager
 * permission. Each test drives players through console actions and then checks the reply, the
 * blocks left in the world, the drops and the database count.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class RemoveWaystoneTest extends ServerHarness {

    @Test
    void ownerBreakingTheBaseRemovesItAndDropsTheItemOnceOldEnough() throws Exception {
        // The second waystone is five blocks from the first; told clears Alice's creation
        // messages, so the later asserts see only removal replies.
        act("join Alice", "cmd Alice /waystone create Uno", "move Alice 5 64 0", "cmd Alice /waystone create Dos");
        told("Alice");

        // Breaking the middle block of the column removes it all: both the base at y 64 and the
        // top at y 66 turn to air.
        act("break Alice 0 65 0");
        assertEquals("§a¡Waystone removido exitosamente!", told("Alice"));
        assertEquals(Material.AIR, block(0, 64, 0));
        assertEquals(Material.AIR, block(0, 66, 0));
        // The waystone broken right after creation drops nothing, while the one broken after sleep
        // 2 drops its item, so the drop depends on how long the waystone has existed.
        assertEquals(0, server.getWorld("world").getDrops().size());

        // Breaking the top block at y 66 works as well as breaking the middle one.
        act("sleep 2", "break Alice 5 66 0");
        assertEquals("§a¡Waystone removido exitosamente!", told("Alice"));
        assertEquals(Material.AIR, block(5, 64, 0));
        assertEquals(Material.POLISHED_ANDESITE, server.getWorld("world").getDrops().get(0).getType());
        assertEquals(0, plugin.getDatabaseManager().getTotalWaystoneCount());
    }

    @Test
    void otherPlayersAreRefusedAndTheBlockStays() throws Exception {
        // Bob gets two different refusals: a not-owner reply for the created waystone and a
        // protected reply for the one placed from a given item. In both cases the blocks stay and
        // the count remains 2.
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "break Bob 0 64 0");
        assertEquals("§cNo eres el dueño de este waystone.", told("Bob"));

        act("perm Alice waystones.give true", "cmd Alice /waystone give copper", "place Alice 4 64 0", "break Bob 4 65 0");
        assertEquals("§cEste waystone está protegido.", told("Bob"));
        assertEquals(Material.POLISHED_ANDESITE, block(0, 64, 0));
        assertEquals(Material.CHISELED_COPPER, block(4, 65, 0));
        assertEquals(2, plugin.getDatabaseManager().getTotalWaystoneCount());

        // Manager permission overrides ownership of the placed waystone.
        act("join Mod", "perm Mod waystones.manager true", "break Mod 4 64 0");
        assertEquals("§a¡Waystone removido exitosamente!", told("Mod"));

        // The Protection listener runs at LOW priority and cancels the break before the plugin
        // handles it; the base stays and the count stays at 1, so an already cancelled break must
        // not remove the waystone.
        server.getPluginManager().registerEvents(new Protection(), plugin);
        act("break Alice 0 64 0");
        assertEquals(Material.POLISHED_ANDESITE, block(0, 64, 0));
        assertEquals(1, plugin.getDatabaseManager().getTotalWaystoneCount());
    }

    @Test
    void removeCommandRemovesTheWaystoneLookedAt() throws Exception {
        // From three blocks away without a look action the command is refused; once Alice looks at
        // the base it removes the whole column.
        act("join Alice", "cmd Alice /waystone create Uno", "move Alice 3 64 0", "cmd Alice /waystone remove");
        assertEquals("§a¡Waystone creado exitosamente!\n§cDebes estar mirando un waystone para removerlo.", told("Alice"));

        act("look Alice 0 64 0", "cmd Alice /waystone remove");
        assertEquals("§a¡Waystone removido exitosamente!", told("Alice"));
        assertEquals(Material.AIR, block(0, 65, 0));
    }
}

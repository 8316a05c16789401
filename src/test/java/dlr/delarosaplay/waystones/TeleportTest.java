/*
 * Checks teleporting with tp by name or id: the delay before arrival, the landing spot near the
 * waystone, and the refusals. It also checks how the experience cost is worked out in each mode.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class TeleportTest extends ServerHarness {

    @Test
    void tpArrivesAfterTheDelayOnSafeGroundNearTheWaystone() throws Exception {
        // Bob is about 57 blocks away; the waystone is made public directly on the stored object
        // so that Bob may use it, and the lowercase uno still finds it.
        act("join Alice", "join Bob", "cmd Alice /waystone create Uno", "move Bob 40 64 40");
        plugin.getDatabaseManager().getWaystoneByName("Uno").setVisibility(dlr.delarosaplay.waystones.objects.Waystone.WaystoneVisibility.PUBLIC);
        act("cmd Bob /waystone tp uno");

        // The reply and the nausea and blindness effects come at once, but Bob is still at x 40,
        // so the move itself happens after the delay. He is marked as having discovered the
        // waystone.
        assertEquals("§aTeletransportado a §bUno§a!", told("Bob"));
        assertEquals(Set.of(PotionEffectType.NAUSEA, PotionEffectType.BLINDNESS), player("Bob").getPotionEffects().keySet());
        assertEquals(40, player("Bob").getLocation().getX());
        assertTrue(plugin.getDatabaseManager().getWaystoneByName("Uno").getDiscoveredBy().contains(player("Bob").getUniqueId()));

        act("wait 10");
        Location at = player("Bob").getLocation();
        // Distance is measured from the block centre at 0.5, 0.5 and must be 0.5 to 4.5 blocks, at
        // y 64, with air at the feet.
        double horizontal = Math.hypot(at.getX() - 0.5, at.getZ() - 0.5);
        assertTrue(horizontal >= 0.5 && horizontal <= 4.5, "landed " + horizontal + " blocks away");
        assertEquals(64, at.getY());
        assertEquals(Material.AIR, at.getBlock().getType());

        String id = plugin.getDatabaseManager().getWaystoneByName("Uno").getId();
        // tp by id works too, and x below 10 shows he came back from x 40.
        act("move Bob 40 64 40", "cmd Bob /waystone tp " + id, "wait 10");
        assertTrue(player("Bob").getLocation().getX() < 10);
    }

    @Test
    void inACaveTheArrivalIsOnTheCaveFloor() throws Exception {
        // Carves a 7x7 cave of cave_air, three blocks high (y 40 to 42), centred on 31, 31 below
        // the surface.
        for (int x = 28; x <= 34; x++) {
            for (int z = 28; z <= 34; z++) {
                for (int y = 40; y <= 42; y++) {
                    act("setblock " + x + " " + y + " " + z + " cave_air");
                }
            }
        }
        // With a minimum offset of 2 the landing spot lies off the waystone's column, so landing
        // at y 40 shows the search picks the cave floor rather than the surface above.
        plugin.getConfig().set("teleportation.random-offset.min-distance", 2.0); // fuera de la columna del waystone
        act("join Alice", "move Alice 31 40 31", "cmd Alice /waystone create Cueva", "move Alice 0 64 0",
                "cmd Alice /waystone tp Cueva", "wait 10");
        assertEquals(40, player("Alice").getLocation().getY());
    }

    @Test
    void refusedWithoutAccessToAnotherWorldOrOnCooldown() throws Exception {
        // Bob cannot use Alice's private waystone, and he is told it was not found rather than
        // refused.
        act("world otro", "join Alice", "join Bob", "cmd Alice /waystone create Uno", "cmd Bob /waystone tp Uno");
        assertEquals("§cWaystone no encontrado.", told("Bob"));

        // With cross-world teleport off, Alice in the world otro is refused and stays there.
        plugin.getConfig().set("permissions.teleport-other-dimensions", false);
        act("move Alice 0 64 0 otro", "cmd Alice /waystone tp Uno");
        assertTrue(told("Alice").endsWith("§cNo se pudo realizar el teletransporte."));
        assertEquals("otro", player("Alice").getWorld().getName());

        // A 5-second cooldown: the second tp right after the first is refused with 4 or 5 seconds
        // left.
        plugin.getConfig().set("teleport-cooldown", 5);
        act("move Alice 20 64 0", "cmd Alice /waystone tp Uno", "cmd Alice /waystone tp Uno");
        assertTrue(told("Alice").matches("§aTeletransportado a §bUno§a!\n§cDebes esperar [45] segundos antes de volver a teletransportarte."));
    }

    @Test
    void xpCostFollowsTheModeAndIsTakenOutsideCreative() throws Exception {
        // Fixed mode costs 3 levels: 2 levels is not enough, and 5 leaves 2.
        plugin.getConfig().set("xp-consumption.enabled", true);
        plugin.getConfig().set("xp-consumption.mode", "fixed");
        plugin.getConfig().set("xp-consumption.value", 3);
        act("join Alice", "cmd Alice /waystone create Uno", "move Alice 40 64 0", "xp Alice 2", "cmd Alice /waystone tp Uno");
        assertTrue(told("Alice").endsWith("§cNo tienes suficientes niveles de experiencia para teletransportarte."));
        act("xp Alice 5", "cmd Alice /waystone tp Uno");
        assertEquals(2, player("Alice").getLevel());

        // Euclidean mode divides the distance by the value: about 40 blocks / 10 = 4 levels, so 10
        // leaves 6.
        plugin.getConfig().set("xp-consumption.mode", "euclidean");
        plugin.getConfig().set("xp-consumption.value", 10);
        act("move Alice 40 64 0", "xp Alice 10", "cmd Alice /waystone tp Uno");
        assertEquals(6, player("Alice").getLevel());

        // Manhattan mode adds the axes: 30 + 40 = 70 blocks / 10 = 7 levels, so 10 leaves 3.
        plugin.getConfig().set("xp-consumption.mode", "manhattan");
        act("move Alice 30 64 40", "xp Alice 10", "cmd Alice /waystone tp Uno");
        assertEquals(3, player("Alice").getLevel());

        // In creative mode the same trip takes no levels and still succeeds.
        act("move Alice 30 64 40", "xp Alice 10", "gamemode Alice creative", "cmd Alice /waystone tp Uno");
        assertEquals(10, player("Alice").getLevel());
        assertTrue(told("Alice").endsWith("§aTeletransportado a §bUno§a!"));
    }
}

package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dlr.delarosaplay.waystones.objects.Waystone;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class PlaceWaystoneTest extends ServerHarness {

    @Test
    void placingAWaystoneItemBuildsStoresAndTellsOnce() throws Exception {
        act("join Alice", "perm Alice waystones.give true", "cmd Alice /waystone give nether 2");
        told("Alice");

        act("place Alice 5 64 5");

        assertEquals(Material.POLISHED_BLACKSTONE, block(5, 64, 5));
        assertEquals(Material.CHISELED_POLISHED_BLACKSTONE, block(5, 65, 5));
        assertEquals(Material.POLISHED_BLACKSTONE_SLAB, block(5, 66, 5));
        Waystone waystone = plugin.getDatabaseManager().getPlayerWaystones(player("Alice").getUniqueId()).get(0);
        assertEquals("Nether Waystone 1", waystone.getName());
        assertEquals(Waystone.WaystoneVariant.NETHER, waystone.getVariant());
        assertEquals(1, plugin.getDatabaseManager().getTotalWaystoneCount());
        assertEquals(1, player("Alice").getInventory().getItem(0).getAmount());
        assertEquals("§aWaystone 'Nether Waystone 1' creado exitosamente!", told("Alice"));

        act("place Alice 9 64 5");
        assertEquals("§aWaystone 'Nether Waystone 2' creado exitosamente!", told("Alice"));
        assertEquals(null, player("Alice").getInventory().getItem(0));
    }
}

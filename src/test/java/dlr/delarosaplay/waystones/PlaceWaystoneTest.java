package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dlr.delarosaplay.waystones.objects.Waystone;

import org.bukkit.Material;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class PlaceWaystoneTest extends ServerHarness {

    @Test
    void placingAWaystoneItemBuildsStoresAndTellsOnce() throws Exception {
        // Two nether items; one placement builds base, middle and slab at y 64, 65 and 66
        act("join Alice", "perm Alice waystones.give true", "cmd Alice /waystone give nether 2");
        told("Alice");

        act("place Alice 5 64 5");

        assertEquals(Material.POLISHED_BLACKSTONE, block(5, 64, 5));
        assertEquals(Material.CHISELED_POLISHED_BLACKSTONE, block(5, 65, 5));
        assertEquals(Material.POLISHED_BLACKSTONE_SLAB, block(5, 66, 5));
        Waystone waystone = plugin.getDatabaseManager().getPlayerWaystones(player("Alice").getUniqueId()).get(0);
        // Placed items are named after the variant plus a number, so the second one is "Nether
        // Waystone 2"
        assertEquals("Nether Waystone 1", waystone.getName());
        assertEquals(Waystone.WaystoneVariant.NETHER, waystone.getVariant());
        assertEquals(1, plugin.getDatabaseManager().getTotalWaystoneCount());
        assertEquals(1, player("Alice").getInventory().getItem(0).getAmount());
        // Exactly one message per placement
        assertEquals("§aWaystone 'Nether Waystone 1' creado exitosamente!", told("Alice"));

        act("place Alice 9 64 5");
        assertEquals("§aWaystone 'Nether Waystone 2' creado exitosamente!", told("Alice"));
        assertEquals(null, player("Alice").getInventory().getItem(0));
    }

    @Test
    void noWaystoneWhereProtectedOverABlockOrFromARenamedBlock() throws Exception {
        // Stone where the slab goes blocks the placement and nothing is half built
        act("join Alice", "perm Alice waystones.give true", "cmd Alice /waystone give copper 2", "setblock 5 66 5 stone");
        told("Alice");

        act("place Alice 5 64 5");
        assertEquals("§cNo se puede colocar un waystone en esta ubicación.", told("Alice"));
        assertEquals(Material.STONE, block(5, 66, 5));
        assertEquals(Material.AIR, block(5, 65, 5));

        // With Protection registered the placement does not happen, nothing is stored, and both
        // items stay in hand
        Protection protection = new Protection();
        server.getPluginManager().registerEvents(protection, plugin);
        act("place Alice 9 64 5");
        assertEquals(Material.AIR, block(9, 64, 5));
        assertEquals(0, plugin.getDatabaseManager().getTotalWaystoneCount());
        assertEquals(2, player("Alice").getInventory().getItem(0).getAmount());
        HandlerList.unregisterAll(protection);

        // Plain andesite that only has a custom name is placed as a normal block and builds
        // nothing
        ItemStack renamed = new ItemStack(Material.POLISHED_ANDESITE);
        ItemMeta meta = renamed.getItemMeta();
        meta.setDisplayName("Mi Waystone"); // nombre puesto en un yunque
        renamed.setItemMeta(meta);
        player("Alice").getInventory().setItem(0, renamed);
        act("place Alice 12 64 5");
        assertEquals(Material.POLISHED_ANDESITE, block(12, 64, 5));
        assertEquals(Material.AIR, block(12, 65, 5));
        assertEquals(0, plugin.getDatabaseManager().getTotalWaystoneCount());
    }
}

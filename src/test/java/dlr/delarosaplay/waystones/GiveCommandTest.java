/*
 * Checks /waystone give: the item type, stack size and display name handed out, the refusals for
 * permission and amount, an operator giving to another player or giving every variant, and items
 * falling to the ground once the inventory is full. countEmpty counts free slots among the 36 main
 * inventory slots, so 36 minus it is the number of occupied slots.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class GiveCommandTest extends ServerHarness {

    @Test
    void playerWithGivePermissionGetsTheAmountOfTheVariant() throws Exception {
        // A non-operator with waystones.give names only the variant and amount, and the items go
        // to that player.
        act("join Bob", "perm Bob waystones.give true", "cmd Bob /waystone give copper 3");

        ItemStack item = player("Bob").getInventory().getItem(0);
        assertEquals(Material.CUT_COPPER, item.getType());
        assertEquals(3, item.getAmount());
        assertEquals("§eCopper Waystone", item.getItemMeta().getDisplayName());
        assertTrue(told("Bob").contains("Recibiste §b3§a x Copper Waystone!"));
    }

    @Test
    void refusalsGiveNothing() throws Exception {
        act("join Bob", "cmd Bob /waystone give copper 3");
        assertEquals("§cNo tienes permiso para hacer eso.", told("Bob"));

        act("perm Bob waystones.give true", "cmd Bob /waystone give copper 0", "cmd Bob /waystone give copper x");
        // 0 is outside 1 to 64 and x is not a number, so both fail and slot 0 stays empty.
        assertEquals("§cLa cantidad debe estar entre 1 y 64.\n§cCantidad inválida: x", told("Bob"));
        assertNull(player("Bob").getInventory().getItem(0));
    }

    @Test
    void operatorGivesToAnotherPlayerAndAllVariantsAndDropsWhatDoesNotFit() throws Exception {
        act("join Alice op", "join Bob", "cmd Alice /waystone give Bob tuff 2");
        assertEquals(Material.POLISHED_TUFF, player("Bob").getInventory().getItem(0).getType());
        assertTrue(told("Alice").contains("Diste §b2§a x Tuff Waystone a §fBob"));
        assertTrue(told("Bob").contains("Recibiste §b2§a x Tuff Waystone de §fAlice"));

        act("cmd Alice /waystone give all");
        // Give all fills 8 slots, one for each variant.
        assertEquals(8, 36 - countEmpty(player("Alice")));

        // The word todas is accepted in the same way as all. Each run takes 8 more slots: 8 + 4 ×
        // 8 = 40 items for 36 slots, so the last 4 fall to the ground.
        for (int i = 0; i < 4; i++) {
            act("cmd Alice /waystone give todas");
        }
        assertEquals(0, countEmpty(player("Alice")));
        assertEquals(4, server.getWorld("world").getDrops().size());
        assertTrue(told("Alice").contains("Inventario lleno!"));
    }

    @Test
    void operatorNamingAVariantFirstGetsTheAmountHimself() throws Exception {
        // A first argument that names a variant is read as a variant even for an operator. The
        // copper stack of 3 stays in slot 0, give all 2 adds 8 stacks of 2 beside it for 9 used
        // slots, and cobre is rejected with the list of valid names.
        act("join Alice op", "cmd Alice /waystone give copper 3", "cmd Alice /waystone give all 2", "cmd Alice /waystone give cobre");
        assertEquals(3, player("Alice").getInventory().getItem(0).getAmount());
        assertEquals(2, player("Alice").getInventory().getItem(1).getAmount());
        assertEquals(9, 36 - countEmpty(player("Alice")));
        assertTrue(told("Alice").endsWith("§cVariante inválida: cobre\n§7Variantes disponibles: "
                + "andesite, copper, deepslate, mossy, nether, prismarine, sand, tuff"));
    }

    private static int countEmpty(Player player) {
        int empty = 0;
        for (int slot = 0; slot < 36; slot++) {
            empty += player.getInventory().getItem(slot) == null ? 1 : 0;
        }
        return empty;
    }
}

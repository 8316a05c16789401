/*
 * Checks that every waystone variant has a crafting recipe on the server with the expected shape
 * and ingredients, and checks the item that recipe yields. It also checks that the recipe manager
 * maps that item back to the same variant. Each recipe is found by its key string, so a variant
 * without one empties the stream and orElseThrow fails the test.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dlr.delarosaplay.waystones.objects.Waystone;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class RecipesTest extends ServerHarness {

    @Test
    void eachVariantHasAShapedRecipeWhoseResultIsItsWaystoneItem() {
        // Model data is expected to rise by one per variant in values() order from 1001: the first
        // variant must yield 1001, the second 1002, and so on, so reordering the enum changes what
        // each result must carry.
        int modelData = 1001;
        for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
            ShapedRecipe recipe = server.getRecipes().entrySet().stream()
                    .filter(entry -> entry.getKey().toString().equals("waystones:waystone_" + variant.getName()))
                    .findFirst().orElseThrow().getValue();
            assertArrayEquals(new String[] {" E ", "ALA", "PPP"}, recipe.getShape());
            assertEquals(List.of(Material.ENDER_EYE), choices(recipe, 'E'));
            assertEquals(List.of(Material.AMETHYST_SHARD), choices(recipe, 'A'));
            assertEquals(List.of(Material.LODESTONE), choices(recipe, 'L'));
            // The P symbol is only checked to include the variant's own material, so its choice
            // may list more than one material.
            assertTrue(choices(recipe, 'P').contains(variant.getMaterial()));

            ItemMeta result = recipe.getResult().getItemMeta();
            assertEquals("§e" + variant.getDisplayName() + " Waystone", result.getDisplayName());
            assertTrue(result.getLore().contains("§8ID: waystone_" + variant.getName()));
            assertEquals(modelData++, result.getCustomModelData());
            // Round trip: the recipe's own result must be recognised as the variant that produced
            // it.
            assertEquals(variant, plugin.getRecipeManager().getVariantFromItem(recipe.getResult()));
        }
    }

    /**
     * The cast assumes a material choice; a symbol missing from the map gives null and a
     * NullPointerException, and another choice kind throws ClassCastException.
     */
    private static List<Material> choices(ShapedRecipe recipe, char symbol) {
        return ((RecipeChoice.MaterialChoice) recipe.getChoiceMap().get(symbol)).getChoices();
    }
}

package dlr.delarosaplay.waystones.recipes;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.objects.Waystone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fábrica para crear recetas específicas de waystones con sus ítems correspondientes
 * Genera los ShapedRecipes para cada variante y crea ItemStacks con los metadatos correctos
 */
public class RecipeFactory {

    private final WaystonesPlugin plugin;

    public RecipeFactory(WaystonesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registra la receta para una variante específica de waystone
     * Formato de la receta:
     * [ ]  [E]  [ ]
     * [A]  [L]  [A]
     * [P]  [P]  [P]
     *
     * Donde:
     * - E = Ender Eye
     * - A = Amethyst Shard
     * - L = Lodestone
     * - P = Material de la variante (Polished Andesite, etc.)
     *
     * @param variant Variante del waystone a crear
     */
    public void registerWaystoneRecipe(Waystone.WaystoneVariant variant) {
        // The key is "waystone_" plus the variant key, e.g. "waystone_copper". Variant keys are
        // distinct, so each variant gets its own recipe key.
        NamespacedKey key = new NamespacedKey(plugin, "waystone_" + variant.getName());

        // Crear el ítem resultado
        ItemStack result = createWaystoneItem(variant);

        // Crear la receta con forma
        ShapedRecipe recipe = new ShapedRecipe(key, result);

        // Definir la forma 3x3 (los espacios son casillas vacías)
        recipe.shape(" E ", "ALA", "PPP");

        // Definir los ingredientes
        recipe.setIngredient('E', Material.ENDER_EYE);
        recipe.setIngredient('A', Material.AMETHYST_SHARD);
        recipe.setIngredient('L', Material.LODESTONE);
        // The P slots accept any material from getVariantMaterials, e.g. andesite or polished
        // andesite for ANDESITE.
        recipe.setIngredient('P', new RecipeChoice.MaterialChoice(getVariantMaterials(variant)));
        // Registrar la receta en el servidor
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Crea un ItemStack de waystone con todos los metadatos necesarios
     * El ítem resultado debe ser reconocible por el plugin para ser usable
     *
     * @param variant Variante del waystone
     * @return ItemStack configurado como waystone
     */
    public ItemStack createWaystoneItem(Waystone.WaystoneVariant variant) {
        // The crafted block differs from the variant's render material, e.g. ANDESITE crafts
        // POLISHED_ANDESITE.
        Material itemMaterial = getVariantItemMaterial(variant);
        ItemStack item = new ItemStack(itemMaterial);

        ItemMeta meta = item.getItemMeta();
        // Without meta the item comes back as a plain block carrying none of the marks
        // isWaystoneItem looks for.
        if (meta != null) {
            // Nombre con formato de color
            meta.setDisplayName("§e" + getVariantDisplayName(variant) + " Waystone");

            // Lore informativo
            List<String> lore = Arrays.asList(
                    "§7" + getVariantDisplayName(variant) + " Waystone",
                    "",
                    "§7Place this waystone to create",
                    "§7a magnificent teleportation monument.",
                    "",
                    "§8ID: waystone_" + variant.getName(),
                    "",
                    "§7Right-click to place"
            );
            // The "§8ID: waystone_<key>" line is what isWaystoneItem and getVariantFromItem search
            // for, so change them together.
            meta.setLore(lore);

            // Modelo personalizado para identificar el tipo de waystone
            meta.setCustomModelData(getVariantModelData(variant));

            // getItemMeta hands back a copy, so the edited meta must be written back.
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Verifica si un ítem es un waystone válido del plugin
     * Chequea los metadatos específicos de waystones
     *
     * @param item ItemStack a verificar
     * @return true si es un waystone válido
     */
    public boolean isWaystoneItem(ItemStack item) {
        // Any one of three marks is enough. The first is the ID lore line. The second is a
        // §e-colored name containing "Waystone" on one of the listed block types. The third is
        // custom model data from 1000 to 1008.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Verificar que tenga el lore identificativo
        if (meta.getLore() != null) {
            List<String> lore = meta.getLore();
            for (String line : lore) {
                if (line.contains("§8ID: waystone_")) {
                    return true;
                }
            }
        }

        // Verificación alternativa por nombre, con el color que pone createWaystoneItem (un yunque no escribe §)
        Material itemType = item.getType();
        switch (itemType) {
            // These are the result materials of getVariantItemMaterial, including its STONE_BRICKS
            // default.
            case POLISHED_ANDESITE:
            case CUT_COPPER:
            case POLISHED_DEEPSLATE:
            case MOSSY_STONE_BRICKS:
            case POLISHED_BLACKSTONE_BRICKS:
            case PRISMARINE_BRICKS:
            case CUT_SANDSTONE:
            case POLISHED_TUFF:
            case STONE_BRICKS:
                if (meta.hasDisplayName() && meta.getDisplayName().startsWith("§e") && meta.getDisplayName().contains("Waystone")) {
                    return true;
                }
                break;
            default:
                break;
        }

        // Verificación por modelo personalizado
        if (meta.hasCustomModelData()) {
            int customModelData = meta.getCustomModelData();
            // 1001 to 1008 are the variant values, and 1000 is the default from
            // getVariantModelData.
            return customModelData >= 1000 && customModelData <= 1008; // Rango de waystones
        }

        return false;
    }

    /**
     * Obtiene la variante de waystone desde un ítem
     *
     * @param item ItemStack de waystone
     * @return Variante del waystone o null si no es válido
     */
    public Waystone.WaystoneVariant getVariantFromItem(ItemStack item) {
        if (!isWaystoneItem(item)) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return Waystone.WaystoneVariant.ANDESITE;

        // Intentar obtener desde el modelo personalizado
        if (meta.hasCustomModelData()) {
            int customModelData = meta.getCustomModelData();
            // Model data wins over lore and name. Any value outside 1001 to 1008 yields ANDESITE
            // without looking at the lore or the name.
            switch (customModelData) {
                case 1001: return Waystone.WaystoneVariant.ANDESITE;
                case 1002: return Waystone.WaystoneVariant.COPPER;
                case 1003: return Waystone.WaystoneVariant.DEEPSLATE;
                case 1004: return Waystone.WaystoneVariant.MOSSY;
                case 1005: return Waystone.WaystoneVariant.NETHER;
                case 1006: return Waystone.WaystoneVariant.PRISMARINE;
                case 1007: return Waystone.WaystoneVariant.SAND;
                case 1008: return Waystone.WaystoneVariant.TUFF;
                default: return Waystone.WaystoneVariant.ANDESITE;
            }
        }

        // Intentar obtener desde el lore
        if (meta.getLore() != null) {
            for (String line : meta.getLore()) {
                if (line.contains("§8ID: waystone_")) {
                    // Strips the prefix and trims, e.g. "§8ID: waystone_tuff" gives "tuff", which
                    // maps to TUFF.
                    String variantName = line.replace("§8ID: waystone_", "").trim();
                    return Waystone.WaystoneVariant.fromString(variantName);
                }
            }
        }

        // Fallback: intentar desde el nombre
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName().toLowerCase();
            // The first variant in declaration order whose key appears in the lowercased name
            // wins, e.g. "§ecopper waystone" matches COPPER.
            for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
                if (displayName.contains(variant.getName().toLowerCase())) {
                    return variant;
                }
            }
        }

        return Waystone.WaystoneVariant.ANDESITE; // Por defecto
    }

    /**
     * Crea una lista con todos los ítems de waystone disponibles
     *
     * @return Lista con todos los waystones
     */
    public List<ItemStack> getAllWaystoneItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
            items.add(createWaystoneItem(variant));
        }
        return items;
    }

    // ==================== MÉTODOS PRIVADOS ====================

    /**
     * Obtiene el material para el ítem resultado según la variante
     */
    private Material getVariantItemMaterial(Waystone.WaystoneVariant variant) {
        switch (variant) {
            case ANDESITE: return Material.POLISHED_ANDESITE;
            case COPPER: return Material.CUT_COPPER;
            case DEEPSLATE: return Material.POLISHED_DEEPSLATE;
            case MOSSY: return Material.MOSSY_STONE_BRICKS;
            case NETHER: return Material.POLISHED_BLACKSTONE_BRICKS;
            case PRISMARINE: return Material.PRISMARINE_BRICKS;
            case SAND: return Material.CUT_SANDSTONE;
            case TUFF: return Material.POLISHED_TUFF;
            default: return Material.STONE_BRICKS;
        }
    }

    /**
     * Obtiene los materiales aceptados para cada variante en la receta
     */
    private List<Material> getVariantMaterials(Waystone.WaystoneVariant variant) {
        // Recipe inputs for each variant. The first entry is always the variant's own material.
        switch (variant) {
            case ANDESITE: return Arrays.asList(Material.ANDESITE, Material.POLISHED_ANDESITE);
            case COPPER: return Arrays.asList(Material.COPPER_BLOCK, Material.CUT_COPPER);
            case DEEPSLATE: return Arrays.asList(Material.COBBLED_DEEPSLATE, Material.DEEPSLATE_BRICKS);
            case MOSSY: return Arrays.asList(Material.MOSSY_STONE_BRICKS, Material.MOSSY_COBBLESTONE);
            case NETHER: return Arrays.asList(Material.NETHER_BRICKS, Material.NETHER_BRICK);
            case PRISMARINE: return Arrays.asList(Material.PRISMARINE_BRICKS, Material.PRISMARINE);
            case SAND: return Arrays.asList(Material.SANDSTONE, Material.CUT_SANDSTONE);
            case TUFF: return Arrays.asList(Material.TUFF, Material.POLISHED_TUFF);
            default: return Arrays.asList(Material.STONE);
        }
    }

    /**
     * Obtiene el nombre para mostrar de la variante
     */
    private String getVariantDisplayName(Waystone.WaystoneVariant variant) {
        // Matches WaystoneVariant.getDisplayName for every variant.
        switch (variant) {
            case ANDESITE: return "Andesite";
            case COPPER: return "Copper";
            case DEEPSLATE: return "Deepslate";
            case MOSSY: return "Mossy";
            case NETHER: return "Nether";
            case PRISMARINE: return "Prismarine";
            case SAND: return "Sand";
            case TUFF: return "Tuff";
            default: return "Stone";
        }
    }

    /**
     * Obtiene el custom model data para identificar la variante
     */
    private int getVariantModelData(Waystone.WaystoneVariant variant) {
        // Must stay in step with the switch in getVariantFromItem and the range check in
        // isWaystoneItem.
        switch (variant) {
            case ANDESITE: return 1001;
            case COPPER: return 1002;
            case DEEPSLATE: return 1003;
            case MOSSY: return 1004;
            case NETHER: return 1005;
            case PRISMARINE: return 1006;
            case SAND: return 1007;
            case TUFF: return 1008;
            default: return 1000;
        }
    }
}

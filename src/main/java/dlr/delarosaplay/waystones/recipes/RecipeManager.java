package dlr.delarosaplay.waystones.recipes;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.managers.ConfigManager;
import dlr.delarosaplay.waystones.objects.Waystone;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Gestor principal de recetas para el sistema de Waystones
 * Coordina el registro y la gestión de recetas
 */
public class RecipeManager {

    private final WaystonesPlugin plugin;
    private final ConfigManager configManager;
    private final RecipeFactory recipeFactory;

    public RecipeManager(WaystonesPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.recipeFactory = new RecipeFactory(plugin);
    }

    /**
     * Registra todas las recetas de waystones en el servidor
     * Solo registra las recetas si el crafteo está habilitado en la configuración
     */
    public void registerRecipes() {
        if (!configManager.isCraftingEnabled()) {
            plugin.getLogger().info("Waystone crafting is disabled in configuration.");
            return;
        }

        int registered = 0;

        for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
            try {
                recipeFactory.registerWaystoneRecipe(variant);
                registered++;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to register recipe for " +
                        variant.getName() + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Registered " + registered + " out of " +
                Waystone.WaystoneVariant.values().length + " waystone recipes.");
    }

    /**
     * Elimina todas las recetas de waystones del servidor
     */
    public void unregisterRecipes() {
        int removed = 0;

        for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
            try {
                NamespacedKey key = new NamespacedKey(plugin, "waystone_" + variant.getName());
                if (plugin.getServer().removeRecipe(key)) {
                    removed++;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to unregister recipe for " +
                        variant.getName() + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Unregistered " + removed + " waystone recipes.");
    }

    /**
     * Verifica si las recetas están habilitadas
     * @return true si el crafteo está habilitado
     */
    public boolean isCraftingEnabled() {
        return configManager.isCraftingEnabled();
    }

    /**
     * Obtiene la factory de recetas para operaciones específicas
     * @return RecipeFactory configurada
     */
    public RecipeFactory getRecipeFactory() {
        return recipeFactory;
    }

    /**
     * Método de conveniencia para crear un ítem de waystone
     * @param variant Variante del waystone
     * @return ItemStack del waystone
     */
    public ItemStack createWaystoneItem(Waystone.WaystoneVariant variant) {
        return recipeFactory.createWaystoneItem(variant);
    }

    /**
     * Método de conveniencia para verificar si un ítem es un waystone
     * @param item ItemStack a verificar
     * @return true si es un waystone válido
     */
    public boolean isWaystoneItem(ItemStack item) {
        return recipeFactory.isWaystoneItem(item);
    }

    /**
     * Método de conveniencia para obtener la variante de un ítem waystone
     * @param item ItemStack de waystone
     * @return Variante del waystone
     */
    public Waystone.WaystoneVariant getVariantFromItem(ItemStack item) {
        return recipeFactory.getVariantFromItem(item);
    }

    /**
     * Obtiene todos los ítems de waystone disponibles
     * @return Lista de todos los waystones
     */
    public List<ItemStack> getAllWaystoneItems() {
        return recipeFactory.getAllWaystoneItems();
    }
}

package dlr.delarosaplay.waystones.utils;

import dlr.delarosaplay.waystones.WaystonesPlugin;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Utilidades de validación para nombres y ubicaciones de waystones
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * Limpia un nombre: quita códigos de color, recorta y une espacios repetidos
     * Los demás caracteres se mantienen para que la validación los rechace
     * @param name Nombre escrito por el jugador
     * @return Nombre limpio (vacío si era null)
     */
    public static String sanitizeWaystoneName(String name) {
        if (name == null) return "";
        return name.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").trim().replaceAll("\\s+", " ");
    }

    /**
     * Verifica que el nombre use solo letras, números, espacios, guiones y guiones bajos
     * y que su longitud esté entre 1 y el máximo de la configuración
     * @param name Nombre ya limpio
     * @return true si es válido
     */
    public static boolean isValidWaystoneName(String name) {
        if (name == null || name.isEmpty()) return false;

        int maxLength = WaystonesPlugin.getInstance().getConfigManager().getMaxNameLength();
        return name.length() <= maxLength && name.matches("[\\p{L}\\p{N} _-]+");
    }

    /**
     * Verifica que las tres piezas del waystone (base, pilar y remate) quepan en la altura del mundo
     * @param player Jugador que construye
     * @param location Ubicación de la base
     * @return true si se puede construir
     */
    public static boolean canPlayerBuildAt(Player player, Location location) {
        if (location == null || location.getWorld() == null) return false;

        int y = location.getBlockY();
        return y >= location.getWorld().getMinHeight() && y + 2 < location.getWorld().getMaxHeight();
    }
}

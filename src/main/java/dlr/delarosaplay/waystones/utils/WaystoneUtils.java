package dlr.delarosaplay.waystones.utils;

import org.bukkit.Location;
import org.bukkit.entity.Monster;

/**
 * Utilidades para las comprobaciones de teletransporte
 */
public final class WaystoneUtils {

    private WaystoneUtils() {
    }

    /**
     * Verifica si hay monstruos a esa distancia (en cada eje) de la ubicación
     * @param location Centro de la búsqueda
     * @param radius Distancia en bloques
     * @return true si hay al menos un monstruo
     */
    public static boolean hasNearbyMonsters(Location location, double radius) {
        if (location == null || location.getWorld() == null) return false;

        return !location.getWorld().getNearbyEntities(location, radius, radius, radius,
                entity -> entity instanceof Monster).isEmpty();
    }

    /**
     * Calcula la distancia entre dos ubicaciones del mismo mundo
     * @param from Origen
     * @param to Destino
     * @param mode "manhattan" (suma de ejes) o "euclidean" (línea recta)
     * @return Distancia en bloques
     */
    public static double calculateDistance(Location from, Location to, String mode) {
        if ("manhattan".equalsIgnoreCase(mode)) {
            return Math.abs(from.getX() - to.getX()) + Math.abs(from.getY() - to.getY()) + Math.abs(from.getZ() - to.getZ());
        }
        return from.distance(to);
    }
}

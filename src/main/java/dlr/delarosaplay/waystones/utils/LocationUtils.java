package dlr.delarosaplay.waystones.utils;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Utilidades para ubicaciones de teletransporte
 */
public final class LocationUtils {

    // Bloques que se revisan hacia arriba y hacia abajo al buscar un lugar seguro
    private static final int SAFE_SEARCH_RANGE = 5;

    private LocationUtils() {
    }

    /**
     * Desplaza la ubicación esa distancia en una dirección horizontal al azar
     * @param location Ubicación original (no se modifica)
     * @param distance Distancia en bloques
     * @return Nueva ubicación desplazada
     */
    public static Location addRandomOffset(Location location, double distance) {
        // Angle is uniform in [0, 2π) and the horizontal shift is always exactly distance, e.g.
        // distance 3 at angle 0 moves +3 on X only; Y never changes
        double angle = Math.random() * 2 * Math.PI;
        return location.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
    }

    /**
     * Busca cerca un lugar seguro: aire para los pies y la cabeza sobre un bloque sólido
     * Revisa la columna bajando y subiendo alternadamente (0, -1, +1, -2, +2...)
     * @param location Ubicación de partida
     * @return Ubicación centrada en el bloque, o null si no hay ninguna
     */
    public static Location findSafeLocation(Location location) {
        if (location == null || location.getWorld() == null) return null;

        World world = location.getWorld();
        int x = location.getBlockX();
        int z = location.getBlockZ();

        for (int step = 0; step <= SAFE_SEARCH_RANGE * 2; step++) {
            // Odd steps go down and even steps go up: steps 0..10 give offsets 0, -1, +1, -2, +2
            // ... -5, +5, so the range is checked both ways
            int y = location.getBlockY() + (step % 2 == 1 ? -(step + 1) / 2 : step / 2);
            // Two air blocks fit the feet and head, and the solid block below is what the player
            // stands on
            if (world.getBlockAt(x, y, z).getType().isAir()
                    && world.getBlockAt(x, y + 1, z).getType().isAir()
                    && world.getBlockAt(x, y - 1, z).getType().isSolid()) {
                // Adding 0.5 centres the player on the block, and the original facing is kept
                return new Location(world, x + 0.5, y, z + 0.5, location.getYaw(), location.getPitch());
            }
        }
        return null;
    }

    /**
     * Formatea una ubicación como mundo:x,y,z
     * @param location Ubicación
     * @return Texto para logs
     */
    public static String formatLocation(Location location) {
        // Gives the text "null" instead of failing, since the result only goes into logs
        if (location == null) return "null";
        return String.format("%s:%d,%d,%d",
                location.getWorld() != null ? location.getWorld().getName() : "null",
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}

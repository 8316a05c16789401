package dlr.delarosaplay.waystones.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

/**
 * Clase que representa un Waystone (piedra de orientación)
 * Implementa ConfigurationSerializable para persistencia automática
 */
@SerializableAs("Waystone")
public class Waystone implements ConfigurationSerializable {

    // Variantes de waystone disponibles
    public enum WaystoneVariant {
        /**
         * Each variant pairs a lowercase key with a block. The key is used in saved data, recipe
         * keys and item lore, and the block is the default render material. Renaming a key breaks
         * loading of waystones and items that store the old key.
         */
        ANDESITE("andesite", Material.ANDESITE),
        COPPER("copper", Material.COPPER_BLOCK),
        DEEPSLATE("deepslate", Material.COBBLED_DEEPSLATE),
        MOSSY("mossy", Material.MOSSY_STONE_BRICKS),
        NETHER("nether", Material.NETHER_BRICKS),
        PRISMARINE("prismarine", Material.PRISMARINE_BRICKS),
        SAND("sand", Material.SANDSTONE),
        TUFF("tuff", Material.TUFF);

        private final String name;
        private final Material material;

        WaystoneVariant(String name, Material material) {
            this.name = name;
            this.material = material;
        }

        public String getName() {
            return name;
        }

        public Material getMaterial() {
            return material;
        }

        /**
         * Lookup by key ignores case. A null or unknown key falls back to ANDESITE instead of
         * failing, so bad saved data still loads.
         */
        public static WaystoneVariant fromString(String name) {
            if (name == null) return ANDESITE;

            for (WaystoneVariant variant : values()) {
                if (variant.name.equalsIgnoreCase(name)) {
                    return variant;
                }
            }
            return ANDESITE;
        }

        public String getDisplayName() {
            // Capitalizes only the first letter, e.g. "prismarine" becomes "Prismarine". This
            // relies on every key being non-empty.
            return name.substring(0, 1).toUpperCase() + name.substring(1);
        }
    }

    // Estados de visibilidad
    public enum WaystoneVisibility {
        /**
         * The keys are what serialize stores. The colored names carry § color codes for item lore.
         */
        PRIVATE("private", "Privado", "§cPrivado", "Solo tú y jugadores autorizados"),
        PUBLIC("public", "Público", "§aPublico", "Visible y usable por cualquier jugador");

        private final String name;
        private final String displayName;
        private final String coloredName;
        private final String description;

        WaystoneVisibility(String name, String displayName, String coloredName, String description) {
            this.name = name;
            this.displayName = displayName;
            this.coloredName = coloredName;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getColoredName() {
            return coloredName;
        }

        public String getDescription() {
            return description;
        }

        /**
         * A null or unknown key falls back to PRIVATE, the more restrictive state.
         */
        public static WaystoneVisibility fromString(String name) {
            if (name == null) return PRIVATE;

            for (WaystoneVisibility visibility : values()) {
                if (visibility.name.equalsIgnoreCase(name)) {
                    return visibility;
                }
            }
            return PRIVATE;
        }
    }

    // Campos principales
    private String id;
    private String name;
    private UUID owner; // puede ser null para huérfanos
    private Location location;
    private WaystoneVariant variant;
    private WaystoneVisibility visibility;
    private boolean protection;
    /**
     * These sets are only changed through the add, remove and clear methods; their getters return
     * copies.
     */
    private Set<UUID> discoveredBy;
    private Set<UUID> sharedWith;
    private long createdAt;
    private Material renderItem;

    /**
     * Constructor principal del Waystone
     * @param id ID único del waystone
     * @param name Nombre del waystone
     * @param owner UUID del propietario (puede ser null)
     * @param location Ubicación en el mundo
     * @param variant Variante del waystone
     */
    public Waystone(String id, String name, UUID owner, Location location, WaystoneVariant variant) {
        // Location must be non-null because clone() is called on it. Cloning means later changes
        // to the caller's Location do not move the waystone. New waystones start PRIVATE,
        // protected and stamped with the current time.
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.location = location.clone();
        this.variant = variant != null ? variant : WaystoneVariant.ANDESITE;
        this.visibility = WaystoneVisibility.PRIVATE;
        this.protection = true;
        this.discoveredBy = new HashSet<>();
        this.sharedWith = new HashSet<>();
        this.createdAt = System.currentTimeMillis();
        this.renderItem = variant != null ? variant.getMaterial() : Material.ANDESITE;

        // Si hay propietario, automáticamente lo autoriza
        if (owner != null) {
            this.discoveredBy.add(owner);
            this.sharedWith.add(owner); // El propietario siempre está autorizado
        }
    }

    /**
     * Constructor usado por ConfigurationSerializable
     * @param map Mapa de configuración
     */
    public Waystone(Map<String, Object> map) {
        // Every field tolerates missing or malformed entries. A bad owner gives an orphan, an
        // unknown variant or visibility gives the defaults, and missing protection gives true. A
        // non-Long createdAt becomes the load time, and an unknown renderItem becomes the
        // variant's material.
        this.id = (String) map.get("id");
        this.name = (String) map.get("name");

        // Manejar owner que puede ser null
        Object ownerObj = map.get("owner");
        if (ownerObj instanceof String) {
            try {
                this.owner = UUID.fromString((String) ownerObj);
            } catch (IllegalArgumentException e) {
                this.owner = null; // Owner inválido, marcar como huérfano
            }
        } else {
            this.owner = null; // Sin owner, marcar como huérfano
        }

        // Taken as stored, not cloned, and may be null; isValid then reports false.
        this.location = (Location) map.get("location");
        this.variant = WaystoneVariant.fromString((String) map.get("variant"));
        this.visibility = WaystoneVisibility.fromString((String) map.get("visibility"));

        // Manejar protection que podría ser null
        Object protectionObj = map.get("protection");
        if (protectionObj instanceof Boolean) {
            this.protection = (Boolean) protectionObj;
        } else {
            this.protection = true; // Default para waystone huérfanos
        }

        // Manejar createdAt que podría ser null
        Object createdAtObj = map.get("createdAt");
        if (createdAtObj instanceof Long) {
            this.createdAt = (Long) createdAtObj;
        } else {
            this.createdAt = System.currentTimeMillis();
        }

        // Manejar renderItem que podría ser null
        Object renderItemObj = map.get("renderItem");
        if (renderItemObj instanceof String) {
            try {
                // valueOf needs the exact enum constant name, which is what serialize writes
                // through name().
                this.renderItem = Material.valueOf((String) renderItemObj);
            } catch (IllegalArgumentException e) {
                this.renderItem = this.variant.getMaterial();
            }
        } else {
            this.renderItem = this.variant.getMaterial();
        }

        this.discoveredBy = new HashSet<>();
        this.sharedWith = new HashSet<>();

        // Cargar jugadores que han descubierto este waystone
        Object discoveredObj = map.get("discoveredBy");
        if (discoveredObj instanceof List) {
            List<?> discoveredList = (List<?>) discoveredObj;
            for (Object uuid : discoveredList) {
                try {
                    UUID playerId = UUID.fromString((String) uuid);
                    this.discoveredBy.add(playerId);
                    // Every discoverer also becomes authorized, but only when the map has no
                    // sharedWith key at all. Maps produced by serialize always have that key, so
                    // they never take this path.
                    if (!map.containsKey("sharedWith")) {
                        this.sharedWith.add(playerId); // Descubiertos = autorizados, solo si no se guardó la lista de autorizados
                    }
                } catch (IllegalArgumentException e) {
                    // UUID inválido, ignorar
                }
            }
        }

        // Cargar jugadores autorizados si están explícitamente guardados
        Object sharedObj = map.get("sharedWith");
        // Entries from both lists land in the same set, so duplicates collapse.
        if (sharedObj instanceof List) {
            List<?> sharedList = (List<?>) sharedObj;
            for (Object uuid : sharedList) {
                try {
                    this.sharedWith.add(UUID.fromString((String) uuid));
                } catch (IllegalArgumentException e) {
                    // UUID inválido, ignorar
                }
            }
        }

        // Asegurar que el propietario siempre esté autorizado (si existe)
        if (this.owner != null) {
            // Runs last, so the owner stays authorized and discovered even when the saved lists
            // leave them out.
            this.sharedWith.add(this.owner);
            this.discoveredBy.add(this.owner);
        }
    }

    /**
     * Serializa el waystone para guardarlo en configuración
     * @return Mapa con los datos serializados
     */
    @Override
    public Map<String, Object> serialize() {
        // These keys must match the ones the map constructor reads.
        Map<String, Object> map = new HashMap<>();
        map.put("id", this.id);
        map.put("name", this.name);
        // An orphan's owner is written as null, and the loader reads that back as an orphan.
        map.put("owner", this.owner != null ? this.owner.toString() : null);
        map.put("location", this.location);
        map.put("variant", this.variant.getName());
        map.put("visibility", this.visibility.getName());
        map.put("protection", this.protection);
        map.put("createdAt", this.createdAt);
        map.put("renderItem", this.renderItem.name());

        // Guardar jugadores que han descubierto el waystone
        List<String> discoveredList = new ArrayList<>();
        // Sets are written as lists of UUID strings, so order is not kept across a save and load.
        for (UUID uuid : this.discoveredBy) {
            discoveredList.add(uuid.toString());
        }
        map.put("discoveredBy", discoveredList);

        // Guardar jugadores autorizados
        List<String> sharedList = new ArrayList<>();
        for (UUID uuid : this.sharedWith) {
            sharedList.add(uuid.toString());
        }
        // Always written, even when empty, so a reload restores exactly this list instead of
        // deriving it from discoveredBy.
        map.put("sharedWith", sharedList);

        return map;
    }

    // ==================== GETTERS Y SETTERS PRINCIPALES ====================

    public String getId() { return id; }
    /**
     * equals and hashCode use only id. Changing it while the waystone sits in a hash-based
     * collection makes it unfindable there.
     */
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Obtiene el propietario del waystone
     * @return UUID del propietario o null si es huérfano
     */
    public UUID getOwner() { return owner; }

    /**
     * Establece el propietario del waystone
     * @param owner Nuevo propietario (puede ser null)
     */
    public void setOwner(UUID owner) { this.owner = owner; }

    /**
     * Copies in both directions, so no caller can move the waystone by mutating a Location.
     */
    public Location getLocation() { return location != null ? location.clone() : null; }
    public void setLocation(Location location) {
        this.location = location != null ? location.clone() : null;
    }

    public WaystoneVariant getVariant() { return variant; }
    /**
     * A custom renderItem survives a variant change; only a null one is replaced.
     */
    public void setVariant(WaystoneVariant variant) {
        this.variant = variant != null ? variant : WaystoneVariant.ANDESITE;
        // Asignar el renderItem de la variante solo si aún no hay uno
        if (this.renderItem == null) {
            this.renderItem = this.variant.getMaterial();
        }
    }

    // ==================== ESTADOS DE VISIBILIDAD Y PROTECCIÓN ====================

    /**
     * Obtiene la visibilidad actual del waystone
     * @return WaystoneVisibility actual
     */
    public WaystoneVisibility getVisibility() { return visibility; }

    /**
     * Establece la visibilidad del waystone
     * @param visibility Nueva visibilidad
     */
    public void setVisibility(WaystoneVisibility visibility) {
        this.visibility = visibility != null ? visibility : WaystoneVisibility.PRIVATE;
    }

    /**
     * Obtiene el estado de protección
     * @return true si está protegido
     */
    public boolean isProtection() { return protection; }

    /**
     * Establece el estado de protección
     * @param protection Estado de protección
     */
    public void setProtection(boolean protection) {
        this.protection = protection;
    }

    // ==================== GESTIÓN DE JUGADORES DESCUBIERTOS ====================

    /**
     * Obtiene la lista de jugadores que han descubierto el waystone
     * @return Conjunto de UUIDs de jugadores
     */
    public Set<UUID> getDiscoveredBy() { return new HashSet<>(discoveredBy); }

    /**
     * Añade un jugador a la lista de descubiertos
     * @param player UUID del jugador
     */
    public void addDiscoveredBy(UUID player) {
        if (player != null) {
            this.discoveredBy.add(player);
        }
    }

    /**
     * Remueve un jugador de la lista de descubiertos
     * @param player UUID del jugador
     */
    public void removeDiscoveredBy(UUID player) {
        // The owner can be removed here too. Only the map constructor adds them back, on load.
        if (player != null) {
            this.discoveredBy.remove(player);
        }
    }

    // ==================== GESTIÓN DE JUGADORES AUTORIZADOS ====================

    /**
     * Obtiene la lista de jugadores autorizados
     * @return Conjunto de UUIDs de jugadores autorizados
     */
    public Set<UUID> getSharedWith() { return new HashSet<>(sharedWith); }

    /**
     * Añade un jugador a la lista de autorizados
     * @param player UUID del jugador
     */
    public void addSharedWith(UUID player) {
        if (player != null) {
            this.sharedWith.add(player);
        }
    }

    /**
     * Remueve un jugador de la lista de autorizados
     * @param player UUID del jugador
     */
    public void removeSharedWith(UUID player) {
        // Unlike removeAuthorizedPlayer, this also removes the owner. The owner then fails the
        // PRIVATE check in canPlayerAccess until added again.
        if (player != null) {
            this.sharedWith.remove(player);
        }
    }

    // ==================== METADATOS ====================

    /**
     * Obtiene la marca de tiempo de creación
     * @return Tiempo de creación en milisegundos
     */
    public long getCreatedAt() { return createdAt; }

    /**
     * Establece la marca de tiempo de creación
     * @param createdAt Tiempo en milisegundos
     */
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    /**
     * Obtiene el material usado para renderizar el waystone
     * @return Material de renderizado
     */
    public Material getRenderItem() { return renderItem; }

    /**
     * Establece el material de renderizado
     * @param renderItem Material para renderizar
     */
    public void setRenderItem(Material renderItem) {
        // A null argument falls back to the current variant's material, so serialize always finds
        // a renderItem.
        this.renderItem = renderItem != null ? renderItem : variant.getMaterial();
    }

    // ==================== MÉTODOS DE UTILIDAD ====================

    /**
     * Verifica si un jugador puede acceder al waystone según su visibilidad
     * @param playerId UUID del jugador a verificar
     * @return true si tiene acceso
     */
    public boolean canPlayerAccess(UUID playerId) {
        if (playerId == null) return false;

        // PRIVATE access is sharedWith membership alone. The owner gets in only because the
        // constructors and clearAuthorizedPlayers keep them in that set.
        switch (visibility) {
            case PUBLIC:
                return true; // Cualquiera puede acceder

            case PRIVATE:
                // Incluye al propietario y jugadores autorizados
                return sharedWith.contains(playerId);

            default:
                return false;
        }
    }

    /**
     * Verifica si el waystone puede cambiar de visibilidad
     * Todos los waystones (huérfanos o no) pueden cambiar
     * @return siempre true
     */
    public boolean canChangeVisibility() {
        return true; // Todos los waystones pueden cambiar visibilidad
    }

    /**
     * Obtiene la siguiente visibilidad en el ciclo (PRIVATE → PUBLIC → PRIVATE)
     * @return Siguiente visibilidad en el ciclo
     */
    public WaystoneVisibility getNextVisibility() {
        // With two states this simply toggles.
        switch (visibility) {
            case PRIVATE:
                return WaystoneVisibility.PUBLIC;
            case PUBLIC:
                return WaystoneVisibility.PRIVATE;
            default:
                return WaystoneVisibility.PRIVATE;
        }
    }

    /**
     * Obtiene el material del ícono según la visibilidad
     * @return Material para el ícono del botón
     */
    public Material getVisibilityIcon() {
        switch (visibility) {
            case PUBLIC:
                return Material.LIME_DYE;  // Verde para público
            case PRIVATE:
                return Material.RED_DYE;   // Rojo para privado
            default:
                return Material.GRAY_DYE;
        }
    }

    /**
     * Obtiene el material del ícono según el estado de protección
     * @return Material para el ícono del botón de protección
     */
    public Material getProtectionIcon() {
        return protection ? Material.SHIELD : Material.WOODEN_SWORD;
    }

    /**
     * Obtiene el texto del estado de protección para mostrar en lore
     * @return Texto descriptivo del estado
     */
    public String getProtectionStatusText() {
        return protection ? "§aProtección ACTIVADA" : "§cProtección DESACTIVADA";
    }

    /**
     * Obtiene el texto del estado de visibilidad para mostrar en lore
     * @return Texto descriptivo de la visibilidad
     */
    public String getVisibilityStatusText() {
        return visibility.getColoredName() + " §7- " + visibility.getDescription();
    }

    /**
     * Verifica si el jugador puede modificar este waystone
     * Pueden modificarlo el propietario o los gestores
     * @param playerId UUID del jugador
     * @param isManager si el jugador es gestor
     * @return true si puede modificar
     */
    public boolean canPlayerModify(UUID playerId, boolean isManager) {
        // An orphan has no owner, so only managers can modify it.
        if (playerId == null) return false;

        // El propietario siempre puede modificar
        if (isOwner(playerId)) return true;

        // Los gestores siempre pueden modificar
        if (isManager) return true;

        return false;
    }

    /**
     * Autoriza a un jugador para acceder al waystone
     * Si el jugador ya existe en la lista, no hace nada
     * @param playerUUID UUID del jugador a autorizar
     * @return true si se autorizó exitosamente
     */
    public boolean addAuthorizedPlayer(UUID playerUUID) {
        if (playerUUID == null) return false;

        // El set no duplica; devuelve false si ya estaba autorizado
        return sharedWith.add(playerUUID);
    }

    /**
     * Remueve a un jugador de la lista de autorizados
     * No permite remover al propietario
     * @param playerUUID UUID del jugador a desautorizar
     * @return true si se removió exitosamente
     */
    public boolean removeAuthorizedPlayer(UUID playerUUID) {
        if (playerUUID == null) return false;

        // No permitir remover al propietario
        if (isOwner(playerUUID)) return false;

        // Remover de la lista de autorizados
        return sharedWith.remove(playerUUID);
    }

    /**
     * Verifica si un jugador está autorizado para este waystone
     * @param playerUUID UUID del jugador
     * @return true si está autorizado
     */
    public boolean isPlayerAuthorized(UUID playerUUID) {
        if (playerUUID == null) return false;
        return sharedWith.contains(playerUUID);
    }

    /**
     * Obtiene la lista de jugadores autorizados (excluyendo al propietario)
     * @return Set de UUID de jugadores autorizados
     */
    public Set<UUID> getAuthorizedPlayers() {
        // The owner is removed only from this copy, for display. With no owner, remove(null)
        // changes nothing.
        Set<UUID> authorized = new HashSet<>(sharedWith);
        // Remover al propietario de la lista para mostrar
        authorized.remove(owner);
        return authorized;
    }

    /**
     * Obtiene el número de jugadores autorizados (excluyendo al propietario)
     * @return Cantidad de jugadores autorizados
     */
    public int getAuthorizedPlayersCount() {
        return getAuthorizedPlayers().size();
    }

    /**
     * Limpia todos los jugadores autorizados (excepto el propietario)
     */
    public void clearAuthorizedPlayers() {
        // The owner is added back after the clear, so a PRIVATE waystone stays reachable by its
        // owner.
        sharedWith.clear();
        // Siempre mantener al propietario autorizado
        if (owner != null) {
            sharedWith.add(owner);
        }
    }

    /**
     * Verifica si un jugador es el propietario
     * @param playerUUID UUID del jugador
     * @return true si es el propietario
     */
    public boolean isOwner(UUID playerUUID) {
        // Returns false for an orphan whatever the argument, and false for a null argument.
        return owner != null && owner.equals(playerUUID);
    }

    /**
     * Calcula la distancia hacia una ubicación
     * @param location Ubicación de referencia
     * @return Distancia en bloques, Double.MAX_VALUE si no puede calcular
     */
    public double getDistanceFrom(Location location) {
        // Double.MAX_VALUE stands for "unreachable", so sorting by distance puts these waystones
        // last.
        if (location == null || this.location == null) {
            return Double.MAX_VALUE;
        }

        // Bukkit's Location.distance throws when the worlds differ, so the worlds are compared
        // first.
        if (!this.location.getWorld().equals(location.getWorld())) {
            return Double.MAX_VALUE; // Diferentes mundos
        }

        return this.location.distance(location);
    }

    /**
     * Verifica si el waystone es válido (ubicación existe y datos consistentes)
     * @return true si es válido
     */
    public boolean isValid() {
        // Requires a non-empty id and name, a location whose world is non-null, and a variant.
        return id != null && !id.isEmpty() &&
                name != null && !name.isEmpty() &&
                location != null && location.getWorld() != null &&
                variant != null;
    }

    /**
     * Obtiene la edad del waystone desde su creación
     * @return Milisegundos desde la creación
     */
    public long getAge() {
        // Negative if createdAt was set to a time in the future.
        return System.currentTimeMillis() - createdAt;
    }

    @Override
    public String toString() {
        return String.format("Waystone{id='%s', name='%s', owner=%s, location=%s, variant=%s, visibility=%s}",
                id, name, owner, location, variant, visibility);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Waystone waystone = (Waystone) obj;
        // Identity is the id alone: two waystones with the same id are equal whatever their other
        // fields.
        return Objects.equals(id, waystone.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}

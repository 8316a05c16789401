/*
 * Keeps waystones and known player names in memory and persists them to waystones.yml and
 * players.yml in the plugin's data folder, using Bukkit configuration serialization for Waystone
 * objects. initialize must run once after construction: it creates and loads both files, then
 * schedules tasks that retry deferred waystones, check each waystone's three stacked blocks in the
 * world and clear expired cooldowns. Waystones are kept by id with derived indexes by lowercase
 * name, world name and owner, all guarded by waystoneRWLock, while player names use playerRWLock.
 * A waystone whose world is not loaded waits in pendingWaystones as a serialized map until it can
 * be rebuilt and indexed.
 */
package dlr.delarosaplay.waystones.managers;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.objects.Waystone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/**
 * Sistema de base de datos optimizado para Waystones con soporte para mundos personalizados
 * Carga diferida para waystones en mundos no cargados
 */
public class DatabaseManager {
    
    /**
     * Supplies the logger, the data folder, the owner for scheduled tasks, the config manager
     * (debug mode, backup limit) and the waystone manager (block materials per variant).
     */
    private final WaystonesPlugin plugin;
    
    // Thread-safe caches optimizados
    private final Map<String, Waystone> waystones;
    /**
     * Owner UUID to the ids of the waystones that owner has. It is filled only for waystones with
     * a non-null owner, and removeWaystone and validateDataIntegrity prune ids that are no longer
     * loaded. The inner HashSets are changed under the waystone write lock.
     */
    private final Map<UUID, Set<String>> playerWaystones;
    /**
     * Last known name per player UUID; this map is the whole content written to players.yml and is
     * read back on startup by loadPlayerData.
     */
    private final Map<UUID, String> playerNames;
    /**
     * Absolute end time of each player's teleport cooldown in epoch milliseconds, not a duration.
     * It lives only in memory and is never written to disk.
     */
    private final Map<UUID, Long> teleportCooldowns;
    
    // Índices para búsquedas rápidas
    private final Map<String, String> waystoneNameIndex;
    /**
     * World name to the ids of loaded waystones in that world, used by getWaystonesInWorld. Like
     * the lowercase name index above it, it is derived from the waystones map and is rebuilt from
     * scratch by rebuildIndices.
     */
    private final Map<String, Set<String>> waystonesByWorld;
    
    // Read-write locks optimizados
    private final ReadWriteLock waystoneRWLock;
    /**
     * waystoneRWLock guards the waystones map together with its indexes, and playerRWLock guards
     * playerNames. Both are reentrant, so a thread holding the write lock may also take the read
     * lock, which removeWaystone and validateDataIntegrity need when they call saveWaystones.
     */
    private final ReadWriteLock playerRWLock;
    
    // Archivos de datos
    private File waystoneFile;
    private File playersFile;
    /**
     * Both configurations are kept for the manager's lifetime. Saves set values into them before
     * writing them out, and createBackup writes their current content, so they hold whatever the
     * last completed save put there.
     */
    private FileConfiguration waystoneConfig;
    private FileConfiguration playersConfig;
    
    // Lista de waystones pendientes hasta que se cargue su mundo
    private final List<PendingWaystone> pendingWaystones;
    /**
     * Counts how many times processPendingWaystones has rescheduled itself. It is never reset, so
     * at most three self-scheduled retries happen over the whole life of this manager; after that,
     * pending entries are retried only by the startup tasks and the periodic maintenance.
     */
    private int pendingRetryCount = 0;
    /**
     * Number of failed attempts after which a single pending waystone is dropped from the pending
     * list; counted per entry in PendingWaystone.retryCount.
     */
    private static final int MAX_PENDING_RETRIES = 5;
    
    /**
     * A waystone that could not be placed in memory, kept as its serialized map so it can be
     * rebuilt with new Waystone(map) on a later attempt, plus how many attempts have failed for
     * it.
     */
    private static class PendingWaystone {
        final Map<String, Object> data;
        int retryCount;
        
        PendingWaystone(Map<String, Object> data) {
            this.data = data;
            this.retryCount = 0;
        }
    }
    
    /**
     * Registering Waystone with ConfigurationSerialization here, before initialize reads the YAML,
     * lets the waystones list come back as Waystone objects instead of plain maps. All caches
     * start empty; nothing is read from disk until initialize.
     */
    public DatabaseManager(WaystonesPlugin plugin) {
        this.plugin = plugin;
        
        // Inicializar caches thread-safe
        this.waystones = new ConcurrentHashMap<>();
        this.playerWaystones = new ConcurrentHashMap<>();
        this.playerNames = new ConcurrentHashMap<>();
        this.teleportCooldowns = new ConcurrentHashMap<>();
        this.waystoneNameIndex = new ConcurrentHashMap<>();
        this.waystonesByWorld = new ConcurrentHashMap<>();
        this.pendingWaystones = new ArrayList<>();
        
        // Inicializar locks optimizados
        this.waystoneRWLock = new ReentrantReadWriteLock();
        this.playerRWLock = new ReentrantReadWriteLock();
        
        // Registrar serialización
        ConfigurationSerialization.registerClass(Waystone.class);
    }
    
    /**
     * Inicialización con carga diferida de mundos
     */
    public void initialize() {
        // The order matters: loadData reads the configurations that createFiles opens, and the
        // scheduled verification works on the maps loadData fills. Any exception is logged and
        // swallowed, so the manager stays usable with whatever was loaded before the failure.
        try {
            // Crear archivos si no existen
            createFiles();
            
            // Cargar datos desde archivos
            loadData();
            
            // Programar verificación y recreación de waystones en segundo plano
            scheduleWaystoneVerification();
            
            plugin.getLogger().info("Database initialized successfully.");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Programa verificaciones periódicas de waystones
     */
    private void scheduleWaystoneVerification() {
        // Primera verificación después de un breve delay para dar tiempo a que se carguen todos los mundos
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs 100 ticks after scheduling, on the main thread: first checks the blocks of
            // every waystone already in memory, then tries the deferred ones, whose worlds may
            // have loaded since startup.
            plugin.getLogger().info("🔧 Running initial waystone verification...");
            verifyAndRecreateWaystones();
            processPendingWaystones();
        }, 100L); // 5 segundos
        
        // Verificación secundaria después de más tiempo para mundos que tardan en cargar
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A second attempt 600 ticks after scheduling, for worlds that load late; it is
            // skipped when nothing is pending.
            if (!pendingWaystones.isEmpty()) {
                plugin.getLogger().info("🔧 Running secondary waystone verification...");
                processPendingWaystones();
            }
        }, 600L); // 30 segundos
        
        // Verificación periódica cada 5 minutos
        Bukkit.getScheduler().runTaskTimer(plugin, this::performPeriodicMaintenance, 6000L, 6000L);
    }
    
    /**
     * Crea archivos de datos
     */
    private void createFiles() {
        // Creates the data folder if needed, then makes sure both YAML files exist and loads them.
        // A failed createNewFile is only logged, and loading still goes ahead.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        // Archivo de waystones
        waystoneFile = new File(plugin.getDataFolder(), "waystones.yml");
        if (!waystoneFile.exists()) {
            try {
                waystoneFile.createNewFile();
                plugin.getLogger().info("Created new waystones.yml file");
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create waystones.yml file!");
                e.printStackTrace();
            }
        }
        waystoneConfig = YamlConfiguration.loadConfiguration(waystoneFile);
        
        // Archivo de jugadores
        playersFile = new File(plugin.getDataFolder(), "players.yml");
        if (!playersFile.exists()) {
            try {
                playersFile.createNewFile();
                plugin.getLogger().info("Created new players.yml file");
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create players.yml file!");
                e.printStackTrace();
            }
        }
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);
    }
    
    /**
     * Carga datos con soporte para mundos no cargados
     */
    private void loadData() {
        // Reads the waystones list and splits it: entries whose world is loaded go straight into
        // memory, the rest are deferred as serialized maps. The waystones-raw list is merged next,
        // and player names are loaded last so the summary log can count both.
        if (waystoneConfig.contains("waystones")) {
            try {
                // The unchecked cast only holds if ConfigurationSerialization turned each entry
                // into a Waystone. If an entry stayed a plain map, the loop below throws
                // ClassCastException when it reaches that entry, which lands in the catch and
                // starts loadWaystonesAsRawData. Null entries are skipped.
                List<Waystone> waystoneList = (List<Waystone>) waystoneConfig.getList("waystones");
                if (waystoneList != null) {
                    plugin.getLogger().info("Loading " + waystoneList.size() + " waystones from database...");
                    
                    int loaded = 0;
                    int pending = 0;
                    
                    for (Waystone waystone : waystoneList) {
                        if (waystone != null) {
                            // Verificar si el waystone puede cargarse inmediatamente
                            if (isWaystoneLoadable(waystone)) {
                                // A loadable waystone is indexed at once; one whose world is
                                // missing is serialized again and retried later by
                                // processPendingWaystones.
                                addWaystoneToMemory(waystone);
                                loaded++;
                            } else {
                                // Agregar a lista de pendientes
                                pendingWaystones.add(new PendingWaystone(waystone.serialize()));
                                pending++;
                                plugin.getLogger().warning("⚠ Waystone '" + waystone.getName() + 
                                    "' deferred - world not loaded yet");
                            }
                        }
                    }
                    
                    plugin.getLogger().info("✓ Loaded " + loaded + " waystones immediately, " + 
                                          pending + " pending world loading");
                }
                
                // Cargar waystones desde formato raw si existe
                loadRawWaystones();
                
            } catch (Exception e) {
                // Entries handled before the exception stay in memory or in the pending list; the
                // fallback then adds every map-shaped entry of the list to the pending list as
                // well.
                plugin.getLogger().severe("Failed to load waystones: " + e.getMessage());
                e.printStackTrace();
                
                // Intentar cargar como datos raw si falla la carga normal
                try {
                    loadWaystonesAsRawData();
                } catch (Exception e2) {
                    plugin.getLogger().severe("Failed to load waystones as raw data: " + e2.getMessage());
                    e2.printStackTrace();
                }
            }
        }
        
        // Cargar nombres de jugadores
        loadPlayerData();
        
        // Counts only waystones placed in memory; deferred ones are not included.
        plugin.getLogger().info("Database loading complete: " + waystones.size() + 
                              " waystones, " + playerNames.size() + " players");
    }
    
    /**
     * Carga waystones guardados en formato raw
     */
    private void loadRawWaystones() {
        // Reads the waystones-raw list that saveWaystones writes next to the typed list and queues
        // each entry whose id is not already loaded. Nothing is loaded here directly; every entry
        // goes through processPendingWaystones.
        if (waystoneConfig.contains("waystones-raw")) {
            try {
                List<Map<String, Object>> rawWaystones = 
                    (List<Map<String, Object>>) waystoneConfig.getList("waystones-raw");
                if (rawWaystones != null) {
                    for (Map<String, Object> rawData : rawWaystones) {
                        // La copia raw de un waystone ya cargado no se pone en pendientes
                        if (!waystones.containsKey(rawData.get("id"))) {
                            pendingWaystones.add(new PendingWaystone(rawData));
                        }
                    }
                    // The logged count is the size of the whole raw list, including entries
                    // skipped because they were already loaded.
                    plugin.getLogger().info("Found " + rawWaystones.size() + " raw waystones to process");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load raw waystones: " + e.getMessage());
            }
        }
    }
    
    /**
     * Verifica si un waystone puede cargarse (su mundo está disponible)
     */
    private boolean isWaystoneLoadable(Waystone waystone) {
        // Returns true only when the waystone has a non-empty id and name, a location, and a world
        // currently in Bukkit.getWorlds(). A missing id, name or location is logged; a missing or
        // unknown world returns false without a log, since that is the normal deferred case.
        if (waystone == null) return false;
        
        // Verificar que tenga ID y nombre
        if (waystone.getId() == null || waystone.getId().isEmpty()) {
            plugin.getLogger().warning("Waystone has no ID");
            return false;
        }
        
        if (waystone.getName() == null || waystone.getName().isEmpty()) {
            plugin.getLogger().warning("Waystone " + waystone.getId() + " has no name");
            return false;
        }
        
        // Verificar que tenga una ubicación válida
        Location location = waystone.getLocation();
        if (location == null) {
            plugin.getLogger().warning("Waystone " + waystone.getId() + " has no location");
            return false;
        }
        
        World world = location.getWorld();
        if (world == null) {
            // El mundo no está cargado
            return false;
        }
        
        // Verificar que el servidor reconozca el mundo
        if (!Bukkit.getWorlds().contains(world)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Puts the waystone into the id map and every index under the write lock. Its location must
     * have a non-null world, because the world index reads its name. Names are keyed in lowercase,
     * so 'Spawn' and 'spawn' share the key spawn and the name index points to whichever was added
     * last.
     */
    private void addWaystoneToMemory(Waystone waystone) {
        waystoneRWLock.writeLock().lock();
        try {
            waystones.put(waystone.getId(), waystone);
            
            // Actualizar índices
            waystoneNameIndex.put(waystone.getName().toLowerCase(), waystone.getId());
            
            String worldName = waystone.getLocation().getWorld().getName();
            waystonesByWorld.computeIfAbsent(worldName, k -> new HashSet<>()).add(waystone.getId());
            
            // Unowned waystones get no entry in the owner index.
            if (waystone.getOwner() != null) {
                playerWaystones.computeIfAbsent(waystone.getOwner(), k -> new HashSet<>()).add(waystone.getId());
            }
            
            plugin.getLogger().info("✓ Loaded waystone: " + waystone.getName() + " (ID: " + waystone.getId() + ")");
        } finally {
            waystoneRWLock.writeLock().unlock();
        }
    }
    
    /**
     * Intenta cargar waystones pendientes cuando se carguen nuevos mundos
     */
    private void processPendingWaystones() {
        // Each call makes one attempt per pending entry: it rebuilds a Waystone from the stored
        // map, loads it if its world is now present, and otherwise increments that entry's retry
        // count. The list is rebuilt after the loop from the entries still waiting.
        if (pendingWaystones.isEmpty()) {
            return;
        }
        
        plugin.getLogger().info("Processing " + pendingWaystones.size() + " pending waystones...");
        
        List<PendingWaystone> stillPending = new ArrayList<>();
        int loaded = 0;
        int failed = 0;
        
        for (PendingWaystone pending : pendingWaystones) {
            try {
                // Intentar crear el waystone
                Waystone waystone = new Waystone(pending.data);
                
                if (isWaystoneLoadable(waystone)) {
                    addWaystoneToMemory(waystone);
                    loaded++;
                } else {
                    pending.retryCount++;
                    // An entry is kept while its count stays below MAX_PENDING_RETRIES, so with a
                    // limit of 5 the fifth failed attempt removes it from the list and logs it as
                    // failed.
                    if (pending.retryCount < MAX_PENDING_RETRIES) {
                        stillPending.add(pending);
                    } else {
                        failed++;
                        plugin.getLogger().severe("✗ Failed to load waystone after " + 
                            MAX_PENDING_RETRIES + " retries: " + pending.data.get("name"));
                    }
                }
                
            } catch (Exception e) {
                // An entry whose map cannot be turned into a Waystone is counted as failed and is
                // not kept, so it leaves the list on its first error.
                failed++;
                plugin.getLogger().severe("Error processing pending waystone: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Clearing and refilling the same list keeps the single reference that saveWaystones and
        // the scheduled tasks read.
        pendingWaystones.clear();
        pendingWaystones.addAll(stillPending);
        
        plugin.getLogger().info("Processed pending waystones: " + loaded + " loaded, " + 
                              failed + " failed, " + stillPending.size() + " still pending");
        
        // Guardar datos si se cargaron waystones
        if (loaded > 0) {
            // Saving after a successful load writes the newly loaded waystones into the typed
            // list; the remaining pending maps go into waystones-raw when that save runs with the
            // plugin enabled.
            saveWaystones();
        }
        
        // Si todavía hay pendientes y no hemos excedido los reintentos, programar otro intento
        if (!stillPending.isEmpty() && pendingRetryCount < 3) {
            // Self-rescheduling 200 ticks later happens at most three times in total. Traced from
            // startup with no other calls: this chain makes attempts at ticks 100, 300, 500 and
            // 700, and the secondary task adds one at 600, so an entry whose world never loads
            // reaches five failures at tick 700 and is dropped.
            pendingRetryCount++;
            Bukkit.getScheduler().runTaskLater(plugin, this::processPendingWaystones, 200L); // 10 segundos
        }
    }
    
    /**
     * Carga waystones como datos raw para mundos no disponibles
     */
    private void loadWaystonesAsRawData() {
        // Used when the typed load fails: takes every list element that is still a plain map and
        // queues it as pending without checking its world, leaving the Waystone construction to
        // processPendingWaystones. Elements of any other type are ignored.
        if (waystoneConfig.contains("waystones")) {
            Object rawData = waystoneConfig.get("waystones");
            if (rawData instanceof List) {
                List<Object> rawList = (List<Object>) rawData;
                plugin.getLogger().info("Attempting to load " + rawList.size() + " waystones as raw data...");
                
                for (Object obj : rawList) {
                    if (obj instanceof Map) {
                        Map<String, Object> waystoneMap = (Map<String, Object>) obj;
                        // Agregar a pendientes para procesarlos después
                        pendingWaystones.add(new PendingWaystone(waystoneMap));
                    }
                }
            }
        }
    }
    
    /**
     * Carga datos de jugadores
     */
    private void loadPlayerData() {
        // Fills playerNames from players.<uuid>.name under the player write lock. Keys that are
        // not UUIDs are logged and skipped, as are entries whose name is missing or empty; any
        // other error, such as players not being a section, is caught by the outer handler after
        // the lock is released.
        if (playersConfig.contains("players")) {
            try {
                playerRWLock.writeLock().lock();
                try {
                    for (String uuidString : playersConfig.getConfigurationSection("players").getKeys(false)) {
                        try {
                            UUID uuid = UUID.fromString(uuidString);
                            String name = playersConfig.getString("players." + uuidString + ".name");
                            
                            if (name != null && !name.isEmpty()) {
                                playerNames.put(uuid, name);
                            }
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Invalid UUID in players.yml: " + uuidString);
                        }
                    }
                } finally {
                    playerRWLock.writeLock().unlock();
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load player names: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Mantenimiento periódico optimizado
     */
    private void performPeriodicMaintenance() {
        // Runs on the main thread every 6000 ticks, first after 6000 ticks: drops expired
        // cooldowns, runs the integrity check only in debug mode, and gives pending waystones
        // another attempt, which also counts toward their retry limit.
        cleanupExpiredCooldowns();
        
        if (plugin.getConfigManager().isDebugMode()) {
            validateDataIntegrity();
        }
        
        // Procesar waystones pendientes periódicamente
        if (!pendingWaystones.isEmpty()) {
            processPendingWaystones();
        }
    }
    
    /**
     * Guarda todos los datos a disco
     */
    public void saveAll() {
        // While the plugin is enabled both saves are queued as main-thread tasks; once it is
        // disabled they write immediately, so during shutdown the files are written before this
        // returns.
        saveWaystones();
        savePlayers();
    }
    
    /**
     * Guarda waystones a disco
     * Guarda también formato raw para recuperación
     */
    public void saveWaystones() {
        // Snapshots the loaded waystones under the read lock. When the plugin is disabled, the
        // snapshot is written at once and waystones-raw is left as it was; otherwise the write
        // happens in a main-thread task on a later tick, which also refreshes waystones-raw.
        waystoneRWLock.readLock().lock();
        try {
            rebuildIndices(); // Un renombrado cambia el nombre que indexa getWaystoneByName
            // The task below writes this copy, so changes made after this point wait for the next
            // save.
            List<Waystone> waystoneList = new ArrayList<>(waystones.values());
            
            // A disabled plugin cannot register scheduler tasks, so the write happens on the
            // calling thread.
            if (!plugin.isEnabled()) {
                // Guardar sincrónicamente
                try {
                    waystoneConfig.set("waystones", waystoneList);
                    waystoneConfig.save(waystoneFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save waystones.yml file!");
                    e.printStackTrace();
                }
                return;
            }
            
            // Guardar en el hilo principal si el plugin está habilitado
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Runs on a later tick after the read lock has been released, so pendingWaystones
                // is read as it is at that moment, not at the time of the snapshot.
                try {
                    waystoneConfig.set("waystones", waystoneList);
                    
                    // Guardar también en formato raw para backup
                    List<Map<String, Object>> rawWaystones = waystoneList.stream()
                        .map(Waystone::serialize)
                        .collect(Collectors.toList());
                    // Los pendientes (mundo no cargado) no están en memoria: se guardan aquí para no perderlos
                    pendingWaystones.forEach(pending -> rawWaystones.add(pending.data));
                    // waystones-raw holds plain maps of the loaded waystones plus every pending
                    // one, which lets loadRawWaystones bring back deferred waystones even when the
                    // typed list cannot be read.
                    waystoneConfig.set("waystones-raw", rawWaystones);
                    
                    waystoneConfig.save(waystoneFile);
                    
                    if (plugin.getConfigManager().isDebugMode()) {
                        plugin.getLogger().info("Saved " + waystoneList.size() + " waystones to database");
                    }
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save waystones.yml file!");
                    e.printStackTrace();
                }
            });
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Guarda datos de jugadores a disco
     */
    public void savePlayers() {
        // Writes each entry of playerNames as players.<uuid>.name after clearing the whole players
        // section, so the file holds exactly the saved names. As with saveWaystones, the write is
        // immediate when the plugin is disabled and runs in a main-thread task otherwise.
        playerRWLock.readLock().lock();
        try {
            if (!plugin.isEnabled()) {
                // Guardar sincrónicamente
                try {
                    if (playersConfig.contains("players")) {
                        playersConfig.set("players", null);
                    }
                    
                    for (Map.Entry<UUID, String> entry : playerNames.entrySet()) {
                        playersConfig.set("players." + entry.getKey().toString() + ".name", entry.getValue());
                    }
                    
                    playersConfig.save(playersFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save players.yml file!");
                    e.printStackTrace();
                }
                return;
            }
            
            // Crear copia para evitar modificaciones concurrentes
            final Map<UUID, String> playersCopy = new HashMap<>(playerNames);
            
            // Guardar sincrónicamente en el hilo principal
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Works from playersCopy, taken under the read lock, rather than the live map, so
                // names added before the task runs wait for the next save.
                try {
                    if (playersConfig.contains("players")) {
                        playersConfig.set("players", null);
                    }
                    
                    for (Map.Entry<UUID, String> entry : playersCopy.entrySet()) {
                        playersConfig.set("players." + entry.getKey().toString() + ".name", entry.getValue());
                    }
                    
                    playersConfig.save(playersFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save players.yml file!");
                    e.printStackTrace();
                }
            });
        } finally {
            playerRWLock.readLock().unlock();
        }
    }
    
    // ==================== WAYSTONE MANAGEMENT ====================
    
    /**
     * Añade un waystone al sistema
     */
    public void addWaystone(Waystone waystone) {
        // Rejects null or invalid waystones, then indexes the new one and queues a save. Unlike
        // startup loading it does not check Bukkit.getWorlds(); addWaystoneToMemory still needs
        // the location's world to be non-null.
        if (waystone == null || !waystone.isValid()) {
            plugin.getLogger().warning("Attempted to add invalid waystone to database.");
            return;
        }
        
        // Añadir a memoria
        addWaystoneToMemory(waystone);
        
        // Guardar cambios
        saveWaystones();
        
        plugin.getLogger().info("Added waystone to database: " + waystone.getName() + 
                              " (ID: " + waystone.getId() + ")");
    }
    
    /**
     * Elimina un waystone del sistema
     */
    public boolean removeWaystone(String id) {
        // Removes the waystone and its entries in every index, dropping the owner's set once it is
        // empty, and returns false for a null, empty or unknown id. Only loaded waystones are
        // found; a pending one is not touched.
        if (id == null || id.isEmpty()) return false;
        
        // saveWaystones is called while this write lock is held; it takes the read lock, which the
        // same thread may acquire, and its snapshot already excludes the removed waystone.
        waystoneRWLock.writeLock().lock();
        try {
            Waystone waystone = waystones.remove(id);
            if (waystone == null) return false;
            
            // Actualizar índices
            waystoneNameIndex.remove(waystone.getName().toLowerCase());
            
            // Reading the world name needs the stored location to still have a world.
            String worldName = waystone.getLocation().getWorld().getName();
            Set<String> worldWaystones = waystonesByWorld.get(worldName);
            if (worldWaystones != null) {
                worldWaystones.remove(id);
            }
            
            if (waystone.getOwner() != null) {
                Set<String> playerStones = playerWaystones.get(waystone.getOwner());
                if (playerStones != null) {
                    playerStones.remove(id);
                    if (playerStones.isEmpty()) {
                        playerWaystones.remove(waystone.getOwner());
                    }
                }
            }
            
            // Guardar cambios
            saveWaystones();
            
            plugin.getLogger().info("Removed waystone from database: " + waystone.getName() + 
                                  " (ID: " + id + ")");
            return true;
        } finally {
            waystoneRWLock.writeLock().unlock();
        }
    }
    
    /**
     * Obtiene un waystone por ID
     */
    public Waystone getWaystone(String id) {
        // Returns null for a null or empty id and for ids that are only pending.
        if (id == null || id.isEmpty()) return null;
        
        waystoneRWLock.readLock().lock();
        try {
            return waystones.get(id);
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene todos los waystones
     */
    public Collection<Waystone> getAllWaystones() {
        waystoneRWLock.readLock().lock();
        try {
            // Returns a copy, so callers can iterate or change it without touching the cache.
            return new ArrayList<>(waystones.values());
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene waystones que pertenecen a un jugador específico
     */
    public List<Waystone> getPlayerWaystones(UUID playerId) {
        // Resolves the owner index into Waystone objects, skipping ids no longer in the map and
        // waystones that are not valid; the order follows the HashSet and is not defined.
        if (playerId == null) return new ArrayList<>();
        
        waystoneRWLock.readLock().lock();
        try {
            Set<String> playerStoneIds = playerWaystones.get(playerId);
            List<Waystone> result = new ArrayList<>();
            
            if (playerStoneIds != null) {
                for (String id : playerStoneIds) {
                    Waystone waystone = waystones.get(id);
                    if (waystone != null && waystone.isValid()) {
                        result.add(waystone);
                    }
                }
            }
            
            return result;
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene todos los waystones que un jugador puede acceder
     */
    public List<Waystone> getAccessibleWaystones(UUID playerId) {
        // Scans every loaded waystone rather than an index, since access depends on
        // Waystone.canPlayerAccess, and returns the valid ones sorted by name ignoring case, for
        // example alpha, Beta, gamma.
        if (playerId == null) return new ArrayList<>();
        
        waystoneRWLock.readLock().lock();
        try {
            List<Waystone> accessible = new ArrayList<>();
            
            for (Waystone waystone : waystones.values()) {
                if (waystone.isValid() && waystone.canPlayerAccess(playerId)) {
                    accessible.add(waystone);
                }
            }
            
            // Ordenar por nombre para una experiencia consistente
            accessible.sort((w1, w2) -> w1.getName().compareToIgnoreCase(w2.getName()));
            
            return accessible;
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene el número de waystones de un jugador
     */
    public int getPlayerWaystoneCount(UUID playerId) {
        // Reads the owner index without the lock and counts every id in the set, so unlike
        // getPlayerWaystones it also counts waystones that are not valid.
        if (playerId == null) return 0;
        
        Set<String> playerStones = playerWaystones.get(playerId);
        return playerStones != null ? playerStones.size() : 0;
    }
    
    /**
     * Obtiene el total de waystones en el servidor
     */
    public int getTotalWaystoneCount() {
        waystoneRWLock.readLock().lock();
        try {
            return waystones.size();
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    // ==================== PLAYER MANAGEMENT ====================
    
    /**
     * Actualiza nombre de un jugador
     */
    public void updatePlayerName(UUID playerId, String name) {
        // Null ids, null names and empty names are ignored. The change stays in memory until
        // savePlayers runs.
        if (playerId == null || name == null || name.isEmpty()) return;
        
        playerRWLock.writeLock().lock();
        try {
            playerNames.put(playerId, name);
        } finally {
            playerRWLock.writeLock().unlock();
        }
    }
    
    /**
     * Obtiene nombre de un jugador
     */
    public String getPlayerName(UUID playerId) {
        if (playerId == null) return null;
        
        playerRWLock.readLock().lock();
        try {
            return playerNames.get(playerId);
        } finally {
            playerRWLock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene UUID de un jugador por nombre (primera coincidencia)
     */
    public UUID getPlayerUUID(String playerName) {
        // Linear, case-insensitive scan; if two UUIDs share a name, the first one the map iterator
        // reaches is returned, and that order is not defined.
        if (playerName == null || playerName.isEmpty()) return null;
        
        playerRWLock.readLock().lock();
        try {
            for (Map.Entry<UUID, String> entry : playerNames.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(playerName)) {
                    return entry.getKey();
                }
            }
            return null;
        } finally {
            playerRWLock.readLock().unlock();
        }
    }
    
    // ==================== COOLDOWN MANAGEMENT ====================
    
    /**
     * Establece cooldown para un jugador
     */
    public void setCooldown(UUID playerId, long cooldownTime) {
        // cooldownTime is in seconds and is stored as an absolute end time: a call with 30 at time
        // T stores T + 30000. Zero or negative values leave any existing cooldown in place.
        if (playerId == null || cooldownTime <= 0) return;
        
        teleportCooldowns.put(playerId, System.currentTimeMillis() + (cooldownTime * 1000L));
    }
    
    /**
     * Verifica si un jugador está en cooldown
     */
    public boolean isOnCooldown(UUID playerId) {
        if (playerId == null) return false;
        
        Long cooldownEnd = teleportCooldowns.get(playerId);
        if (cooldownEnd == null) return false;
        
        // Expired entries are removed here on first check as well as by cleanupExpiredCooldowns.
        if (System.currentTimeMillis() >= cooldownEnd) {
            teleportCooldowns.remove(playerId);
            return false;
        }
        
        return true;
    }
    
    /**
     * Obtiene tiempo restante de cooldown en segundos
     */
    public long getRemainingCooldown(UUID playerId) {
        if (playerId == null) return 0;
        
        Long cooldownEnd = teleportCooldowns.get(playerId);
        if (cooldownEnd == null) return 0;
        
        // Integer division rounds down: 2500 ms left gives 2 and 999 ms gives 0, and an expired
        // end time gives a negative value that is clamped to 0. Unlike isOnCooldown, this never
        // removes the entry.
        long remaining = (cooldownEnd - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }
    
    /**
     * Elimina cooldown de un jugador
     */
    public void removeCooldown(UUID playerId) {
        if (playerId == null) return;
        
        teleportCooldowns.remove(playerId);
    }
    
    // ==================== UTILITY METHODS ====================
    
    /**
     * Genera ID único para waystone
     */
    public String generateUniqueId() {
        String id;
        do {
            // Takes the first eight characters of a random UUID, which are hexadecimal, and draws
            // again while the id collides with a loaded waystone.
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (waystones.containsKey(id));
        
        return id;
    }
    
    /**
     * Obtiene waystone por nombre usando el índice
     */
    public Waystone getWaystoneByName(String name) {
        // Uses the lowercase name index, so the match is exact but case-insensitive; with several
        // waystones sharing a lowercase name, only the one indexed last is returned.
        if (name == null || name.isEmpty()) return null;
        
        waystoneRWLock.readLock().lock();
        try {
            String waystoneId = waystoneNameIndex.get(name.toLowerCase());
            if (waystoneId == null) return null;
            
            return waystones.get(waystoneId);
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Busca waystones por nombre parcial
     */
    public List<Waystone> getWaystonesByPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) return new ArrayList<>();
        
        waystoneRWLock.readLock().lock();
        try {
            List<Waystone> matches = new ArrayList<>();
            String lowerPattern = pattern.toLowerCase();
            
            for (Waystone waystone : waystones.values()) {
                // Case-insensitive substring match over all loaded waystones, valid or not;
                // results come in map order, not sorted.
                if (waystone.getName().toLowerCase().contains(lowerPattern)) {
                    matches.add(waystone);
                }
            }
            
            return matches;
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene estadísticas de la base de datos
     */
    public Map<String, Integer> getWaystoneStatistics() {
        // Counts come from one pass under the read lock. total covers every loaded waystone,
        // public and private count only those two visibility values, so any other visibility
        // appears only in total; protected counts independently of visibility, and players is the
        // number of known names, not owners.
        waystoneRWLock.readLock().lock();
        try {
            Map<String, Integer> stats = new HashMap<>();
            
            int totalWaystones = waystones.size();
            int publicWaystones = 0;
            int privateWaystones = 0;
            int protectedWaystones = 0;
            
            for (Waystone waystone : waystones.values()) {
                switch (waystone.getVisibility()) {
                    case PUBLIC:
                        publicWaystones++;
                        break;
                    case PRIVATE:
                        privateWaystones++;
                        break;
                    default:
                        break;
                }

                if (waystone.isProtection()) {
                    protectedWaystones++;
                }
            }
            
            stats.put("total", totalWaystones);
            stats.put("public", publicWaystones);
            stats.put("private", privateWaystones);
            stats.put("protected", protectedWaystones);
            stats.put("players", playerNames.size());
            
            return stats;
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
    
    /**
     * Limpia y optimiza cooldowns expirados
     */
    public void cleanupExpiredCooldowns() {
        long currentTime = System.currentTimeMillis();
        
        // An entry ending exactly now counts as expired, matching the >= check in isOnCooldown.
        teleportCooldowns.entrySet().removeIf(entry -> entry.getValue() <= currentTime);
    }
    
    /**
     * Crea backup de emergencia
     */
    public boolean createBackup() {
        // Writes the current contents of both configurations to backups/waystones_<ms>.yml and
        // backups/players_<ms>.yml with the same millisecond timestamp, then prunes old pairs.
        // Since saves reach those configurations in scheduled tasks, a backup reflects the last
        // save that has run. Returns false if either write throws; a waystones file written before
        // the failure stays.
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            File backupDir = new File(plugin.getDataFolder(), "backups");
            
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            
            // Backup waystones
            File waystoneBackup = new File(backupDir, "waystones_" + timestamp + ".yml");
            waystoneConfig.save(waystoneBackup);
            
            // Backup players
            File playersBackup = new File(backupDir, "players_" + timestamp + ".yml");
            playersConfig.save(playersBackup);
            
            plugin.getLogger().info("Database backup created successfully: " + timestamp);
            
            // Limpiar backups antiguos
            cleanupOldBackups(backupDir);
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create database backup: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Limpia backups antiguos
     */
    private void cleanupOldBackups(File backupDir) {
        try {
            // A limit of zero or less turns pruning off. Only waystones_ files are listed and
            // counted against the limit.
            int maxBackups = plugin.getConfigManager().getMaxBackups();
            if (maxBackups <= 0) return;
            
            File[] backupFiles = backupDir.listFiles((dir, name) -> 
                name.startsWith("waystones_") && name.endsWith(".yml"));
            
            if (backupFiles == null || backupFiles.length <= maxBackups) return;
            
            // Ordenar por fecha modificación (más antiguos primero)
            Arrays.sort(backupFiles, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
            
            // Eliminar backups antiguos
            for (int i = 0; i < backupFiles.length - maxBackups; i++) {
                // After sorting oldest first, the first length minus maxBackups files are deleted:
                // with 7 backups and a limit of 5, the two oldest go.
                if (backupFiles[i].delete()) {
                    plugin.getLogger().info("Deleted old backup: " + backupFiles[i].getName());
                }
                // The players_ file with the same timestamp is deleted as well, whether or not the
                // waystones file was.
                new File(backupDir, backupFiles[i].getName().replace("waystones_", "players_")).delete();
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to cleanup old backups: " + e.getMessage());
        }
    }
    
    /**
     * Valida integridad de los datos
     */
    public void validateDataIntegrity() {
        // Runs under the write lock: removes invalid waystones, moves those whose world is no
        // longer listed by Bukkit into the pending list, and recreates missing blocks for the
        // rest. It then rebuilds the name and world indexes and prunes owner sets. A save happens
        // only when invalid waystones were removed; waystones moved to pending are not counted as
        // removed.
        waystoneRWLock.writeLock().lock();
        try {
            int removed = 0;
            int recreated = 0;
            
            Iterator<Map.Entry<String, Waystone>> waystoneIterator = waystones.entrySet().iterator();
            while (waystoneIterator.hasNext()) {
                Map.Entry<String, Waystone> entry = waystoneIterator.next();
                Waystone waystone = entry.getValue();
                
                // Verificar que el waystone sea válido
                if (!waystone.isValid()) {
                    waystoneIterator.remove();
                    removed++;
                    plugin.getLogger().warning("Removed invalid waystone: " + entry.getKey());
                    continue;
                }
                
                // Verificar si el mundo existe (no marcar como incompleto)
                if (!Bukkit.getWorlds().contains(waystone.getLocation().getWorld())) {
                    // No eliminar ni marcar como incompleto - solo mover a pendientes
                    pendingWaystones.add(new PendingWaystone(waystone.serialize()));
                    // Removing through the iterator is supported by ConcurrentHashMap and lets the
                    // loop continue over the remaining entries.
                    waystoneIterator.remove();
                    plugin.getLogger().warning("Moved waystone to pending - world not loaded: " + waystone.getName());
                    continue;
                }
                
                // Verificar si los bloques del waystone están presentes
                boolean blocksPresent = areWaystoneBlocksPresent(waystone.getLocation(), waystone.getVariant());
                // A failed recreation is neither counted nor logged here; recreateWaystoneBlocks
                // logs any exception it catches.
                if (!blocksPresent) {
                    // Intentar recrear los bloques del waystone
                    boolean success = recreateWaystoneBlocks(waystone.getLocation(), waystone.getVariant());
                    if (success) {
                        recreated++;
                        plugin.getLogger().info("Recreated missing blocks for waystone: " + waystone.getName());
                    }
                }
            }
            
            // Reconstruir índices
            rebuildIndices();
            
            // Verificar consistencia de mapeos player->waystone
            for (Map.Entry<UUID, Set<String>> entry : playerWaystones.entrySet()) {
                // The owner index is pruned here because rebuildIndices does not touch it; this
                // also drops ids of waystones just moved to pending.
                entry.getValue().removeIf(id -> !waystones.containsKey(id));
            }
            
            playerWaystones.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            
            if (removed > 0 || recreated > 0) {
                plugin.getLogger().info("Data integrity check complete: Removed " + 
                                      removed + " invalid waystones, recreated " + recreated + 
                                      " missing waystone blocks.");
                if (removed > 0) {
                    saveWaystones(); // Guardar cambios solo si se eliminaron waystones
                }
            }
            
        } finally {
            waystoneRWLock.writeLock().unlock();
        }
    }
    
    /**
     * Reconstruye índices internos
     */
    private void rebuildIndices() {
        // Limpiar índices
        waystoneNameIndex.clear();
        // Clears and refills the name and world indexes from the waystones map; the owner index is
        // left as it is. Every loaded waystone must have a location with a world, or the world
        // name lookup throws and leaves the indexes partly rebuilt.
        waystonesByWorld.clear();
        
        // Reconstruir
        for (Waystone waystone : waystones.values()) {
            waystoneNameIndex.put(waystone.getName().toLowerCase(), waystone.getId());
            
            String worldName = waystone.getLocation().getWorld().getName();
            waystonesByWorld.computeIfAbsent(worldName, k -> new HashSet<>()).add(waystone.getId());
        }
    }
    
    /**
     * Verifica y recrea bloques de waystones si es necesario
     */
    public void verifyAndRecreateWaystones() {
        // Walks every loaded waystone under the read lock, loading its chunk when needed, and
        // recreates the structure when its three blocks do not match the expected materials.
        // Invalid waystones, missing worlds, failed recreations and exceptions all count as
        // failed, and chunkLoaded counts chunks loaded here.
        plugin.getLogger().info("Verifying and recreating waystone blocks...");
        
        int verified = 0;
        int recreated = 0;
        int failed = 0;
        int chunkLoaded = 0;
        
        waystoneRWLock.readLock().lock();
        try {
            for (Waystone waystone : waystones.values()) {
                try {
                    // Verificar si el waystone es válido
                    if (!waystone.isValid()) {
                        plugin.getLogger().warning("Skipping invalid waystone: " + waystone.getId());
                        failed++;
                        continue;
                    }
                    
                    Location location = waystone.getLocation();
                    
                    // Verificar si la ubicación es válida
                    if (location == null || location.getWorld() == null) {
                        plugin.getLogger().warning("Waystone " + waystone.getId() + " has invalid location");
                        failed++;
                        continue;
                    }
                    
                    // Cargar chunk si no está cargado
                    if (!location.getChunk().isLoaded()) {
                        // The chunk is loaded first because areWaystoneBlocksPresent reports false
                        // for an unloaded chunk, which would otherwise cause a rebuild of blocks
                        // that may be intact.
                        location.getChunk().load();
                        chunkLoaded++;
                    }
                    
                    // Verificar si los bloques están presentes
                    boolean blocksPresent = areWaystoneBlocksPresent(location, waystone.getVariant());
                    
                    if (blocksPresent) {
                        verified++;
                    } else {
                        // Intentar recrear los bloques
                        boolean success = recreateWaystoneBlocks(location, waystone.getVariant());
                        if (success) {
                            recreated++;
                            plugin.getLogger().info("✓ Recreated waystone blocks for: " + waystone.getName() + 
                                                  " at " + formatLocation(location));
                        } else {
                            failed++;
                            plugin.getLogger().warning("✗ Failed to recreate blocks for waystone: " + waystone.getName());
                        }
                    }
                    
                } catch (Exception e) {
                    failed++;
                    plugin.getLogger().severe("Error verifying waystone " + waystone.getId() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } finally {
            waystoneRWLock.readLock().unlock();
        }
        
        plugin.getLogger().info("Waystone verification complete: " + 
                              verified + " verified, " +
                              recreated + " recreated, " + 
                              failed + " failed, " +
                              chunkLoaded + " chunks loaded");
    }
    
    /**
     * Verifica si los bloques del waystone están presentes
     */
    private boolean areWaystoneBlocksPresent(Location location, Waystone.WaystoneVariant variant) {
        // Checks the column at the waystone location: the base material at the location itself,
        // the pillar one block above and the capstone two above, each taken from the waystone
        // manager for the variant. Returns false on the first mismatch, when the chunk is not
        // loaded, or when any step throws.
        try {
            // Verificar que el chunk esté cargado
            if (!location.getChunk().isLoaded()) {
                return false;
            }
            
            // Obtener materiales esperados según la variante
            Material baseMaterial = plugin.getWaystoneManager().getBaseMaterial(variant);
            Material pillarMaterial = plugin.getWaystoneManager().getPillarMaterial(variant);
            Material capMaterial = plugin.getWaystoneManager().getCapstoneMaterial(variant);
            
            // Verificar base (y+0)
            if (location.getBlock().getType() != baseMaterial) {
                return false;
            }
            
            // Verificar pilar (y+1)
            Location pillarLoc = location.clone().add(0, 1, 0);
            if (pillarLoc.getBlock().getType() != pillarMaterial) {
                return false;
            }
            
            // Verificar capa (y+2)
            Location capLoc = location.clone().add(0, 2, 0);
            if (capLoc.getBlock().getType() != capMaterial) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking waystone blocks at " + 
                formatLocation(location) + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Recrea los bloques del waystone
     */
    private boolean recreateWaystoneBlocks(Location location, Waystone.WaystoneVariant variant) {
        // Places base, pillar and capstone upward from the location, with physics applied. On the
        // main thread, or when the plugin is disabled, they are placed at once; from any other
        // thread a main-thread task is scheduled and true is returned before the blocks exist, so
        // true means placed or queued.
        try {
            Material baseMaterial = plugin.getWaystoneManager().getBaseMaterial(variant);
            Material pillarMaterial = plugin.getWaystoneManager().getPillarMaterial(variant);
            Material capMaterial = plugin.getWaystoneManager().getCapstoneMaterial(variant);
            
            // Verificar que el chunk esté cargado
            if (!location.getChunk().isLoaded()) {
                location.getChunk().load();
            }
            
            // Colocar directamente si ya estamos en el hilo principal o el plugin está deshabilitado
            if (!plugin.isEnabled() || Bukkit.isPrimaryThread()) {
                // Colocar los bloques
                location.getBlock().setType(baseMaterial, true);
                location.clone().add(0, 1, 0).getBlock().setType(pillarMaterial, true);
                location.clone().add(0, 2, 0).getBlock().setType(capMaterial, true);
                
                return true;
            }
            
            // Si estamos en un hilo asíncrono, programar en el hilo principal
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Colocar los bloques
                location.getBlock().setType(baseMaterial, true);
                location.clone().add(0, 1, 0).getBlock().setType(pillarMaterial, true);
                location.clone().add(0, 2, 0).getBlock().setType(capMaterial, true);
            });
            
            return true; // Asumimos éxito para no bloquear
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to recreate waystone blocks at " + 
                formatLocation(location) + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Formatea una ubicación para logging
     */
    private String formatLocation(Location location) {
        // Produces world:x,y,z from block coordinates, for example world:10,64,-3; a location
        // without a world prints null in place of the name.
        if (location == null) return "null";
        return String.format("%s:%d,%d,%d", 
            location.getWorld() != null ? location.getWorld().getName() : "null",
            location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
    
    /**
     * Reconstruye todos los waystones (útil para mantenimiento)
     */
    public int rebuildAllWaystones() {
        // Recreates the blocks of every valid waystone even when they are already in place and
        // returns how many recreations reported success. Invalid waystones and exceptions count as
        // failed, and each exception is logged with the waystone id.
        plugin.getLogger().info("Starting waystone rebuild process...");
        int rebuilt = 0;
        int failed = 0;
        
        waystoneRWLock.readLock().lock();
        try {
            for (Waystone waystone : waystones.values()) {
                try {
                    if (waystone.isValid()) {
                        Location loc = waystone.getLocation();
                        
                        // Asegurar que el chunk esté cargado
                        if (!loc.getChunk().isLoaded()) {
                            loc.getChunk().load();
                        }
                        
                        // Recrear bloques (incluso si ya existen, para asegurar estado correcto)
                        boolean success = recreateWaystoneBlocks(loc, waystone.getVariant());
                        if (success) {
                            rebuilt++;
                        } else {
                            failed++;
                        }
                    } else {
                        failed++;
                    }
                } catch (Exception e) {
                    failed++;
                    plugin.getLogger().severe("Failed to rebuild waystone " + waystone.getId() + ": " + e.getMessage());
                }
            }
        } finally {
            waystoneRWLock.readLock().unlock();
        }
        
        plugin.getLogger().info("Waystone rebuild complete: " + rebuilt + " rebuilt, " + failed + " failed");
        return rebuilt;
    }
    
    /**
     * Obtiene waystones en un mundo específico
     */
    public List<Waystone> getWaystonesInWorld(String worldName) {
        // Resolves the world index, so it only sees loaded waystones whose world name matches
        // exactly; a null or unknown world gives an empty list.
        if (worldName == null) return new ArrayList<>();
        
        waystoneRWLock.readLock().lock();
        try {
            Set<String> worldWaystoneIds = waystonesByWorld.get(worldName);
            if (worldWaystoneIds == null) return new ArrayList<>();
            
            List<Waystone> result = new ArrayList<>();
            for (String id : worldWaystoneIds) {
                Waystone waystone = waystones.get(id);
                if (waystone != null) {
                    result.add(waystone);
                }
            }
            
            return result;
        } finally {
            waystoneRWLock.readLock().unlock();
        }
    }
}

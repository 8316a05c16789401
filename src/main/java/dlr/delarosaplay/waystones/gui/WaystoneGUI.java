/*
 * Drives one player's chest-menu interface for waystones: a paged list of reachable waystones, a
 * settings screen, a per-waystone manage screen, a screen for authorizing online players, a
 * placeholder search screen and a bulk-authorization screen. Each open method sets currentGUIType
 * and selectedWaystone, builds a fresh currentInventory and only then opens it, so later events
 * can recognise the menu by comparing inventories with that field. Click events go through the
 * static openGUIs map to the clicker's own instance, pass a throttle, and are dispatched by
 * currentGUIType to a per-screen handler that maps fixed slot numbers to actions. Changes to
 * visibility, protection and the authorized list are written through
 * databaseManager.saveWaystones, and closing the current menu removes the instance from the map
 * and unregisters it as a listener.
 */
package dlr.delarosaplay.waystones.gui;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.managers.ConfigManager;
import dlr.delarosaplay.waystones.managers.DatabaseManager;
import dlr.delarosaplay.waystones.managers.WaystoneManager;
import dlr.delarosaplay.waystones.objects.Waystone;
import dlr.delarosaplay.waystones.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Each instance belongs to one player and is also the Bukkit listener for inventory events; the
 * handlers below act not on this but on the instance that openGUIs holds for the clicking player,
 * so clicks reach the screen that player actually has open.
 */
public class WaystoneGUI implements Listener {
    private final WaystonesPlugin plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    private final WaystoneManager waystoneManager;
    private final Player player;
    /**
     * Maps each player to the GUI instance most recently constructed for them; the constructor
     * replaces any earlier entry, the close handler removes it when the current menu closes, and
     * cleanupAll empties it. It is keyed by the Player object rather than by UUID.
     */
    private static final Map<Player, WaystoneGUI> openGUIs = new HashMap<>();
    /**
     * Time in milliseconds of the last click that handleClick accepted; starting at 0 lets the
     * first click through.
     */
    private long lastClickTime = 0;
    /**
     * Minimum gap between accepted clicks. With clicks at 1000 ms and 1200 ms the second is
     * dropped (200 < 300); a dropped click does not move lastClickTime, so a third at 1350 ms is
     * accepted.
     */
    private static final long CLICK_THROTTLE_MS = 300; // 300ms entre clicks

    /**
     * Top inventory of the screen shown now. Every builder replaces it before the view is opened,
     * and both event handlers compare against it with equals to tell this menu from any other
     * inventory the player may have open.
     */
    private Inventory currentInventory;
    /**
     * Zero-based page of the main list; slot s on page p shows displayedWaystones entry p * (size
     * - 9) + s.
     */
    private int currentPage = 0;
    /**
     * Snapshot of the waystones the player can reach, taken when the main menu opens or Refresh is
     * clicked; paging and click lookups index into this list, so it stays fixed between those
     * reloads.
     */
    private List<Waystone> displayedWaystones;
    /**
     * Screen that currentInventory holds; handleClick dispatches on it, and a value without its
     * own branch falls through to the main-list slot handling.
     */
    private GUIType currentGUIType;

    /**
     * Set to true once this instance is registered with the plugin manager and back to false when
     * it is unregistered, so the close handler and cleanupAll do not unregister the same instance
     * twice.
     */
    private boolean isRegistered = false;

    /**
     * Waystone the manage, sharing, search and bulk screens operate on; their open methods set it,
     * openMainGUI and openSettingsGUI reset it to null, and the handlers that need it return early
     * when it is null.
     */
    private Waystone selectedWaystone;
    /**
     * Online players other than the owner whose names match searchFilter, sorted by name; rebuilt
     * by updateAvailablePlayers, and the sharing screen both draws heads from it and resolves head
     * clicks by index into it.
     */
    private List<Player> availablePlayers;
    /**
     * Zero-based page of the sharing screen; with 27 heads per page, page 1 covers list indices 27
     * to 53.
     */
    private int authPage = 0;
    /**
     * Case-insensitive substring applied to online player names; empty means no filtering. The
     * only assignment is in openWaystoneSharingGUI, which resets it to empty.
     */
    private String searchFilter = "";

    /**
     * Screen identifiers stored in currentGUIType; handleClick has branches for SETTINGS,
     * WAYSTONE_MANAGE, WAYSTONE_SHARING, PLAYER_SEARCH and BULK_MANAGEMENT, while MAIN and
     * WAYSTONE_LIST both get the main-list handling.
     */
    private enum GUIType {
        MAIN,
        SETTINGS,
        WAYSTONE_LIST,
        WAYSTONE_MANAGE,
        WAYSTONE_SHARING,
        PLAYER_SEARCH,
        BULK_MANAGEMENT
    }

    /**
     * Captures the managers from the plugin, records this instance in openGUIs for the player,
     * replacing any previous instance, and registers it for inventory events. No menu is shown
     * until one of the open methods is called.
     */
    public WaystoneGUI(WaystonesPlugin plugin, Player player) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
        this.waystoneManager = plugin.getWaystoneManager();
        this.player = player;
        openGUIs.put(player, this);

        // The flag is false on a fresh instance, so registration happens here once; setting it
        // lets onInventoryClose and cleanupAll unregister exactly this instance later.
        if (!isRegistered) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            isRegistered = true;
        }
    }

    /**
     * Reloads the accessible waystones, returns to the first page, clears the selection and shows
     * the list. createMainInventory must run before openInventory because it is what assigns
     * currentInventory.
     */
    public void openMainGUI() {
        currentGUIType = GUIType.MAIN;
        displayedWaystones = waystoneManager.getAccessibleWaystones(player);
        currentPage = 0;
        selectedWaystone = null;

        createMainInventory();

        // The new inventory is already stored in currentInventory, so when opening it closes a
        // previous menu of this GUI, the close event for the old inventory does not match the
        // field and the instance stays registered and in openGUIs.
        player.openInventory(currentInventory);
    }

    /**
     * Shows a 27-slot informational screen with a book in slot 13 and a close barrier in slot 26;
     * its clicks go to handleSettingsClick.
     */
    public void openSettingsGUI() {
        currentGUIType = GUIType.SETTINGS;
        selectedWaystone = null;

        currentInventory = Bukkit.createInventory(null, 27, "Waystone Settings");

        addSettingsItems();

        player.openInventory(currentInventory);
    }

    /**
     * Opens the 27-slot screen for one waystone. A null waystone only produces a chat error and
     * leaves the current screen and all state untouched.
     */
    public void openWaystoneManageGUI(Waystone waystone) {
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cWaystone no válido.");
            return;
        }

        currentGUIType = GUIType.WAYSTONE_MANAGE;
        selectedWaystone = waystone;

        // The title carries the waystone name; no handler reads titles, since menus are recognised
        // by comparing inventories.
        currentInventory = Bukkit.createInventory(null, 27, "Manage: " + waystone.getName());

        addWaystoneManageItems();

        player.openInventory(currentInventory);
    }

    /**
     * Opens the 54-slot authorization screen. authPage and searchFilter are reset before
     * updateAvailablePlayers so the list is built for page 0 with no filter.
     */
    public void openWaystoneSharingGUI(Waystone waystone) {
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cWaystone no válido.");
            return;
        }

        currentGUIType = GUIType.WAYSTONE_SHARING;
        selectedWaystone = waystone;
        authPage = 0;
        searchFilter = "";

        updateAvailablePlayers();

        currentInventory = Bukkit.createInventory(null, 54, "Autorizar: " + waystone.getName());

        addWaystoneSharingItems();

        player.openInventory(currentInventory);
    }

    /**
     * Opens a 54-slot screen holding only an informational paper in slot 22 and a back arrow in
     * slot 45 that returns to the sharing screen.
     */
    public void openPlayerSearchGUI(Waystone waystone) {
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cWaystone no válido.");
            return;
        }

        currentGUIType = GUIType.PLAYER_SEARCH;
        selectedWaystone = waystone;

        currentInventory = Bukkit.createInventory(null, 54, "Buscar jugadores");

        addPlayerSearchItems();

        player.openInventory(currentInventory);
    }

    /**
     * Opens the 45-slot bulk screen, whose slot numbers run 0 to 44; its two action buttons use a
     * two-click confirmation kept in player metadata.
     */
    public void openBulkManagementGUI(Waystone waystone) {
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cWaystone no válido.");
            return;
        }

        currentGUIType = GUIType.BULK_MANAGEMENT;
        selectedWaystone = waystone;

        currentInventory = Bukkit.createInventory(null, 45, "Gestión Masiva");

        addBulkManagementItems();

        player.openInventory(currentInventory);
    }

    /**
     * Rebuilds availablePlayers from the players online now. With no selected waystone the list
     * stays empty; otherwise the owner is skipped and, if searchFilter is set, only names
     * containing it case-insensitively are kept, e.g. filter "al" keeps "Alpha" and "Kal" and
     * drops "Bob". The result is sorted ignoring case, so "alpha" precedes "Bravo".
     */
    private void updateAvailablePlayers() {
        availablePlayers = new ArrayList<>();

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (selectedWaystone != null && !selectedWaystone.isOwner(onlinePlayer.getUniqueId())) {
                if (searchFilter.isEmpty() ||
                        onlinePlayer.getName().toLowerCase().contains(searchFilter.toLowerCase())) {
                    availablePlayers.add(onlinePlayer);
                }
            }
        }

        // Ordenar alfabéticamente
        availablePlayers.sort((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()));
    }

    /**
     * Draws the whole sharing screen into the existing currentInventory without reopening it,
     * which is why paging, refresh and toggles only call this method: slots 1, 4 and 7 hold
     * search, status and bulk buttons, 9 to 17 a separator row, 18 to 44 player heads, and 45 to
     * 53 the controls.
     */
    private void addWaystoneSharingItems() {
        if (selectedWaystone == null) return;

        // Clearing first matters because heads are drawn only for occupied list positions and
        // arrows only when another page exists; without it a shorter last page would keep heads
        // and arrows from the previous draw.
        currentInventory.clear();

        ItemStack info = new ItemStack(selectedWaystone.getVariant().getMaterial());
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e§l" + selectedWaystone.getName());

            List<String> lore = new ArrayList<>();
            lore.add("§6§lGESTIÓN COMPLETA DE JUGADORES AUTORIZADOS");
            lore.add("§7Todas las funciones disponibles directamente en GUI");
            lore.add("");
            lore.add("§7Estado del waystone:");
            lore.add("§8▶ Modo: " + selectedWaystone.getVisibilityStatusText());
            lore.add("§8▶ Autorizados: §f" + selectedWaystone.getAuthorizedPlayersCount() + " jugador(es)");
            // Counts the filtered, non-owner list, not every online player.
            lore.add("§8▶ Jugadores online: §f" + availablePlayers.size());
            lore.add("");

            // Mensaje específico según el modo del waystone
            if (selectedWaystone.getVisibility() == Waystone.WaystoneVisibility.PUBLIC) {
                lore.add("§a§lMODO PÚBLICO ACTIVO");
                lore.add("§7✓ Todos los jugadores pueden usar este waystone");
                lore.add("§7✓ La lista de autorizados es informativa");
                lore.add("§8  (Puedes cambiar a privado con el botón inferior)");
            } else {
                lore.add("§c§lMODO PRIVADO ACTIVO");
                lore.add("§7✓ Solo jugadores autorizados pueden usar el waystone");
                lore.add("§7✓ El dueño siempre tiene acceso");
                lore.add("§8  (Puedes cambiar a público con el botón inferior)");
            }

            lore.add("");
            lore.add("§e§lCLICK EN CABEZAS DE JUGADORES:");
            lore.add("§7▶ Click izquierdo: Autorizar/Desautorizar");
            lore.add("§7▶ Click derecho: Ver información detallada");

            meta.setLore(lore);
            info.setItemMeta(meta);
        }
        currentInventory.setItem(4, info);

        ItemStack search = new ItemStack(Material.SPYGLASS);
        meta = search.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§b§lBúsqueda Avanzada");

            List<String> lore = new ArrayList<>();
            lore.add("§7Función futura para búsqueda avanzada");
            lore.add("§7de jugadores offline y filtros personalizados");
            lore.add("");
            lore.add("§7Características planificadas:");
            lore.add("§8▶ Buscar jugadores offline por nombre");
            lore.add("§8▶ Filtrar por permisos");
            lore.add("§8▶ Historial de jugadores");
            lore.add("");

            if (!searchFilter.isEmpty()) {
                lore.add("§7Filtro actual: §e" + searchFilter);
            } else {
                lore.add("§8Actualmente solo muestra jugadores online");
            }

            meta.setLore(lore);
            search.setItemMeta(meta);
        }
        currentInventory.setItem(1, search);

        ItemStack bulk = new ItemStack(Material.COMMAND_BLOCK);
        meta = bulk.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lGestión Masiva Avanzada");

            List<String> lore = new ArrayList<>();
            lore.add("§7Operaciones masivas completamente funcionales");
            lore.add("§7directamente desde la interfaz gráfica");
            lore.add("");
            lore.add("§a§l✓ FUNCIONES DISPONIBLES:");
            lore.add("§8▶ Autorizar todos los jugadores online");
            lore.add("§8▶ Limpiar lista completa de autorizados");
            lore.add("§8▶ Ver estadísticas detalladas");
            lore.add("§8▶ Sistema de confirmación integrado");
            lore.add("");
            lore.add("§e§lTODO FUNCIONA EN GUI - SIN COMANDOS");
            lore.add("§7Click para acceder a las herramientas masivas");

            meta.setLore(lore);
            bulk.setItemMeta(meta);
        }
        currentInventory.setItem(7, bulk);

        // Row two, slots 9 to 17, is filled with unnamed glass panes between the header and the
        // head grid.
        for (int i = 9; i < 18; i++) {
            currentInventory.setItem(i, createSeparator());
        }

        int startSlot = 18; // Slot 18
        int endSlot = 44;   // Slot 44
        // 44 - 18 + 1 = 27 heads per page; handleWaystoneSharingClick and
        // handlePlayerAuthorizationToggle hard-code the same 27, so this slot range and those
        // constants must change together.
        int playersPerPage = endSlot - startSlot + 1; // 27 jugadores por página

        // Page window into availablePlayers: with 30 players, page 0 covers indices 0 to 26 and
        // page 1 covers 27 to 29, because endIndex is capped at the list size.
        int startIndex = authPage * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, availablePlayers.size());

        for (int i = startIndex; i < endIndex; i++) {
            Player targetPlayer = availablePlayers.get(i);
            boolean isAuthorized = selectedWaystone.isPlayerAuthorized(targetPlayer.getUniqueId());

            ItemStack playerItem = createPlayerHead(targetPlayer, isAuthorized);

            // The head for list index i goes to slot 18 + (i - startIndex);
            // handlePlayerAuthorizationToggle inverts this as authPage * 27 + (slot - 18).
            int slot = startSlot + (i - startIndex);
            currentInventory.setItem(slot, playerItem);
        }

        // The previous arrow appears only past the first page; its lore shows authPage because
        // displayed pages are one-based, so on authPage 2 (page 3) it reads page 2.
        if (authPage > 0) {
            ItemStack prevPage = new ItemStack(Material.ARROW);
            meta = prevPage.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§e§l← Página Anterior");
                List<String> lore = new ArrayList<>();
                lore.add("§7Ir a página " + authPage);
                meta.setLore(lore);
                prevPage.setItemMeta(meta);
            }
            currentInventory.setItem(45, prevPage);
        }

        ItemStack pageInfo = new ItemStack(Material.BOOK);
        meta = pageInfo.getItemMeta();
        if (meta != null) {
            // Ceiling division with a floor of one page: 28 players give (28 + 26) / 27 = 2 pages,
            // and an empty list still reads page 1 of 1.
            int totalPages = Math.max(1, (availablePlayers.size() + playersPerPage - 1) / playersPerPage);
            meta.setDisplayName("§7Página " + (authPage + 1) + " de " + totalPages);

            List<String> lore = new ArrayList<>();
            lore.add("§7Mostrando: " + Math.max(0, startIndex + 1) + "-" + endIndex + " de " + availablePlayers.size());
            lore.add("");
            lore.add("§7Jugadores autorizados totales:");
            lore.add("§f" + selectedWaystone.getAuthorizedPlayersCount() + " jugador(es)");

            meta.setLore(lore);
            pageInfo.setItemMeta(meta);
        }
        currentInventory.setItem(49, pageInfo);

        // Recomputed because the earlier value is scoped to the meta block; the next arrow appears
        // only when a later page exists, and its lore adds 2 to turn the zero-based index of the
        // next page into a one-based number.
        int totalPages = Math.max(1, (availablePlayers.size() + playersPerPage - 1) / playersPerPage);
        if (authPage < totalPages - 1) {
            ItemStack nextPage = new ItemStack(Material.ARROW);
            meta = nextPage.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§e§lPágina Siguiente →");
                List<String> lore = new ArrayList<>();
                lore.add("§7Ir a página " + (authPage + 2));
                meta.setLore(lore);
                nextPage.setItemMeta(meta);
            }
            currentInventory.setItem(53, nextPage);
        }

        // The toggle's material is the waystone's current visibility icon, and the slot 47 handler
        // acts only when the clicked material equals that icon.
        ItemStack toggleMode = new ItemStack(selectedWaystone.getVisibilityIcon());
        meta = toggleMode.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lCambiar Modo de Acceso");

            List<String> lore = new ArrayList<>();
            lore.add("§7Actual: " + selectedWaystone.getVisibilityStatusText());
            lore.add("");

            if (selectedWaystone.getVisibility() == Waystone.WaystoneVisibility.PRIVATE) {
                lore.add("§7Click para cambiar a §a§lPÚBLICO");
                lore.add("§7▶ Cualquier jugador podrá usar el waystone");
                lore.add("§7▶ La lista de autorizados será ignorada");
            } else {
                lore.add("§7Click para cambiar a §c§lPRIVADO");
                lore.add("§7▶ Solo jugadores autorizados podrán usar");
                lore.add("§7▶ La lista de autorizados será aplicada");
            }

            meta.setLore(lore);
            toggleMode.setItemMeta(meta);
        }
        currentInventory.setItem(47, toggleMode);

        ItemStack refresh = new ItemStack(Material.COMPASS);
        meta = refresh.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§a§lActualizar Lista");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click para actualizar la lista");
            lore.add("§7de jugadores online");
            meta.setLore(lore);
            refresh.setItemMeta(meta);
        }
        currentInventory.setItem(48, refresh);

        // The barrier in slot 46 returns to the manage screen, while the red pane in slot 52
        // closes the menu.
        ItemStack back = new ItemStack(Material.BARRIER);
        meta = back.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§7§l← Volver al Menú de Gestión");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click para volver al menú anterior");
            meta.setLore(lore);
            back.setItemMeta(meta);
        }
        currentInventory.setItem(46, back);

        ItemStack close = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        meta = close.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lCerrar");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click para cerrar este menú");
            meta.setLore(lore);
            close.setItemMeta(meta);
        }
        currentInventory.setItem(52, close);
    }

    /**
     * Builds a head with the target's skin, a green check or red cross name by authorization
     * state, and lore naming the left-click action that would flip that state.
     */
    private ItemStack createPlayerHead(Player targetPlayer, boolean isAuthorized) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        if (meta != null) {
            meta.setOwningPlayer(targetPlayer);

            if (isAuthorized) {
                meta.setDisplayName("§a§l✓ " + targetPlayer.getName());

                List<String> lore = new ArrayList<>();
                lore.add("§a§lJUGADOR AUTORIZADO");
                lore.add("§7Este jugador puede usar el waystone");
                lore.add("");
                lore.add("§7Estado: §aOnline y conectado");
                // A canonical UUID string is 36 characters, so substring(0, 8) shows only its
                // first group.
                lore.add("§7UUID: §8" + targetPlayer.getUniqueId().toString().substring(0, 8) + "...");
                lore.add("");
                lore.add("§c§l▶ CLICK IZQUIERDO: DESAUTORIZAR");
                lore.add("§7  Remueve el acceso de este jugador");
                lore.add("§e§l▶ CLICK DERECHO: VER INFORMACIÓN");
                lore.add("§7  Muestra detalles del jugador");
                lore.add("");
                lore.add("§8Funcionalidad directa en GUI - Sin comandos");

                meta.setLore(lore);
            } else {
                meta.setDisplayName("§c§l✗ " + targetPlayer.getName());

                List<String> lore = new ArrayList<>();
                lore.add("§c§lJUGADOR NO AUTORIZADO");
                lore.add("§7Este jugador no puede usar el waystone");
                lore.add("");
                lore.add("§7Estado: §aOnline y conectado");
                lore.add("§7UUID: §8" + targetPlayer.getUniqueId().toString().substring(0, 8) + "...");
                lore.add("");
                lore.add("§a§l▶ CLICK IZQUIERDO: AUTORIZAR");
                lore.add("§7  Otorga acceso a este jugador");
                lore.add("§e§l▶ CLICK DERECHO: VER INFORMACIÓN");
                lore.add("§7  Muestra detalles del jugador");
                lore.add("");
                lore.add("§8Funcionalidad directa en GUI - Sin comandos");

                meta.setLore(lore);
            }

            head.setItemMeta(meta);
        }

        return head;
    }

    /**
     * Named with just the dark-gray colour code, so the tooltip shows no text instead of the
     * default item name.
     */
    private ItemStack createSeparator() {
        ItemStack separator = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = separator.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§8");
            separator.setItemMeta(meta);
        }
        return separator;
    }

    /**
     * Writes into the current inventory without clearing it; openPlayerSearchGUI has just created
     * that inventory, so only these two items are present.
     */
    private void addPlayerSearchItems() {
        ItemStack placeholder = new ItemStack(Material.PAPER);
        ItemMeta meta = placeholder.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e§lBúsqueda de Jugadores");

            List<String> lore = new ArrayList<>();
            lore.add("§7Esta función estará disponible");
            lore.add("§7en una futura actualización");
            lore.add("");
            lore.add("§7Permitirá buscar jugadores offline");
            lore.add("§7y gestionar autorizaciones avanzadas");

            meta.setLore(lore);
            placeholder.setItemMeta(meta);
        }
        currentInventory.setItem(22, placeholder);

        ItemStack back = new ItemStack(Material.ARROW);
        meta = back.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§7§l← Volver");
            back.setItemMeta(meta);
        }
        currentInventory.setItem(45, back);
    }

    /**
     * Fills the 45-slot bulk screen: title at 4, stats at 13, authorize-all at 20, a placeholder
     * at 22, clear-all at 24, back at 36 and close at 44. The handlers call it again after a
     * prompt to refresh the counts; it overwrites the same fixed slots instead of clearing.
     */
    private void addBulkManagementItems() {
        if (selectedWaystone == null) return;

        ItemStack title = new ItemStack(Material.COMMAND_BLOCK);
        ItemMeta meta = title.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lGestión Masiva de Autorizaciones");

            List<String> lore = new ArrayList<>();
            lore.add("§7Waystone: §b" + selectedWaystone.getName());
            lore.add("§7Autorizados actuales: §f" + selectedWaystone.getAuthorizedPlayersCount());

            meta.setLore(lore);
            title.setItemMeta(meta);
        }
        currentInventory.setItem(4, title);

        ItemStack addAll = new ItemStack(Material.LIME_CONCRETE);
        meta = addAll.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§a§lAutorizar Todos Online");

            List<String> lore = new ArrayList<>();
            int onlineCount = Bukkit.getOnlinePlayers().size() - 1; // Excluir el dueño
            lore.add("§7Autorizar a todos los jugadores");
            lore.add("§7actualmente conectados");
            lore.add("");
            lore.add("§7Jugadores online: §f" + onlineCount);
            lore.add("");
            lore.add("§eClick para ejecutar comando /waystone addall");
            lore.add("§7Se pedirá confirmación antes de proceder");

            meta.setLore(lore);
            addAll.setItemMeta(meta);
        }
        currentInventory.setItem(20, addAll);

        ItemStack clearAll = new ItemStack(Material.RED_CONCRETE);
        meta = clearAll.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lLimpiar Lista Completa");

            List<String> lore = new ArrayList<>();
            lore.add("§7Desautorizar a TODOS los jugadores");
            lore.add("§7de este waystone");
            lore.add("");
            lore.add("§7Jugadores afectados: §f" + selectedWaystone.getAuthorizedPlayersCount());
            lore.add("");
            lore.add("§eClick para ejecutar comando /waystone clearall");
            lore.add("§7Se pedirá confirmación antes de proceder");

            meta.setLore(lore);
            clearAll.setItemMeta(meta);
        }
        currentInventory.setItem(24, clearAll);

        ItemStack byPerms = new ItemStack(Material.PAPER);
        meta = byPerms.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e§lAutorizar por Permisos");

            List<String> lore = new ArrayList<>();
            lore.add("§7Función futura:");
            lore.add("§7Autorizar jugadores basado en");
            lore.add("§7permisos específicos");
            lore.add("");
            lore.add("§8Próximamente...");

            meta.setLore(lore);
            byPerms.setItemMeta(meta);
        }
        currentInventory.setItem(22, byPerms);

        ItemStack stats = new ItemStack(Material.BOOK);
        meta = stats.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§b§lEstadísticas");

            List<String> lore = new ArrayList<>();
            lore.add("§7Waystone: §f" + selectedWaystone.getName());
            lore.add("§7Modo: " + selectedWaystone.getVisibilityStatusText());
            lore.add("§7Protección: " + (selectedWaystone.isProtection() ? "§aActivada" : "§cDesactivada"));
            lore.add("");
            lore.add("§7Jugadores autorizados: §f" + selectedWaystone.getAuthorizedPlayersCount());
            lore.add("§7Jugadores online: §f" + (Bukkit.getOnlinePlayers().size() - 1));
            // Reads the entry keyed "players" from databaseManager.getWaystoneStatistics() each
            // time the screen is drawn.
            lore.add("§7Total de jugadores registrados: §f" + databaseManager.getWaystoneStatistics().get("players"));

            meta.setLore(lore);
            stats.setItemMeta(meta);
        }
        currentInventory.setItem(13, stats);

        ItemStack back = new ItemStack(Material.ARROW);
        meta = back.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§7§l← Volver");
            List<String> lore = new ArrayList<>();
            lore.add("§7Volver al menú de autorización");
            meta.setLore(lore);
            back.setItemMeta(meta);
        }
        currentInventory.setItem(36, back);

        ItemStack close = new ItemStack(Material.BARRIER);
        meta = close.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lCerrar");
            close.setItemMeta(meta);
        }
        currentInventory.setItem(44, close);
    }

    /**
     * Fills the 27-slot manage screen. Everyone sees the info item (4), teleport (10), back (18),
     * extra info (19) and close (26); players for whom canPlayerModify returns true also get
     * rename (12), authorized-player management (13), visibility (14) and protection (16), while
     * the rest get a read-only book in 14.
     */
    private void addWaystoneManageItems() {
        if (selectedWaystone == null) return;

        boolean isOwner = selectedWaystone.isOwner(player.getUniqueId());
        boolean isManager = player.hasPermission("waystones.manager");
        // The manager permission is passed in so canPlayerModify can grant editing beyond
        // ownership; the buttons drawn from this value are what make the actions reachable,
        // because the handler for slots 12 to 16 tests the clicked material.
        boolean canEdit = selectedWaystone.canPlayerModify(player.getUniqueId(), isManager);

        ItemStack info = new ItemStack(selectedWaystone.getVariant().getMaterial());
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e§l" + selectedWaystone.getName());

            List<String> lore = new ArrayList<>();
            lore.add("§7ID: §f" + selectedWaystone.getId());
            lore.add("§7Ubicación: §f" +
                    selectedWaystone.getLocation().getBlockX() + ", " +
                    selectedWaystone.getLocation().getBlockY() + ", " +
                    selectedWaystone.getLocation().getBlockZ());
            lore.add("§7Dimensión: §f" + selectedWaystone.getLocation().getWorld().getName());
            lore.add("");
            lore.add("§7Estado actual:");
            lore.add("§8▶ " + selectedWaystone.getVisibilityStatusText());
            lore.add("§8▶ " + selectedWaystone.getProtectionStatusText());

            // The owner name comes from the database lookup; a null result is shown as unknown.
            String ownerName = databaseManager.getPlayerName(selectedWaystone.getOwner());
            lore.add("§7Dueño: §f" + (ownerName != null ? ownerName : "Desconocido"));
            lore.add("§7Autorizados: §f" + selectedWaystone.getAuthorizedPlayersCount() + " jugador(es)");

            meta.setLore(lore);
            info.setItemMeta(meta);
        }
        currentInventory.setItem(4, info);

        ItemStack teleport = new ItemStack(Material.ENDER_PEARL);
        meta = teleport.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§a§lTeletransportarse");

            List<String> lore = new ArrayList<>();
            lore.add("§7Click para teletransportarte a este waystone");

            // The cost line appears only when XP consumption is on, the player lacks the bypass
            // permission and the computed cost is positive; it turns red with a note when the
            // player's level is below the cost.
            if (configManager.isXpConsumptionEnabled() && !player.hasPermission("waystones.bypass.xp")) {
                int cost = calculateXPCost(selectedWaystone);
                if (cost > 0) {
                    if (player.getLevel() >= cost) {
                        lore.add("§aCosto: " + cost + " nivel(es)");
                    } else {
                        lore.add("§cCosto: " + cost + " nivel(es) §7(insuficiente)");
                    }
                }
            }

            meta.setLore(lore);
            teleport.setItemMeta(meta);
        }
        currentInventory.setItem(10, teleport);

        if (canEdit) {
            ItemStack rename = new ItemStack(Material.NAME_TAG);
            meta = rename.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§e§lRenombrar Waystone");

                List<String> lore = new ArrayList<>();
                lore.add("§7Click para cambiar el nombre del waystone");
                lore.add("§7Nombre actual: §f" + selectedWaystone.getName());
                lore.add("");
                lore.add("§8▶ Click para abrir el chat de renombrado");

                meta.setLore(lore);
                rename.setItemMeta(meta);
            }
            currentInventory.setItem(12, rename);

            ItemStack manageUsers = new ItemStack(Material.PLAYER_HEAD);
            meta = manageUsers.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§d§lGestionar Jugadores Autorizados");

                List<String> lore = new ArrayList<>();
                lore.add("§7Administra completamente desde la interfaz gráfica");
                lore.add("§7quién puede usar este waystone");
                lore.add("");

                lore.add("§7Estado actual:");
                lore.add("§8▶ Jugadores autorizados: §f" + selectedWaystone.getAuthorizedPlayersCount());
                lore.add("§8▶ Modo de acceso: " + selectedWaystone.getVisibilityStatusText());
                lore.add("§8▶ Jugadores online: §f" + (Bukkit.getOnlinePlayers().size() - 1));
                lore.add("");

                lore.add("§a§l✓ FUNCIONALIDADES DISPONIBLES:");
                lore.add("§7▶ Autorizar/desautorizar jugadores individuales");
                lore.add("§7▶ Ver lista completa de jugadores con acceso");
                lore.add("§7▶ Cambiar entre modo público y privado");
                lore.add("§7▶ Autorización masiva de todos los online");
                lore.add("§7▶ Limpieza masiva de lista de autorizados");
                lore.add("§7▶ Ver información detallada de cada jugador");
                lore.add("");
                lore.add("§e§lTODO FUNCIONA DIRECTAMENTE EN GUI");
                lore.add("§8No necesitas usar comandos - interfaz completa");

                meta.setLore(lore);
                manageUsers.setItemMeta(meta);
            }
            currentInventory.setItem(13, manageUsers);

            ItemStack visibility = new ItemStack(selectedWaystone.getVisibilityIcon());
            meta = visibility.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§6§lCambiar Visibilidad");

                List<String> lore = new ArrayList<>();
                lore.add("§7Estado actual: " + selectedWaystone.getVisibilityStatusText());
                lore.add("");
                lore.add("§7Click para cambiar a:");

                // The lore names getNextVisibility as the target, and the slot 14 click applies
                // the same call, so the label and the action agree.
                Waystone.WaystoneVisibility next = selectedWaystone.getNextVisibility();
                lore.add("§8▶ " + next.getColoredName() + " §7- " + next.getDescription());
                lore.add("");
                lore.add("§eTipos de visibilidad:");
                lore.add("§a• Público §7- Visible para todos los jugadores");
                lore.add("§c• Privado §7- Solo para ti y jugadores autorizados");

                meta.setLore(lore);
                visibility.setItemMeta(meta);
            }
            currentInventory.setItem(14, visibility);

            ItemStack protection = new ItemStack(selectedWaystone.getProtectionIcon());
            meta = protection.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§9§lProtección del Waystone");

                List<String> lore = new ArrayList<>();
                lore.add("§7Estado: " + selectedWaystone.getProtectionStatusText());
                lore.add("");

                if (selectedWaystone.isProtection()) {
                    lore.add("§a§lPROTEGIDO");
                    lore.add("§7✓ Solo tú puedes romper este waystone");
                    lore.add("§7✓ Otros jugadores no pueden destruirlo");
                    lore.add("");
                    lore.add("§7Click para §cdesactivar§7 la protección");
                } else {
                    lore.add("§c§lSIN PROTECCIÓN");
                    lore.add("§7✗ Cualquier jugador puede romper este waystone");
                    lore.add("§7✗ No hay protección contra destrucción");
                    lore.add("");
                    lore.add("§7Click para §aactivar§7 la protección");
                }

                meta.setLore(lore);
                protection.setItemMeta(meta);
            }
            currentInventory.setItem(16, protection);

        } else {
            // Read-only book for players who cannot edit; it occupies slot 14, the slot editors
            // use for the visibility toggle.
            ItemStack viewOnly = new ItemStack(Material.BOOK);
            meta = viewOnly.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§7§lInformación del Waystone");

                List<String> lore = new ArrayList<>();
                lore.add("§7Este waystone pertenece a otro jugador");
                lore.add("");
                lore.add("§7Estado: " + selectedWaystone.getVisibilityStatusText());
                lore.add("§7Protección: " + (selectedWaystone.isProtection() ? "§aActivada" : "§cDesactivada"));
                lore.add("");
                lore.add("§8Solo puedes usar este waystone");

                meta.setLore(lore);
                viewOnly.setItemMeta(meta);
            }
            currentInventory.setItem(14, viewOnly);
        }

        ItemStack additionalInfo = new ItemStack(Material.COMPASS);
        meta = additionalInfo.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§b§lInformación Adicional");

            List<String> lore = new ArrayList<>();

            // A result of Double.MAX_VALUE is shown as another dimension; any other distance
            // prints with one decimal, e.g. 12.345 as 12.3.
            double distance = selectedWaystone.getDistanceFrom(player.getLocation());
            if (distance != Double.MAX_VALUE) {
                lore.add("§7Distancia: §f" + String.format("%.1f", distance) + " bloques");
            } else {
                lore.add("§7Distancia: §fOtra dimensión");
            }

            // formatAge treats getAge as milliseconds.
            lore.add("§7Creado: §f" + formatAge(selectedWaystone.getAge()));
            lore.add("§7Variante: §f" + selectedWaystone.getVariant().getDisplayName());
            lore.add("§7Autorizados: §f" + selectedWaystone.getAuthorizedPlayersCount() + " jugador(es)");

            meta.setLore(lore);
            additionalInfo.setItemMeta(meta);
        }
        currentInventory.setItem(19, additionalInfo);

        ItemStack back = new ItemStack(Material.ARROW);
        meta = back.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§7§l← Volver al Menú Principal");

            List<String> lore = new ArrayList<>();
            lore.add("§7Click para volver a la lista de waystones");

            meta.setLore(lore);
            back.setItemMeta(meta);
        }
        currentInventory.setItem(18, back);

        ItemStack close = new ItemStack(Material.BARRIER);
        meta = close.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lCerrar Menú");

            List<String> lore = new ArrayList<>();
            lore.add("§7Click para cerrar este menú");

            meta.setLore(lore);
            close.setItemMeta(meta);
        }
        currentInventory.setItem(26, close);
    }

    /**
     * Fills the 27-slot settings screen with a close barrier at 26 and an information book at 13.
     */
    private void addSettingsItems() {
        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta meta = close.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§cClose");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click to close this menu");
            meta.setLore(lore);
            close.setItemMeta(meta);
        }
        currentInventory.setItem(26, close);

        // Settings info
        ItemStack info = new ItemStack(Material.BOOK);
        meta = info.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§eWaystone Settings");
            List<String> lore = new ArrayList<>();
            lore.add("§7This menu will be expanded in future updates");
            lore.add("§7to include waystone visibility settings,");
            lore.add("§7protection options, and sharing controls.");
            meta.setLore(lore);
            info.setItemMeta(meta);
        }
        currentInventory.setItem(13, info);
    }

    /**
     * Creates a new inventory for currentPage of displayedWaystones; the top size - 9 slots hold
     * waystones and the last row holds navigation and utility buttons.
     */
    private void createMainInventory() {
        String title = configManager.getGuiTitle();
        // The configured size is clamped to 27..54; with 54 there are 45 waystone slots and the
        // bottom row is slots 45 to 53.
        int size = Math.min(54, Math.max(27, configManager.getGuiSize()));

        currentInventory = Bukkit.createInventory(null, size, title);

        int slotsForWaystones = size - 9;
        // With 54 slots, page 2 starts at list index 90 and reaches at most index 134; endIndex is
        // capped at the list size, so the last page may be partly empty.
        int startIndex = currentPage * slotsForWaystones;
        int endIndex = Math.min(startIndex + slotsForWaystones, displayedWaystones.size());

        for (int i = startIndex; i < endIndex; i++) {
            Waystone waystone = displayedWaystones.get(i);
            ItemStack item = createWaystoneItem(waystone);

            // The slot is the position within the page, so page 2's index 90 lands in slot 0;
            // handleClick reverses this with currentPage * slotsForWaystones + slot.
            int slot = i - startIndex;
            currentInventory.setItem(slot, item);
        }

        addNavigationItems();
        addUtilityItems();
    }

    /**
     * Builds the list icon for one waystone; the lore depends on config, permission and distance,
     * and ends with click help that matches how handleClick treats owners, managers and everyone
     * else.
     */
    private ItemStack createWaystoneItem(Waystone waystone) {
        // A null render item falls back to the variant's material.
        Material material = waystone.getRenderItem();
        if (material == null) {
            material = waystone.getVariant().getMaterial();
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName("§e" + waystone.getName());

            List<String> lore = new ArrayList<>();

            // Coordinates and world are shown unless hiding is configured, and managers see them
            // regardless.
            if (!configManager.isHideCoordinates() || player.hasPermission("waystones.manager")) {
                lore.add(String.format("§7Location: §f%d, %d, %d",
                        waystone.getLocation().getBlockX(),
                        waystone.getLocation().getBlockY(),
                        waystone.getLocation().getBlockZ()));

                lore.add("§7Dimension: §f" + waystone.getLocation().getWorld().getName());
            }

            // Only PUBLIC and PRIVATE add a line; any other visibility adds nothing here.
            switch (waystone.getVisibility()) {
                case PUBLIC:
                    lore.add("§aPublic Waystone");
                    break;
                case PRIVATE:
                    lore.add("§cPrivate Waystone");
                    break;
            }

            // An owner with no stored name is reported as unclaimed.
            String ownerName = databaseManager.getPlayerName(waystone.getOwner());
            if (ownerName != null) {
                lore.add("§7Owner: §f" + ownerName);
            } else {
                lore.add("§7Unclaimed");
            }

            if (configManager.isXpConsumptionEnabled() && !player.hasPermission("waystones.bypass.xp")) {
                int cost = calculateXPCost(waystone);
                if (cost > 0) {
                    if (player.getLevel() >= cost) {
                        lore.add("§aRequires " + cost + " level(s)");
                    } else {
                        lore.add("§cRequires " + cost + " level(s)");
                    }
                }
            }

            // The distance line is simply omitted when getDistanceFrom returns Double.MAX_VALUE.
            double distance = waystone.getDistanceFrom(player.getLocation());
            if (distance != Double.MAX_VALUE) {
                lore.add(String.format("§7Distance: §f%.1f blocks", distance));
            }

            lore.add("");

            boolean isOwner = waystone.isOwner(player.getUniqueId());
            boolean isManager = player.hasPermission("waystones.manager");

            // Players who are neither owner nor manager get teleport help only, since handleClick
            // opens the manage screen only for owners and managers on right-click.
            if (!isOwner && !isManager) {
                lore.add("§7Click to teleport!");
            } else {
                lore.add("§7▶ Click izquierdo: §aTeletransportarse");
                lore.add("§7▶ Click derecho: §eGestionar waystone");
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Places the bottom-row page controls: previous at size - 9 and next at size - 1, each only
     * when that page exists, and the page book at size - 5. handleClick matches these exact
     * positions together with the ARROW material.
     */
    private void addNavigationItems() {
        int size = currentInventory.getSize();

        if (currentPage > 0) {
            ItemStack prevPage = new ItemStack(Material.ARROW);
            ItemMeta meta = prevPage.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§ePrevious Page");
                List<String> lore = new ArrayList<>();
                lore.add("§7Go to page " + currentPage);
                meta.setLore(lore);
                prevPage.setItemMeta(meta);
            }
            currentInventory.setItem(size - 9, prevPage);
        }

        int slotsForWaystones = size - 9;
        // Ceiling division with a floor of one: 46 waystones over 45 slots give 2 pages, none
        // gives 1. The next arrow appears only while currentPage < maxPages - 1, which keeps
        // handleClick's increment within range.
        int maxPages = Math.max(1, (displayedWaystones.size() + slotsForWaystones - 1) / slotsForWaystones);

        if (currentPage < maxPages - 1) {
            ItemStack nextPage = new ItemStack(Material.ARROW);
            ItemMeta meta = nextPage.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§eNext Page");
                List<String> lore = new ArrayList<>();
                lore.add("§7Go to page " + (currentPage + 2));
                meta.setLore(lore);
                nextPage.setItemMeta(meta);
            }
            currentInventory.setItem(size - 1, nextPage);
        }

        ItemStack pageInfo = new ItemStack(Material.BOOK);
        ItemMeta meta = pageInfo.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§7Page " + (currentPage + 1) + " of " + maxPages);
            List<String> lore = new ArrayList<>();
            lore.add("§7Total Waystones: §f" + displayedWaystones.size());
            meta.setLore(lore);
            pageInfo.setItemMeta(meta);
        }
        currentInventory.setItem(size - 5, pageInfo);
    }

    /**
     * Adds close at size - 6, refresh at size - 4 and settings at size - 3; for 54 slots these are
     * 48, 50 and 51, between the page controls at 45, 49 and 53.
     */
    private void addUtilityItems() {
        int size = currentInventory.getSize();

        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta meta = close.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§cClose");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click to close this menu");
            meta.setLore(lore);
            close.setItemMeta(meta);
        }
        currentInventory.setItem(size - 6, close);

        ItemStack refresh = new ItemStack(Material.COMPASS);
        meta = refresh.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§aRefresh");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click to refresh the waystone list");
            meta.setLore(lore);
            refresh.setItemMeta(meta);
        }
        currentInventory.setItem(size - 4, refresh);

        ItemStack settings = new ItemStack(Material.REDSTONE);
        meta = settings.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6Settings");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click to open waystone settings");
            meta.setLore(lore);
            settings.setItemMeta(meta);
        }
        currentInventory.setItem(size - 3, settings);
    }

    /**
     * Runs on every registered instance; it looks up the clicker's own GUI and does nothing unless
     * the top inventory of the clicked view is that GUI's currentInventory.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player clicker = (Player) event.getWhoClicked();
        WaystoneGUI gui = openGUIs.get(clicker);

        // The menu is recognised by equality with currentInventory, not by title.
        if (gui == null || !event.getInventory().equals(gui.currentInventory)) {
            return;
        }

        // Cancelling before the bottom-inventory check means clicks anywhere in the view,
        // including the player's own inventory, cannot move items into or out of the menu.
        event.setCancelled(true);

        // Un clic en el inventario propio del jugador (abajo) no es un clic en el menú
        if (!gui.currentInventory.equals(event.getClickedInventory())) {
            return;
        }

        // Empty slots are ignored, so a slot with no button never reaches handleClick.
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // getSlot is the index within the clicked inventory, which after the check above is the
        // menu itself, so it matches the slot numbers used when the screens were built.
        int slot = event.getSlot();
        boolean isRightClick = event.isRightClick();

        // The instance from openGUIs handles the click, so its own throttle and screen state
        // apply.
        gui.handleClick(slot, clickedItem, isRightClick);
    }

    /**
     * Cleans up only when the closed inventory is this GUI's current one; a close caused by
     * switching screens does not match, because each open path assigns the new inventory to
     * currentInventory before opening it.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getPlayer();
        WaystoneGUI gui = openGUIs.get(player);

        if (gui != null && event.getInventory().equals(gui.currentInventory)) {
            openGUIs.remove(player);

            // Unregisters the instance found in the map, which is the listener that instance added
            // in its constructor.
            if (gui.isRegistered) {
                HandlerList.unregisterAll(gui);
                gui.isRegistered = false;
            }
        }
    }

    /**
     * Throttles clicks, then dispatches by currentGUIType; anything not claimed by a sub-screen is
     * treated as the main list, where bottom-row buttons are matched by slot and material and
     * upper slots map to waystones.
     */
    private void handleClick(int slot, ItemStack item, boolean isRightClick) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < CLICK_THROTTLE_MS) {
            return;
        }
        lastClickTime = currentTime;

        // Sub-screens are checked first so their slot numbers are never read as positions in the
        // waystone list.
        if (currentGUIType == GUIType.SETTINGS) {
            handleSettingsClick(slot, item);
            return;
        }

        if (currentGUIType == GUIType.WAYSTONE_MANAGE) {
            handleWaystoneManageClick(slot, item);
            return;
        }

        if (currentGUIType == GUIType.WAYSTONE_SHARING) {
            handleWaystoneSharingClick(slot, item, isRightClick);
            return;
        }

        if (currentGUIType == GUIType.PLAYER_SEARCH) {
            handlePlayerSearchClick(slot, item);
            return;
        }

        if (currentGUIType == GUIType.BULK_MANAGEMENT) {
            handleBulkManagementClick(slot, item);
            return;
        }

        int size = currentInventory.getSize();

        // Previous page sits at slot size - 9 as an arrow; the page guard keeps currentPage from
        // dropping below zero.
        if (slot == size - 9 && item.getType() == Material.ARROW) {
            if (currentPage > 0) {
                currentPage--;
                createMainInventory();
                player.openInventory(currentInventory);
            }
            return;
        }

        // The arrow at size - 1 exists only when addNavigationItems saw a later page, so the
        // increment stays in range.
        if (slot == size - 1 && item.getType() == Material.ARROW) {
            currentPage++;
            createMainInventory();
            player.openInventory(currentInventory);
            return;
        }

        if (slot == size - 6 && item.getType() == Material.BARRIER) {
            player.closeInventory();
            return;
        }

        // Refresh reloads the accessible list but keeps currentPage; if the list shrank so that
        // this page starts past its end, the page shows no waystones but still offers the previous
        // arrow.
        if (slot == size - 4 && item.getType() == Material.COMPASS) {
            displayedWaystones = waystoneManager.getAccessibleWaystones(player);
            createMainInventory();
            player.openInventory(currentInventory);
            return;
        }

        if (slot == size - 3 && item.getType() == Material.REDSTONE) {
            openSettingsGUI();
            return;
        }

        // Example with 54 slots on page 1: slot 3 maps to index 1 * 45 + 3 = 48. The slot test on
        // the next line keeps bottom-row clicks that matched no button from being read as
        // waystones.
        int slotsForWaystones = size - 9;
        int waystoneIndex = (currentPage * slotsForWaystones) + slot;

        // Only the upper slots hold waystones; the bottom row is navigation
        if (slot < slotsForWaystones && waystoneIndex >= 0 && waystoneIndex < displayedWaystones.size()) {
            Waystone waystone = displayedWaystones.get(waystoneIndex);

            boolean isOwner = waystone.isOwner(player.getUniqueId());
            boolean isManager = player.hasPermission("waystones.manager");

            // Right-click by the owner or a manager opens management; every other click on a
            // waystone closes the menu first and then teleports, so the close event removes this
            // GUI from openGUIs before the teleport runs.
            if (isRightClick && (isOwner || isManager)) {
                openWaystoneManageGUI(waystone);
            } else {
                player.closeInventory();
                waystoneManager.teleportToWaystone(player, waystone);
            }
        }
    }

    /**
     * Acts on the fixed manage-screen slots; slots without a case, such as 4 and 19, do nothing.
     */
    private void handleWaystoneManageClick(int slot, ItemStack item) {
        if (selectedWaystone == null) return;

        switch (slot) {
            // Teleport has no material check because slot 10 holds the ender pearl for every
            // viewer of this screen.
            case 10: // Teletransportarse
                player.closeInventory();
                waystoneManager.teleportToWaystone(player, selectedWaystone);
                break;

            // The rename listener is looked up after the menu closes; if the plugin has none, the
            // player is pointed to the command instead.
            case 12: // Renombrar
                if (item.getType() == Material.NAME_TAG) {
                    player.closeInventory();
                    if (plugin.getRenameInputListener() != null) {
                        plugin.getRenameInputListener().startRenameProcess(player, selectedWaystone.getId());
                    } else {
                        MessageUtils.sendMessage(player, "&cSistema de renombrado no disponible. Usa: &b/waystone rename <nuevo_nombre>");
                    }
                }
                break;

            case 13: // Gestionar jugadores autorizados
                if (item.getType() == Material.PLAYER_HEAD) {
                    openWaystoneSharingGUI(selectedWaystone);
                }
                break;

            // Acts only when the clicked material equals the current visibility icon, which
            // separates the toggle from the read-only book drawn in slot 14 for players who cannot
            // edit, as long as the two materials differ.
            case 14: // Cambiar visibilidad
                Material visibilityMaterial = selectedWaystone.getVisibilityIcon();
                if (item.getType() == visibilityMaterial) {
                    Waystone.WaystoneVisibility oldVisibility = selectedWaystone.getVisibility();
                    Waystone.WaystoneVisibility newVisibility = selectedWaystone.getNextVisibility();

                    selectedWaystone.setVisibility(newVisibility);
                    // Saves after every accepted click, including when getNextVisibility returns
                    // the current value and nothing changed.
                    databaseManager.saveWaystones();

                    if (oldVisibility != newVisibility) {
                        MessageUtils.sendMessage(player, "&7Visibilidad cambiada a: " + newVisibility.getColoredName());
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 1.5f);

                        // The rebuild runs on the next tick, after this click event has finished,
                        // and only if the menu is still on top; createWaystoneManageInventory
                        // makes a fresh inventory and opens it so the buttons show the new state.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (player.getOpenInventory().getTopInventory().equals(currentInventory)) {
                                createWaystoneManageInventory();
                                player.updateInventory();
                            }
                        });
                    }

                }
                break;

            // Protection simply flips, so old and new always differ and the message, sound and
            // rebuild run on every accepted click, with a different sound for enabling and
            // disabling.
            case 16: // Toggle Protección
                Material protectionMaterial = selectedWaystone.getProtectionIcon();
                if (item.getType() == protectionMaterial) {
                    boolean oldProtection = selectedWaystone.isProtection();
                    boolean newProtection = !oldProtection;

                    selectedWaystone.setProtection(newProtection);
                    databaseManager.saveWaystones();

                    if (oldProtection != newProtection) {
                        if (newProtection) {
                            MessageUtils.sendMessage(player, "&a¡Protección activada!");
                            MessageUtils.sendMessage(player, "&7Solo tú puedes romper este waystone ahora.");
                            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.2f);
                        } else {
                            MessageUtils.sendMessage(player, "&c¡Protección desactivada!");
                            MessageUtils.sendMessage(player, "&7Cualquier jugador puede romper este waystone.");
                            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.0f);
                        }

                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (player.getOpenInventory().getTopInventory().equals(currentInventory)) {
                                createWaystoneManageInventory();
                                player.updateInventory();
                            }
                        });
                    }
                }
                break;

            // Going back reloads the accessible waystones and resets the list to page 0.
            case 18: // Volver al menú principal
                openMainGUI();
                break;

            case 26: // Cerrar
                player.closeInventory();
                break;
        }
    }

    /**
     * Handles the sharing screen; paging, refresh and the toggle redraw in place through
     * addWaystoneSharingItems, while back, search and bulk open other screens.
     */
    private void handleWaystoneSharingClick(int slot, ItemStack item, boolean isRightClick) {
        if (selectedWaystone == null) return;

        switch (slot) {
            case 1: // Búsqueda Avanzada (futuro)
                if (item.getType() == Material.SPYGLASS) {
                    openPlayerSearchGUI(selectedWaystone);
                }
                break;

            case 7: // Gestión masiva
                if (item.getType() == Material.COMMAND_BLOCK) {
                    openBulkManagementGUI(selectedWaystone);
                }
                break;

            // Each redraw first rebuilds availablePlayers from who is online now, so the new page
            // shows the current list rather than the one on screen before the click.
            case 45: // Página anterior
                if (item.getType() == Material.ARROW && authPage > 0) {
                    authPage--;
                    updateAvailablePlayers();
                    addWaystoneSharingItems();
                }
                break;

            case 46: // Volver
                openWaystoneManageGUI(selectedWaystone);
                break;

            // toggleVisibility saves and reports; the redraw then updates both the status item in
            // slot 4 and this button.
            case 47: // Toggle visibilidad
                Material visibilityMaterial = selectedWaystone.getVisibilityIcon();
                if (item.getType() == visibilityMaterial) {
                    toggleVisibility();
                    updateAvailablePlayers();
                    addWaystoneSharingItems();
                }
                break;

            case 48: // Actualizar
                if (item.getType() == Material.COMPASS) {
                    updateAvailablePlayers();
                    addWaystoneSharingItems();
                    MessageUtils.sendMessage(player, "&aLista actualizada!");
                }
                break;

            case 52: // Cerrar
                player.closeInventory();
                break;

            case 53: // Página siguiente
                if (item.getType() == Material.ARROW) {
                    // Must equal the 27 head slots used by addWaystoneSharingItems; the same
                    // ceiling division decides whether a further page exists.
                    int playersPerPage = 27;
                    int totalPages = Math.max(1, (availablePlayers.size() + playersPerPage - 1) / playersPerPage);
                    if (authPage < totalPages - 1) {
                        authPage++;
                        updateAvailablePlayers();
                        addWaystoneSharingItems();
                    }
                }
                break;

            // Slots with no case, such as 4, the separators 9 to 17 and the page book at 49, end
            // here and do nothing unless they fall in the head range.
            default:
                // Manejar clicks en cabezas de jugadores (slots 18-44)
                if (slot >= 18 && slot <= 44) {
                    handlePlayerAuthorizationToggle(slot, item, isRightClick);
                }
                break;
        }
    }

    /**
     * Only the back arrow at 45 acts; it reopens the sharing screen, which resets page and filter.
     */
    private void handlePlayerSearchClick(int slot, ItemStack item) {
        switch (slot) {
            case 45: // Volver
                openWaystoneSharingGUI(selectedWaystone);
                break;
            default:
                break;
        }
    }

    /**
     * The material checks on 20 and 24 tie the actions to the concrete blocks drawn there; back
     * returns to sharing with page and filter reset.
     */
    private void handleBulkManagementClick(int slot, ItemStack item) {
        if (selectedWaystone == null) return;

        switch (slot) {
            case 20: // Autorizar todos
                if (item.getType() == Material.LIME_CONCRETE) {
                    handleGUIBulkAuthorizeAll();
                }
                break;

            case 24: // Limpiar lista
                if (item.getType() == Material.RED_CONCRETE) {
                    handleGUIBulkClearAll();
                }
                break;

            case 36: // Volver
                openWaystoneSharingGUI(selectedWaystone);
                break;

            case 44: // Cerrar
                player.closeInventory();
                break;
        }
    }

    /**
     * Authorizes every online non-owner in two clicks: the first stores a timestamp and the
     * waystone id as player metadata and asks for confirmation, and a second click on the same
     * waystone within 10 seconds applies it. Example: a first click at t = 0 and a second at t = 4
     * s confirms, while a second at t = 12 s prompts again and restarts the window.
     */
    private void handleGUIBulkAuthorizeAll() {
        if (selectedWaystone == null) return;

        // Edit rights are checked again at click time with the same canPlayerModify test used to
        // build the manage screen.
        if (!selectedWaystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede autorizar jugadores.");
            return;
        }

        List<Player> onlinePlayers = new ArrayList<>();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!selectedWaystone.isOwner(onlinePlayer.getUniqueId())) {
                onlinePlayers.add(onlinePlayer);
            }
        }

        // With nobody to authorize the screen is redrawn so its counts reflect who is online now.
        if (onlinePlayers.isEmpty()) {
            MessageUtils.sendMessage(player, "&7No hay otros jugadores online para autorizar.");
            addBulkManagementItems();
            return;
        }

        // These keys differ from the clear-all keys, so a pending clear confirmation cannot
        // confirm an authorize-all; storing the waystone id makes a confirmation started on
        // another waystone count as a fresh prompt.
        String confirmKey = "gui_addall_confirm";
        String waystoneKey = "gui_addall_waystone";

        boolean hasConfirmation = player.hasMetadata(confirmKey);
        boolean validWaystone = false;
        boolean withinTimeLimit = false;

        if (hasConfirmation) {
            // This method sets and removes both keys together, so the waystone key is present
            // whenever the confirm key is; get(0) takes the first stored value.
            long lastConfirm = player.getMetadata(confirmKey).get(0).asLong();
            String lastWaystoneId = player.getMetadata(waystoneKey).get(0).asString();

            validWaystone = lastWaystoneId.equals(selectedWaystone.getId());
            // The window is 10000 ms measured from the first click.
            withinTimeLimit = System.currentTimeMillis() - lastConfirm < 10000; // 10 segundos para GUI
        }

        if (hasConfirmation && validWaystone && withinTimeLimit) {
            int added = 0;
            for (Player onlinePlayer : onlinePlayers) {
                // Only calls returning true are counted and notified, so players the call does not
                // add get no message.
                if (selectedWaystone.addAuthorizedPlayer(onlinePlayer.getUniqueId())) {
                    added++;
                    MessageUtils.sendMessage(onlinePlayer, "&a¡Has sido autorizado a usar el waystone &b'" + selectedWaystone.getName() + "'&a!");
                    MessageUtils.sendMessage(onlinePlayer, "&7Autorizado por: &f" + player.getName());
                    if (configManager.isSoundEnabled()) {
                        onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
                    }
                }
            }

            // One save after the loop covers every addition.
            databaseManager.saveWaystones();

            MessageUtils.sendMessage(player, "&a¡Autorización masiva completada desde GUI!");
            MessageUtils.sendMessage(player, "&7Se autorizaron &f" + added + "&7 de &f" + onlinePlayers.size() + "&7 jugadores online.");
            MessageUtils.sendMessage(player, "&7Total de jugadores autorizados: &f" + selectedWaystone.getAuthorizedPlayersCount());

            // Removing the metadata after success makes a third click start a new prompt instead
            // of repeating the action.
            player.removeMetadata(confirmKey, plugin);
            player.removeMetadata(waystoneKey, plugin);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);

            // After 20 ticks, one second at the normal tick rate, the sharing screen reopens, but
            // only if the bulk screen is still on top.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.getOpenInventory().getTopInventory().equals(currentInventory)) {
                    openWaystoneSharingGUI(selectedWaystone);
                }
            }, 20L);

        } else {
            MessageUtils.sendMessage(player, "&e¿Autorizar a TODOS los jugadores online desde GUI?");
            MessageUtils.sendMessage(player, "&f" + onlinePlayers.size() + " jugadores&e serán autorizados.");
            MessageUtils.sendMessage(player, "&7Click nuevamente el botón en los próximos 10 segundos para confirmar.");

            if (hasConfirmation) {
                player.removeMetadata(confirmKey, plugin);
                player.removeMetadata(waystoneKey, plugin);
            }

            // Recording the time here starts or restarts the 10-second window, replacing any
            // expired or other-waystone confirmation.
            player.setMetadata(confirmKey, new FixedMetadataValue(plugin, System.currentTimeMillis()));
            player.setMetadata(waystoneKey, new FixedMetadataValue(plugin, selectedWaystone.getId()));

            addBulkManagementItems();
        }
    }

    /**
     * Same two-click confirmation as authorize-all, under its own keys, for removing every
     * authorized player.
     */
    private void handleGUIBulkClearAll() {
        if (selectedWaystone == null) return;

        if (!selectedWaystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede limpiar la lista de autorizados.");
            return;
        }

        // Captured before clearing so the summary can report how many were removed.
        int currentCount = selectedWaystone.getAuthorizedPlayersCount();

        if (currentCount == 0) {
            MessageUtils.sendMessage(player, "&7No hay jugadores autorizados para remover.");
            addBulkManagementItems();
            return;
        }

        String confirmKey = "gui_clearall_confirm";
        String waystoneKey = "gui_clearall_waystone";

        boolean hasConfirmation = player.hasMetadata(confirmKey);
        boolean validWaystone = false;
        boolean withinTimeLimit = false;

        if (hasConfirmation) {
            long lastConfirm = player.getMetadata(confirmKey).get(0).asLong();
            String lastWaystoneId = player.getMetadata(waystoneKey).get(0).asString();

            validWaystone = lastWaystoneId.equals(selectedWaystone.getId());
            withinTimeLimit = System.currentTimeMillis() - lastConfirm < 10000; // 10 segundos
        }

        if (hasConfirmation && validWaystone && withinTimeLimit) {
            // Notifications go out before clearAuthorizedPlayers so the loop still sees the
            // players being removed; players not online resolve to null and are skipped.
            Set<UUID> authorizedPlayers = selectedWaystone.getAuthorizedPlayers();

            for (UUID authPlayerId : authorizedPlayers) {
                Player authorizedPlayer = plugin.getServer().getPlayer(authPlayerId);
                if (authorizedPlayer != null) {
                    MessageUtils.sendMessage(authorizedPlayer, "&cHas sido desautorizado del waystone &b'" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(authorizedPlayer, "&7Desautorizado por: &f" + player.getName());
                }
            }

            selectedWaystone.clearAuthorizedPlayers();
            databaseManager.saveWaystones();

            MessageUtils.sendMessage(player, "&c¡Lista de autorizados limpiada desde GUI!");
            MessageUtils.sendMessage(player, "&7Se removieron &f" + currentCount + "&7 jugadores autorizados.");
            MessageUtils.sendMessage(player, "&7Solo el dueño mantiene acceso al waystone.");

            player.removeMetadata(confirmKey, plugin);
            player.removeMetadata(waystoneKey, plugin);

            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.8f);

            // Same delayed return to the sharing screen as after authorize-all.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.getOpenInventory().getTopInventory().equals(currentInventory)) {
                    openWaystoneSharingGUI(selectedWaystone);
                }
            }, 20L);

        } else {
            MessageUtils.sendMessage(player, "&c¿Limpiar TODA la lista de autorizados desde GUI?");
            MessageUtils.sendMessage(player, "&f" + currentCount + " jugadores&c serán desautorizados.");
            MessageUtils.sendMessage(player, "&7Click nuevamente el botón en los próximos 10 segundos para confirmar.");

            if (hasConfirmation) {
                player.removeMetadata(confirmKey, plugin);
                player.removeMetadata(waystoneKey, plugin);
            }

            player.setMetadata(confirmKey, new FixedMetadataValue(plugin, System.currentTimeMillis()));
            player.setMetadata(waystoneKey, new FixedMetadataValue(plugin, selectedWaystone.getId()));

            addBulkManagementItems();
        }
    }

    /**
     * Maps a head slot back to availablePlayers: with authPage 1, slot 20 is index 27 + 2 = 29.
     * Right-click only prints the target's details; left-click flips authorization, saves,
     * notifies both players, redraws the page and shows coloured particles above the target when
     * they are near.
     */
    private void handlePlayerAuthorizationToggle(int slot, ItemStack item, boolean isRightClick) {
        if (selectedWaystone == null) return;

        int playersPerPage = 27;
        int playerIndex = (authPage * playersPerPage) + (slot - 18);

        // The bounds check ignores slots that do not correspond to a listed player.
        if (playerIndex >= 0 && playerIndex < availablePlayers.size()) {
            Player targetPlayer = availablePlayers.get(playerIndex);
            boolean isCurrentlyAuthorized = selectedWaystone.isPlayerAuthorized(targetPlayer.getUniqueId());

            // The details branch returns before any change, so right-clicks never alter
            // authorization.
            if (isRightClick) {
                MessageUtils.sendMessage(player, "&8&m                                              ");
                MessageUtils.sendMessage(player, "&7Información detallada del jugador:");
                MessageUtils.sendMessage(player, "&f" + targetPlayer.getName());
                MessageUtils.sendMessage(player, "");
                MessageUtils.sendMessage(player, "&7UUID: &8" + targetPlayer.getUniqueId());
                MessageUtils.sendMessage(player, "&7Estado: &a" + (targetPlayer.isOnline() ? "Online" : "Offline"));
                MessageUtils.sendMessage(player, "&7Ubicación: &f" + targetPlayer.getWorld().getName());
                MessageUtils.sendMessage(player, "&7Ping: &f" + targetPlayer.getPing() + "ms");
                MessageUtils.sendMessage(player, "&7Modo de juego: &f" + targetPlayer.getGameMode().name());
                MessageUtils.sendMessage(player, "");
                MessageUtils.sendMessage(player, "&7Estado de autorización:");
                if (isCurrentlyAuthorized) {
                    MessageUtils.sendMessage(player, "&a✓ AUTORIZADO para usar '" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(player, "&7Puede teletransportarse a este waystone");
                } else {
                    MessageUtils.sendMessage(player, "&c✗ NO AUTORIZADO para usar '" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(player, "&7No puede teletransportarse a este waystone");
                }
                MessageUtils.sendMessage(player, "");
                MessageUtils.sendMessage(player, "&8Click izquierdo en su cabeza para cambiar autorización");
                MessageUtils.sendMessage(player, "&8&m                                              ");
                return;
            }

            if (isCurrentlyAuthorized) {
                // Save and messages run only when removeAuthorizedPlayer returns true; the redraw
                // below runs either way.
                if (selectedWaystone.removeAuthorizedPlayer(targetPlayer.getUniqueId())) {
                    databaseManager.saveWaystones();

                    MessageUtils.sendMessage(player, "&c" + targetPlayer.getName() + " ha sido desautorizado desde GUI.");
                    MessageUtils.sendMessage(player, "&7✗ Ya no puede usar el waystone '" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(player, "&7Total de autorizados: &f" + selectedWaystone.getAuthorizedPlayersCount());

                    MessageUtils.sendMessage(targetPlayer, "&c¡Has sido desautorizado de un waystone!");
                    MessageUtils.sendMessage(targetPlayer, "&7Waystone: &b'" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(targetPlayer, "&7Desautorizado por: &f" + player.getName());
                    MessageUtils.sendMessage(targetPlayer, "&7Ya no puedes teletransportarte a este waystone.");

                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f);
                }
            } else {
                if (selectedWaystone.addAuthorizedPlayer(targetPlayer.getUniqueId())) {
                    databaseManager.saveWaystones();

                    MessageUtils.sendMessage(player, "&a" + targetPlayer.getName() + " ha sido autorizado desde GUI.");
                    MessageUtils.sendMessage(player, "&7✓ Ahora puede usar el waystone '" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(player, "&7Total de autorizados: &f" + selectedWaystone.getAuthorizedPlayersCount());

                    MessageUtils.sendMessage(targetPlayer, "&a¡Has sido autorizado a usar un nuevo waystone!");
                    MessageUtils.sendMessage(targetPlayer, "&7Waystone: &b'" + selectedWaystone.getName() + "'");
                    MessageUtils.sendMessage(targetPlayer, "&7Autorizado por: &f" + player.getName());
                    MessageUtils.sendMessage(targetPlayer, "&7Ahora puedes teletransportarte usando &b/waystone gui");

                    if (configManager.isSoundEnabled()) {
                        targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.8f, 1.0f);
                    }
                }
            }

            // Rebuilding the list and redrawing makes the clicked head show its new state.
            updateAvailablePlayers();
            addWaystoneSharingItems();

            // Distance is only defined within the same world
            if (targetPlayer.getWorld().equals(player.getWorld())
                    && targetPlayer.getLocation().distance(player.getLocation()) <= 50) {
                // isCurrentlyAuthorized holds the state before the toggle, so red marks a removal
                // and lime a new authorization; the same-world test above is required because
                // Location.distance rejects locations in different worlds, and particles appear
                // only within 50 blocks.
                if (isCurrentlyAuthorized) {
                    targetPlayer.getWorld().spawnParticle(Particle.DUST,
                            targetPlayer.getLocation().add(0, 2, 0),
                            10, 0.5, 0.5, 0.5, 0.001,
                            new Particle.DustOptions(Color.RED, 1.0f));
                } else {
                    targetPlayer.getWorld().spawnParticle(Particle.DUST,
                            targetPlayer.getLocation().add(0, 2, 0),
                            10, 0.5, 0.5, 0.5, 0.001,
                            new Particle.DustOptions(Color.LIME, 1.0f));
                }
            }
        }
    }

    /**
     * Applies getNextVisibility to the selected waystone and saves; chat and sound feedback are
     * given only when the value actually changed.
     */
    private void toggleVisibility() {
        if (selectedWaystone == null) return;

        Waystone.WaystoneVisibility oldVisibility = selectedWaystone.getVisibility();
        Waystone.WaystoneVisibility newVisibility = selectedWaystone.getNextVisibility();

        selectedWaystone.setVisibility(newVisibility);
        databaseManager.saveWaystones();

        if (oldVisibility != newVisibility) {
            MessageUtils.sendMessage(player, "&7Visibilidad cambiada a: " + newVisibility.getColoredName());
            MessageUtils.sendMessage(player, "&8" + newVisibility.getDescription());
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 1.5f);
        }
    }

    /**
     * Picks the largest whole unit by integer division: 90000 ms is 90 s and reads "Hace 1
     * minuto(s)"; 7200000 ms is 7200 s and reads "Hace 2 hora(s)".
     */
    private String formatAge(long ageMillis) {
        long seconds = ageMillis / 1000;

        if (seconds < 60) {
            return "Hace " + seconds + " segundo(s)";
        } else if (seconds < 3600) {
            return "Hace " + (seconds / 60) + " minuto(s)";
        } else if (seconds < 86400) {
            return "Hace " + (seconds / 3600) + " hora(s)";
        } else {
            return "Hace " + (seconds / 86400) + " día(s)";
        }
    }

    /**
     * Redraws the manage screen inside the existing inventory and pushes it to the client, so no
     * new view opens and no close event fires; it logs the refresh when debug mode is on.
     */
    private void updateWaystoneManageItems() {
        if (currentInventory == null || player == null) {
            return;
        }

        currentInventory.clear();

        addWaystoneManageItems();

        player.updateInventory();

        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("Actualización de GUI para: " + player.getName() + " - Waystone: " +
                    (selectedWaystone != null ? selectedWaystone.getName() : "null"));
        }
    }

    /**
     * Only the close barrier at 26 acts; the information book at 13 does nothing.
     */
    private void handleSettingsClick(int slot, ItemStack item) {
        switch (slot) {
            case 26: // Close button
                if (item.getType() == Material.BARRIER) {
                    player.closeInventory();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 when XP consumption is off. Mode "fixed" costs the configured value; any other
     * mode charges that value flat across worlds, and otherwise divides the distance by it, using
     * Manhattan distance for "manhattan" and straight-line distance for the rest, with a minimum
     * of 1 level. Example with value 100: 250 blocks costs 2 levels, and 50 blocks costs max(1, 0)
     * = 1.
     */
    private int calculateXPCost(Waystone waystone) {
        if (!configManager.isXpConsumptionEnabled()) {
            return 0;
        }

        String mode = configManager.getXpConsumptionMode();
        int value = configManager.getXpConsumptionValue();

        if ("fixed".equals(mode)) {
            return value;
        } else {
            // A waystone in another world costs the configured value directly, since distance is
            // only defined within one world.
            if (!player.getWorld().equals(waystone.getLocation().getWorld())) {
                return value;
            }

            double distance;
            if ("manhattan".equals(mode)) {
                distance = Math.abs(player.getLocation().getX() - waystone.getLocation().getX()) +
                        Math.abs(player.getLocation().getY() - waystone.getLocation().getY()) +
                        Math.abs(player.getLocation().getZ() - waystone.getLocation().getZ());
            } else {
                distance = player.getLocation().distance(waystone.getLocation());
            }

            return Math.max(1, (int) (distance / value));
        }
    }

    /**
     * Unregisters each instance held in openGUIs that is still registered, then empties the map.
     */
    public static void cleanupAll() {
        for (WaystoneGUI gui : openGUIs.values()) {
            if (gui.isRegistered) {
                HandlerList.unregisterAll(gui);
                gui.isRegistered = false;
            }
        }
        openGUIs.clear();
    }

    /**
     * Makes a new 27-slot manage inventory, fills it and opens it; assigning currentInventory
     * before openInventory keeps the resulting close of the old view from cleaning up this GUI.
     */
    private void createWaystoneManageInventory() {
        if (selectedWaystone == null) return;

        currentInventory = Bukkit.createInventory(null, 27, "Manage: " + selectedWaystone.getName());

        addWaystoneManageItems();

        player.openInventory(currentInventory);
    }
}

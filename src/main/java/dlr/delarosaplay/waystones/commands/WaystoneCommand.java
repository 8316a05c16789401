/*
 * Handles the /waystone command and its tab completion for players. onCommand lowercases the first
 * argument and dispatches it to a handler or an inline branch, and most of these check a
 * permission node before acting through WaystoneManager, DatabaseManager, WaystoneGUI and
 * MessageUtils. Rename and the sharing commands (share, unshare, shared, addall, clearall, manage)
 * locate their waystone by ray-tracing up to 10 blocks from the player's view, then searching the
 * hit block and the two blocks below it. Sharing changes mutate the Waystone's authorized set and
 * then persist with saveWaystones. Mass add and mass clear need a second run within 10 seconds on
 * the same waystone, tracked with player metadata.
 */
package dlr.delarosaplay.waystones.commands;

import dlr.delarosaplay.waystones.WaystonesPlugin;
import dlr.delarosaplay.waystones.gui.WaystoneGUI;
import dlr.delarosaplay.waystones.managers.ConfigManager;
import dlr.delarosaplay.waystones.managers.DatabaseManager;
import dlr.delarosaplay.waystones.managers.WaystoneManager;
import dlr.delarosaplay.waystones.objects.Waystone;
import dlr.delarosaplay.waystones.utils.MessageUtils;
import dlr.delarosaplay.waystones.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.RayTraceResult;

/**
 * Implements both CommandExecutor and TabCompleter, so one object answers command runs and
 * completion requests. The only per-player state it uses, the addall/clearall confirmations, lives
 * on the Player as Bukkit metadata owned by the plugin, not in fields here.
 */
public class WaystoneCommand implements CommandExecutor, TabCompleter {

    private final WaystonesPlugin plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    private final WaystoneManager waystoneManager;

    /**
     * The plugin's manager getters are read once, here, so those managers must already exist when
     * this command object is built. Later handlers use these cached references. The verify branch
     * and the recipe manager calls still go through plugin getters each time.
     */
    public WaystoneCommand(WaystonesPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
        this.waystoneManager = plugin.getWaystoneManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below needs a Player, for location, ray tracing, inventory or GUI. So
        // console and command blocks get a plain reply and no further handling. Returning true
        // keeps Bukkit from also printing the plugin.yml usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Este comando solo puede ser usado por jugadores.");
            return true;
        }

        Player player = (Player) sender;

        // A bare /waystone behaves exactly like /waystone gui. It opens the main menu for holders
        // of waystones.use and otherwise sends the configured no-permission message.
        if (args.length == 0) {
            // Abrir GUI principal
            if (player.hasPermission("waystones.use")) {
                new WaystoneGUI(plugin, player).openMainGUI();
            } else {
                MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            }
            return true;
        }

        // Only the subcommand is lowercased, so "TP" and "tp" match the same case. Later arguments
        // such as names, IDs and amounts keep the player's casing and are compared by each handler
        // on its own terms.
        String subCommand = args[0].toLowerCase();

        // Stacked case labels are aliases: tp/teleport, share/add/authorize,
        // unshare/remove-player/unauthorize, and so on all reach the same handler with the same
        // args array, so args[1] is read the same way whichever alias was typed.
        switch (subCommand) {
            case "help":
                showHelp(player);
                break;

            case "create":
                handleCreate(player, args);
                break;

            case "remove":
                handleRemove(player);
                break;

            case "list":
                handleList(player);
                break;

            case "tp":
            case "teleport":
                handleTeleport(player, args);
                break;

            case "settings":
                handleSettings(player, args);
                break;

            case "admin":
                handleAdmin(player, args);
                break;

            case "give":
                handleGive(player, args);
                break;

            case "rename":
                handleRename(player, args);
                break;

            // Share/authorize commands
            case "share":
            case "add":
            case "authorize":
                handleShare(player, args);
                break;

            case "unshare":
            case "remove-player":
            case "unauthorize":
                handleUnshare(player, args);
                break;

            case "shared":
            case "authorized":
            case "list-authorized":
                handleSharedList(player, args);
                break;

            case "addall":
            case "authorize-all":
                handleAddAll(player);
                break;

            case "clearall":
            case "clear-authorized":
                handleClearAll(player);
                break;

            case "manage":
            case "permissions":
                handleManagePermissions(player);
                break;

            case "gui":
                if (player.hasPermission("waystones.use")) {
                    new WaystoneGUI(plugin, player).openMainGUI();
                } else {
                    MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
                }
                break;

            // Reload is available both here and as /waystone admin reload. Both paths check
            // waystones.admin and call the same plugin.reloadPlugin().
            case "reload":
                if (player.hasPermission("waystones.admin")) {
                    plugin.reloadPlugin();
                    MessageUtils.sendMessage(player, "&aPlugin recargado exitosamente!");
                } else {
                    MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
                }
                break;

            case "rebuild":
            case "rebuild-all":
                // rebuildAllWaystones is started and the second message is sent right after the
                // call returns. The player is pointed to the console for progress rather than told
                // the rebuild finished.
                if (player.hasPermission("waystones.admin")) {
                    MessageUtils.sendMessage(player, "&e🔧 Iniciando reconstrucción de todos los waystones...");
                    plugin.rebuildAllWaystones();
                    MessageUtils.sendMessage(player, "&a✓ Proceso de reconstrucción iniciado. Revisa la consola para ver el progreso.");
                } else {
                    MessageUtils.sendMessage(player, "&cSolo administradores!");
                }
                break;

            case "verify":
            case "verify-all":
                // Runs validateDataIntegrity before verifyAndRecreateWaystones, in that order. The
                // completion message is sent as soon as both calls have returned.
                if (player.hasPermission("waystones.admin")) {
                    MessageUtils.sendMessage(player, "&e🔧 Verificando integridad de waystones...");
                    plugin.getDatabaseManager().validateDataIntegrity();
                    plugin.getDatabaseManager().verifyAndRecreateWaystones();
                    MessageUtils.sendMessage(player, "&a✓ Verificación completada!");
                } else {
                    MessageUtils.sendMessage(player, "&cSolo administradores!");
                }
                break;

            case "stats":
            case "statistics":
                if (player.hasPermission("waystones.admin")) {
                    // getDetailedStats returns one multi-line string. Splitting on "\n" and
                    // sending each line with a "&7" prefix gives every line the grey colour,
                    // because the colour code would otherwise apply only from where it is placed.
                    // sendRawMessage is used here instead of sendMessage for each line.
                    String stats = plugin.getDetailedStats();
                    String[] lines = stats.split("\n");
                    for (String line : lines) {
                        MessageUtils.sendRawMessage(player, "&7" + line);
                    }
                } else {
                    MessageUtils.sendMessage(player, "&cSolo administradores!");
                }
                break;

            case "testall":
                if (player.hasPermission("waystones.admin")) {
                    // The start point is the block-aligned location under the player, so
                    // whole-block coordinates are used before the per-variant X offsets are added.
                    Location startLoc = player.getLocation().getBlock().getLocation();
                    int created = 0;

                    for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
                        // The X offset is five blocks times the number of successful creations so
                        // far, not the loop index. Example: if the first variant succeeds at x+0
                        // and the second fails at x+5, the third is tried at x+5 again. The final
                        // count reports only successes.
                        Location testLoc = startLoc.clone().add(created * 5, 0, 0);
                        String name = "Test_" + variant.getDisplayName();

                        if (waystoneManager.createWaystone(player, testLoc, name, variant)) {
                            created++;
                        }
                    }

                    MessageUtils.sendMessage(player, "&aCreados &b" + created + "&a waystones de prueba con diferentes diseños!");
                    MessageUtils.sendMessage(player, "&7Cada waystone muestra una variante visual única.");
                } else {
                    MessageUtils.sendMessage(player, "&cSolo administradores!");
                }
                break;

            case "debug":
                if (player.hasPermission("waystones.admin")) {
                    // Force create waystone with debug mode
                    Location loc = player.getLocation();
                    // Unlike forcetest and create, this passes the player's raw location with
                    // fractional coordinates instead of the block location, and it reports only
                    // the boolean result of createWaystone.
                    boolean result = waystoneManager.createWaystone(player, loc, "DebugTest", Waystone.WaystoneVariant.ANDESITE);

                    MessageUtils.sendMessage(player, "&7Debug waystone result: " + result);
                } else {
                    MessageUtils.sendMessage(player, "&cAdmin only!");
                }
                break;

            case "forcetest":
                if (player.hasPermission("waystones.admin")) {
                    // Creates one ANDESITE waystone named "ForceTest" at the block the player
                    // stands in, and reports success or failure from createWaystone's return
                    // value.
                    Location loc = player.getLocation().getBlock().getLocation();
                    String name = "ForceTest";
                    Waystone.WaystoneVariant variant = Waystone.WaystoneVariant.ANDESITE;

                    if (waystoneManager.createWaystone(player, loc, name, variant)) {
                        MessageUtils.sendMessage(player, "&aForce-created waystone at your location!");
                    } else {
                        MessageUtils.sendMessage(player, "&cFailed to create test waystone.");
                    }
                } else {
                    MessageUtils.sendMessage(player, "&cAdmin only!");
                }
                break;
            // Any unrecognised subcommand, including a typo, falls through to the same help
            // listing as /waystone help instead of an error.
            default:
                showHelp(player);
                break;
        }

        // Always true, so Bukkit never prints the usage string; all usage and error feedback is
        // sent by the handlers themselves.
        return true;
    }

    /**
     * The first block of lines comes from configurable message keys. The sharing and maintenance
     * lines are hard-coded Spanish text, so editing the config changes only the first part.
     */
    private void showHelp(Player player) {
        MessageUtils.sendMessage(player, configManager.getMessage("help-header"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-create"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-remove"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-list"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-tp"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-settings"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-gui"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-give"));
        MessageUtils.sendMessage(player, configManager.getMessage("help-rename"));

        MessageUtils.sendMessage(player, "&8&m                                              ");
        MessageUtils.sendMessage(player, "&e&lGestión de Jugadores Autorizados:");
        MessageUtils.sendMessage(player, "&b/waystone share <jugador> &7- Autorizar a un jugador");
        MessageUtils.sendMessage(player, "&b/waystone unshare <jugador> &7- Desautorizar a un jugador");
        MessageUtils.sendMessage(player, "&b/waystone shared &7- Ver jugadores autorizados");
        MessageUtils.sendMessage(player, "&b/waystone addall &7- Autorizar a todos los jugadores online");
        MessageUtils.sendMessage(player, "&b/waystone clearall &7- Limpiar lista de autorizados");
        MessageUtils.sendMessage(player, "&b/waystone manage &7- Abrir menú de gestión de permisos");

        // The admin section is shown only to players who can run it. The same waystones.admin
        // check guards those subcommands in onCommand and in handleAdmin.
        if (player.hasPermission("waystones.admin")) {
            MessageUtils.sendMessage(player, configManager.getMessage("help-admin"));
            MessageUtils.sendMessage(player, "&b/waystone reload &7- Recargar configuración del plugin");
            MessageUtils.sendMessage(player, "&b/waystone give <jugador> <variant> [cantidad] &7- Dar waystones a un jugador");
            MessageUtils.sendMessage(player, "&b/waystone forcetest &7- Crear waystone de prueba con nuevo diseño");
            MessageUtils.sendMessage(player, "&b/waystone testall &7- Crear todas las variantes de waystone para pruebas");
            MessageUtils.sendMessage(player, "&b/waystone debug &7- Debug del sistema de waystones");
            MessageUtils.sendMessage(player, "&8&m                                              ");
            MessageUtils.sendMessage(player, "&c&lComandos de Mantenimiento:");
            MessageUtils.sendMessage(player, "&b/waystone rebuild &7- Reconstruir TODOS los waystones");
            MessageUtils.sendMessage(player, "&b/waystone verify &7- Verificar integridad de waystones");
            MessageUtils.sendMessage(player, "&b/waystone stats &7- Ver estadísticas detalladas");
            MessageUtils.sendMessage(player, "&8Usa estos comandos si los waystones desaparecen al reiniciar");
        }
    }

    /**
     * Requires waystones.create and at least a name argument. Only args[1] is used as the name, so
     * a multi-word name keeps just its first word, unlike rename, which joins the rest of the
     * arguments.
     */
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("waystones.create")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&cUso: /waystone create <nombre> [variante]");
            return;
        }

        String name = args[1];
        Waystone.WaystoneVariant variant = Waystone.WaystoneVariant.ANDESITE; // Default

        // A third argument is passed to WaystoneVariant.fromString as-is. Without it the variant
        // stays ANDESITE.
        if (args.length >= 3) {
            variant = Waystone.WaystoneVariant.fromString(args[2]);
        }

        // Block-aligned so the stored location is a whole-block position, which the location
        // lookups in rename and sharing compare against. The method sends nothing itself after
        // createWaystone, so any outcome message comes from that call.
        Location location = player.getLocation().getBlock().getLocation(); // Bloque exacto

        waystoneManager.createWaystone(player, location, name, variant);
    }

    /**
     * Removal takes the location of the exact block hit by the 10-block ray trace. It does not run
     * the two-blocks-below search that rename and sharing use, so the lookup is left to
     * removeWaystone.
     */
    private void handleRemove(Player player) {
        if (!player.hasPermission("waystones.remove")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        // Get targeted block
        RayTraceResult rayTrace = player.rayTraceBlocks(10.0);
        // rayTraceBlocks returns null when nothing is hit within 10 blocks. getHitBlock can be
        // null on a result, so both are checked before a block is used.
        if (rayTrace != null && rayTrace.getHitBlock() != null) {
            Block block = rayTrace.getHitBlock();

            // Try removing the waystone at the targeted block
            waystoneManager.removeWaystone(player, block.getLocation());

        } else {
            MessageUtils.sendMessage(player, "&cDebes estar mirando un waystone para removerlo.");
        }
    }

    /**
     * Lists what getAccessibleWaystones returns for this player, one line each with name, ID,
     * visibility name and owner.
     */
    private void handleList(Player player) {
        if (!player.hasPermission("waystones.use")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        List<Waystone> waystones = waystoneManager.getAccessibleWaystones(player);

        if (waystones.isEmpty()) {
            MessageUtils.sendMessage(player, "&7No tienes acceso a ningún waystone.");
            return;
        }

        MessageUtils.sendMessage(player, "&7=== &bWaystones Accesibles &7===");

        for (Waystone waystone : waystones) {
            // Owner names come from the plugin's own name records. A UUID with no stored name is
            // shown as "Desconocido" rather than printing "null".
            String ownerName = databaseManager.getPlayerName(waystone.getOwner());
            if (ownerName == null) ownerName = "Desconocido";

            MessageUtils.sendMessage(player, String.format(
                    "&b%s &7(&f%s&7) - %s &7por &f%s",
                    waystone.getName(),
                    waystone.getId(),
                    waystone.getVisibility().getName(),
                    ownerName
            ));
        }
    }

    /**
     * The identifier is a single argument, either a name or an ID per the usage text, and it is
     * resolved entirely inside teleportToWaystone. A waystone name containing spaces cannot be
     * passed whole through this path.
     */
    private void handleTeleport(Player player, String[] args) {
        if (!player.hasPermission("waystones.use")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&cUso: /waystone tp <nombre|id>");
            return;
        }

        String identifier = args[1];
        waystoneManager.teleportToWaystone(player, identifier);
    }

    /**
     * With no extra argument this opens the settings GUI directly. Any extra argument instead
     * requires waystones.admin and only prints a pointer to config.yml or the GUI; no setting is
     * changed by command.
     */
    private void handleSettings(Player player, String[] args) {
        if (args.length == 1) {
            // Abrir GUI de configuración
            new WaystoneGUI(plugin, player).openSettingsGUI();
            return;
        }

        // Configuración por comando (solo admins)
        if (!player.hasPermission("waystones.admin")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        MessageUtils.sendMessage(player, "&7Las configuraciones se pueden cambiar en el archivo config.yml o a través de la GUI.");
    }

    /**
     * Decides between two layouts: /waystone give <jugador> <variant> [cantidad] and /waystone
     * give <variant|all> [cantidad]. isVariantFirst is true when args[1] is all/todas or equals,
     * ignoring case, the getName of the variant fromString returns for it. So "andesite" counts as
     * a variant, while a player name does not unless it matches a variant name.
     */
    private void handleGive(Player player, String[] args) {
        // Check if giving to another player (admin required) or self (different permission)
        // A variant name or all/todas first is a self-give with an amount: /waystone give <variant> [cantidad]
        boolean isVariantFirst = args.length >= 2 && (args[1].equalsIgnoreCase("all") || args[1].equalsIgnoreCase("todas")
                || Waystone.WaystoneVariant.fromString(args[1]).getName().equalsIgnoreCase(args[1]));
        // The other-player layout needs three or more arguments, waystones.admin, and a first
        // argument that is not a variant. Example: an admin running "give Alex andesite 5" takes
        // this path with Alex as the target.
        boolean isAdminGiving = args.length >= 3 && player.hasPermission("waystones.admin") && !isVariantFirst;
        // Self-give needs any argument plus waystones.admin or waystones.give. A give-only player
        // typing "give Alex andesite" still passes here, but later "Alex" is read as the variant
        // name and rejected as invalid.
        boolean isSelfGive = args.length >= 2 && (player.hasPermission("waystones.admin") || player.hasPermission("waystones.give"));

        // Reached only when neither layout is permitted, for example no arguments at all or a
        // player with neither permission node.
        if (!isAdminGiving && !isSelfGive) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        // The target defaults to the sender so the self-give path needs no lookup. The amount
        // defaults to 1 when no count is typed.
        Player targetPlayer = player; // Default to self
        int amount = 1;
        String variantName;

        // Bukkit.getPlayer finds only online players. An offline or misspelled target stops here
        // before any item is built.
        if (isAdminGiving) {
            // Admin giving to another player: /waystone give <jugador> <variant> [cantidad]
            String targetPlayerName = args[1];
            targetPlayer = Bukkit.getPlayer(targetPlayerName);

            if (targetPlayer == null) {
                MessageUtils.sendMessage(player, "&cJugador no encontrado: " + targetPlayerName);
                return;
            }

            // Cannot be reached when isAdminGiving is true, since that already requires three
            // arguments. It stays as a guard for the usage message.
            if (args.length < 3) {
                MessageUtils.sendMessage(player, "&cUso: /waystone give <jugador> <variant> [cantidad]");
                return;
            }

            variantName = args[2];

            // The amount must parse as an int and lie in 1..64, the size of one item stack. "0",
            // "65" and "-3" get the range message; "abc" gets the invalid-amount message.
            if (args.length >= 4) {
                try {
                    amount = Integer.parseInt(args[3]);
                    if (amount < 1 || amount > 64) {
                        MessageUtils.sendMessage(player, "&cLa cantidad debe estar entre 1 y 64.");
                        return;
                    }
                } catch (NumberFormatException e) {
                    MessageUtils.sendMessage(player, "&cCantidad inválida: " + args[3]);
                    return;
                }
            }

        } else {
            // Self-give: /waystone give <variant> [cantidad]
            if (args.length < 2) {
                MessageUtils.sendMessage(player, "&cUso: /waystone give <variant> [cantidad]");
                return;
            }

            // In self-give the variant is args[1] and the optional amount is args[2], checked
            // against the same 1..64 rule as the other-player branch.
            variantName = args[1];

            if (args.length >= 3) {
                try {
                    amount = Integer.parseInt(args[2]);
                    if (amount < 1 || amount > 64) {
                        MessageUtils.sendMessage(player, "&cLa cantidad debe estar entre 1 y 64.");
                        return;
                    }
                } catch (NumberFormatException e) {
                    MessageUtils.sendMessage(player, "&cCantidad inválida: " + args[2]);
                    return;
                }
            }
        }

        // Check for special "all" keyword
        if (variantName.equalsIgnoreCase("all") || variantName.equalsIgnoreCase("todas")) {
            // Give all variants
            giveAllWaystones(player, targetPlayer, amount);
            return;
        }

        // "all" and "todas" have already left for giveAllWaystones. Any other name goes through
        // fromString, and the name check below rejects anything that does not come back as the
        // same variant name. The reply then lists every valid getName value, joined with commas.
        Waystone.WaystoneVariant variant = Waystone.WaystoneVariant.fromString(variantName);
        if (!variant.getName().equalsIgnoreCase(variantName)) { // fromString da ANDESITE a un nombre desconocido
            MessageUtils.sendMessage(player, "&cVariante inválida: " + variantName);
            MessageUtils.sendMessage(player, "&7Variantes disponibles: " +
                    Arrays.stream(Waystone.WaystoneVariant.values())
                            .map(Waystone.WaystoneVariant::getName)
                            .collect(Collectors.joining(", ")));
            return;
        }

        // Create waystone items
        ItemStack waystoneItem = plugin.getRecipeManager().createWaystoneItem(variant);
        // One stack of the requested size is created. The recipe manager builds the item, so its
        // lore and identity match crafted waystones.
        waystoneItem.setAmount(amount);

        // Give to target player
        if (targetPlayer.getInventory().firstEmpty() != -1) {
            targetPlayer.getInventory().addItem(waystoneItem);
        } else {
            targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), waystoneItem);
            MessageUtils.sendMessage(targetPlayer, "&eInventario lleno! Los items fueron dropeados en el suelo.");
        }

        String variantDisplayName = variant.getDisplayName();
        // Self-gives get one message. Gives to another player send a confirmation to the giver and
        // a receipt naming the giver to the target.
        if (targetPlayer.equals(player)) {
            MessageUtils.sendMessage(player, "&aRecibiste &b" + amount + "&a x " + variantDisplayName + " Waystone!");
        } else {
            MessageUtils.sendMessage(player, "&aDiste &b" + amount + "&a x " + variantDisplayName + " Waystone a &f" + targetPlayer.getName());
            MessageUtils.sendMessage(targetPlayer, "&aRecibiste &b" + amount + "&a x " + variantDisplayName + " Waystone de &f" + player.getName());
        }
    }

    /**
     * Builds one stack of amountEach for each WaystoneVariant, so givenCount ends equal to the
     * number of variants. Example: with 6 variants and amount 2 the player is told "6 tipos, 2
     * c/u".
     */
    private void giveAllWaystones(Player giver, Player receiver, int amountEach) {
        int givenCount = 0;
        List<ItemStack> items = new ArrayList<>();

        // Create all waystone variants
        for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
            ItemStack waystoneItem = plugin.getRecipeManager().createWaystoneItem(variant);
            waystoneItem.setAmount(amountEach);
            items.add(waystoneItem);
            givenCount++;
        }

        // Give all items to the receiver
        boolean droppedSome = false;
        // Free space is checked again for each stack. Early stacks can fill the last free slots
        // while later ones are dropped, and droppedSome records that at least one was dropped.
        for (ItemStack item : items) {
            if (receiver.getInventory().firstEmpty() != -1) {
                receiver.getInventory().addItem(item);
            } else {
                receiver.getWorld().dropItemNaturally(receiver.getLocation(), item);
                droppedSome = true;
            }
        }

        if (droppedSome) {
            MessageUtils.sendMessage(receiver, "&eInventario lleno! Algunos items fueron dropeados en el suelo.");
        }

        // Send confirmation messages
        if (receiver.equals(giver)) {
            // Self-give with "all"
            MessageUtils.sendMessage(giver, "&aRecibiste todas las variantes de waystones! (&b" +
                    givenCount + "&a tipos, &b" + amountEach + "&a c/u)");
        } else {
            // Giving to another player
            MessageUtils.sendMessage(giver, "&aDiste todas las variantes de waystones a &f" +
                    receiver.getName() + " (&b" + givenCount + "&a tipos, &b" + amountEach + "&a c/u)");
            MessageUtils.sendMessage(receiver, "&aRecibiste todas las variantes de waystones de &f" +
                    giver.getName() + " (&b" + givenCount + "&a tipos, &b" + amountEach + "&a c/u)");
        }
    }

    /**
     * Requires waystones.rename, then finds the waystone from the looked-at block. Only the owner,
     * or a holder of waystones.manager, may rename. The new name is sanitized, validated, checked
     * against the owner's other waystone names and saved.
     */
    private void handleRename(Player player, String[] args) {
        if (!player.hasPermission("waystones.rename")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&cUso: /waystone rename <nuevo_nombre>");
            MessageUtils.sendMessage(player, "&7Debes estar mirando el waystone que quieres renombrar.");
            return;
        }

        // Get targeted block
        RayTraceResult rayTrace = player.rayTraceBlocks(10.0);
        // Both a null result and a result without a hit block mean the player is not looking at
        // any block within 10 blocks.
        if (rayTrace == null || rayTrace.getHitBlock() == null) {
            MessageUtils.sendMessage(player, "&cDebes estar mirando un waystone para renombrarlo.");
            return;
        }

        Block block = rayTrace.getHitBlock();
        // The hit block can be part of the structure above the stored location.
        // findWaystoneLocationFromBlock walks down up to two blocks to reach the location the
        // waystone is registered at.
        Location waystoneLocation = findWaystoneLocationFromBlock(block);

        if (waystoneLocation == null) {
            MessageUtils.sendMessage(player, "&cNo estás mirando un waystone válido.");
            return;
        }

        Waystone waystone = waystoneManager.getWaystoneAtLocation(waystoneLocation);
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cNo se encontró el waystone en esa ubicación.");
            return;
        }

        // Check permissions
        boolean isOwner = waystone.isOwner(player.getUniqueId());
        // waystones.manager lets staff rename waystones they do not own. This uses a plain
        // permission check here, not canPlayerModify as the sharing commands do.
        boolean isManager = player.hasPermission("waystones.manager");

        if (!isOwner && !isManager) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone o un administrador puede renombrarlo.");
            return;
        }

        // Get new name
        StringBuilder newNameBuilder = new StringBuilder();
        // Every argument after "rename" is joined with single spaces. Example: "/waystone rename
        // Casa del Norte" gives "Casa del Norte"; repeated spaces typed between words collapse to
        // one.
        for (int i = 1; i < args.length; i++) {
            if (i > 1) newNameBuilder.append(" ");
            newNameBuilder.append(args[i]);
        }
        String newName = newNameBuilder.toString();

        // Validate new name
        String sanitizedName = ValidationUtils.sanitizeWaystoneName(newName);
        // Validation runs on the sanitized form, not the raw input, so the name that is checked is
        // the name that gets stored and compared for duplicates.
        if (!ValidationUtils.isValidWaystoneName(sanitizedName)) {
            MessageUtils.sendMessage(player, "&cNombre inválido. Usa solo letras, números, espacios, guiones y guiones bajos.");
            MessageUtils.sendMessage(player, "&7Longitud máxima: " + configManager.getMaxNameLength() + " caracteres.");
            return;
        }

        // Check if name is already taken by the owner's other waystones
        List<Waystone> playerWaystones = databaseManager.getPlayerWaystones(waystone.getOwner());
        // Uniqueness is per owner and ignores case. The waystone being renamed is skipped by ID,
        // so changing only the case of its own name, "casa" to "Casa", is allowed.
        for (Waystone existingWaystone : playerWaystones) {
            if (!existingWaystone.getId().equals(waystone.getId()) &&
                    existingWaystone.getName().equalsIgnoreCase(sanitizedName)) {
                MessageUtils.sendMessage(player, "&cYa existe un waystone con ese nombre.");
                return;
            }
        }

        // Store old name for messages and logging
        String oldName = waystone.getName();

        // Update waystone name
        waystone.setName(sanitizedName);

        // Save to database
        databaseManager.saveWaystones();

        // Success message
        MessageUtils.sendMessage(player, "&aWaystone renombrado exitosamente!");
        // oldName was read before setName, so the message can show both names after the change has
        // been saved.
        MessageUtils.sendMessage(player, "&7Anterior: &f" + oldName);
        MessageUtils.sendMessage(player, "&7Nuevo: &b" + sanitizedName);

        // Debug logging
        if (configManager.isDebugMode()) {
            // Logged only in debug mode, with the waystone ID so renames can be traced after the
            // name has changed.
            plugin.getLogger().info(player.getName() + " renamed waystone '" + oldName + "' to '" + sanitizedName + "' (ID: " + waystone.getId() + ")");
        }
    }

    // PLAYER AUTHORIZATION COMMANDS

    /**
     * Shares a waystone with a specific player.
     */
    private void handleShare(Player player, String[] args) {
        // Requires waystones.share. The target is the looked-at waystone, and the sender must pass
        // canPlayerModify, which receives whether they hold waystones.manager.
        if (!player.hasPermission("waystones.share")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&cUso: /waystone share <jugador>");
            MessageUtils.sendMessage(player, "&7Aliases: /waystone add, /waystone authorize");
            MessageUtils.sendMessage(player, "&7Debes estar mirando el waystone que quieres compartir.");
            return;
        }

        // getWaystonePlayerIsLooking has already told the player why it failed when it returns
        // null, so each caller just returns.
        Waystone waystone = getWaystonePlayerIsLooking(player);
        if (waystone == null) {
            return;
        }

        // Check if player can modify this waystone
        if (!waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede autorizar jugadores.");
            return;
        }

        String targetPlayerName = args[1];

        // Check if it's a wildcard/all command
        if (targetPlayerName.equals("*") || targetPlayerName.equalsIgnoreCase("all")) {
            // "*" or "all" switches to the mass-add flow, which repeats its own permission, ray
            // trace and ownership checks and applies its 10-second confirmation.
            handleAddAll(player);
            return;
        }

        // Get target player UUID
        UUID targetPlayerId = getPlayerUUID(targetPlayerName);
        // Names resolve through stored name records first and then online players. A name never
        // seen by the plugin and not online fails here, as the tip explains.
        if (targetPlayerId == null) {
            MessageUtils.sendMessage(player, "&cJugador no encontrado: " + targetPlayerName);
            MessageUtils.sendMessage(player, "&7Tip: El jugador debe haber estado online al menos una vez.");
            return;
        }

        // Check if trying to share with owner
        if (waystone.isOwner(targetPlayerId)) {
            // Compares the target's UUID with the owner's, so the owner is never added to their
            // own authorized list.
            MessageUtils.sendMessage(player, "&cYa eres el dueño de este waystone, no necesitas autorizarte.");
            return;
        }

        // Add player to authorized list
        if (waystone.addAuthorizedPlayer(targetPlayerId)) {
            // Save changes
            databaseManager.saveWaystones();

            // Success messages
            MessageUtils.sendMessage(player, "&a¡Jugador autorizado exitosamente!");
            MessageUtils.sendMessage(player, "&7✓ &f" + targetPlayerName + " &7ahora puede usar el waystone &b'" + waystone.getName() + "'");
            // The count is read after addAuthorizedPlayer and the save, so it includes the player
            // just added.
            MessageUtils.sendMessage(player, "&7Total de jugadores autorizados: &f" + waystone.getAuthorizedPlayersCount());

            // Notify target player if online
            Player targetPlayer = plugin.getServer().getPlayer(targetPlayerId);
            // Offline targets are still authorized and saved. They just receive no notice, since
            // getPlayer returns null for them.
            if (targetPlayer != null) {
                MessageUtils.sendMessage(targetPlayer, "&a¡Has sido autorizado a usar un nuevo waystone!");
                MessageUtils.sendMessage(targetPlayer, "&7Waystone: &b" + waystone.getName());
                MessageUtils.sendMessage(targetPlayer, "&7Autorizado por: &f" + player.getName());

                // Sound effect for target
                if (configManager.isSoundEnabled()) {
                    // The pickup sound plays only for the target, and only when sounds are enabled
                    // in the config.
                    targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
                }
            }

        } else {
            // addAuthorizedPlayer returned false, which this branch treats as the player already
            // being on the list; nothing is saved in that case.
            MessageUtils.sendMessage(player, "&cEste jugador ya está autorizado para usar este waystone.");
            MessageUtils.sendMessage(player, "&7Usa &b/waystone shared &7para ver la lista completa.");
        }
    }

    /**
     * Removes share from a specific player.
     */
    private void handleUnshare(Player player, String[] args) {
        // Mirror of handleShare: same permission, lookup and modify checks, then removal from the
        // authorized set and a save when something was removed.
        if (!player.hasPermission("waystones.share")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&cUso: /waystone unshare <jugador>");
            MessageUtils.sendMessage(player, "&7Aliases: /waystone remove-player, /waystone unauthorize");
            MessageUtils.sendMessage(player, "&7Debes estar mirando el waystone del cual quieres quitar autorización.");
            return;
        }

        Waystone waystone = getWaystonePlayerIsLooking(player);
        if (waystone == null) {
            return;
        }

        // Check if player can modify this waystone
        if (!waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede desautorizar jugadores.");
            return;
        }

        String targetPlayerName = args[1];

        // Check if it's a wildcard/all command
        if (targetPlayerName.equals("*") || targetPlayerName.equalsIgnoreCase("all")) {
            // "*" or "all" hands over to handleClearAll, which asks for a second run within 10
            // seconds before clearing.
            handleClearAll(player);
            return;
        }

        // Get target player UUID
        UUID targetPlayerId = getPlayerUUID(targetPlayerName);
        if (targetPlayerId == null) {
            MessageUtils.sendMessage(player, "&cJugador no encontrado: " + targetPlayerName);
            return;
        }

        // Check if trying to unshare from owner
        if (waystone.isOwner(targetPlayerId)) {
            // The owner is never on the authorized list, so removing them would change nothing;
            // the request is refused with its own message.
            MessageUtils.sendMessage(player, "&cNo puedes desautorizarte a ti mismo siendo el dueño.");
            return;
        }

        // Remove player from authorized list
        if (waystone.removeAuthorizedPlayer(targetPlayerId)) {
            // Save changes
            databaseManager.saveWaystones();

            // Success messages
            MessageUtils.sendMessage(player, "&cJugador desautorizado exitosamente.");
            // Uses the name as typed by the sender, not the stored name, in the confirmation line.
            MessageUtils.sendMessage(player, "&7✗ &f" + targetPlayerName + " &7ya no puede usar el waystone &b'" + waystone.getName() + "'");
            MessageUtils.sendMessage(player, "&7Total de jugadores autorizados: &f" + waystone.getAuthorizedPlayersCount());

            // Notify target player if online
            Player targetPlayer = plugin.getServer().getPlayer(targetPlayerId);
            if (targetPlayer != null) {
                MessageUtils.sendMessage(targetPlayer, "&cHas sido desautorizado de un waystone.");
                MessageUtils.sendMessage(targetPlayer, "&7Waystone: &b" + waystone.getName());
                MessageUtils.sendMessage(targetPlayer, "&7Desautorizado por: &f" + player.getName());
            }

        } else {
            // removeAuthorizedPlayer returned false, read here as the player not being on the
            // list, so nothing is saved.
            MessageUtils.sendMessage(player, "&cEste jugador no estaba autorizado para usar este waystone.");
            MessageUtils.sendMessage(player, "&7Usa &b/waystone shared &7para ver la lista actual.");
        }
    }

    /**
     * Shows the list of shared players for a waystone.
     */
    private void handleSharedList(Player player, String[] args) {
        // Unlike the other sharing commands this needs only waystones.use, because authorized
        // players may view the list too, not just those who can modify the waystone.
        if (!player.hasPermission("waystones.use")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        Waystone waystone = getWaystonePlayerIsLooking(player);
        if (waystone == null) {
            return;
        }

        // Check if player can view this waystone's shared list
        boolean canView = waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager")) ||
                waystone.isPlayerAuthorized(player.getUniqueId());

        // Viewers are those who pass canPlayerModify or are on the authorized list. Anyone else is
        // refused after the ray trace has already succeeded.
        if (!canView) {
            MessageUtils.sendMessage(player, "&cNo tienes permisos para ver la lista de autorizados de este waystone.");
            return;
        }

        // Header
        MessageUtils.sendMessage(player, "&8&m                                              ");
        MessageUtils.sendMessage(player, "&7=== &bWaystone: " + waystone.getName() + " &7===");
        MessageUtils.sendMessage(player, "&7ID: &f" + waystone.getId());
        MessageUtils.sendMessage(player, "&7Estado: " + waystone.getVisibilityStatusText());
        MessageUtils.sendMessage(player, "&7Protección: " + waystone.getProtectionStatusText());

        // Owner info
        String ownerName = databaseManager.getPlayerName(waystone.getOwner());
        MessageUtils.sendMessage(player, "&7Dueño: &f" + (ownerName != null ? ownerName : "Desconocido"));

        // Exact coordinates and world name are shown only to players who can modify the waystone.
        // Authorized users see the list without the location.
        if (waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            Location loc = waystone.getLocation();
            MessageUtils.sendMessage(player, "&7Ubicación: &f" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
            MessageUtils.sendMessage(player, "&7Mundo: &f" + loc.getWorld().getName());
        }

        MessageUtils.sendMessage(player, "&8&m                                              ");

        // Authorized players list
        Set<UUID> authorizedPlayers = waystone.getAuthorizedPlayers();

        // An empty set means only the owner can use the waystone, as the message states.
        if (authorizedPlayers.isEmpty()) {
            MessageUtils.sendMessage(player, "&7Jugadores autorizados: &cNinguno (solo el dueño)");
        } else {
            MessageUtils.sendMessage(player, "&7Jugadores autorizados: &a" + authorizedPlayers.size() + " jugador(es)");

            int count = 0;
            // The header count uses the set size, but only UUIDs with a stored name are printed
            // and numbered. Example: three authorized UUIDs with one unknown name gives a header
            // of 3 and lines numbered 1 and 2.
            for (UUID playerId : authorizedPlayers) {
                String playerName = databaseManager.getPlayerName(playerId);
                if (playerName != null) {
                    count++;

                    // Check if player is online
                    boolean isOnline = plugin.getServer().getPlayer(playerId) != null;
                    // Online status comes from getPlayer returning non-null, checked live for each
                    // listed player.
                    String status = isOnline ? "&a●" : "&7●";
                    String statusText = isOnline ? "&aOnline" : "&7Offline";

                    MessageUtils.sendMessage(player, "  &f" + count + ". " + status + " &f" + playerName + " " + statusText);
                }
            }
        }

        // Footer with available commands
        if (waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            // The command footer is shown only to players who could run those commands on this
            // waystone.
            MessageUtils.sendMessage(player, "&8&m                                              ");
            MessageUtils.sendMessage(player, "&7Comandos disponibles:");
            MessageUtils.sendMessage(player, "&b/waystone manage &7- Abrir menú de gestión");
            MessageUtils.sendMessage(player, "&b/waystone share <jugador> &7- Autorizar jugador");
            MessageUtils.sendMessage(player, "&b/waystone unshare <jugador> &7- Desautorizar jugador");
            MessageUtils.sendMessage(player, "&b/waystone addall &7- Autorizar a todos los online");
            MessageUtils.sendMessage(player, "&b/waystone clearall &7- Limpiar lista de autorizados");
        }
    }

    /**
     * Adds all online players to the waystone (with confirmation)
     */
    private void handleAddAll(Player player) {
        // Mass authorization runs in two stages. The first run records a timestamp and the
        // waystone ID on the player and asks for confirmation. A second run on the same waystone
        // within 10 seconds adds every online player who is not the owner.
        if (!player.hasPermission("waystones.share")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        Waystone waystone = getWaystonePlayerIsLooking(player);
        if (waystone == null) {
            return;
        }

        // Check if player can modify this waystone
        if (!waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede autorizar jugadores.");
            return;
        }

        // Get all online players except owner
        List<Player> onlinePlayers = new ArrayList<>();
        // The owner is excluded by UUID. The sender is included if they are not the owner, for
        // example a manager acting on someone else's waystone.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!waystone.isOwner(onlinePlayer.getUniqueId())) {
                onlinePlayers.add(onlinePlayer);
            }
        }

        if (onlinePlayers.isEmpty()) {
            MessageUtils.sendMessage(player, "&7No hay otros jugadores online para autorizar.");
            return;
        }

        // Confirmation system
        // Check what type of confirmation this is for
        String confirmKey = "waystone_addall_confirm";
        // Separate keys from the clearall flow, so a pending add-all confirmation cannot confirm a
        // clear-all and the reverse.
        String waystoneKey = "waystone_addall_waystone";

        boolean hasConfirmation = player.hasMetadata(confirmKey);
        boolean validWaystone = false;
        boolean withinTimeLimit = false;

        if (hasConfirmation) {
            // Reads the first metadata value for each key, which is the one this flow set with
            // FixedMetadataValue under this plugin.
            long lastConfirm = player.getMetadata(confirmKey).get(0).asLong();
            String lastWaystoneId = player.getMetadata(waystoneKey).get(0).asString();

            validWaystone = lastWaystoneId.equals(waystone.getId());
            // Elapsed milliseconds must be under 10000. Example: a first run at t=1000 and a
            // second at t=9500 gives 8500 and confirms; a second run at t=12000 gives 11000 and
            // starts a new prompt.
            withinTimeLimit = System.currentTimeMillis() - lastConfirm < 10000; // 10 seconds
        }

        // Any of three conditions restarts the prompt: no pending confirmation, one for a
        // different waystone, or one older than 10 seconds. Each restart resets the timer to now.
        if (!hasConfirmation || !validWaystone || !withinTimeLimit) {
            MessageUtils.sendMessage(player, "&e¿Autorizar a TODOS los jugadores online? (&f" + onlinePlayers.size() + " jugadores&e)");
            MessageUtils.sendMessage(player, "&7Ejecuta el comando nuevamente en los próximos 10 segundos para confirmar.");

            // Clear any existing confirmation
            if (hasConfirmation) {
                // Old values are removed before the new ones are set, so the keys hold only the
                // latest timestamp and waystone ID.
                player.removeMetadata(confirmKey, plugin);
                player.removeMetadata(waystoneKey, plugin);
            }

            // Set new confirmation
            player.setMetadata(confirmKey, new FixedMetadataValue(plugin, System.currentTimeMillis()));
            // Storing the waystone ID makes the confirmation valid only for this waystone. Looking
            // at another one on the second run restarts the prompt instead of acting.
            player.setMetadata(waystoneKey, new FixedMetadataValue(plugin, waystone.getId()));
            return;
        }

        // Execute the mass authorization
        int added = 0;
        // Only players newly added by addAuthorizedPlayer are counted and notified. Those already
        // authorized are skipped silently, which is why added can be smaller than the online
        // count.
        for (Player onlinePlayer : onlinePlayers) {
            if (waystone.addAuthorizedPlayer(onlinePlayer.getUniqueId())) {
                added++;

                // Notify the player
                MessageUtils.sendMessage(onlinePlayer, "&a¡Has sido autorizado a usar el waystone &b'" + waystone.getName() + "'&a!");
                MessageUtils.sendMessage(onlinePlayer, "&7Autorizado por: &f" + player.getName());

                if (configManager.isSoundEnabled()) {
                    onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
                }
            }
        }

        // Save changes
        databaseManager.saveWaystones();

        MessageUtils.sendMessage(player, "&a¡Autorización masiva completada!");
        // Reports newly added against eligible online players; the total line then reads the
        // waystone's full authorized count after the additions.
        MessageUtils.sendMessage(player, "&7Se autorizaron &f" + added + "&7 de &f" + onlinePlayers.size() + "&7 jugadores online.");
        MessageUtils.sendMessage(player, "&7Total de jugadores autorizados: &f" + waystone.getAuthorizedPlayersCount());

        // Clear confirmation
        player.removeMetadata(confirmKey, plugin);
        // The confirmation is consumed after execution, so a third run within 10 seconds starts a
        // fresh prompt instead of repeating the action.
        player.removeMetadata(waystoneKey, plugin);
    }

    /**
     * Clears all shared players from the waystone (with confirmation)
     */
    private void handleClearAll(Player player) {
        // Same two-stage confirmation as handleAddAll, with its own metadata keys. A confirmed
        // second run notifies online authorized players, empties the list and saves.
        if (!player.hasPermission("waystones.share")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        Waystone waystone = getWaystonePlayerIsLooking(player);
        if (waystone == null) {
            return;
        }

        // Check if player can modify this waystone
        if (!waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede limpiar la lista de autorizados.");
            return;
        }

        // Captured before anything changes. It both stops the flow when the list is already empty
        // and supplies the removed count in the final message.
        int currentCount = waystone.getAuthorizedPlayersCount();
        if (currentCount == 0) {
            MessageUtils.sendMessage(player, "&7No hay jugadores autorizados para remover.");
            return;
        }

        // Confirmation system
        // Check what type of confirmation this is for
        String confirmKey = "waystone_clearall_confirm";
        // These keys differ from the addall ones, so the two confirmations are tracked
        // independently on the same player.
        String waystoneKey = "waystone_clearall_waystone";

        boolean hasConfirmation = player.hasMetadata(confirmKey);
        boolean validWaystone = false;
        boolean withinTimeLimit = false;

        if (hasConfirmation) {
            long lastConfirm = player.getMetadata(confirmKey).get(0).asLong();
            String lastWaystoneId = player.getMetadata(waystoneKey).get(0).asString();

            validWaystone = lastWaystoneId.equals(waystone.getId());
            withinTimeLimit = System.currentTimeMillis() - lastConfirm < 10000; // 10 seconds
        }

        if (!hasConfirmation || !validWaystone || !withinTimeLimit) {
            MessageUtils.sendMessage(player, "&c¿Limpiar TODA la lista de autorizados? (&f" + currentCount + " jugadores&c)");
            MessageUtils.sendMessage(player, "&7Ejecuta el comando nuevamente en los próximos 10 segundos para confirmar.");

            // Clear any existing confirmation
            if (hasConfirmation) {
                player.removeMetadata(confirmKey, plugin);
                player.removeMetadata(waystoneKey, plugin);
            }

            // Set new confirmation
            player.setMetadata(confirmKey, new FixedMetadataValue(plugin, System.currentTimeMillis()));
            player.setMetadata(waystoneKey, new FixedMetadataValue(plugin, waystone.getId()));
            return;
        }

        // Execute the clear all
        Set<UUID> authorizedPlayers = waystone.getAuthorizedPlayers();

        // Notify all currently authorized players
        for (UUID authPlayerId : authorizedPlayers) {
            // Notices are sent before clearAuthorizedPlayers, while the waystone still lists the
            // players; only online players are told.
            Player authorizedPlayer = plugin.getServer().getPlayer(authPlayerId);
            if (authorizedPlayer != null) {
                MessageUtils.sendMessage(authorizedPlayer, "&cHas sido desautorizado del waystone &b'" + waystone.getName() + "'");
                MessageUtils.sendMessage(authorizedPlayer, "&7Desautorizado por: &f" + player.getName());
            }
        }

        // Clear the list
        waystone.clearAuthorizedPlayers();

        // Save changes
        databaseManager.saveWaystones();

        MessageUtils.sendMessage(player, "&c¡Lista de autorizados limpiada!");
        // Uses currentCount from before the clear, since the list is now empty.
        MessageUtils.sendMessage(player, "&7Se removieron &f" + currentCount + "&7 jugadores autorizados.");
        MessageUtils.sendMessage(player, "&7Solo el dueño mantiene acceso al waystone.");

        // Clear confirmation
        player.removeMetadata(confirmKey, plugin);
        player.removeMetadata(waystoneKey, plugin);
    }

    /**
     * Opens the permission management GUI for a waystone.
     */
    private void handleManagePermissions(Player player) {
        // Needs waystones.share and modify rights on the looked-at waystone before the sharing GUI
        // opens for that specific waystone.
        if (!player.hasPermission("waystones.share")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        Waystone waystone = getWaystonePlayerIsLooking(player);
        if (waystone == null) {
            return;
        }

        // Check if player can modify this waystone
        if (!waystone.canPlayerModify(player.getUniqueId(), player.hasPermission("waystones.manager"))) {
            MessageUtils.sendMessage(player, "&cSolo el dueño del waystone puede gestionar permisos.");
            return;
        }

        // Open the waystone sharing GUI
        new WaystoneGUI(plugin, player).openWaystoneSharingGUI(waystone);
        // Sent after openWaystoneSharingGUI has been called, so it reaches chat while the menu is
        // on screen.
        MessageUtils.sendMessage(player, "&aAbriendo menú de gestión de permisos...");
    }

    /**
     * Helper method to find the waystone location from a clicked block.
     * Checks for waystones at this block or up to two blocks below.
     *
     * @param block The clicked block
     * @return The waystone location, or null if no waystone found
     */
    private Location findWaystoneLocationFromBlock(Block block) {
        // A null block gives null straight away, so the loop below only runs on a real location.
        if (block == null) return null;

        Location blockLoc = block.getLocation();

        // Check this block first, then the two blocks below it
        for (int yOffset = 0; yOffset >= -2; yOffset--) {
            // Offsets 0, -1, -2 are tried in that order and the first match wins. Example: looking
            // at a block at y=66 of a waystone stored at y=64 checks 66 and 65, then returns the
            // location at y=64.
            Location testLoc = blockLoc.clone().add(0, yOffset, 0);
            Waystone waystone = waystoneManager.getWaystoneAtLocation(testLoc);

            if (waystone != null) {
                return testLoc;
            }
        }

        return null; // No waystone found
    }

    /**
     * Gets the waystone that the player is currently looking at.
     *
     * @param player The player
     * @return The waystone, or null if not found/not looking at one
     */
    private Waystone getWaystonePlayerIsLooking(Player player) {
        // Shared lookup for the sharing commands. It ray-traces 10 blocks, applies the downward
        // search, and sends a specific error for each way it can fail, so callers only need a null
        // check.
        RayTraceResult rayTrace = player.rayTraceBlocks(10.0);
        if (rayTrace == null || rayTrace.getHitBlock() == null) {
            MessageUtils.sendMessage(player, "&cDebes estar mirando un waystone.");
            return null;
        }

        Block block = rayTrace.getHitBlock();
        Location waystoneLocation = findWaystoneLocationFromBlock(block);

        if (waystoneLocation == null) {
            MessageUtils.sendMessage(player, "&cNo estás mirando un waystone válido.");
            return null;
        }

        // The location found by the search is looked up once more to get the Waystone object
        // itself.
        Waystone waystone = waystoneManager.getWaystoneAtLocation(waystoneLocation);
        if (waystone == null) {
            MessageUtils.sendMessage(player, "&cNo se encontró el waystone en esa ubicación.");
            return null;
        }

        return waystone;
    }

    /**
     * Gets a player's UUID by their name.
     * Works for both online and offline players.
     *
     * @param playerName The player name
     * @return The player's UUID, or null if not found
     */
    private UUID getPlayerUUID(String playerName) {
        // First try database (for offline players)
        UUID uuid = databaseManager.getPlayerUUID(playerName);
        // Stored records are tried first so offline players can be named. Only when that fails is
        // an online player looked up by name.
        if (uuid != null) {
            return uuid;
        }

        // Then try online players
        Player onlinePlayer = plugin.getServer().getPlayer(playerName);
        // An online match also refreshes the stored name for that UUID, so a later lookup while
        // the player is offline can succeed from the database.
        if (onlinePlayer != null) {
            // Update database with current name
            databaseManager.updatePlayerName(onlinePlayer.getUniqueId(), onlinePlayer.getName());
            return onlinePlayer.getUniqueId();
        }

        return null;
    }

    /**
     * Everything under /waystone admin requires waystones.admin. With no second argument it prints
     * the admin command list and does nothing else.
     */
    private void handleAdmin(Player player, String[] args) {
        if (!player.hasPermission("waystones.admin")) {
            MessageUtils.sendMessage(player, configManager.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&7=== &bComandos de Administrador &7===");
            MessageUtils.sendMessage(player, "&b/waystone admin reload &7- Recargar configuración");
            MessageUtils.sendMessage(player, "&b/waystone admin list &7- Listar todos los waystones");
            MessageUtils.sendMessage(player, "&b/waystone admin remove <id> &7- Remover waystone por ID");
            MessageUtils.sendMessage(player, "&b/waystone admin teleport <id> &7- Teletransportarse a waystone por ID");
            MessageUtils.sendMessage(player, "&b/waystone admin cleanup &7- Remover waystones inválidos");
            MessageUtils.sendMessage(player, "&b/waystone give <jugador> <variant> [cantidad] &7- Dar waystones a jugadores");
            MessageUtils.sendMessage(player, "&b/waystone give all [cantidad] &7- Obtener todas las variantes");
            MessageUtils.sendMessage(player, "&b/waystone rebuild &7- Reconstruir TODOS los waystones");
            MessageUtils.sendMessage(player, "&b/waystone verify &7- Verificar integridad de waystones");
            MessageUtils.sendMessage(player, "&b/waystone stats &7- Ver estadísticas detalladas");
            return;
        }

        // The admin subcommand is lowercased like the main one, but IDs in args[2] are passed on
        // exactly as typed.
        String adminCommand = args[1].toLowerCase();

        switch (adminCommand) {
            case "reload":
                plugin.reloadPlugin();
                MessageUtils.sendMessage(player, "&aConfiguración recargada exitosamente!");
                break;

            case "list":
                MessageUtils.sendMessage(player, "&7=== &bTodos los Waystones &7===");
                // Lists every stored waystone regardless of visibility or access, adding block
                // coordinates that the player-facing list leaves out.
                for (Waystone waystone : databaseManager.getAllWaystones()) {
                    String ownerName = databaseManager.getPlayerName(waystone.getOwner());
                    if (ownerName == null) ownerName = "Desconocido";

                    MessageUtils.sendMessage(player, String.format(
                            "&b%s &7(&f%s&7) - %s &7por &f%s &7en &f%d, %d, %d",
                            waystone.getName(),
                            waystone.getId(),
                            waystone.getVisibility().getName(),
                            ownerName,
                            waystone.getLocation().getBlockX(),
                            waystone.getLocation().getBlockY(),
                            waystone.getLocation().getBlockZ()
                    ));
                }
                break;

            case "remove":
                if (args.length < 3) {
                    MessageUtils.sendMessage(player, "&cUso: /waystone admin remove <id>");
                    return;
                }

                String removeId = args[2];
                // Removal by ID goes straight to DatabaseManager, not through WaystoneManager as
                // /waystone remove does, and reports found or not found from its boolean result.
                if (databaseManager.removeWaystone(removeId)) {
                    MessageUtils.sendMessage(player, "&aWaystone removido exitosamente!");
                } else {
                    MessageUtils.sendMessage(player, "&cWaystone no encontrado!");
                }
                break;

            case "teleport":
                if (args.length < 3) {
                    MessageUtils.sendMessage(player, "&cUso: /waystone admin teleport <id>");
                    return;
                }

                String tpId = args[2];
                // The ID is resolved here, and the Waystone overload of teleportToWaystone is
                // called, not the identifier overload used by /waystone tp.
                Waystone waystone = databaseManager.getWaystone(tpId);
                if (waystone != null) {
                    waystoneManager.teleportToWaystone(player, waystone);
                } else {
                    MessageUtils.sendMessage(player, "&cWaystone no encontrado!");
                }
                break;

            case "cleanup":
                // cleanupInvalidWaystones returns how many entries it removed, and that count is
                // reported to the admin.
                int removed = waystoneManager.cleanupInvalidWaystones();
                MessageUtils.sendMessage(player, "&aRemoví " + removed + " waystones inválidos!");
                break;

            default:
                MessageUtils.sendMessage(player, "&cComando de administrador desconocido!");
                break;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no suggestions, matching onCommand's refusal of non-player senders.
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }

        Player player = (Player) sender;
        List<String> completions = new ArrayList<>();

        // The first argument is completed from the public subcommand names, plus admin-only names
        // for holders of waystones.admin. Suggestions are filtered by case-insensitive prefix.
        if (args.length == 1) {
            // Primer argumento - subcomandos
            List<String> subCommands = Arrays.asList(
                    "help", "create", "remove", "list", "tp", "teleport",
                    "settings", "gui", "give", "rename",
                    "share", "add", "authorize",
                    "unshare", "remove-player", "unauthorize",
                    "shared", "authorized", "list-authorized",
                    "addall", "authorize-all",
                    "clearall", "clear-authorized",
                    "manage", "permissions"
            );

            if (player.hasPermission("waystones.admin")) {
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                // before the admin names are added.
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("admin");
                subCommands.add("reload");
                subCommands.add("forcetest");
                subCommands.add("testall");
                subCommands.add("debug");
                subCommands.add("rebuild");
                subCommands.add("verify");
                subCommands.add("stats");
            }

            // Prefix matching ignores case. Example: typed "SH" offers share and shared; an empty
            // first argument offers every listed subcommand.
            return subCommands.stream()
                    .filter(cmd -> cmd.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());

        } else if (args.length == 2) {
            // Second-argument completion depends on the subcommand. tp lists names of accessible
            // waystones, give lists players and variants, sharing commands list online players,
            // and admin lists its own subcommands.
            switch (args[0].toLowerCase()) {
                case "tp":
                case "teleport":
                    // Autocompletar nombres de waystones
                    List<Waystone> accessible = waystoneManager.getAccessibleWaystones(player);
                    return accessible.stream()
                            .map(Waystone::getName)
                            .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());

                case "give":
                    List<String> giveOptions = new ArrayList<>();

                    // Add online players if admin
                    if (player.hasPermission("waystones.admin")) {
                        // Player names are offered for give only to admins, matching handleGive's
                        // rule that only admins can give to another player.
                        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                            giveOptions.add(onlinePlayer.getName());
                        }
                    }

                    // Add specific variants
                    for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
                        giveOptions.add(variant.getName());
                    }

                    // Add "all" option
                    giveOptions.add("all");
                    giveOptions.add("todas");

                    // Variant names, all and todas are always offered next to the player names,
                    // since either may come first in the give command.
                    return giveOptions.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());

                case "share":
                case "add":
                case "authorize":
                case "unshare":
                case "remove-player":
                case "unauthorize":
                    // Main argument for sharing commands - player names
                    List<String> playerOptions = Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());

                    // Add wildcard options
                    playerOptions.add("*");
                    // The player names above are filtered by prefix, but "*" and "all" are
                    // appended after the filter, so they appear with any typed prefix.
                    playerOptions.add("all");

                    return playerOptions;

                case "admin":
                    if (player.hasPermission("waystones.admin")) {
                        // Non-admins fall through to the empty list. Admins get the five admin
                        // subcommands, filtered by prefix.
                        return Arrays.asList("reload", "list", "remove", "teleport", "cleanup").stream()
                                .filter(cmd -> cmd.toLowerCase().startsWith(args[1].toLowerCase()))
                                .collect(Collectors.toList());
                    }
                    break;

                // Names for create are free text, so nothing is suggested for the second argument.
                case "create":
                    break;
            }
        } else if (args.length == 3) {
            // The third argument of create is the variant, completed from the variant getName
            // values.
            if (args[0].equalsIgnoreCase("create")) {
                // Autocompletar variantes de waystones
                return Arrays.stream(Waystone.WaystoneVariant.values())
                        .map(Waystone.WaystoneVariant::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("give") && player.hasPermission("waystones.admin")) {
                // Autocompletar variantes cuando se da a otro jugador
                Player targetPlayer = Bukkit.getPlayer(args[1]);
                // Variants are offered for give only when args[1] names an online player, since
                // only then is the third argument a variant rather than an amount.
                if (targetPlayer != null) {
                    List<String> variants = new ArrayList<>();
                    for (Waystone.WaystoneVariant variant : Waystone.WaystoneVariant.values()) {
                        variants.add(variant.getName());
                    }
                    variants.add("all");
                    variants.add("todas");

                    return variants.stream()
                            .filter(variant -> variant.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                }
            } else if (args[0].equalsIgnoreCase("admin")) {
                // IDs for admin remove and teleport come from all stored waystones, matched by
                // case-insensitive prefix.
                if (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("teleport")) {
                    // Autocompletar IDs de waystones
                    return databaseManager.getAllWaystones().stream()
                            .map(Waystone::getId)
                            .filter(id -> id.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                }
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("give") && player.hasPermission("waystones.admin")) {
            // Autocompletar cantidad para el comando give
            return Arrays.asList("1", "8", "16", "32", "64").stream()
                    .filter(amount -> amount.startsWith(args[3]))
                    .collect(Collectors.toList());
        }

        // Reached when no branch returned, such as unknown subcommands or arguments past those
        // handled, and gives an empty list. A fourth give argument for admins returns its own
        // fixed amount suggestions instead.
        return completions;
    }
}

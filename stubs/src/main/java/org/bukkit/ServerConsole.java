// Stand-in for the Minecraft server console (stubs/): loads a plugin jar, enables it, then runs one player
// action a line from standard input (or a file) and prints what the players are told and see.
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice.MaterialChoice;
import org.bukkit.inventory.meta.ItemMeta;

public class ServerConsole implements CommandSender {

    /** Ticks run after enabling, so the plugin's delayed start-up (database, recipes, tasks) is done. */
    public static final int STARTUP_TICKS = 200;

    private final Server server;

    public ServerConsole(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-stand-in.jar <plugin jar> [actions file]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        ServerConsole console = new ServerConsole(server);
        server.getPluginManager().enablePlugin(server.loadPlugin(new File(args[0])));
        server.tick(STARTUP_TICKS);
        InputStream in = args.length > 1 ? new FileInputStream(args[1]) : System.in;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null && console.run(line); line = reader.readLine()) {
            // each line's action ran in the loop condition
        }
        server.stop();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to console] " + message);
    }

    /** Runs one action, then one server tick; false once the server is told to stop. */
    public boolean run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return true;
        }
        server.print("> " + line.trim());
        Player p = w.length > 1 ? server.getPlayer(w[1]) : null;
        String rest = w.length > 2 ? line.stripLeading().split("\\s+", 3)[2] : ""; // a trailing space asks to complete a new word
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(p);
            case "world" -> server.createWorld(w[1]);
            case "perm" -> p.setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "cmd" -> server.dispatchCommand(w[1].equals("console") ? this : p, rest);
            case "tab" -> server.print("completions: " + server.tabComplete(p, rest));
            case "move" -> p.teleport(new Location(world(w, 5), num(w[2]), num(w[3]), num(w[4])));
            case "look" -> p.lookAt(blockAt(p, w));
            case "hold" -> p.getInventory().setHeldItemSlot(integer(w[2]));
            case "place" -> server.placeBlock(p, blockAt(p, w));
            case "break" -> server.breakBlock(p, blockAt(p, w));
            case "use" -> server.rightClickBlock(p, blockAt(p, w));
            case "chat" -> server.chat(p, rest);
            case "xp" -> p.setLevel(integer(w[2]));
            case "gamemode" -> p.setGameMode(GameMode.valueOf(w[2].toUpperCase()));
            case "damage" -> server.damage(p);
            case "monster" -> world(w, 4).spawnMonster(new Location(world(w, 4), num(w[1]), num(w[2]), num(w[3])));
            case "gui" -> print(p.getOpenInventory().getTopInventory());
            case "click" -> server.click(p, integer(w[2]), w.length > 3 && w[3].equals("right"));
            case "close" -> p.closeInventory();
            case "inv" -> print(p.getInventory());
            case "player" -> server.print(p.getName() + " at " + p.getLocation() + " level " + p.getLevel() + " "
                    + p.getGameMode() + " effects " + p.getPotionEffects().values());
            case "setblock" -> world(w, 5).getBlockAt(integer(w[1]), integer(w[2]), integer(w[3])).setType(Material.valueOf(w[4].toUpperCase()));
            case "block" -> server.print("block " + world(w, 4).getBlockAt(integer(w[1]), integer(w[2]), integer(w[3])).getType());
            case "effects" -> server.print("effects: " + world(w, 1).getEffects());
            case "wait" -> server.tick(Long.parseLong(w[1]));
            case "sleep" -> Thread.sleep((long) (num(w[1]) * 1000));
            case "recipes" -> server.getRecipes().forEach((key, recipe) -> server.print(key + " " + Arrays.toString(recipe.getShape())
                    + " " + recipe.getChoiceMap().entrySet().stream().map(e -> e.getKey() + "=" + ((MaterialChoice) e.getValue()).getChoices()).toList()
                    + " -> " + describe(recipe.getResult())));
            case "stop" -> {
                server.stop();
                return false;
            }
            default -> server.print("unknown action: " + w[0]);
        }
        // Time moves on by one tick for each action line, so it passes only as lines are read, not
        // in real time as on a server.
        server.tick(1);
        return true;
    }

    private World world(String[] words, int index) {
        return server.getWorld(words.length > index ? words[index] : "world");
    }

    /** The block at the coordinates in words 2 to 4, in the player's world. */
    private static Block blockAt(Player player, String[] words) {
        return player.getWorld().getBlockAt(integer(words[2]), integer(words[3]), integer(words[4]));
    }

    private static double num(String word) {
        return Double.parseDouble(word);
    }

    private static int integer(String word) {
        return Integer.parseInt(word);
    }

    private void print(Inventory inventory) {
        server.print("inventory \"" + inventory.getTitle() + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType() + " x" + item.getAmount() + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "")
                + (meta.getLore() != null ? " " + meta.getLore() : "");
    }
}

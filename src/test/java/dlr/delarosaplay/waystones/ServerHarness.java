package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.ServerConsole;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arranca el servidor de stubs/ con el plugin compilado (target/classes y su plugin.yml), como lo carga un servidor,
 * y maneja a los jugadores con las mismas acciones de la consola.
 */
abstract class ServerHarness {

    /**
     * JUnit gives each test a fresh folder, so no saved waystones carry over between tests.
     */
    @TempDir
    Path folder;

    Server server;
    ServerConsole console;
    WaystonesPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        // Console output is thrown away; errors are still checked through the server log after
        // stop.
        server = new Server(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        console = new ServerConsole(server);
        // Loads the compiled classes, so the main code must be built before these tests run.
        plugin = (WaystonesPlugin) server.loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
        // Lets startup tasks run before the test body acts.
        server.tick(ServerConsole.STARTUP_TICKS);
    }

    @AfterEach
    void stopServer() {
        server.stop();
        // A SEVERE line anywhere in the run fails the test even when its assertions passed.
        assertEquals(List.of(), server.getLog().stream().filter(line -> line.startsWith("[SEVERE]")).toList());
    }

    /** Runs console actions, one a line, each followed by a tick. */
    void act(String... lines) throws Exception {
        for (String line : lines) {
            console.run(line);
        }
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /** Everything the player was told since the last call, joined by lines. */
    String told(String name) {
        List<String> messages = player(name).getMessages();
        String text = String.join("\n", messages);
        // Clearing the player's own list means each call returns only newer messages, and "" when
        // there are none.
        messages.clear();
        return text;
    }

    /** Text of a file in the plugin's data folder. */
    String dataFile(String name) throws IOException {
        return Files.readString(folder.resolve("plugins/Waystones/" + name));
    }

    /** Como un plugin de protección: cancela colocar y romper bloques antes que Waystones. */
    public static class Protection implements Listener {
        @EventHandler(priority = EventPriority.LOW)
        public void onBlockPlace(BlockPlaceEvent event) {
            event.setCancelled(true);
        }

        @EventHandler(priority = EventPriority.LOW)
        public void onBlockBreak(BlockBreakEvent event) {
            event.setCancelled(true);
        }
    }

    Material block(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getType();
    }
}

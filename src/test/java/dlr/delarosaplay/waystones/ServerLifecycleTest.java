/*
 * Checks that enabling the plugin writes its three data files and registers one recipe per
 * variant. Stopping the server then removes those recipes and saves waystones and players to their
 * files.
 */
package dlr.delarosaplay.waystones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ServerLifecycleTest extends ServerHarness {

    @Test
    void enableWritesConfigRegistersAllAndDisableSavesAndCleansUp() throws Exception {
        File data = new File(folder.toFile(), "plugins/Waystones");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "waystones.yml").isFile());
        assertTrue(new File(data, "players.yml").isFile());
        // Eight is the number of variant names offered by tab completion.
        assertEquals(8, server.getRecipes().size());

        act("join Alice op", "cmd Alice /waystone create Casa");
        assertTrue(told("Alice").contains("Waystone creado"));

        // The files are read after stop, so the created waystone and the player only reach disk
        // through the save on stop.
        server.stop();
        assertEquals(0, server.getRecipes().size());
        assertTrue(dataFile("waystones.yml").contains("name: Casa"));
        assertTrue(dataFile("players.yml").contains("name: Alice"));
    }
}

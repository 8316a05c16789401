// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command a plugin declares in its plugin.yml; the server hands it to the executor the plugin sets. */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** Like a server, the executor completes when it is also a TabCompleter. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (executor instanceof TabCompleter completer) {
            List<String> completions = completer.onTabComplete(sender, this, alias, args);
            return completions != null ? completions : new ArrayList<>();
        }
        return new ArrayList<>();
    }
}

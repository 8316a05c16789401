// Stand-in for the Bukkit API (stubs/): written from the calls the Waystones plugin makes, not the real API.
package org.bukkit.command;

/**
 * Empty here; Bukkit's Command is abstract and holds a name, aliases, a permission and an execute
 * method.
 */
public class Command {
}

// Stand-in for org.bukkit.Bukkit of the Bukkit API (stubs/, see README): static access to the running
// stand-in Server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    public static void setServer(Server running) { server = running; }
    public static Logger getLogger() { return server.getLogger(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    /**
     * The owner is ignored here; Bukkit keeps it as the inventory's holder.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title);
    }

    /**
     * Only online players get it here; Bukkit also sends it to the console.
     */
    public static int broadcastMessage(String message) {
        for (Player player : server.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        return server.getOnlinePlayers().size();
    }
}

// Stand-in for org.bukkit.command.CommandSender of the Bukkit API (stubs/, see README).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}

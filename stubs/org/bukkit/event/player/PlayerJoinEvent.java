// Stand-in for org.bukkit.event.player.PlayerJoinEvent of the Bukkit API (stubs/, see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, this stub carries no join message.
 */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}

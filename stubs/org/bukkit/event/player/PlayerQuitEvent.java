// Stand-in for org.bukkit.event.player.PlayerQuitEvent of the Bukkit API (stubs/, see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, this stub carries no quit message.
 */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}

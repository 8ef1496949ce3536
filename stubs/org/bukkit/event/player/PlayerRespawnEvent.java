// Stand-in for org.bukkit.event.player.PlayerRespawnEvent of the Bukkit API (stubs/, see README).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Null is accepted here; Bukkit rejects a null location or world.
     */
    public void setRespawnLocation(Location location) { this.respawnLocation = location; }
}

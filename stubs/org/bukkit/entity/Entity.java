// Stand-in for org.bukkit.entity.Entity of the Bukkit API (stubs/, see README): something with a place in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    protected Location location;

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }
}

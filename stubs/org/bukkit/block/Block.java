// Stand-in for org.bukkit.block.Block of the Bukkit API (stubs/, see README): one block of a stand-in World.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** A snapshot of the block: a Sign or a Chest for those types. */
    public BlockState getState() {
        Material type = getType();
        if (type.isSign()) {
            return new Sign(this);
        }
        if (type == Material.CHEST) {
            return new Chest(this);
        }
        return new BlockState(this);
    }
}

// Stand-in for org.bukkit.block.Chest of the Bukkit API (stubs/, see README): its inventory stays with the block.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {

    public Chest(Block block) {
        super(block);
    }

    public Inventory getInventory() {
        return block.getWorld().getChestInventory(block.getX(), block.getY(), block.getZ());
    }
}

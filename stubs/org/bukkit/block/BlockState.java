// Stand-in for org.bukkit.block.BlockState of the Bukkit API (stubs/, see README).
package org.bukkit.block;

public class BlockState {
    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean update() {
        return true;
    }
}

// Stand-in for org.bukkit.block.Sign of the Bukkit API (stubs/, see README): lines are kept with the block on update().
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;

    public Sign(Block block) {
        super(block);
        this.lines = block.getWorld().getSignLines(block.getX(), block.getY(), block.getZ()).clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean update() {
        if (!block.getType().isSign()) return false;
        System.arraycopy(lines, 0, block.getWorld().getSignLines(block.getX(), block.getY(), block.getZ()), 0, 4);
        return true;
    }
}

// Stand-in for org.bukkit.inventory.InventoryView of the Bukkit API (stubs/, see README): the screen a player has open.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    private final String title;

    public InventoryView(Inventory top, String title) {
        this.top = top;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public String getTitle() { return title; }

    public ItemStack getItem(int slot) {
        return top.getItem(slot);
    }
}

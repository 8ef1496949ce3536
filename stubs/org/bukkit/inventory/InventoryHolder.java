// Stand-in for org.bukkit.inventory.InventoryHolder of the Bukkit API (stubs/, see README).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}

// Stand-in for org.bukkit.inventory.Inventory of the Bukkit API (stubs/, see README): numbered slots of items.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public String getTitle() { return title; }

    public ItemStack getItem(int slot) {
        // A slot out of range gives null in this stub, whereas Bukkit throws an index exception.
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /** Adds the items, stacking plain items up to 64; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && slot.getType() == items[i].getType() && !slot.hasItemMeta() && !items[i].hasItemMeta()) {
                    // Every type stacks to 64 here, ignoring smaller maximum stack sizes such as
                    // 16 or 1, and an item with meta never joins an existing stack, whereas Bukkit
                    // merges items whose meta is equal.
                    int moved = Math.min(64 - slot.getAmount(), amount);
                    slot.setAmount(slot.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = items[i].clone();
                    slots[s].setAmount(Math.min(64, amount));
                    amount -= slots[s].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Removes that many of each item's type; returns what could not be removed. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] != null && slots[s].getType() == items[i].getType()) {
                    int taken = Math.min(slots[s].getAmount(), amount);
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    amount -= taken;
                    if (slots[s].getAmount() == 0) slots[s] = null;
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public boolean contains(Material material, int amount) {
        int total = 0;
        for (ItemStack item : slots) {
            if (item != null && item.getType() == material) total += item.getAmount();
        }
        return total >= amount;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }
}

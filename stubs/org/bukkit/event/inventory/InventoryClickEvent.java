// Stand-in for org.bukkit.event.inventory.InventoryClickEvent of the Bukkit API (stubs/, see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Player whoClicked;
    private final int rawSlot;
    private final boolean rightClick;

    public InventoryClickEvent(InventoryView view, Player whoClicked, int rawSlot, boolean rightClick) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public InventoryView getView() { return view; }
    public Entity getWhoClicked() { return whoClicked; }
    /** The slot in the whole screen: the menu's slots first, then the player's own inventory */
    public int getRawSlot() { return rawSlot; }
    /**
     * Non-right clicks count as left; Bukkit's middle click is neither.
     */
    public boolean isLeftClick() { return !rightClick; }
    public boolean isRightClick() { return rightClick; }
}

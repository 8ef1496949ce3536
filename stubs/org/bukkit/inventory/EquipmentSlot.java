// Stand-in for org.bukkit.inventory.EquipmentSlot of the Bukkit API (stubs/, see README): the hand a player acts with.
package org.bukkit.inventory;

/**
 * Bukkit also has the armour slots FEET, LEGS, CHEST and HEAD.
 */
public enum EquipmentSlot {
    HAND,
    OFF_HAND
}

// Stand-in for org.bukkit.inventory.ItemFlag of the Bukkit API (stubs/, see README).
package org.bukkit.inventory;

/**
 * Only one of Bukkit's many flags is present here.
 */
public enum ItemFlag {
    HIDE_ENCHANTS
}

// Stand-in for org.bukkit.WorldType of the Bukkit API (stubs/, see README).
package org.bukkit;

public enum WorldType {
    NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED
}

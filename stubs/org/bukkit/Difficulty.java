// Stand-in for org.bukkit.Difficulty of the Bukkit API (stubs/, see README).
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}

// Stand-in for org.bukkit.GameMode of the Bukkit API (stubs/, see README).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}

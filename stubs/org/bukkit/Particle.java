// Stand-in for org.bukkit.Particle of the Bukkit API (stubs/, see README); the stand-in draws no particles.
package org.bukkit;

public enum Particle {
    VILLAGER_HAPPY, HEART, FLAME, SMOKE_NORMAL, CLOUD, NOTE, PORTAL, CRIT, ENCHANTMENT_TABLE, END_ROD
}

// Stand-in for org.bukkit.GameRule of the Bukkit API (stubs/, see README): the rules the plug-in sets.
package org.bukkit;

/**
 * Only nine boolean rules exist here, with no getByName or getType, unlike Bukkit's GameRule,
 * which covers every game rule, integer ones included.
 */
public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>("doImmediateRespawn");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

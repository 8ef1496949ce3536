// Stand-in for org.bukkit.WorldCreator of the Bukkit API (stubs/, see README): makes or loads a world.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private String generatorSettings = "";

    public WorldCreator(String name) {
        this.name = name;
    }

    public static WorldCreator name(String name) {
        return new WorldCreator(name);
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldCreator generatorSettings(String generatorSettings) {
        this.generatorSettings = generatorSettings;
        return this;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldType type() { return type; }
    public String generatorSettings() { return generatorSettings; }

    /**
     * The server here reads only the name and environment, so type and generator settings change
     * nothing, unlike Bukkit, which generates the world with them.
     */
    public World createWorld() {
        return Bukkit.getServer().createWorld(this);
    }
}

// Stand-in for org.bukkit.World of the Bukkit API (stubs/, see README): a world whose blocks live in a map
// (an unset block is AIR); signs keep their lines and chests their inventory with the block.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class World {

    /**
     * Bukkit's Environment also has CUSTOM, which this stub lacks.
     */
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private static final int MIN_HEIGHT = -64;

    private final String name;
    private final Environment environment;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, String[]> signLines = new HashMap<>();
    private final Map<String, Inventory> chests = new HashMap<>();
    private final Map<String, Object> gameRules = new HashMap<>();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    private boolean storm;
    private boolean thundering;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                list.add(player);
            }
        }
        return list;
    }

    public Location getSpawnLocation() { return spawn.clone(); }

    /**
     * This stub ignores the location's world and always returns true, whereas Bukkit returns false
     * for a location in another world.
     */
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The y of the highest block that is not AIR in that column (the bottom of the world if none). */
    public int getHighestBlockYAt(Location location) {
        int highest = MIN_HEIGHT;
        String column = location.getBlockX() + "," + location.getBlockZ();
        for (String key : blocks.keySet()) {
            String[] p = key.split(",");
            if ((p[0] + "," + p[2]).equals(column)) {
                highest = Math.max(highest, Integer.parseInt(p[1]));
            }
        }
        return highest;
    }

    // Block storage for Block / Sign / Chest
    public Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material material) {
        String key = x + "," + y + "," + z;
        if (material == Material.AIR) {
            blocks.remove(key);
        } else {
            blocks.put(key, material);
        }
        if (!material.isSign()) signLines.remove(key);
        if (material != Material.CHEST) chests.remove(key);
    }

    public String[] getSignLines(int x, int y, int z) {
        return signLines.computeIfAbsent(x + "," + y + "," + z, k -> new String[] {"", "", "", ""});
    }

    public Inventory getChestInventory(int x, int y, int z) {
        return chests.computeIfAbsent(x + "," + y + "," + z, k -> new Inventory(27, "Chest"));
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule.getName(), value);
        return true;
    }

    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }

    /** The stand-in keeps blocks in memory; saving writes nothing. */
    public void save() {
    }

    /** The stand-in draws nothing. */
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}

/*
 * Holds one player's session state: the current world by name, a mode, a string-keyed settings map
 * with typed readers, and counters for worlds visited and play time. Managed worlds are looked up
 * by name through the WorldManager singleton, with "talsavo_main" and null treated as the lobby.
 * Play time hinges on lastWorldSwitch: each setLastWorldSwitch call adds the time since the
 * previous stamp to totalPlayTime, and the formatters add the current stint on top.
 */
package com.talsavo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class PlayerContext {
    
    private UUID playerId;
    private String currentWorldName;
    /**
     * Kept here for the player, but applyToPlayer uses the managed world's mode, not this field.
     */
    private ManagedWorld.WorldMode currentMode;
    private Map<String, Object> persistentSettings;
    
    // Session data
    private long lastWorldSwitch;
    private long totalPlayTime;
    private int worldsVisited;
    private String lastVisitedWorld;
    
    public PlayerContext(UUID playerId) {
        this.playerId = playerId;
        this.currentWorldName = null;
        this.currentMode = ManagedWorld.WorldMode.BUILD;
        this.persistentSettings = new HashMap<>();
        this.lastWorldSwitch = System.currentTimeMillis();
        this.totalPlayTime = 0;
        this.worldsVisited = 0;
        this.lastVisitedWorld = null;
    }
    
    // === GETTERS & SETTERS ===
    public UUID getPlayerId() { return playerId; }
    
    public String getCurrentWorldName() { return currentWorldName; }
    /**
     * Counts only a change to a different non-null name. Example: null to "a" gives 1 visited and
     * no last world; "a" to "b" gives 2 and last "a"; setting "b" again or null changes no
     * counter.
     */
    public void setCurrentWorldName(String worldName) { 
        // Update stats if changing worlds
        if (worldName != null && !worldName.equals(currentWorldName)) {
            if (this.currentWorldName != null) {
                this.lastVisitedWorld = this.currentWorldName;
            }
            this.worldsVisited++;
        }
        this.currentWorldName = worldName; 
    }
    
    public ManagedWorld.WorldMode getCurrentMode() { return currentMode; }
    public void setCurrentMode(ManagedWorld.WorldMode mode) { 
        // Null falls back to BUILD.
        this.currentMode = mode != null ? mode : ManagedWorld.WorldMode.BUILD; 
    }
    
    public long getLastWorldSwitch() { return lastWorldSwitch; }
    /**
     * The constructor stamps the current time, so the guard skips only a stored value of zero or
     * below. Example: previous 10000, new 70000 adds 60000 ms; an earlier timestamp would
     * subtract.
     */
    public void setLastWorldSwitch(long timestamp) { 
        if (this.lastWorldSwitch > 0) {
            this.totalPlayTime += (timestamp - this.lastWorldSwitch);
        }
        this.lastWorldSwitch = timestamp; 
    }
    
    public long getTotalPlayTime() { return totalPlayTime; }
    public void setTotalPlayTime(long time) { this.totalPlayTime = time; }
    
    public int getWorldsVisited() { return worldsVisited; }
    public void setWorldsVisited(int count) { this.worldsVisited = count; }
    
    public String getLastVisitedWorld() { return lastVisitedWorld; }
    public void setLastVisitedWorld(String worldName) { this.lastVisitedWorld = worldName; }
    
    // === PERSISTENT SETTINGS ===
    public Object getPersistentSetting(String key) {
        return persistentSettings.get(key);
    }
    
    public String getPersistentSettingString(String key, String defaultValue) {
        Object value = persistentSettings.get(key);
        return value != null ? value.toString() : defaultValue;
    }
    
    /**
     * Numbers are truncated by intValue, so 3.9 gives 3; an unparsable string or any other type
     * gives the default.
     */
    public int getPersistentSettingInt(String key, int defaultValue) {
        Object value = persistentSettings.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public boolean getPersistentSettingBoolean(String key, boolean defaultValue) {
        Object value = persistentSettings.get(key);
        // A string is parsed rather than defaulted, so any text other than "true", ignoring case,
        // yields false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }
    
    public void setPersistentSetting(String key, Object value) {
        // A null or empty key is ignored; a null value is stored, making hasPersistentSetting true
        // while the typed getters return their defaults.
        if (key != null && !key.isEmpty()) {
            this.persistentSettings.put(key, value);
        }
    }
    
    public void removePersistentSetting(String key) {
        this.persistentSettings.remove(key);
    }
    
    public boolean hasPersistentSetting(String key) {
        return this.persistentSettings.containsKey(key);
    }
    
    public Map<String, Object> getAllPersistentSettings() {
        return new HashMap<>(persistentSettings);
    }
    
    public void clearPersistentSettings() {
        this.persistentSettings.clear();
    }
    
    // === STATE SYNCHRONIZATION ===
    public void applyToPlayer(Player player) {
        // Offline or null players are skipped.
        if (player == null || !player.isOnline()) return;
        
        // Apply mode based on current world
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);
        if (world != null) {
            world.applyModeToPlayer(player);
        }
    }
    
    public boolean isInManagedWorld() {
        if (currentWorldName == null) return false;
        // The main world counts as lobby even if it is registered with the manager.
        if (currentWorldName.equals("talsavo_main")) return false;
        return WorldManager.getInstance().getWorldByName(currentWorldName) != null;
    }
    
    public boolean isInLobby() {
        // A name that is neither the lobby nor a registered world makes both this and
        // isInManagedWorld false.
        return currentWorldName == null || currentWorldName.equals("talsavo_main");
    }
    
    public ManagedWorld getCurrentManagedWorld() {
        if (currentWorldName == null) return null;
        return WorldManager.getInstance().getWorldByName(currentWorldName);
    }
    
    // === UTILITY METHODS ===
    public long getTimeInCurrentWorld() {
        // Measured from the last stamp, or from construction if setLastWorldSwitch was never
        // called.
        return System.currentTimeMillis() - lastWorldSwitch;
    }
    
    /**
     * Example: 3725000 ms is 3725 s, 62 min and 1 h, giving "1h 2m".
     */
    public String getFormattedTimeInCurrentWorld() {
        long millis = getTimeInCurrentWorld();
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }
    
    public String getFormattedTotalPlayTime() {
        // The current stint is not yet in totalPlayTime, so it is added here. Example: 90000000 ms
        // is 25 h, giving "1d 1h".
        long millis = totalPlayTime + getTimeInCurrentWorld();
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }
    
    @Override
    public String toString() {
        // Leaves out the settings map and the time fields.
        return "PlayerContext{" +
                "playerId=" + playerId +
                ", currentWorld=" + currentWorldName +
                ", mode=" + currentMode +
                ", worldsVisited=" + worldsVisited +
                '}';
    }
}

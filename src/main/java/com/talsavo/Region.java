/*
 * Describes a box of whole blocks in a named world, built from two corners in any order, together
 * with a type, an enabled flag, an optional script id and free-form metadata. contains checks the
 * world name without regard to case and then tests the block coordinates against inclusive bounds.
 * Metadata goes in through setMetadata and is read back through typed getters that coerce the
 * stored value or return the given default.
 */
package com.talsavo;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * A named box of blocks in a world; entering, leaving and clicking inside it fire region events
 */
public class Region {
    
    public enum RegionType {
        NORMAL,         // Plain region, messages and scripts only
        CHECKPOINT,     // Saves the player's checkpoint on entry
        SAFE,           // Safe zone
        PVP,            // PvP area
        TRIGGER         // Fires scripts
    }
    
    private final String id;
    private final String worldName;
    private final Vector min;
    private final Vector max;
    private final String name;
    private RegionType type;
    private boolean enabled;
    private String scriptId;
    private final Map<String, Object> metadata;
    
    public Region(String id, String worldName, Vector pos1, Vector pos2, String name) {
        this.id = id;
        this.worldName = worldName;
        // Corners may come in any order
        this.min = new Vector(Math.min(pos1.getBlockX(), pos2.getBlockX()),
                Math.min(pos1.getBlockY(), pos2.getBlockY()), Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
        this.max = new Vector(Math.max(pos1.getBlockX(), pos2.getBlockX()),
                Math.max(pos1.getBlockY(), pos2.getBlockY()), Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
        this.name = name;
        this.type = RegionType.NORMAL;
        this.enabled = true;
        this.metadata = new HashMap<>();
    }
    
    // === GETTERS & SETTERS ===
    public String getId() { return id; }
    public Vector getMin() { return min; }
    public Vector getMax() { return max; }
    
    public String getName() { return name; }
    
    public RegionType getType() { return type; }
    /**
     * Null falls back to NORMAL, so getType never returns null after this setter.
     */
    public void setType(RegionType type) { this.type = type != null ? type : RegionType.NORMAL; }
    
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    public String getScriptId() { return scriptId; }
    public void setScriptId(String scriptId) { this.scriptId = scriptId; }
    
    // === METADATA ===
    public Map<String, Object> getMetadata() { return new HashMap<>(metadata); }
    
    public void setMetadata(String key, Object value) {
        metadata.put(key, value);
    }
    
    /**
     * A String is parsed with Boolean.parseBoolean, so "TRUE" gives true while "yes" or "1" give
     * false. A number or a missing key gives the default.
     */
    public boolean getMetadataBoolean(String key, boolean defaultValue) {
        Object value = metadata.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }
    
    public String getMetadataString(String key, String defaultValue) {
        Object value = metadata.get(key);
        // Any non-null value is turned into text with toString, so a stored 5 comes back as "5".
        return value != null ? value.toString() : defaultValue;
    }
    
    // === CONTAINMENT ===
    public boolean contains(Location location) {
        if (!location.getWorld().getName().equalsIgnoreCase(worldName)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // The bounds are inclusive on every axis, so a block at x equal to max.getBlockX() is
        // inside.
        return x >= min.getBlockX() && x <= max.getBlockX()
                && y >= min.getBlockY() && y <= max.getBlockY()
                && z >= min.getBlockZ() && z <= max.getBlockZ();
    }
}

/*
 * Converts worlds, player records, regions, scripts and statistic counters to and from sections of
 * the plugin's data configuration. Each save method clears the object's whole section, writes its
 * fields again and then calls saveDataFile, so every single save also writes the file. Load
 * methods rebuild objects from those sections and fill in defaults for missing keys. World, region
 * and script sections are keyed by the lowercased world name, so callers may pass any case. Enums
 * are stored by name and read back with valueOf; an unknown name skips a world or a script node,
 * resets a region to NORMAL, or passes null as a player's mode.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.util.Vector;

/**
 * Keeps worlds, player records, regions, scripts and statistics in TalsaVo's data.yml.
 * The data configuration is read from the plugin on every call: /wl reload replaces it.
 */
public class DataManager {
    
    private final TalsaVo plugin;
    
    public DataManager(TalsaVo plugin) {
        this.plugin = plugin;
    }
    
    private FileConfiguration data() {
        return plugin.getDataConfig();
    }
    
    // ==========================================
    // WORLDS
    // ==========================================
    
    /**
     * Load every saved world record
     */
    public List<ManagedWorld> loadAllWorlds() {
        List<ManagedWorld> result = new ArrayList<>();
        // With no worlds section at all, the method returns an empty list instead of failing.
        ConfigurationSection section = data().getConfigurationSection("worlds");
        if (section == null) return result;
        
        for (String key : section.getKeys(false)) {
            ConfigurationSection w = section.getConfigurationSection(key);
            if (w == null) continue;
            // UUID.fromString and every valueOf below throw IllegalArgumentException on a
            // malformed value, so one bad entry drops only this world, and the warning names its
            // key.
            try {
                String ownerStr = w.getString("owner");
                UUID owner = ownerStr != null ? UUID.fromString(ownerStr) : null;
                // The key is the lowercased name written by saveWorld, while the name field keeps
                // the original case. A record saved as "Spawn_Hub" therefore sits under spawn_hub,
                // and the key is used as the name only when the name field is missing.
                ManagedWorld world = new ManagedWorld(w.getString("name", key), null, owner);
                // If creation-time is missing, the value set by the constructor is kept.
                world.setCreationTime(w.getLong("creation-time", world.getCreationTime()));
                world.setDescription(w.getString("description"));
                // The defaults apply only when a key is missing; a name that is present but
                // unknown throws and skips the world.
                world.setVisibility(ManagedWorld.WorldVisibility.valueOf(w.getString("visibility", "PUBLIC")));
                world.setCategory(ManagedWorld.WorldCategory.valueOf(w.getString("category", "CREATIVE_BUILD")));
                world.setWorldType(WorldType.valueOf(w.getString("world-type", "NORMAL")));
                world.setEnvironment(World.Environment.valueOf(w.getString("environment", "NORMAL")));
                // These setters load the world, so only call them for a changed value
                boolean weather = w.getBoolean("weather-enabled", true);
                if (weather != world.isWeatherEnabled()) world.setWeatherEnabled(weather);
                boolean mobs = w.getBoolean("mobs-enabled", true);
                if (mobs != world.areMobsEnabled()) world.setMobsEnabled(mobs);
                world.setNaturalGenerationEnabled(w.getBoolean("natural-generation", true));
                world.setInventoryMode(ManagedWorld.WorldInventoryMode.valueOf(
                        w.getString("inventory-mode", "CREATIVE_UNLIMITED")));
                world.setCurrentMode(ManagedWorld.WorldMode.valueOf(w.getString("current-mode", "BUILD")));
                for (String name : w.getStringList("builders")) world.addBuilder(name);
                for (String name : w.getStringList("developers")) world.addDeveloper(name);
                for (String name : w.getStringList("whitelist")) world.addWhitelistedPlayer(name);
                // Friends and allowed players are stored as UUID strings by uuidStrings, so one
                // malformed string skips the whole world.
                for (String id : w.getStringList("friends")) world.addFriend(UUID.fromString(id));
                for (String id : w.getStringList("allowed-players")) world.addAllowedPlayer(UUID.fromString(id));
                world.setBuildBordersEnabled(w.getBoolean("build-borders.enabled", false));
                // With no radius stored, the radius is 1000.
                world.setBuildBorderRadius(w.getInt("build-borders.radius", 1000));
                // Missing limits default to the int extremes, so the limits then span every
                // coordinate on both axes.
                world.setBuildBorderLimits(
                        w.getInt("build-borders.min-x", Integer.MIN_VALUE), w.getInt("build-borders.max-x", Integer.MAX_VALUE),
                        w.getInt("build-borders.min-z", Integer.MIN_VALUE), w.getInt("build-borders.max-z", Integer.MAX_VALUE));
                result.add(world);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Skipping world '" + key + "' in data.yml: " + e.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Save one world record with all its settings and roles
     */
    public void saveWorld(ManagedWorld world) {
        // Lowercasing the key means two world names that differ only in case share one record, and
        // the later save overwrites the earlier one.
        String path = "worlds." + world.getName().toLowerCase();
        FileConfiguration data = data();
        // Clearing the section first leaves the record with only the keys written below; any other
        // key in the old section is dropped.
        data.set(path, null);
        data.set(path + ".name", world.getName());
        // A null owner removes the key, and loadAllWorlds reads a missing owner back as null.
        data.set(path + ".owner", world.getOwner() != null ? world.getOwner().toString() : null);
        data.set(path + ".creation-time", world.getCreationTime());
        data.set(path + ".description", world.getDescription());
        data.set(path + ".visibility", world.getVisibility().name());
        data.set(path + ".category", world.getCategory().name());
        data.set(path + ".world-type", world.getWorldType().name());
        data.set(path + ".environment", world.getEnvironment().name());
        data.set(path + ".weather-enabled", world.isWeatherEnabled());
        data.set(path + ".mobs-enabled", world.areMobsEnabled());
        data.set(path + ".natural-generation", world.isNaturalGenerationEnabled());
        data.set(path + ".inventory-mode", world.getInventoryMode().name());
        data.set(path + ".current-mode", world.getCurrentMode().name());
        // Name lists are stored as they are, while the UUID collections below go through
        // uuidStrings because the loader parses strings.
        data.set(path + ".builders", world.getBuilders());
        data.set(path + ".developers", world.getDevelopers());
        data.set(path + ".whitelist", world.getWhitelistedPlayers());
        data.set(path + ".friends", uuidStrings(world.getFriends()));
        data.set(path + ".allowed-players", uuidStrings(world.getAllowedPlayers()));
        data.set(path + ".build-borders.enabled", world.isBuildBordersEnabled());
        data.set(path + ".build-borders.radius", world.getBuildBorderRadius());
        data.set(path + ".build-borders.min-x", world.getBuildBorderMinX());
        data.set(path + ".build-borders.max-x", world.getBuildBorderMaxX());
        data.set(path + ".build-borders.min-z", world.getBuildBorderMinZ());
        data.set(path + ".build-borders.max-z", world.getBuildBorderMaxZ());
        // The whole data file is written on every call, not only when the plugin stops.
        plugin.saveDataFile();
    }
    
    /**
     * Remove a world record
     */
    public void deleteWorld(String worldName) {
        // The name is lowercased here to match the key that saveWorld writes.
        data().set("worlds." + worldName.toLowerCase(), null);
        plugin.saveDataFile();
    }
    
    /**
     * Turns UUIDs into their string form in iteration order, ready for a YAML list.
     */
    private List<String> uuidStrings(Iterable<UUID> ids) {
        List<String> list = new ArrayList<>();
        for (UUID id : ids) {
            list.add(id.toString());
        }
        return list;
    }
    
    // ==========================================
    // STATISTICS
    // ==========================================
    
    public void incrementStatistic(String name) {
        String path = "statistics." + name;
        // A missing counter counts as 0, so the first call stores 1, and a counter at 4 becomes 5.
        // A dot in the name nests the counter one level deeper under statistics.
        data().set(path, data().getInt(path, 0) + 1);
        plugin.saveDataFile();
    }
    
    // ==========================================
    // PLAYERS
    // ==========================================
    
    /**
     * Load a player record, or null for a player never saved
     */
    public PlayerContext loadPlayerContext(UUID playerId) {
        // The key is the UUID's toString form, the same form savePlayerContext writes.
        ConfigurationSection p = data().getConfigurationSection("players." + playerId);
        if (p == null) return null;
        
        PlayerContext context = new PlayerContext(playerId);
        // The setters count a visit and add play time, so the counters are set after them
        context.setCurrentWorldName(p.getString("current-world"));
        // If last-world-switch is missing, the value from the constructor is kept.
        context.setLastWorldSwitch(p.getLong("last-world-switch", context.getLastWorldSwitch()));
        context.setWorldsVisited(p.getInt("worlds-visited", 0));
        context.setTotalPlayTime(p.getLong("total-play-time", 0));
        context.setLastVisitedWorld(p.getString("last-visited-world"));
        try {
            // A missing mode gives BUILD. An unknown name cannot be parsed, so null is passed to
            // setCurrentMode.
            context.setCurrentMode(ManagedWorld.WorldMode.valueOf(p.getString("current-mode", "BUILD")));
        } catch (IllegalArgumentException e) {
            context.setCurrentMode(null);
        }
        ConfigurationSection settings = p.getConfigurationSection("settings");
        if (settings != null) {
            for (String key : settings.getKeys(false)) {
                // Values are copied as the configuration returns them; a setting that was itself a
                // map comes back as a ConfigurationSection, not a Map.
                context.setPersistentSetting(key, settings.get(key));
            }
        }
        return context;
    }
    
    /**
     * Save a player record with its counters and persistent settings
     */
    public void savePlayerContext(PlayerContext context) {
        String path = "players." + context.getPlayerId();
        FileConfiguration data = data();
        // Clearing the section first drops settings that were removed from the context since the
        // last save.
        data.set(path, null);
        data.set(path + ".current-world", context.getCurrentWorldName());
        data.set(path + ".current-mode", context.getCurrentMode().name());
        data.set(path + ".last-world-switch", context.getLastWorldSwitch());
        data.set(path + ".total-play-time", context.getTotalPlayTime());
        data.set(path + ".worlds-visited", context.getWorldsVisited());
        data.set(path + ".last-visited-world", context.getLastVisitedWorld());
        // Setting a Map creates a nested section, which loadPlayerContext walks key by key.
        data.set(path + ".settings", context.getAllPersistentSettings());
        plugin.saveDataFile();
    }
    
    // ==========================================
    // REGIONS
    // ==========================================
    
    public List<Region> loadRegionsForWorld(String worldName) {
        List<Region> result = new ArrayList<>();
        // Regions sit under regions, then the lowercased world name, then the region id.
        ConfigurationSection section = data().getConfigurationSection("regions." + worldName.toLowerCase());
        if (section == null) return result;
        
        for (String id : section.getKeys(false)) {
            ConfigurationSection r = section.getConfigurationSection(id);
            if (r == null) continue;
            // A missing coordinate reads as 0, and the Region constructor sorts the corners, so
            // swapped min and max values still give the same box. The name falls back to the id.
            Region region = new Region(id, worldName, readVector(r, "min"), readVector(r, "max"), r.getString("name", id));
            try {
                region.setType(Region.RegionType.valueOf(r.getString("type", "NORMAL")));
            } catch (IllegalArgumentException e) {
                // Region.setType turns null into NORMAL, so an unknown type name loads as a NORMAL
                // region.
                region.setType(null);
            }
            region.setEnabled(r.getBoolean("enabled", true));
            region.setScriptId(r.getString("script-id"));
            ConfigurationSection meta = r.getConfigurationSection("metadata");
            if (meta != null) {
                for (String key : meta.getKeys(false)) {
                    region.setMetadata(key, meta.get(key));
                }
            }
            result.add(region);
        }
        return result;
    }
    
    public void saveRegion(String worldName, Region region) {
        String path = "regions." + worldName.toLowerCase() + "." + region.getId();
        FileConfiguration data = data();
        data.set(path, null);
        data.set(path + ".name", region.getName());
        // The enum name is written here so that valueOf in loadRegionsForWorld can read it back.
        data.set(path + ".type", region.getType().name());
        data.set(path + ".enabled", region.isEnabled());
        data.set(path + ".script-id", region.getScriptId());
        writeVector(data, path + ".min", region.getMin());
        writeVector(data, path + ".max", region.getMax());
        // getMetadata returns a copy, which is stored as a nested section and read back one key at
        // a time.
        data.set(path + ".metadata", region.getMetadata());
        plugin.saveDataFile();
    }
    
    public void deleteRegion(String worldName, String regionId) {
        data().set("regions." + worldName.toLowerCase() + "." + regionId, null);
        plugin.saveDataFile();
    }
    
    /**
     * Coordinates are read as ints, and a missing axis gives 0.
     */
    private Vector readVector(ConfigurationSection section, String path) {
        return new Vector(section.getInt(path + ".x", 0), section.getInt(path + ".y", 0), section.getInt(path + ".z", 0));
    }
    
    private void writeVector(FileConfiguration data, String path, Vector vector) {
        // getBlockX floors, so 10.7 is stored as 10 and -0.5 as -1.
        data.set(path + ".x", vector.getBlockX());
        data.set(path + ".y", vector.getBlockY());
        data.set(path + ".z", vector.getBlockZ());
    }
    
    // ==========================================
    // SCRIPTS
    // ==========================================
    
    public List<WorldScript> loadScriptsForWorld(String worldName) {
        List<WorldScript> result = new ArrayList<>();
        // The lowercased id is passed into the script and into each of its nodes, so they carry it
        // rather than the caller's spelling.
        String worldId = worldName.toLowerCase();
        ConfigurationSection section = data().getConfigurationSection("scripts." + worldId);
        if (section == null) return result;
        
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) continue;
            // A missing author is stored in the object as "Unknown".
            WorldScript script = new WorldScript(id, s.getString("name", id), s.getString("author", "Unknown"), worldId);
            script.setEnabled(s.getBoolean("enabled", true));
            script.setDescription(s.getString("description"));
            ConfigurationSection nodes = s.getConfigurationSection("nodes");
            if (nodes != null) {
                for (String nodeId : nodes.getKeys(false)) {
                    ConfigurationSection n = nodes.getConfigurationSection(nodeId);
                    if (n == null) continue;
                    ScriptNode.NodeType type;
                    try {
                        // Uppercasing the name lets "delay" load as DELAY, and a missing type
                        // defaults to ACTION.
                        type = ScriptNode.NodeType.valueOf(n.getString("type", "ACTION").toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Script '" + id + "': node '" + nodeId + "' has an unknown type");
                        // Only this node is skipped; the rest of the script still loads.
                        continue;
                    }
                    // A missing script-type becomes an empty string.
                    ScriptNode node = new ScriptNode(nodeId, type, n.getString("script-type", ""), worldId);
                    node.setEnabled(n.getBoolean("enabled", true));
                    ConfigurationSection params = n.getConfigurationSection("parameters");
                    if (params != null) {
                        for (String key : params.getKeys(false)) {
                            node.setParameter(key, params.get(key));
                        }
                    }
                    // connectInput and connectOutput ignore ids that are already in the list, so a
                    // repeated id in the file is kept once, in its first position.
                    for (String input : n.getStringList("inputs")) node.connectInput(input);
                    for (String output : n.getStringList("outputs")) node.connectOutput(output);
                    script.addNode(node);
                }
            }
            result.add(script);
        }
        return result;
    }
    
    public void saveScript(WorldScript script) {
        // The world id is lowercased again so that a script built with a mixed-case id lands under
        // the same key that loadScriptsForWorld reads.
        String path = "scripts." + script.getWorldId().toLowerCase() + "." + script.getId();
        FileConfiguration data = data();
        // Clearing the section first removes nodes that are no longer in the script; without it,
        // their old entries would load again.
        data.set(path, null);
        data.set(path + ".name", script.getName());
        data.set(path + ".author", script.getAuthor());
        data.set(path + ".description", script.getDescription());
        data.set(path + ".enabled", script.isEnabled());
        for (ScriptNode node : script.getNodes()) {
            // Nodes are keyed by id, so of two nodes with the same id only the one written last
            // remains.
            String nodePath = path + ".nodes." + node.getId();
            data.set(nodePath + ".type", node.getType().name());
            data.set(nodePath + ".script-type", node.getScriptType());
            data.set(nodePath + ".enabled", node.isEnabled());
            data.set(nodePath + ".parameters", node.getParameters());
            data.set(nodePath + ".inputs", node.getConnectedInputs());
            data.set(nodePath + ".outputs", node.getConnectedOutputs());
        }
        plugin.saveDataFile();
    }
    
    public void deleteScript(String worldId, String scriptId) {
        // The world id is lowercased to match the key used by saveScript.
        data().set("scripts." + worldId.toLowerCase() + "." + scriptId, null);
        plugin.saveDataFile();
    }
}

package com.talsavo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Manages regions within worlds and handles region-based events
 */
public class RegionManager implements Listener {
    /**
     * Created lazily on the first getInstance call; every caller shares this one instance.
     */
    private static RegionManager instance;
    private TalsaVo plugin;
    
    // Cache of regions by world
    // Key: world name (lowercase), Value: List of regions
    private Map<String, List<Region>> worldRegions;
    
    // Track which regions each player is in
    // Key: player UUID, Value: Set of region IDs
    private Map<UUID, Set<String>> playerRegions;
    
    // Track player's last location to avoid unnecessary checks
    // Key: player UUID, Value: last location
    private Map<UUID, Location> lastPlayerLocations;
    
    /**
     * The maps are created here rather than in initialize, so the lookup methods work before a
     * plugin is set.
     */
    private RegionManager() {
        this.worldRegions = new ConcurrentHashMap<>();
        this.playerRegions = new ConcurrentHashMap<>();
        this.lastPlayerLocations = new ConcurrentHashMap<>();
    }
    
    public static RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }
    
    /**
     * Initialize the region manager
     */
    public void initialize(TalsaVo plugin) {
        this.plugin = plugin;
        // Regions are loaded once here, so a world added later has no regions in memory until
        // addRegion is called.
        loadAllRegions();
        plugin.getLogger().info("RegionManager initialized!");
    }
    
    /**
     * Load all regions from all worlds
     */
    private void loadAllRegions() {
        for (ManagedWorld world : WorldManager.getInstance().getWorlds()) {
            // A world without a "regions.<lowercased name>" entry in the data config is skipped
            // without calling loadRegionsForWorld.
            List<Region> regions = plugin.getDataConfig().contains("regions." + world.getName().toLowerCase()) ? 
                WorldManager.getInstance().getDataManager().loadRegionsForWorld(world.getName()) : 
                new ArrayList<>();
            
            // A world with no regions gets no map entry; the lookups below treat a missing entry
            // as an empty list.
            if (!regions.isEmpty()) {
                worldRegions.put(world.getName().toLowerCase(), regions);
                plugin.getLogger().info("Loaded " + regions.size() + " regions for world: " + world.getName());
            }
        }
    }
    
    /**
     * Add a region to a world
     */
    public void addRegion(String worldName, Region region) {
        String key = worldName.toLowerCase();
        // No check for a duplicate id; lookups by id return the first match in insertion order.
        worldRegions.computeIfAbsent(key, k -> new ArrayList<>()).add(region);
        
        // Save to disk
        if (plugin != null) {
            WorldManager.getInstance().getDataManager().saveRegion(worldName, region);
        }
    }
    
    /**
     * Remove a region from a world
     */
    public void removeRegion(String worldName, String regionId) {
        String key = worldName.toLowerCase();
        List<Region> regions = worldRegions.get(key);
        
        // The disk delete is skipped when the world has no cached list, even if the region exists
        // on disk.
        if (regions != null) {
            regions.removeIf(region -> region.getId().equals(regionId));
            
            // Delete from disk
            if (plugin != null) {
                WorldManager.getInstance().getDataManager().deleteRegion(worldName, regionId);
            }
        }
    }
    
    /**
     * Get all regions for a world
     */
    public List<Region> getRegionsForWorld(String worldName) {
        // Returns a copy, so callers can filter or sort without touching the cache; the Region
        // objects themselves are shared.
        return new ArrayList<>(worldRegions.getOrDefault(worldName.toLowerCase(), new ArrayList<>()));
    }
    
    /**
     * Get a region by ID
     */
    public Region getRegionById(String worldName, String regionId) {
        List<Region> regions = getRegionsForWorld(worldName);
        for (Region region : regions) {
            if (region.getId().equals(regionId)) {
                return region;
            }
        }
        return null;
    }
    
    /**
     * Get a region by name
     */
    public Region getRegionByName(String worldName, String regionName) {
        List<Region> regions = getRegionsForWorld(worldName);
        for (Region region : regions) {
            if (region.getName().equalsIgnoreCase(regionName)) {
                return region;
            }
        }
        return null;
    }
    
    /**
     * Check which regions contain a location
     */
    public List<Region> getRegionsAtLocation(Location location) {
        // A null location or world yields an empty list, so the move and interact handlers need no
        // null checks of their own.
        if (location == null || location.getWorld() == null) {
            return new ArrayList<>();
        }
        
        List<Region> found = new ArrayList<>();
        String worldName = location.getWorld().getName().toLowerCase();
        List<Region> regions = worldRegions.get(worldName);
        
        if (regions != null) {
            for (Region region : regions) {
                if (region.contains(location)) {
                    found.add(region);
                }
            }
        }
        
        return found;
    }
    
    /**
     * Check if a location is in any region
     */
    public boolean isLocationInRegion(Location location) {
        return !getRegionsAtLocation(location).isEmpty();
    }
    
    /**
     * Update a region's settings
     */
    public void updateRegion(String worldName, Region updatedRegion) {
        List<Region> regions = worldRegions.get(worldName.toLowerCase());
        if (regions != null) {
            // Replaces by id in place, which keeps list order; an unknown id or world is a silent
            // no-op with no save.
            for (int i = 0; i < regions.size(); i++) {
                if (regions.get(i).getId().equals(updatedRegion.getId())) {
                    regions.set(i, updatedRegion);
                    
                    // Save to disk
                    if (plugin != null) {
                        WorldManager.getInstance().getDataManager().saveRegion(worldName, updatedRegion);
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Clear all regions for a world
     */
    public void clearRegionsForWorld(String worldName) {
        // Drops the in-memory list only; nothing is deleted from disk.
        worldRegions.remove(worldName.toLowerCase());
    }
    
    /**
     * Get region count for a world
     */
    public int getRegionCountForWorld(String worldName) {
        List<Region> regions = worldRegions.get(worldName.toLowerCase());
        return regions != null ? regions.size() : 0;
    }
    
    /**
     * Check if a player is currently in a specific region
     */
    public boolean isPlayerInRegion(Player player, String regionId) {
        // Reads the set kept by onPlayerMove, so it can lag behind the player's true position
        // until their next block change.
        Set<String> regions = playerRegions.get(player.getUniqueId());
        return regions != null && regions.contains(regionId);
    }
    
    /**
     * Get all regions a player is currently in
     */
    public List<Region> getRegionsContainingPlayer(Player player) {
        return getRegionsAtLocation(player.getLocation());
    }
    
    /**
     * Get region IDs the player is currently in
     */
    public Set<String> getPlayerRegionIds(Player player) {
        return new HashSet<>(playerRegions.getOrDefault(player.getUniqueId(), new HashSet<>()));
    }
    
    /**
     * Event handler for player movement - checks region entry/exit
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        
        // MONITOR with ignoreCancelled sees only moves that went through, after every other
        // handler has had its say.
        if (to == null) return;
        
        // Avoid checking if player didn't move a full block
        Location lastLoc = lastPlayerLocations.get(player.getUniqueId());
        // Movement inside the same block is skipped; only a change of block coordinates triggers
        // the region checks.
        if (lastLoc != null && 
            lastLoc.getBlockX() == to.getBlockX() && 
            lastLoc.getBlockY() == to.getBlockY() && 
            lastLoc.getBlockZ() == to.getBlockZ()) {
            return;
        }
        
        // Cloned because Location is mutable and the event's object must not change the cached
        // value.
        lastPlayerLocations.put(player.getUniqueId(), to.clone());
        
        // Check regions at both old and new location
        List<Region> regionsFrom = getRegionsAtLocation(from);
        List<Region> regionsTo = getRegionsAtLocation(to);
        
        // This set is created on the first checked move and removed again on quit.
        Set<String> currentRegions = playerRegions.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
        Set<String> fromIds = new HashSet<>();
        for (Region region : regionsFrom) {
            fromIds.add(region.getId());
        }
        Set<String> toIds = new HashSet<>();
        for (Region region : regionsTo) {
            toIds.add(region.getId());
        }
        
        // Handle exits - only call for regions not in to location
        for (Region region : regionsFrom) {
            if (!toIds.contains(region.getId())) {
                handleRegionExit(player, region, to);
                // The tracked set is updated even for disabled regions, whose handlers return
                // early.
                currentRegions.remove(region.getId());
            }
        }
        
        // Handle entries - only call for regions not in from location
        for (Region region : regionsTo) {
            if (!fromIds.contains(region.getId())) {
                handleRegionEntry(player, region, to);
                // A player standing still inside a region gets no entry here until they move into
                // a new block.
                currentRegions.add(region.getId());
            }
        }
    }
    
    /**
     * Event handler for player interaction - checks for block interactions in regions
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Raised once for each hand: one click runs the region's events once
        if (event.getClickedBlock() == null || event.getHand() != EquipmentSlot.HAND) return;
        
        // Only handle right-click and left-click
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && 
            event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        
        Location blockLocation = event.getClickedBlock().getLocation();
        List<Region> regions = getRegionsAtLocation(blockLocation);
        
        for (Region region : regions) {
            // Every overlapping region at the block gets its own event.
            handleRegionInteraction(event.getPlayer(), region, blockLocation, event.getAction());
        }
    }
    
    /**
     * Event handler for player quit - clean up tracking
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Both maps are cleared on quit, so after rejoining the first move is always checked.
        playerRegions.remove(playerId);
        lastPlayerLocations.remove(playerId);
    }
    
    /**
     * Handle region entry
     */
    public void handleRegionEntry(Player player, Region region, Location location) {
        // A disabled region fires no script event and sends no message.
        if (!region.isEnabled()) return;
        
        String worldName = location.getWorld().getName();
        String regionId = region.getId();
        
        // Fire script event
        ScriptManager.getInstance().executeEvent(worldName, "onRegionEnter", player, location, regionId);
        
        // Handle type-specific initializations
        switch (region.getType()) {
            // Checkpoint entry also gets the name notification below, after its own message.
            case CHECKPOINT:
                handleCheckpointEntry(player, region);
                break;
            case SAFE:
                player.sendMessage(ChatColor.GREEN + "You entered a safe zone.");
                break;
            case PVP:
                player.sendMessage(ChatColor.RED + "Warning: PvP is enabled in this area!");
                break;
            default:
                break;
        }
        
        // Show region enter message if enabled
        if (region.getName() != null && !region.getName().isEmpty()) {
            // Notifications stay on unless the region's metadata sets show_notifications to false.
            boolean showNotifications = region.getMetadataBoolean("show_notifications", true);
            if (showNotifications) {
                player.sendMessage(ChatColor.YELLOW + "» Entered: " + ChatColor.GOLD + region.getName());
            }
        }
    }
    
    /**
     * Handle region exit
     */
    public void handleRegionExit(Player player, Region region, Location location) {
        // Exit is given the destination location; only its world name is used here.
        if (!region.isEnabled()) return;
        
        String worldName = location.getWorld().getName();
        String regionId = region.getId();
        
        // Fire script event
        ScriptManager.getInstance().executeEvent(worldName, "onRegionExit", player, location, regionId);
        
        // Handle type-specific cleanup
        switch (region.getType()) {
            case SAFE:
                player.sendMessage(ChatColor.YELLOW + "You left the safe zone.");
                break;
            case PVP:
                player.sendMessage(ChatColor.GREEN + "You left the PvP area.");
                break;
            default:
                break;
        }
        
        // Show region exit message if enabled
        if (region.getName() != null && !region.getName().isEmpty()) {
            boolean showNotifications = region.getMetadataBoolean("show_notifications", true);
            if (showNotifications) {
                player.sendMessage(ChatColor.YELLOW + "» Left: " + ChatColor.GOLD + region.getName());
            }
        }
    }
    
    /**
     * Handle region interaction (block touch)
     */
    public void handleRegionInteraction(Player player, Region region, Location location, Action action) {
        if (!region.isEnabled()) return;
        
        String worldName = location.getWorld().getName();
        String regionId = region.getId();
        
        // Fire script event
        String eventType = action == Action.RIGHT_CLICK_BLOCK ? "onRegionRightClick" : "onRegionLeftClick";
        ScriptManager.getInstance().executeEvent(worldName, eventType, player, location, regionId);
    }
    
    /**
     * Handle checkpoint entry
     */
    private void handleCheckpointEntry(Player player, Region region) {
        // checkpoint_id metadata lets several regions share one checkpoint; without it the region
        // id is used.
        String checkpointId = region.getMetadataString("checkpoint_id", region.getId());
        PlayerContext context = WorldManager.getInstance().getPlayerContext(player);
        String previousCheckpoint = context.getPersistentSettingString("last_checkpoint", null);
        
        // Only trigger if this is a new checkpoint
        if (!checkpointId.equals(previousCheckpoint)) {
            context.setPersistentSetting("last_checkpoint", checkpointId);
            // Stored as Location.toString(), a human-readable form rather than a structured value.
            context.setPersistentSetting("checkpoint_location", player.getLocation().toString());
            player.sendMessage(ChatColor.GREEN + "✓ Checkpoint reached: " + ChatColor.YELLOW + region.getName());
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
        }
    }
    
    /**
     * Create a region safely with validation
     */
    public Region createRegion(String id, String name, Location pos1, Location pos2) {
        // Returns null when the worlds differ; the region is built but not added or saved here.
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            return null; // Regions must be in same world
        }
        
        return new Region(id, pos1.getWorld().getName(), pos1.toVector(), pos2.toVector(), name);
    }
    
    /**
     * Get regions by type in a world
     */
    public List<Region> getRegionsByType(String worldName, Region.RegionType type) {
        List<Region> result = new ArrayList<>();
        List<Region> regions = getRegionsForWorld(worldName);
        
        for (Region region : regions) {
            if (region.getType() == type) {
                result.add(region);
            }
        }
        
        return result;
    }
    
    /**
     * Save all regions to disk
     */
    public void saveAllRegions() {
        for (Map.Entry<String, List<Region>> entry : worldRegions.entrySet()) {
            for (Region region : entry.getValue()) {
                // Saved under the lowercased map key rather than the world name as first given.
                WorldManager.getInstance().getDataManager().saveRegion(entry.getKey(), region);
            }
        }
    }
    
    /**
     * Cleanup on shutdown
     */
    public void cleanup() {
        // Saves before clearing so the in-memory regions are written out before they are dropped.
        saveAllRegions();
        worldRegions.clear();
        playerRegions.clear();
        lastPlayerLocations.clear();
        if (plugin != null) {
            plugin.getLogger().info("RegionManager cleaned up!");
        }
    }
}

/*
 * Keeps the settings, membership and role lists of one player-created world, and applies parts of
 * them to the live Bukkit world and to players. The World handle is resolved lazily by name, so
 * getWorld can load the world from disk as a side effect of the weather, mob and game-rule
 * setters. Access and roles combine the owner UUID, the friend UUID set, name-based builder,
 * developer and whitelist lists, and the visibility setting. applyModeToPlayer turns the current
 * world mode, and in PLAY the inventory mode, into a game mode and flight state.
 */
package com.talsavo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;

public class ManagedWorld {
    
    // === ENUMS ===
    public enum WorldVisibility {
        PRIVATE,        // Only owner, builders and developers
        PUBLIC,         // Anyone can join
        FRIENDS_ONLY,   // Only the world's friends
        WHITELISTED     // Custom whitelist
    }
    
    public enum WorldCategory {
        CREATIVE_BUILD,
        ADVENTURE_STORY,
        PARKOUR,
        PVP_MINIGAME,
        PROTOTYPE_DEVELOPMENT
    }
    
    /**
     * In PLAY mode, applyModeToPlayer maps these to creative, survival and adventure respectively;
     * cycleInventoryMode rotates through them in declared order.
     */
    public enum WorldInventoryMode {
        CREATIVE_UNLIMITED,
        WORLD_UNLOCKABLE,
        SCRIPT_LOCKED
    }
    
    public enum WorldMode {
        BUILD,      // Owner/dev/builder build mode
        PLAY,       // Normal play mode
        DEV         // Developer mode
    }
    
    public enum UserRole {
        OWNER,
        DEVELOPER,
        BUILDER,
        PLAYER,
        VISITOR
    }
    
    // === FIELDS ===
    // Basic World Info
    private String name;
    /**
     * Cached handle that may stay null until getWorld finds or loads the world; setWorld replaces
     * it directly.
     */
    private World world;
    private UUID owner;
    /**
     * Seeded with the owner by the constructor; neither canAccess nor getUserRole reads it.
     */
    private Set<UUID> allowedPlayers;
    /**
     * UUID-based and read only under FRIENDS_ONLY visibility; removeFriend refuses to drop the
     * owner.
     */
    private Set<UUID> friends;
    private long creationTime;
    private String description;
    private WorldVisibility visibility;
    private WorldCategory category;
    
    // User Roles & Permissions
    private List<String> builders;
    private List<String> developers;
    private List<String> whitelistedPlayers;
    
    // World Settings
    private boolean weatherEnabled;
    private boolean mobsEnabled;
    private boolean naturalGenerationEnabled;
    private WorldType worldType;
    private World.Environment environment;
    
    // Mode System
    private WorldInventoryMode inventoryMode;
    private WorldMode currentMode;
    
    // Build Borders
    private boolean buildBordersEnabled;
    /**
     * Distance in blocks from the spawn of the checked location's world; zero or negative turns
     * the radius check off.
     */
    private int buildBorderRadius;
    /**
     * Integer.MIN_VALUE and MAX_VALUE act as "unset" markers; the rectangle is checked only when
     * none of the four is a marker.
     */
    private int buildBorderMinX;
    private int buildBorderMaxX;
    private int buildBorderMinZ;
    private int buildBorderMaxZ;
    
    // === CONSTRUCTOR ===
    public ManagedWorld(String name, World world, UUID owner) {
        this.name = name;
        this.world = world;
        this.owner = owner;
        
        // Initialize collections
        this.allowedPlayers = new HashSet<>();
        this.friends = new HashSet<>();
        this.builders = new ArrayList<>();
        this.developers = new ArrayList<>();
        this.whitelistedPlayers = new ArrayList<>();
        
        // Default values
        this.creationTime = System.currentTimeMillis();
        this.description = "A player-created world";
        this.visibility = WorldVisibility.PUBLIC;
        this.category = WorldCategory.CREATIVE_BUILD;
        this.weatherEnabled = true;
        this.mobsEnabled = true;
        this.naturalGenerationEnabled = true;
        this.buildBordersEnabled = false;
        // Has no effect until setBuildBordersEnabled(true) is called, since borders start
        // disabled.
        this.buildBorderRadius = 1000;
        
        // Default build borders (very large)
        this.buildBorderMinX = Integer.MIN_VALUE;
        this.buildBorderMaxX = Integer.MAX_VALUE;
        this.buildBorderMinZ = Integer.MIN_VALUE;
        this.buildBorderMaxZ = Integer.MAX_VALUE;
        
        // Default values for world parameters
        this.worldType = WorldType.NORMAL;
        this.environment = World.Environment.NORMAL;
        
        // Mode system defaults
        this.inventoryMode = WorldInventoryMode.CREATIVE_UNLIMITED;
        this.currentMode = WorldMode.BUILD;
        
        // Add owner to allowed players and friends
        if (owner != null) {
            this.allowedPlayers.add(owner);
            this.friends.add(owner);
        }
    }
    
    // === WORLD METHODS ===
    public String getName() { return name; }
    
    /**
     * Tries the cached handle, then a world already loaded on the server under this name, then
     * loads the folder in the server's world container with the stored environment and type;
     * returns null when no such folder exists.
     */
    public World getWorld() { 
        // Look up the world lazily, loading it from disk if it exists there
        if (world == null) {
            world = Bukkit.getWorld(name);
            if (world == null) {
                // Try to load it
                File worldContainer = new File(Bukkit.getWorldContainer(), name);
                if (worldContainer.exists()) {
                    WorldCreator creator = WorldCreator.name(name);
                    // Environment and type must be set before createWorld so the saved world is
                    // opened with matching parameters.
                    creator.environment(environment);
                    creator.type(worldType);
                    world = creator.createWorld();
                }
            }
        }
        return world; 
    }
    
    public void setWorld(World world) {
        this.world = world;
    }
    
    public UUID getOwner() { return owner; }
    
    public String getOwnerName() {
        if (owner != null) {
            Player ownerPlayer = Bukkit.getPlayer(owner);
            if (ownerPlayer != null) {
                return ownerPlayer.getName();
            }
            // OfflinePlayer.getName can return null for a player the server has no record of.
            return Bukkit.getOfflinePlayer(owner).getName();
        }
        return "Unknown";
    }
    
    public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.getUniqueId());
    }
    
    public long getCreationTime() { return creationTime; }
    
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
    
    public String getDescription() { return description; }
    
    public void setDescription(String description) {
        // Null resets the description to the constructor's default text.
        this.description = description != null ? description : "A player-created world";
    }
    
    public WorldVisibility getVisibility() { return visibility; }
    
    public void setVisibility(WorldVisibility visibility) {
        this.visibility = visibility;
    }
    
    public boolean isPublic() { return visibility == WorldVisibility.PUBLIC; }
    
    public WorldCategory getCategory() { return category; }
    
    public void setCategory(WorldCategory category) {
        this.category = category;
    }
    
    public WorldType getWorldType() { return worldType; }
    
    public void setWorldType(WorldType worldType) {
        this.worldType = worldType;
    }
    
    public World.Environment getEnvironment() { return environment; }
    
    public void setEnvironment(World.Environment environment) {
        this.environment = environment;
    }
    
    // === MODE SYSTEM METHODS ===
    public WorldMode getCurrentMode() { return currentMode; }
    
    public void setCurrentMode(WorldMode mode) { 
        this.currentMode = mode; 
    }
    
    public WorldInventoryMode getInventoryMode() { return inventoryMode; }
    
    public void setInventoryMode(WorldInventoryMode mode) { 
        this.inventoryMode = mode; 
    }
    
    /**
     * Example: CREATIVE_UNLIMITED becomes WORLD_UNLOCKABLE, then SCRIPT_LOCKED, then back to
     * CREATIVE_UNLIMITED.
     */
    public void cycleInventoryMode() {
        switch (inventoryMode) {
            case CREATIVE_UNLIMITED:
                inventoryMode = WorldInventoryMode.WORLD_UNLOCKABLE;
                break;
            case WORLD_UNLOCKABLE:
                inventoryMode = WorldInventoryMode.SCRIPT_LOCKED;
                break;
            case SCRIPT_LOCKED:
                inventoryMode = WorldInventoryMode.CREATIVE_UNLIMITED;
                break;
        }
    }
    
    // === WEATHER/MOB CONTROL ===
    public boolean isWeatherEnabled() { return weatherEnabled; }
    
    public void setWeatherEnabled(boolean weatherEnabled) {
        this.weatherEnabled = weatherEnabled;
        // The flag is stored even when no world can be found; getWorld may load it from disk here.
        World w = getWorld();
        if (w != null) {
            w.setGameRule(GameRule.DO_WEATHER_CYCLE, weatherEnabled);
            // Turning off the weather cycle does not end weather already in progress, so storm and
            // thunder are cleared as well.
            if (!weatherEnabled) {
                w.setStorm(false);
                w.setThundering(false);
            }
        }
    }
    
    public boolean areMobsEnabled() { return mobsEnabled; }
    
    public void setMobsEnabled(boolean mobsEnabled) {
        this.mobsEnabled = mobsEnabled;
        World w = getWorld();
        if (w != null) {
            w.setGameRule(GameRule.DO_MOB_SPAWNING, mobsEnabled);
            // Enabling mobs always forces NORMAL difficulty, overwriting any other difficulty the
            // world had.
            w.setDifficulty(mobsEnabled ? Difficulty.NORMAL : Difficulty.PEACEFUL);
        }
    }
    
    public boolean isNaturalGenerationEnabled() { return naturalGenerationEnabled; }
    
    public void setNaturalGenerationEnabled(boolean enabled) {
        // Only stored; nothing in this class applies it to the world.
        this.naturalGenerationEnabled = enabled;
    }
    
    // === WORLD STATUS ===
    public boolean isWorldLoaded() {
        // Reads the cached field without calling getWorld, so a world not yet resolved reports
        // false; the name lookup catches a cached world that has since been unloaded.
        return world != null && Bukkit.getWorld(world.getName()) != null;
    }
    
    // === BUILD BORDERS ===
    public boolean isBuildBordersEnabled() { return buildBordersEnabled; }
    
    public void setBuildBordersEnabled(boolean enabled) {
        this.buildBordersEnabled = enabled;
    }
    
    public int getBuildBorderRadius() { return buildBorderRadius; }
    
    public void setBuildBorderRadius(int radius) {
        this.buildBorderRadius = radius;
    }
    
    public int getBuildBorderMinX() { return buildBorderMinX; }
    public int getBuildBorderMaxX() { return buildBorderMaxX; }
    public int getBuildBorderMinZ() { return buildBorderMinZ; }
    public int getBuildBorderMaxZ() { return buildBorderMaxZ; }
    
    /**
     * No ordering is checked; leaving any one value at its marker switches the rectangle check off
     * entirely.
     */
    public void setBuildBorderLimits(int minX, int maxX, int minZ, int maxZ) {
        this.buildBorderMinX = minX;
        this.buildBorderMaxX = maxX;
        this.buildBorderMinZ = minZ;
        this.buildBorderMaxZ = maxZ;
    }
    
    /**
     * With borders enabled, a location must pass the rectangle, if set, and then the radius, if
     * set. Example: spawn at 0,0 and radius 1000 puts block 600,800 at distance 1000 (inside) and
     * 700,800 at about 1063 (outside).
     */
    public boolean isWithinBuildBorders(org.bukkit.Location location) {
        if (!buildBordersEnabled) return true;
        
        int x = location.getBlockX();
        int z = location.getBlockZ();
        
        // Check rectangular borders if they're set
        if (buildBorderMinX != Integer.MIN_VALUE && buildBorderMaxX != Integer.MAX_VALUE &&
            buildBorderMinZ != Integer.MIN_VALUE && buildBorderMaxZ != Integer.MAX_VALUE) {
            if (x < buildBorderMinX || x > buildBorderMaxX || z < buildBorderMinZ || z > buildBorderMaxZ) {
                return false;
            }
        }
        
        // Check radius if set
        if (buildBorderRadius > 0 && location.getWorld() != null) {
            org.bukkit.Location spawn = location.getWorld().getSpawnLocation();
            // Math.pow works on doubles, so large coordinate differences are not squared in int
            // arithmetic.
            double distance = Math.sqrt(Math.pow(x - spawn.getBlockX(), 2) + Math.pow(z - spawn.getBlockZ(), 2));
            return distance <= buildBorderRadius;
        }
        
        return true;
    }
    
    // === PLAYER MANAGEMENT ===
    public Set<UUID> getAllowedPlayers() { return new HashSet<>(allowedPlayers); }
    
    public void addAllowedPlayer(UUID playerUUID) {
        allowedPlayers.add(playerUUID);
    }
    
    public void removeAllowedPlayer(UUID playerUUID) {
        allowedPlayers.remove(playerUUID);
    }
    
    public Set<UUID> getFriends() { return new HashSet<>(friends); }
    
    public void addFriend(UUID playerUUID) {
        friends.add(playerUUID);
    }
    
    public void removeFriend(UUID playerUUID) {
        // Calls equals on the argument, so a null UUID throws; the owner stays a friend.
        if (!playerUUID.equals(owner)) { // Don't remove owner
            friends.remove(playerUUID);
        }
    }
    
    // === ROLE MANAGEMENT ===
    public List<String> getBuilders() { return new ArrayList<>(builders); }
    
    public void addBuilder(String playerName) {
        // Duplicates are ignored, so each name appears at most once and remove clears it fully.
        if (!builders.contains(playerName)) {
            builders.add(playerName);
        }
    }
    
    public void removeBuilder(String playerName) {
        builders.remove(playerName);
    }
    
    public List<String> getDevelopers() { return new ArrayList<>(developers); }
    
    public void addDeveloper(String playerName) {
        if (!developers.contains(playerName)) {
            developers.add(playerName);
        }
    }
    
    public void removeDeveloper(String playerName) {
        developers.remove(playerName);
    }
    
    public List<String> getWhitelistedPlayers() { return new ArrayList<>(whitelistedPlayers); }
    
    public void addWhitelistedPlayer(String playerName) {
        if (!whitelistedPlayers.contains(playerName)) {
            this.whitelistedPlayers.add(playerName);
        }
    }
    
    public void removeWhitelistedPlayer(String playerName) {
        this.whitelistedPlayers.remove(playerName);
    }
    
    // === USER ROLE METHODS ===
    public UserRole getUserRole(Player player) {
        // Check owner first
        if (isOwner(player)) return UserRole.OWNER;
        
        // Check developer role
        if (developers.contains(player.getName())) return UserRole.DEVELOPER;
        
        // Check builder role
        if (builders.contains(player.getName())) return UserRole.BUILDER;
        
        // Check whitelisted
        if (whitelistedPlayers.contains(player.getName())) return UserRole.PLAYER;
        
        // Check visibility
        if (visibility == WorldVisibility.PUBLIC) return UserRole.PLAYER;
        // Order decides ties: owner, then developer before builder, then whitelisted name, which
        // yields PLAYER under any visibility; PRIVATE and WHITELISTED otherwise fall through to
        // VISITOR.
        if (visibility == WorldVisibility.FRIENDS_ONLY && friends.contains(player.getUniqueId())) return UserRole.PLAYER;
        
        return UserRole.VISITOR;
    }
    
    /**
     * Unlike getUserRole, the whitelist counts only under WHITELISTED visibility, so a whitelisted
     * name in a PRIVATE world gets the PLAYER role but no access.
     */
    public boolean canAccess(Player player) {
        // Owner can always access
        if (isOwner(player)) return true;
        
        // Builders and developers always have access
        if (builders.contains(player.getName())) return true;
        if (developers.contains(player.getName())) return true;
        
        switch (visibility) {
            case PUBLIC:
                return true;
            case FRIENDS_ONLY:
                return friends.contains(player.getUniqueId());
            case WHITELISTED:
                return whitelistedPlayers.contains(player.getName());
            case PRIVATE:
                return false;
            default:
                return false;
        }
    }
    
    /**
     * Follows getUserRole, so PLAYER and VISITOR cannot build even in a public world.
     */
    public boolean canBuild(Player player) {
        UserRole role = getUserRole(player);
        return role == UserRole.OWNER || role == UserRole.DEVELOPER || role == UserRole.BUILDER;
    }
    
    /**
     * Builders are excluded; only the owner UUID or a developer name qualifies.
     */
    public boolean canModifyScripts(Player player) {
        return isOwner(player) || developers.contains(player.getName());
    }
    
    // === MODE SYNCHRONIZATION ===
    public void applyModeToPlayer(Player player) {
        // BUILD also starts flight and refills health to 20, food to 20 and saturation to 5; DEV
        // allows flight without forcing it or restoring stats.
        switch (currentMode) {
            case BUILD:
                player.setGameMode(GameMode.CREATIVE);
                player.setAllowFlight(true);
                player.setFlying(true);
                player.setHealth(20.0);
                player.setFoodLevel(20);
                player.setSaturation(5.0f);
                break;
                
            case PLAY:
                switch (inventoryMode) {
                    case CREATIVE_UNLIMITED:
                        player.setGameMode(GameMode.CREATIVE);
                        break;
                    case WORLD_UNLOCKABLE:
                        player.setGameMode(GameMode.SURVIVAL);
                        break;
                    case SCRIPT_LOCKED:
                        player.setGameMode(GameMode.ADVENTURE);
                        break;
                }
                // Flight is removed in PLAY even when the inventory mode gives creative.
                player.setAllowFlight(false);
                player.setFlying(false);
                break;
                
            case DEV:
                player.setGameMode(GameMode.CREATIVE);
                player.setAllowFlight(true);
                break;
        }
    }
    
    // Apply world settings to the world
    public void applyWorldSettings(World world) {
        // Works on the passed world rather than the cached one and leaves this object's fields
        // unchanged; null does nothing.
        if (world == null) return;
        
        // Apply game rules
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, weatherEnabled);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, mobsEnabled);
        world.setDifficulty(mobsEnabled ? Difficulty.NORMAL : Difficulty.PEACEFUL);
        
        // Clear any weather when weather is disabled
        if (!weatherEnabled) {
            world.setStorm(false);
            world.setThundering(false);
        }
    }
    
    // Set world-specific game rules
    public void setGameRules() {
        // Besides weather and mob rules, always forces keep-inventory on, advancement
        // announcements off and immediate respawn on, but unlike applyWorldSettings sets no
        // difficulty and clears no weather; getWorld may load the world.
        World w = getWorld();
        if (w != null) {
            w.setGameRule(GameRule.DO_WEATHER_CYCLE, weatherEnabled);
            w.setGameRule(GameRule.DO_MOB_SPAWNING, mobsEnabled);
            w.setGameRule(GameRule.KEEP_INVENTORY, true);
            w.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            w.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true);
        }
    }
}

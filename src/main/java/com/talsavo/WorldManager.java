/*
 * Keeps an in-memory registry of managed worlds keyed by lower-cased name and a map of player
 * contexts keyed by UUID, filled from and written back through DataManager. The public operations
 * (create, delete, join, list, mode and setting changes) each check the registry and the player's
 * ownership, role or admin permission. They then act on Bukkit worlds and players and report back
 * in chat, often with config message templates that use %world% or %mode% and '&' color codes.
 * initialize must run before anything else, because it sets plugin, dataManager and lobbySystem
 * and loads the registry. Creation runs as a main-thread task; deletion removes the folder
 * asynchronously, then updates the registry back on the main thread.
 */
package com.talsavo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Central manager for all world operations.
 * Handles creation, deletion, joining, and listing of worlds.
 */
public class WorldManager {
    
    /**
     * Built on the first getInstance call and shared by all later callers.
     */
    private static WorldManager instance;
    /**
     * Null until initialize runs; nearly every method reads configuration through it.
     */
    private TalsaVo plugin;
    
    // World storage - thread-safe
    private Map<String, ManagedWorld> worlds;
    
    // Player contexts - thread-safe
    private Map<UUID, PlayerContext> playerContexts;
    
    // Data manager
    private DataManager dataManager;
    
    // Lobby system
    private LobbySystem lobbySystem;
    
    /**
     * Both maps are ConcurrentHashMap, so the asynchronous auto-save can iterate them while
     * main-thread code adds or removes entries, without ConcurrentModificationException.
     */
    private WorldManager() {
        this.worlds = new ConcurrentHashMap<>();
        this.playerContexts = new ConcurrentHashMap<>();
    }
    
    /**
     * Gets the singleton instance.
     */
    public static WorldManager getInstance() {
        // The first caller builds the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new WorldManager();
        }
        return instance;
    }
    
    /**
     * Initializes the world manager.
     */
    public void initialize(TalsaVo plugin) {
        // plugin must be assigned first, because DataManager and LobbySystem are built with it,
        // and dataManager must exist before loadAllWorlds reads storage.
        this.plugin = plugin;
        this.dataManager = new DataManager(plugin);
        this.lobbySystem = new LobbySystem(plugin);
        
        // Initialize lobby world
        if (plugin.getConfig().getBoolean("lobby.enabled", true)) {
            // lobby.enabled defaults to true when the key is missing, so the lobby is set up
            // unless it is switched off explicitly.
            lobbySystem.initialize();
        }
        
        // Load existing worlds
        loadAllWorlds();
        
        // Start auto-save task
        if (plugin.getConfig().getBoolean("storage.auto-save", true)) {
            // Auto-save is on unless storage.auto-save is false; when off, data is written only by
            // explicit saves, player leave and cleanup.
            startAutoSaveTask();
        }
        
        // The count covers only worlds loaded from storage, since nothing else has been registered
        // at this point.
        plugin.getLogger().info("WorldManager initialized with " + worlds.size() + " worlds loaded!");
    }
    
    /**
     * Starts the auto-save task.
     */
    private void startAutoSaveTask() {
        // A missing key gives 10 minutes.
        int intervalMinutes = plugin.getConfig().getInt("storage.auto-save-interval-minutes", 10);
        // The server runs 20 ticks per second, so 10 minutes gives 10 * 60 * 20 = 12000 ticks; the
        // 20L literal makes the final product a long.
        long intervalTicks = intervalMinutes * 60 * 20L;
        
        // The first run comes one full interval after start, then repeats every interval on a
        // scheduler thread rather than the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Writes every registered world and every cached player context through
                // DataManager.
                saveAllData();
                plugin.getLogger().info("Auto-saved all world data.");
            }
        }.runTaskTimerAsynchronously(plugin, intervalTicks, intervalTicks);
    }
    
    /**
     * Loads all worlds from storage.
     */
    private void loadAllWorlds() {
        // Every world stored by DataManager comes back here, whether or not its Bukkit world is
        // currently loaded.
        List<ManagedWorld> savedWorlds = dataManager.loadAllWorlds();
        for (ManagedWorld world : savedWorlds) {
            // Keys are lower-cased so that getWorldByName, joinWorld and deleteWorld, which
            // lower-case their input, find the world regardless of how its name was stored; two
            // names that differ only in case leave just the later one.
            worlds.put(world.getName().toLowerCase(), world);
            plugin.getLogger().info("Loaded world: " + world.getName());
        }
    }
    
    /**
     * Creates a new world for a player.
     */
    public void createWorld(Player player, String worldName) {
        // Get default world type from config
        String defaultType = plugin.getConfig().getString("world-defaults.type", "NORMAL");
        // Each default is read as a raw string and only turned into an enum below, so a bad config
        // value falls back instead of failing the command.
        String defaultEnv = plugin.getConfig().getString("world-defaults.environment", "NORMAL");
        String defaultCategory = plugin.getConfig().getString("world-defaults.category", "CREATIVE_BUILD");
        String defaultVisibility = plugin.getConfig().getString("world-defaults.visibility", "PUBLIC");
        boolean defaultWeather = plugin.getConfig().getBoolean("world-defaults.weather-enabled", true);
        boolean defaultMobs = plugin.getConfig().getBoolean("world-defaults.mobs-enabled", true);
        
        // valueOf needs the exact, case-sensitive constant name: "FLAT" selects WorldType.FLAT,
        // but "flat" throws IllegalArgumentException and NORMAL is used.
        WorldType worldType;
        try {
            worldType = WorldType.valueOf(defaultType);
        } catch (IllegalArgumentException e) {
            worldType = WorldType.NORMAL;
        }
        
        World.Environment environment;
        try {
            environment = World.Environment.valueOf(defaultEnv);
        } catch (IllegalArgumentException e) {
            environment = World.Environment.NORMAL;
        }
        
        // Same fallback pattern: an unknown category name becomes CREATIVE_BUILD.
        ManagedWorld.WorldCategory category;
        try {
            category = ManagedWorld.WorldCategory.valueOf(defaultCategory);
        } catch (IllegalArgumentException e) {
            category = ManagedWorld.WorldCategory.CREATIVE_BUILD;
        }
        
        // An unknown visibility name becomes PUBLIC.
        ManagedWorld.WorldVisibility visibility;
        try {
            visibility = ManagedWorld.WorldVisibility.valueOf(defaultVisibility);
        } catch (IllegalArgumentException e) {
            visibility = ManagedWorld.WorldVisibility.PUBLIC;
        }
        
        // All validation, such as name checks, duplicate detection and the per-player limit,
        // happens in createWorldWithSettings, so both entry points share it.
        createWorldWithSettings(player, worldName, worldType, environment, 
                category, visibility, defaultWeather, defaultMobs);
    }
    
    /**
     * Creates a world with full settings.
     */
    public void createWorldWithSettings(Player player, String worldName, WorldType worldType,
            World.Environment environment, ManagedWorld.WorldCategory category,
            ManagedWorld.WorldVisibility visibility, boolean weatherEnabled, boolean mobsEnabled) {
        
        // Validate world name
        if (worldName == null || worldName.trim().isEmpty()) {
            // A null, empty or whitespace-only name is rejected before any sanitizing, so no empty
            // folder name can reach WorldCreator.
            player.sendMessage(ChatColor.RED + "World name cannot be empty!");
            return;
        }
        
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // and the result is lower-cased; "My World!" becomes "my_world_". Different inputs can
        // collapse to the same name, which the duplicate check below then rejects.
        String sanitizedName = worldName.replaceAll("[^a-zA-Z0-9_-]", "_").toLowerCase();
        
        // Check if world already exists
        if (worlds.containsKey(sanitizedName) || Bukkit.getWorld(sanitizedName) != null) {
            // The duplicate check looks at both this registry and any world Bukkit already has
            // loaded under that name.
            player.sendMessage(ChatColor.RED + "A world with that name already exists!");
            return;
        }
        
        // Check world limit per player
        int maxWorlds = plugin.getConfig().getInt("general.max-worlds-per-player", -1);
        // The limit applies only when the setting is positive; the default -1, or 0, means no
        // limit.
        if (maxWorlds > 0) {
            int currentCount = getWorldCountByOwner(player.getUniqueId());
            // Players with talsavo.admin bypass the limit; with a maximum of 3, a player who owns
            // 3 worlds is refused, and one who owns 2 may create another.
            if (currentCount >= maxWorlds && !player.hasPermission("talsavo.admin")) {
                player.sendMessage(ChatColor.RED + "You have reached the maximum number of worlds (" + maxWorlds + ")!");
                return;
            }
        }
        
        // Sent at once, before the scheduled task starts, so the player hears back before the slow
        // generation step.
        player.sendMessage(ChatColor.YELLOW + "Creating world '" + sanitizedName + "'... This may take a moment.");
        
        // Create world on main thread (required by Bukkit)
        new BukkitRunnable() {
            @Override
            public void run() {
                // This body runs on the main thread on a later tick; sanitizedName and the
                // settings are captured by the anonymous class.
                try {
                    WorldCreator creator = WorldCreator.name(sanitizedName);
                    creator.type(worldType);
                    creator.environment(environment);
                    
                    // For flat worlds, use a custom layer preset
                    if (worldType == WorldType.FLAT) {
                        // This JSON gives the flat generator a fixed stack of block layers and a
                        // biome; other world types use the generator's default settings.
                        creator.generatorSettings("{\"layers\": [{\"block\": \"minecraft:bedrock\", \"height\": 1}, {\"block\": \"minecraft:stone\", \"height\": 2}, {\"block\": \"minecraft:grass_block\", \"height\": 1}], \"biome\": \"minecraft:plains\"}");
                    }
                    
                    // createWorld loads an existing folder of that name or generates a new world,
                    // and returns null if it cannot.
                    World bukkitWorld = creator.createWorld();
                    
                    // On null nothing has been registered or saved yet, so the same name can be
                    // tried again.
                    if (bukkitWorld == null) {
                        player.sendMessage(ChatColor.RED + "Failed to create world! Please try again.");
                        return;
                    }
                    
                    // Create managed world
                    ManagedWorld managedWorld = new ManagedWorld(sanitizedName, bukkitWorld, player.getUniqueId());
                    // The chosen settings are copied onto the ManagedWorld so DataManager persists
                    // them with the world.
                    managedWorld.setWorldType(worldType);
                    managedWorld.setEnvironment(environment);
                    managedWorld.setCategory(category);
                    managedWorld.setVisibility(visibility);
                    managedWorld.setWeatherEnabled(weatherEnabled);
                    managedWorld.setMobsEnabled(mobsEnabled);
                    
                    // Set difficulty from config
                    String difficultyStr = plugin.getConfig().getString("world-defaults.difficulty", "PEACEFUL");
                    // Difficulty comes from config (default PEACEFUL); an unrecognised name falls
                    // back to PEACEFUL.
                    try {
                        bukkitWorld.setDifficulty(Difficulty.valueOf(difficultyStr));
                    } catch (IllegalArgumentException e) {
                        bukkitWorld.setDifficulty(Difficulty.PEACEFUL);
                    }
                    
                    // Apply world settings
                    managedWorld.applyWorldSettings(bukkitWorld);
                    // Settings and game rules are applied before the player is teleported in.
                    managedWorld.setGameRules();
                    
                    // Set spawn
                    Location spawnLoc = bukkitWorld.getSpawnLocation();
                    // Moves the spawn to one block above the highest block at the spawn's X/Z; if
                    // that block is at Y 63, spawn Y becomes 64, so the player lands on the
                    // surface.
                    spawnLoc.setY(bukkitWorld.getHighestBlockYAt(spawnLoc) + 1);
                    bukkitWorld.setSpawnLocation(spawnLoc);
                    
                    // Store world
                    worlds.put(sanitizedName, managedWorld);
                    // The world is registered in memory, then written to storage, before the
                    // player is moved into it.
                    dataManager.saveWorld(managedWorld);
                    
                    // Increment statistics
                    dataManager.incrementStatistic("total-worlds-created");
                    
                    // Teleport player to new world
                    player.teleport(spawnLoc);
                    
                    // Set default BUILD mode for owner
                    managedWorld.setCurrentMode(ManagedWorld.WorldMode.BUILD);
                    // The owner starts in BUILD: the world's mode is set first, and
                    // applyModeToPlayer then applies it to the player.
                    managedWorld.applyModeToPlayer(player);
                    
                    // Update player context
                    PlayerContext context = getPlayerContext(player);
                    context.setCurrentWorldName(sanitizedName);
                    context.setCurrentMode(ManagedWorld.WorldMode.BUILD);
                    // Epoch milliseconds of this switch.
                    context.setLastWorldSwitch(System.currentTimeMillis());
                    
                    String successMsg = plugin.getConfig().getString("messages.world-created", 
                            "&aWorld '&e%world%&a' created successfully!");
                    // %world% becomes the sanitized name, not the name as typed, so the player
                    // sees the name actually stored.
                    successMsg = successMsg.replace("%world%", sanitizedName);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', successMsg));
                    player.sendMessage(ChatColor.GRAY + "You are now in BUILD mode. Use /worldlobby mode to change modes.");
                    
                } catch (Exception e) {
                    // Any exception raised during creation is reported to the player with its
                    // message and also logged with a stack trace.
                    player.sendMessage(ChatColor.RED + "An error occurred while creating the world: " + e.getMessage());
                    plugin.getLogger().severe("Error creating world: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.runTask(plugin);
    }
    
    /**
     * Deletes a world.
     */
    public void deleteWorld(Player player, String worldName) {
        // Lookup is by lower-cased name to match the registry keys.
        String lowerName = worldName.toLowerCase();
        ManagedWorld managedWorld = worlds.get(lowerName);
        
        // Check if world exists
        if (managedWorld == null) {
            String notFoundMsg = plugin.getConfig().getString("messages.world-not-found", 
                    "&cWorld '%world%' not found!");
            // The not-found message shows the name as the player typed it.
            notFoundMsg = notFoundMsg.replace("%world%", worldName);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', notFoundMsg));
            return;
        }
        
        // Check ownership
        if (!managedWorld.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            String noPermMsg = plugin.getConfig().getString("messages.no-permission", 
                    "&cYou don't have permission to do that!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', noPermMsg));
            return;
        }
        
        player.sendMessage(ChatColor.YELLOW + "Deleting world '" + worldName + "'...");
        
        // Get the Bukkit world
        World bukkitWorld = managedWorld.getWorld();
        
        // Teleport players to lobby
        if (bukkitWorld != null) {
            // Players are moved to the lobby first, because Bukkit will not unload a world that
            // still has players in it.
            for (Player worldPlayer : bukkitWorld.getPlayers()) {
                teleportToLobby(worldPlayer);
                worldPlayer.sendMessage(ChatColor.RED + "The world you were in has been deleted!");
            }
        }
        
        // Unload world
        if (bukkitWorld != null) {
            // The second argument false unloads without saving, since the folder is about to be
            // removed.
            Bukkit.unloadWorld(bukkitWorld, false);
        }
        
        // Delete world folder asynchronously
        new BukkitRunnable() {
            @Override
            public void run() {
                // The folder is found in the world container by the lower-cased name, which equals
                // the sanitized name used when the world was created.
                File worldFolder = new File(Bukkit.getWorldContainer(), lowerName);
                if (worldFolder.exists()) {
                    // Recursive file deletion runs on a scheduler thread to keep disk work off the
                    // main thread.
                    deleteWorldFolder(worldFolder);
                }
                
                // Remove from world list on main thread
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The registry and stored entry are removed only after folder deletion has
                        // finished, on the main thread; until then the world still appears in
                        // lookups and listings.
                        worlds.remove(lowerName);
                        dataManager.deleteWorld(lowerName);
                        
                        String successMsg = plugin.getConfig().getString("messages.world-deleted", 
                                "&aWorld '&e%world%&a' deleted successfully!");
                        // The success message uses the lower-cased registry name.
                        successMsg = successMsg.replace("%world%", lowerName);
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', successMsg));
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Deletes a world folder recursively.
     */
    private boolean deleteWorldFolder(File folder) {
        // Deletion is depth-first: contents go before the folder, since File.delete cannot remove
        // a non-empty directory.
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // listFiles returns null for a non-directory or on an I/O error, so then only the
            // folder itself is tried.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteWorldFolder(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        // The result reflects only this folder's own deletion; failures on files inside are not
        // reported.
        return folder.delete();
    }
    
    /**
     * Joins a player to a world.
     */
    public void joinWorld(Player player, String worldName) {
        // Same lower-cased lookup as deleteWorld.
        String lowerName = worldName.toLowerCase();
        ManagedWorld managedWorld = worlds.get(lowerName);
        
        // Check if world exists
        if (managedWorld == null) {
            String notFoundMsg = plugin.getConfig().getString("messages.world-not-found", 
                    "&cWorld '%world%' not found!");
            notFoundMsg = notFoundMsg.replace("%world%", worldName);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', notFoundMsg));
            return;
        }
        
        // Check access
        if (!managedWorld.canAccess(player) && !player.hasPermission("talsavo.admin")) {
            String noPermMsg = plugin.getConfig().getString("messages.no-permission", 
                    "&cYou don't have permission to do that!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', noPermMsg));
            return;
        }
        
        // Get the Bukkit world
        World bukkitWorld = managedWorld.getWorld();
        // A null Bukkit world stops the join before any teleport or context change.
        if (bukkitWorld == null) {
            player.sendMessage(ChatColor.RED + "Failed to load world '" + worldName + "'!");
            return;
        }
        
        // Teleport to spawn
        Location spawnLoc = bukkitWorld.getSpawnLocation();
        // Same surface adjustment as at creation, but only on this copy of the location; the
        // world's stored spawn is left as it is.
        spawnLoc.setY(bukkitWorld.getHighestBlockYAt(spawnLoc) + 1);
        player.teleport(spawnLoc);
        
        // Determine role and set appropriate mode
        ManagedWorld.UserRole role = managedWorld.getUserRole(player);
        // PLAY is the starting value; it changes only for the editing roles below.
        ManagedWorld.WorldMode mode = ManagedWorld.WorldMode.PLAY;
        
        // If player is owner, developer, or builder, apply the world's current mode
        // If player is a guest, force PLAY mode
        if (role == ManagedWorld.UserRole.OWNER || role == ManagedWorld.UserRole.DEVELOPER || role == ManagedWorld.UserRole.BUILDER) {
            // OWNER, DEVELOPER and BUILDER take on the world's current mode; every other role is
            // forced into the PLAY settings from config.
            managedWorld.applyModeToPlayer(player);
            mode = managedWorld.getCurrentMode();
        } else {
            // The context records PLAY for these roles no matter what mode the world itself is in.
            applyPlayModeToPlayer(player, managedWorld);
        }
        
        // Update player context
        PlayerContext context = getPlayerContext(player);
        context.setCurrentWorldName(lowerName);
        context.setCurrentMode(mode);
        context.setLastWorldSwitch(System.currentTimeMillis());
        
        // Send message
        String joinMsg = plugin.getConfig().getString("messages.world-joined", 
                "&aJoined world '&e%world%&a'!");
        // The message uses the name as typed, not the registry key.
        joinMsg = joinMsg.replace("%world%", worldName);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', joinMsg));
        player.sendMessage(ChatColor.GRAY + "Your role: " + ChatColor.YELLOW + role.name() + 
                ChatColor.GRAY + " | Mode: " + ChatColor.YELLOW + mode.name());
    }
    
    /**
     * Applies PLAY mode settings to a player.
     */
    private void applyPlayModeToPlayer(Player player, ManagedWorld world) {
        // Reads modes.play.* with defaults SURVIVAL and no flight; an invalid gamemode name falls
        // back to SURVIVAL.
        String playGamemode = plugin.getConfig().getString("modes.play.gamemode", "SURVIVAL");
        boolean playFlight = plugin.getConfig().getBoolean("modes.play.allow-flight", false);
        
        try {
            player.setGameMode(GameMode.valueOf(playGamemode));
        } catch (IllegalArgumentException e) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        
        // When flight is not allowed, any current flight is also ended, so the player does not
        // stay hovering.
        player.setAllowFlight(playFlight);
        if (!playFlight) {
            player.setFlying(false);
        }
    }
    
    /**
     * Lists all available worlds.
     */
    public void listWorlds(Player player) {
        player.sendMessage(ChatColor.GOLD + "--- Available Worlds ---");
        
        // An empty registry gives a hint instead of a zero total.
        if (worlds.isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "No worlds have been created yet.");
            player.sendMessage(ChatColor.YELLOW + "Use /worldlobby create <name> to create a world!");
            return;
        }
        
        int count = 0;
        // A world is shown if the player can access it, if it is PUBLIC, or if the player holds
        // talsavo.admin; so a PUBLIC world is listed even when canAccess is false.
        for (ManagedWorld world : worlds.values()) {
            // Check if player can see this world
            if (world.canAccess(player) || 
                world.getVisibility() == ManagedWorld.WorldVisibility.PUBLIC ||
                player.hasPermission("talsavo.admin")) {
                
                String visibilityColor = getVisibilityColor(world.getVisibility());
                String ownerName = world.getOwnerName();
                String categoryStr = formatCategoryName(world.getCategory());
                
                player.sendMessage(ChatColor.YELLOW + "• " + world.getName() + 
                        ChatColor.GRAY + " - Owner: " + ChatColor.WHITE + ownerName +
                        ChatColor.GRAY + " [" + visibilityColor + world.getVisibility().name() + ChatColor.GRAY + "]" +
                        ChatColor.DARK_GRAY + " (" + categoryStr + ")");
                // Counts only the worlds shown, so the total can be lower than the registry size.
                count++;
            }
        }
        
        // Reached when worlds exist but none passed the visibility check above.
        if (count == 0) {
            player.sendMessage(ChatColor.GRAY + "No accessible worlds found.");
        }
        
        player.sendMessage(ChatColor.GOLD + "Total: " + ChatColor.YELLOW + count + 
                ChatColor.GOLD + " world(s)");
        player.sendMessage(ChatColor.GRAY + "Use /worldlobby join <name> to join a world.");
    }
    
    /**
     * Gets the color for a visibility level.
     */
    private String getVisibilityColor(ManagedWorld.WorldVisibility visibility) {
        // Four visibility values get their own color; any other value falls to gray.
        switch (visibility) {
            case PUBLIC: return ChatColor.GREEN.toString();
            case PRIVATE: return ChatColor.RED.toString();
            case FRIENDS_ONLY: return ChatColor.AQUA.toString();
            case WHITELISTED: return ChatColor.YELLOW.toString();
            default: return ChatColor.GRAY.toString();
        }
    }
    
    /**
     * Formats category name for display.
     */
    private String formatCategoryName(ManagedWorld.WorldCategory category) {
        // Any category without a label here is shown by its enum constant name.
        switch (category) {
            case CREATIVE_BUILD: return "Creative";
            case ADVENTURE_STORY: return "Adventure";
            case PARKOUR: return "Parkour";
            case PVP_MINIGAME: return "PvP/Minigame";
            case PROTOTYPE_DEVELOPMENT: return "Prototype";
            default: return category.name();
        }
    }
    
    /**
     * Teleports a player to the main lobby.
     */
    public void teleportToLobby(Player player) {
        // Use lobby system for proper positioning
        if (lobbySystem != null && lobbySystem.getSpawnLocation() != null) {
            // LobbySystem handles the teleport only when it exists and has a spawn location;
            // otherwise the fallback spawn from config is used.
            lobbySystem.teleportPlayerToLobby(player);
        } else {
            // Fallback to the configured spawn in the main world
            double x = plugin.getConfig().getDouble("lobby.spawn-x", 0);
            double y = plugin.getConfig().getDouble("lobby.spawn-y", 64);
            double z = plugin.getConfig().getDouble("lobby.spawn-z", 0);
            float yaw = (float) plugin.getConfig().getDouble("lobby.spawn-yaw", 0);
            float pitch = (float) plugin.getConfig().getDouble("lobby.spawn-pitch", 0);
            
            // The fallback uses the first loaded world, which is the server's default world, with
            // coordinates from config (default 0, 64, 0).
            World mainWorld = Bukkit.getWorlds().get(0);
            Location spawnLoc = new Location(mainWorld, x, y, z, yaw, pitch);
            player.teleport(spawnLoc);
            
            String lobbyMsg = plugin.getConfig().getString("messages.teleported-to-lobby", 
                    "&aWelcome to the TalsaVo Main Lobby!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', lobbyMsg));
        }
        
        // Clear world context
        PlayerContext context = getPlayerContext(player);
        // A null world name marks the player as outside any managed world; the stored mode is left
        // unchanged here.
        context.setCurrentWorldName(null);
        context.setLastWorldSwitch(System.currentTimeMillis());
        
        // Set adventure mode and safety settings
        player.setGameMode(GameMode.ADVENTURE);
        player.setAllowFlight(false);
        player.setFlying(false);
    }
    
    /**
     * Changes a player's mode.
     * Enforces permissions and updates mode in the world.
     */
    public void changePlayerMode(Player player, ManagedWorld.WorldMode mode) {
        // The player's current Bukkit world name is looked up lower-cased, so the lobby or any
        // unmanaged world gives null.
        String worldName = player.getWorld().getName();
        ManagedWorld managedWorld = getWorldByName(worldName);
        
        if (managedWorld == null) {
            player.sendMessage(ChatColor.RED + "You must be in a TalsaVo world to change modes!");
            return;
        }
        
        // Check permission and role
        ManagedWorld.UserRole role = managedWorld.getUserRole(player);
        
        // BUILD needs OWNER, DEVELOPER or BUILDER; DEV needs OWNER or DEVELOPER; PLAY is open to
        // every role.
        switch (mode) {
            case BUILD:
                if (role != ManagedWorld.UserRole.OWNER && role != ManagedWorld.UserRole.DEVELOPER && role != ManagedWorld.UserRole.BUILDER) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use BUILD mode in this world!");
                    return;
                }
                break;
            case DEV:
                if (role != ManagedWorld.UserRole.OWNER && role != ManagedWorld.UserRole.DEVELOPER) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use DEV mode in this world!");
                    return;
                }
                break;
            case PLAY:
                // Everyone can use play mode, but for owners it changes the world's default
                break;
        }
        
        // Save the mode for the owner in this world
        if (managedWorld.isOwner(player)) {
            // Only the owner's choice becomes the world's stored mode, which joinWorld later
            // applies to editing roles; anyone else changes only their own state.
            managedWorld.setCurrentMode(mode);
            dataManager.saveWorld(managedWorld);
        }
        
        // Apply settings from config
        applyModeFromConfig(player, mode, managedWorld);
        
        // Update context
        PlayerContext context = getPlayerContext(player);
        // The context records the new mode; its world name is not touched here.
        context.setCurrentMode(mode);
        
        String modeMsg = plugin.getConfig().getString("messages.mode-changed", 
                "&aSwitched to &e%mode%&a mode!");
        modeMsg = modeMsg.replace("%mode%", mode.name());
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', modeMsg));
        
        // Specific mode messages
        switch (mode) {
            case BUILD:
                player.sendMessage(ChatColor.GRAY + "Creative mode enabled. Flight and unlimited building available.");
                break;
            case DEV:
                player.sendMessage(ChatColor.GRAY + "Developer mode enabled. Scripting tools available.");
                break;
            case PLAY:
                player.sendMessage(ChatColor.GRAY + "Play mode enabled. Game rules are now enforced.");
                break;
        }
    }
    
    /**
     * Applies mode configuration settings to a player.
     */
    private void applyModeFromConfig(Player player, ManagedWorld.WorldMode mode, ManagedWorld world) {
        // The mode name becomes a config key part, for example BUILD gives "modes.build.gamemode";
        // missing keys default to CREATIVE, flight allowed and invincible.
        String modeKey = mode.name().toLowerCase();
        String gamemodeStr = plugin.getConfig().getString("modes." + modeKey + ".gamemode", "CREATIVE");
        boolean allowFlight = plugin.getConfig().getBoolean("modes." + modeKey + ".allow-flight", true);
        boolean invincible = plugin.getConfig().getBoolean("modes." + modeKey + ".invincible", true);
        
        // An unrecognised gamemode string falls back to CREATIVE.
        try {
            player.setGameMode(GameMode.valueOf(gamemodeStr));
        } catch (IllegalArgumentException e) {
            player.setGameMode(GameMode.CREATIVE);
        }
        
        player.setAllowFlight(allowFlight);
        // BUILD with flight allowed starts the player flying; other modes that allow flight leave
        // the current flying state as it is.
        if (allowFlight && mode == ManagedWorld.WorldMode.BUILD) {
            player.setFlying(true);
        } else if (!allowFlight) {
            player.setFlying(false);
        }
        
        // Here "invincible" only refills health to 20, food to 20 and saturation to 5 at the
        // moment of switching.
        if (invincible) {
            player.setHealth(20.0);
            player.setFoodLevel(20);
            player.setSaturation(5.0f);
        }
    }
    
    /**
     * Changes the world type for a specific world.
     * Note: This only affects newly generated chunks.
     */
    public void changeWorldType(Player player, String worldName, WorldType newType) {
        // getWorldByName lower-cases the name, so any casing works.
        ManagedWorld managedWorld = getWorldByName(worldName);
        
        if (managedWorld == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' not found!");
            return;
        }
        
        if (!managedWorld.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            player.sendMessage(ChatColor.RED + "You can only change settings for worlds you own!");
            return;
        }
        
        // The confirmation is sent before the value is saved.
        player.sendMessage(ChatColor.YELLOW + "World type has been updated to: " + newType.name());
        player.sendMessage(ChatColor.GRAY + "Note: Changing world type only affects new chunk generation.");
        
        // Update world settings
        managedWorld.setWorldType(newType);
        dataManager.saveWorld(managedWorld);
    }
    
    /**
     * Changes the environment for a specific world.
     */
    public void changeWorldEnvironment(Player player, String worldName, World.Environment newEnvironment) {
        // Same lookup and ownership rules as changeWorldType.
        ManagedWorld managedWorld = getWorldByName(worldName);
        
        if (managedWorld == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' not found!");
            return;
        }
        
        if (!managedWorld.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            player.sendMessage(ChatColor.RED + "You can only change settings for worlds you own!");
            return;
        }
        
        player.sendMessage(ChatColor.YELLOW + "Environment has been updated to: " + newEnvironment.name());
        player.sendMessage(ChatColor.GRAY + "Note: Changing environment only affects new chunk generation.");
        
        // Update world settings
        managedWorld.setEnvironment(newEnvironment);
        dataManager.saveWorld(managedWorld);
    }
    
    /**
     * Gets a world by name.
     */
    public ManagedWorld getWorldByName(String worldName) {
        // A null name returns null instead of throwing, unlike worldExists.
        if (worldName == null) return null;
        return worlds.get(worldName.toLowerCase());
    }
    
    /**
     * Gets all worlds.
     */
    public Collection<ManagedWorld> getWorlds() {
        // Returns the map's live values view: it reflects later additions and removals, and
        // removing through it removes from the registry.
        return worlds.values();
    }
    
    /**
     * Gets a player's context.
     */
    public PlayerContext getPlayerContext(Player player) {
        // Cache first, then storage, then a new context; whatever is found is cached, so storage
        // is read at most once per player until the map is cleared.
        UUID playerId = player.getUniqueId();
        PlayerContext context = playerContexts.get(playerId);
        if (context == null) {
            // Try to load from storage
            context = dataManager.loadPlayerContext(playerId);
            if (context == null) {
                context = new PlayerContext(playerId);
                // total-players is counted only when a player has neither a cached nor a stored
                // context.
                dataManager.incrementStatistic("total-players");
            }
            playerContexts.put(playerId, context);
        }
        return context;
    }
    
    /**
     * Handles a player leaving the server.
     * Saves their context for persistence.
     */
    public void handlePlayerLeave(Player player) {
        // The context is saved but kept in the map, so a rejoining player reuses the cached copy.
        PlayerContext context = playerContexts.get(player.getUniqueId());
        if (context != null) {
            dataManager.savePlayerContext(context);
        }
    }
    
    /**
     * Gets the data manager.
     */
    public DataManager getDataManager() {
        return dataManager;
    }
    
    /**
     * Gets the lobby system.
     */
    public LobbySystem getLobbySystem() {
        return lobbySystem;
    }
    
    /**
     * Saves all data.
     */
    public void saveAllData() {
        // Worlds are written first, then contexts; called from the auto-save timer as well as from
        // cleanup.
        for (ManagedWorld world : worlds.values()) {
            dataManager.saveWorld(world);
        }
        for (PlayerContext context : playerContexts.values()) {
            dataManager.savePlayerContext(context);
        }
    }
    
    /**
     * Cleans up all resources.
     */
    public void cleanup() {
        // Saving comes before clearing so no in-memory state is lost on shutdown.
        saveAllData();
        worlds.clear();
        playerContexts.clear();
        plugin.getLogger().info("WorldManager cleaned up successfully!");
    }
    
    /**
     * Checks if a world exists.
     */
    public boolean worldExists(String worldName) {
        // The name must not be null, since it is lower-cased without a check.
        return worlds.containsKey(worldName.toLowerCase());
    }
    
    /**
     * Gets the count of worlds owned by a player.
     */
    public int getWorldCountByOwner(UUID ownerId) {
        int count = 0;
        for (ManagedWorld world : worlds.values()) {
            // Worlds with a null owner are skipped, so they never count toward any player's limit.
            if (world.getOwner() != null && world.getOwner().equals(ownerId)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Gets all worlds owned by a player.
     */
    public List<ManagedWorld> getWorldsByOwner(UUID ownerId) {
        // Returns a new list, so later registry changes do not affect it.
        List<ManagedWorld> ownedWorlds = new ArrayList<>();
        for (ManagedWorld world : worlds.values()) {
            if (world.getOwner() != null && world.getOwner().equals(ownerId)) {
                ownedWorlds.add(world);
            }
        }
        return ownedWorlds;
    }
    
    /**
     * Locates the world a player is currently in.
     * Returns null if player is offline.
     */
    public String locatePlayer(String playerName) {
        // Only online players are located; an offline or unknown name returns null.
        Player target = Bukkit.getPlayer(playerName);
        if (target != null && target.isOnline()) {
            String worldName = target.getWorld().getName();
            // A managed world returns its registry name rather than Bukkit's name.
            ManagedWorld managedWorld = getWorldByName(worldName);
            if (managedWorld != null) {
                return managedWorld.getName();
            }
            // Check if in lobby
            if (worldName.equals("talsavo_main")) {
                return "Main Lobby";
            }
            return worldName;
        }
        return null; // Offline or not found
    }
    
    /**
     * Reloads data from storage.
     */
    public void reloadData() {
        // Both maps are cleared but only worlds are reloaded; contexts come back lazily from
        // storage through getPlayerContext, so unsaved context changes since the last save are
        // dropped.
        worlds.clear();
        playerContexts.clear();
        loadAllWorlds();
        plugin.getLogger().info("Data reloaded successfully!");
    }
}

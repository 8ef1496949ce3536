/*
 * Bukkit plugin entry point that, on enable, loads or creates config.yml and data.yml in the
 * plugin data folder, initializes the world, script and region singletons, builds the feature
 * object, and wires up the command executor, tab completer and listeners. Both YAML files are held
 * in memory as FileConfiguration objects that other code reaches through the static instance and
 * the getters, and they are only written back when a save method runs. The files are loaded before
 * any manager starts, so the getters already return loaded objects during that setup. On disable,
 * features and managers are cleaned up and data.yml is saved.
 */
package com.talsavo;

import java.io.File;
import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TalsaVo - main plugin class
 */
public class TalsaVo extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and read through getInstance; it is null before enable, and the
     * code here never clears it.
     */
    private static TalsaVo instance;
    
    private UniqueFeatures uniqueFeatures;
    
    // Configuration files
    private File configFile;
    /**
     * getConfig is overridden to return this field, so callers get this object rather than
     * JavaPlugin's built-in configuration.
     */
    private FileConfiguration config;
    private File dataFile;
    private FileConfiguration dataConfig;
    
    @Override
    public void onEnable() {
        // Assigned before anything else so that code built further down can already reach the
        // plugin through getInstance.
        instance = this;
        
        getLogger().info("TalsaVo is starting up...");
        
        // Initialize configuration files first
        initializeConfig();
        // Runs after config so both in-memory configurations exist before WorldManager,
        // ScriptManager and RegionManager initialize.
        initializeDataFile();
        
        // Initialize WorldManager
        WorldManager.getInstance().initialize(this);
        
        // Initialize ScriptManager
        ScriptManager.getInstance().initialize();
        
        // Initialize RegionManager
        RegionManager.getInstance().initialize(this);
        
        // Initialize unique features
        uniqueFeatures = new UniqueFeatures(this);
        
        // Register commands
        WorldLobbyCommand commandExecutor = new WorldLobbyCommand(this);
        // In Bukkit, getCommand returns null when the command is not declared in plugin.yml, so a
        // missing declaration stops enable here with an exception.
        getCommand("worldlobby").setExecutor(commandExecutor);
        getCommand("worldlobby").setTabCompleter(new WorldLobbyTabCompleter());
        
        // Register events
        getServer().getPluginManager().registerEvents(new WorldLobbyListener(this), this);
        // The RegionManager singleton itself is registered, so it must implement Listener; it is
        // the same instance that was initialized above.
        getServer().getPluginManager().registerEvents(RegionManager.getInstance(), this);
        
        getLogger().info("TalsaVo loaded successfully with all features!");
        getLogger().info("Version: " + getDescription().getVersion());
    }
    
    @Override
    public void onDisable() {
        getLogger().info("TalsaVo is shutting down...");
        
        // Disable unique features
        if (uniqueFeatures != null) {
            // uniqueFeatures stays null if onEnable failed before it was constructed, so the null
            // check lets disable continue.
            uniqueFeatures.cleanup();
        }
        
        // Cleanup managers
        ScriptManager.getInstance().cleanup();
        RegionManager.getInstance().cleanup();
        // Managers are cleaned up before data.yml is written, so any data they put into dataConfig
        // during cleanup is included in the save.
        WorldManager.getInstance().cleanup();
        
        // Save data file
        saveDataFile();
        
        getLogger().info("TalsaVo has been disabled!");
    }
    
    // ==========================================
    // CONFIGURATION MANAGEMENT (TalsaVo)
    // ==========================================
    
    /**
     * Initialize the configuration file (config.yml)
     * Generates default config if missing
     */
    private void initializeConfig() {
        // The path is only computed here, and the file may not exist yet; the branches below
        // either create it or load it.
        configFile = new File(getDataFolder(), "config.yml");
        
        // Check if config exists
        if (!configFile.exists()) {
            // For a missing file, YamlConfiguration.loadConfiguration returns an empty
            // configuration, which is then filled with every default and saved.
            getLogger().info("config.yml not found, generating default configuration...");
            
            // Create plugin data folder if needed
            if (!getDataFolder().exists()) {
                // The boolean result of mkdirs is ignored; if the folder cannot be made, the later
                // save fails and is only logged.
                getDataFolder().mkdirs();
            }
            
            // Load an empty config to fill with defaults
            config = YamlConfiguration.loadConfiguration(configFile);
            
            // Add default configuration values
            setDefaultConfigValues();
            
            // Save the generated default config
            saveConfigFile();
            
            getLogger().info("Default config.yml generated successfully!");
        } else {
            // Load existing config
            config = YamlConfiguration.loadConfiguration(configFile);
            
            // Always ensure defaults are present (handles config updates)
            boolean updated = ensureConfigDefaults();
            // Saves only when at least one key was backfilled, so an existing file that is already
            // complete is not rewritten.
            if (updated) {
                saveConfigFile();
                getLogger().info("config.yml updated with new default values!");
            }
        }
    }
    
    /**
     * Set default configuration values (TalsaVo's own config)
     */
    private void setDefaultConfigValues() {
        // General settings
        config.set("general.plugin-prefix", "&6[WorldLobby999]&r");
        // Values are plain strings, booleans and numbers; nothing here checks that a name such as
        // CREATIVE is a valid enum constant.
        config.set("general.default-gamemode", "CREATIVE");
        config.set("general.teleport-to-lobby-on-join", true);
        config.set("general.save-interval-minutes", 5);
        config.set("general.max-worlds-per-player", -1);
        
        // Main Lobby settings
        config.set("lobby.enabled", true);
        // The spawn coordinates and angles are stored as doubles, giving a default spawn of 0, 64,
        // 0 with yaw and pitch of 0.
        config.set("lobby.world-name", "talsavo_main");
        config.set("lobby.spawn-x", 0.0);
        config.set("lobby.spawn-y", 64.0);
        config.set("lobby.spawn-z", 0.0);
        config.set("lobby.spawn-yaw", 0.0);
        config.set("lobby.spawn-pitch", 0.0);
        config.set("lobby.build-themed-areas", true);
        
        // World defaults
        config.set("world-defaults.type", "NORMAL");
        config.set("world-defaults.environment", "NORMAL");
        config.set("world-defaults.category", "CREATIVE_BUILD");
        config.set("world-defaults.visibility", "PUBLIC");
        config.set("world-defaults.weather-enabled", true);
        config.set("world-defaults.mobs-enabled", true);
        config.set("world-defaults.natural-generation", true);
        config.set("world-defaults.pvp-enabled", false);
        config.set("world-defaults.difficulty", "PEACEFUL");
        
        // Mode settings
        config.set("modes.build.gamemode", "CREATIVE");
        config.set("modes.build.allow-flight", true);
        config.set("modes.build.invincible", true);
        config.set("modes.play.gamemode", "SURVIVAL");
        config.set("modes.play.allow-flight", false);
        config.set("modes.play.invincible", false);
        config.set("modes.dev.gamemode", "CREATIVE");
        config.set("modes.dev.allow-flight", true);
        config.set("modes.dev.invincible", true);
        
        // Build borders
        config.set("build-borders.default-enabled", false);
        // Border radius and warn distance are stored as integers, with borders turned off by
        // default.
        config.set("build-borders.default-radius", 1000);
        config.set("build-borders.warn-on-approach", true);
        config.set("build-borders.warn-distance", 10);
        
        // Permissions
        config.set("permissions.require-permission-to-create", false);
        config.set("permissions.require-permission-to-join-private", true);
        config.set("permissions.allow-admin-override", true);
        
        // Timer settings
        config.set("timers.max-timer-duration-seconds", 3600);
        config.set("timers.broadcast-to-all-players", true);
        
        // Minigame settings
        config.set("minigames.parkour.enabled", true);
        config.set("minigames.parkour.default-blocks", 10);
        config.set("minigames.maze.enabled", true);
        config.set("minigames.maze.default-size", 10);
        config.set("minigames.treasurehunt.enabled", true);
        config.set("minigames.treasurehunt.default-treasures", 5);
        
        // Statistics
        config.set("statistics.track-player-visits", true);
        config.set("statistics.track-blocks-placed", true);
        config.set("statistics.track-time-spent", true);
        
        // Messages
        config.set("messages.world-created", "&aWorld '&e%world%&a' created successfully!");
        // Messages keep & colour codes and %world% or %mode% placeholders; getConfigMessage
        // converts the colour codes but leaves placeholders as written.
        config.set("messages.world-deleted", "&aWorld '&e%world%&a' deleted successfully!");
        config.set("messages.world-joined", "&aJoined world '&e%world%&a'!");
        config.set("messages.world-not-found", "&cWorld '%world%' not found!");
        config.set("messages.no-permission", "&cYou don't have permission to do that!");
        config.set("messages.teleported-to-lobby", "&aWelcome to the TalsaVo Main Lobby!");
        config.set("messages.mode-changed", "&aSwitched to &e%mode%&a mode!");
        
        // Storage
        config.set("storage.type", "yaml");
        config.set("storage.auto-save", true);
        config.set("storage.auto-save-interval-minutes", 10);
    }
    
    /**
     * Ensure all required config values exist (for config updates)
     * Returns true if any values were added
     */
    private boolean ensureConfigDefaults() {
        // Only seven keys are backfilled into an existing file; any other key removed from it
        // stays missing after startup.
        boolean updated = false;
        
        // contains checks only whether the path exists, so a value already in the file, even one
        // edited by the user, is never overwritten.
        if (!config.contains("general.plugin-prefix")) {
            config.set("general.plugin-prefix", "&6[WorldLobby999]&r");
            updated = true;
        }
        
        if (!config.contains("general.max-worlds-per-player")) {
            config.set("general.max-worlds-per-player", -1);
            updated = true;
        }
        
        if (!config.contains("lobby.build-themed-areas")) {
            config.set("lobby.build-themed-areas", true);
            updated = true;
        }
        
        if (!config.contains("world-defaults.pvp-enabled")) {
            config.set("world-defaults.pvp-enabled", false);
            updated = true;
        }
        
        if (!config.contains("build-borders.warn-on-approach")) {
            config.set("build-borders.warn-on-approach", true);
            updated = true;
        }
        
        if (!config.contains("statistics.track-player-visits")) {
            config.set("statistics.track-player-visits", true);
            updated = true;
        }
        
        if (!config.contains("storage.type")) {
            config.set("storage.type", "yaml");
            updated = true;
        }
        
        // True when at least one of the seven checks added a key, which tells initializeConfig to
        // save.
        return updated;
    }
    
    /**
     * Save the config file to disk
     */
    public void saveConfigFile() {
        try {
            // Writes the whole in-memory tree; an IOException is logged rather than rethrown, so
            // the caller carries on as if the save worked.
            config.save(configFile);
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }
    
    /**
     * Reload the config file
     */
    public void reloadConfigFile() {
        // Replaces the field with a fresh object, so unsaved in-memory changes are lost, and code
        // still holding the old FileConfiguration keeps a stale copy.
        config = YamlConfiguration.loadConfiguration(configFile);
    }
    
    // ==========================================
    // DATA FILE MANAGEMENT (data.yml)
    // ==========================================
    
    /**
     * Initialize the data file for storing world data, player stats, etc.
     */
    private void initializeDataFile() {
        // Shares the plugin data folder with config.yml; the two files are loaded and saved
        // separately.
        dataFile = new File(getDataFolder(), "data.yml");
        
        if (!dataFile.exists()) {
            getLogger().info("data.yml not found, creating empty data file...");
            
            // Create plugin data folder if needed
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }
            
            // The file does not exist at this point, so this yields an empty configuration to
            // build on.
            dataConfig = YamlConfiguration.loadConfiguration(dataFile);
            
            // Create default structure
            dataConfig.set("worlds", null);
            // In Bukkit's configuration API, setting a path to null removes it, so the worlds,
            // players, regions and scripts lines write nothing, and only the statistics section
            // reaches the new file.
            dataConfig.set("players", null);
            dataConfig.set("regions", null);
            dataConfig.set("scripts", null);
            // Both counters start at zero in a newly created file; an existing data.yml is loaded
            // as-is without backfilling them.
            dataConfig.set("statistics.total-worlds-created", 0);
            dataConfig.set("statistics.total-players", 0);
            
            saveDataFile();
            getLogger().info("data.yml created successfully!");
        } else {
            // Unlike config.yml, an existing data.yml gets no default checks, so its contents are
            // used exactly as found.
            dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        }
    }
    
    /**
     * Save the data file to disk
     */
    public void saveDataFile() {
        try {
            // Also runs from onDisable; a failed write is only logged, so data changed since the
            // last save can be lost without stopping shutdown.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save data.yml: " + e.getMessage());
        }
    }
    
    /**
     * Reload the data file
     */
    public void reloadDataFile() {
        // Discards unsaved changes in dataConfig and replaces the field, so references taken
        // earlier through getDataConfig go stale.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }
    
    /**
     * Get the config file configuration
     */
    public FileConfiguration getConfig() {
        // Returns the field loaded in initializeConfig or reloadConfigFile; before onEnable runs
        // it is null.
        return config;
    }
    
    /**
     * Get the data file configuration
     */
    public FileConfiguration getDataConfig() {
        // Callers change this shared object directly; nothing is written to disk until
        // saveDataFile is called.
        return dataConfig;
    }
    
    /**
     * Get the data file
     */
    public File getDataFile() {
        return dataFile;
    }
    
    // ==========================================
    // GETTERS
    // ==========================================
    
    public static TalsaVo getInstance() {
        // Static access point for classes without a plugin reference; returns null before
        // onEnable.
        return instance;
    }
    
    public UniqueFeatures getUniqueFeatures() {
        // Null until onEnable reaches the UniqueFeatures constructor.
        return uniqueFeatures;
    }
    
    // ==========================================
    // CONFIG GETTERS (TalsaVo specific)  
    // ==========================================
    
    /**
     * Get a message from the config (TalsaVo's messages)
     */
    public String getConfigMessage(String path) {
        // A missing key yields an empty string, never null; for example "&aJoined" becomes the
        // section-sign code followed by "aJoined".
        String message = config.getString("messages." + path, "");
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Get the plugin prefix from config
     */
    public String getPrefix() {
        // The fallback, which has a trailing space, is used only when the key is absent; the
        // generated default "&6[WorldLobby999]&r" has no trailing space.
        String prefix = config.getString("general.plugin-prefix", "&6[TalsaVo]&r ");
        return ChatColor.translateAlternateColorCodes('&', prefix);
    }
}

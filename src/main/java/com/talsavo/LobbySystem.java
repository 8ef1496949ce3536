package com.talsavo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages the main lobby world, spawn points, and themed areas.
 */
public class LobbySystem {

    private final TalsaVo plugin;
    private World lobbyWorld;
    private Location spawnLocation;
    private Map<String, Location> lobbyAreas;
    private List<String> featuredWorlds;
    private boolean initialized;

    public LobbySystem(TalsaVo plugin) {
        this.plugin = plugin;
        this.lobbyAreas = new HashMap<>();
        this.featuredWorlds = new ArrayList<>();
        this.initialized = false;
    }

    /**
     * Initialize the lobby system and create the main lobby world.
     */
    public void initialize() {
        // The flag is set even when the world could not be created or loaded, so a second call
        // never retries; callers must handle a null world and spawn instead.
        if (initialized) return;

        // Create or load the main lobby world
        createMainLobby();

        // Set up spawn location
        setupSpawnLocation();

        // Build themed areas
        if (plugin.getConfig().getBoolean("lobby.build-themed-areas", true)) {
            createThemedAreas();
        }

        // Set up lobby features
        setupLobbyFeatures();

        // Set only after every step has run, so a repeat call is a no-op even if some steps
        // returned early.
        initialized = true;
        plugin.getLogger().info("Lobby system initialized successfully!");
    }

    /**
     * Create the main lobby world if it doesn't exist.
     */
    private void createMainLobby() {
        String lobbyName = plugin.getConfig().getString("lobby.world-name", "talsavo_main");

        // Check if lobby world already exists
        lobbyWorld = Bukkit.getWorld(lobbyName);
        // Generator settings below apply only when the world is first created; an existing world
        // keeps its terrain but still gets the rules that follow reapplied on every initialize.
        if (lobbyWorld == null) {
            plugin.getLogger().info("Creating main lobby world: " + lobbyName);

            // Create a new flat world for the lobby
            WorldCreator creator = WorldCreator.name(lobbyName);
            creator.type(WorldType.FLAT);
            creator.environment(World.Environment.NORMAL);

            // Special generator settings for a nicer lobby
            creator.generatorSettings("{\"layers\": [{\"block\": \"minecraft:bedrock\", \"height\": 1}, " +
                    "{\"block\": \"minecraft:stone\", \"height\": 2}, " +
                    "{\"block\": \"minecraft:grass_block\", \"height\": 1}], " +
                    "\"biome\": \"minecraft:plains\"}");

            lobbyWorld = creator.createWorld();

            // On failure, the lobbyWorld field stays null, and every later step checks for that
            // and does nothing.
            if (lobbyWorld == null) {
                plugin.getLogger().severe("Failed to create main lobby world!");
                return;
            }

            plugin.getLogger().info("Main lobby world created successfully!");
        }

        // Configure lobby world settings
        if (lobbyWorld != null) {
            // These rules are applied to a loaded world as well as a new one, so settings changed
            // on the world by hand are overwritten here.
            lobbyWorld.setDifficulty(Difficulty.PEACEFUL);
            lobbyWorld.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            lobbyWorld.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            lobbyWorld.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            lobbyWorld.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            lobbyWorld.setGameRule(GameRule.DO_FIRE_TICK, false);
            lobbyWorld.setGameRule(GameRule.MOB_GRIEFING, false);
            lobbyWorld.setGameRule(GameRule.FALL_DAMAGE, false);
            // A day is 24000 ticks starting at sunrise, so 6000 is noon; with the daylight cycle
            // off, it stays there.
            lobbyWorld.setTime(6000); // Set to noon
            lobbyWorld.setStorm(false);
            lobbyWorld.setThundering(false);
        }
    }

    /**
     * Set up the spawn location in the lobby.
     */
    private void setupSpawnLocation() {
        if (lobbyWorld == null) return;

        // Get spawn location from config or use default
        double x = plugin.getConfig().getDouble("lobby.spawn-x", 0.0);
        double y = plugin.getConfig().getDouble("lobby.spawn-y", 64.0);
        double z = plugin.getConfig().getDouble("lobby.spawn-z", 0.0);
        float yaw = (float) plugin.getConfig().getDouble("lobby.spawn-yaw", 0.0);
        float pitch = (float) plugin.getConfig().getDouble("lobby.spawn-pitch", 0.0);

        // Defaults give y 64, so the platform layer built next sits at y 63, directly under the
        // player's feet.
        spawnLocation = new Location(lobbyWorld, x, y, z, yaw, pitch);

        // Build a platform at spawn
        createSpawnPlatform();

        // Set the lobby world spawn point
        lobbyWorld.setSpawnLocation(spawnLocation);
    }

    /**
     * Create a platform at the spawn location.
     */
    private void createSpawnPlatform() {
        if (lobbyWorld == null || spawnLocation == null) return;

        int baseX = spawnLocation.getBlockX();
        // One below the spawn block, so the platform replaces the ground layer rather than sitting
        // at head height.
        int baseY = spawnLocation.getBlockY() - 1;
        int baseZ = spawnLocation.getBlockZ();

        // Create a circular platform
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Covers 29 cells: 7 in the centre column, 5 in each of columns ±1 and ±2, and 1
                // in each of columns ±3.
                if (x * x + z * z <= 9) { // Circle radius of 3
                    Block block = lobbyWorld.getBlockAt(baseX + x, baseY, baseZ + z);
                    if (block.getType() == Material.AIR || block.getType() == Material.GRASS_BLOCK) {
                        block.setType(Material.QUARTZ_BLOCK);
                    }
                }
            }
        }

        // Add decorative border
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                double dist = Math.sqrt(x * x + z * z);
                // Cells at exactly distance 3, such as (3,0), are already quartz, and the type
                // check below leaves them quartz; only the 3 to 4 band outside the circle turns
                // gold.
                if (dist >= 3 && dist <= 4) { // Border ring
                    Block block = lobbyWorld.getBlockAt(baseX + x, baseY, baseZ + z);
                    // Only air or grass is replaced, so any other block already at this height is
                    // kept, and a rerun changes nothing already built.
                    if (block.getType() == Material.AIR || block.getType() == Material.GRASS_BLOCK) {
                        block.setType(Material.GOLD_BLOCK);
                    }
                }
            }
        }
    }

    /**
     * Create themed areas in the lobby for different game types.
     */
    private void createThemedAreas() {
        if (lobbyWorld == null) return;

        // Space Area (East)
        Location spaceArea = new Location(lobbyWorld, 50.0, 64, 0.0);
        // Keys are lowercase because teleportToThemedArea lowercases its argument before looking
        // them up. The map is filled only when themed areas are built, so with the config flag
        // off, it stays empty.
        lobbyAreas.put("space", spaceArea);
        buildThemedArea(spaceArea, "Space", Material.BLUE_CONCRETE, Material.PURPLE_CONCRETE);

        // Ocean Area (West)
        Location oceanArea = new Location(lobbyWorld, -50.0, 64, 0.0);
        lobbyAreas.put("ocean", oceanArea);
        buildThemedArea(oceanArea, "Ocean", Material.CYAN_CONCRETE, Material.LIGHT_BLUE_CONCRETE);

        // Forest Area (South)
        Location forestArea = new Location(lobbyWorld, 0.0, 64, 50.0);
        lobbyAreas.put("forest", forestArea);
        buildThemedArea(forestArea, "Forest", Material.GREEN_CONCRETE, Material.BROWN_CONCRETE);

        // Desert Area (North)
        Location desertArea = new Location(lobbyWorld, 0.0, 64, -50.0);
        lobbyAreas.put("desert", desertArea);
        buildThemedArea(desertArea, "Desert", Material.YELLOW_CONCRETE, Material.ORANGE_CONCRETE);
    }

    /**
     * Build a themed area at the specified location.
     */
    private void buildThemedArea(Location location, String theme, Material primary, Material secondary) {
        World world = location.getWorld();
        if (world == null) return;

        int baseX = location.getBlockX();
        // Area centres are fixed at y 64, so each floor sits at y 63, whatever spawn height is
        // configured.
        int baseY = location.getBlockY() - 1;
        int baseZ = location.getBlockZ();

        // Create an 11x11 platform for the themed area
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // Unlike the spawn platform, every cell is overwritten. For the checkerboard, x +
                // z runs from -10 to 10; odd negative sums give -1 under %, so they still take the
                // secondary branch.
                Block block = world.getBlockAt(baseX + x, baseY, baseZ + z);

                // Checkerboard pattern
                if ((x + z) % 2 == 0) {
                    block.setType(primary);
                } else {
                    block.setType(secondary);
                }
            }
        }

        // Add pillars at corners
        int[][] corners = {{-5, -5}, {-5, 5}, {5, -5}, {5, 5}};
        for (int[] corner : corners) {
            // y starts at 0, so the floor's corner cell is part of the pillar, which is four
            // blocks tall, with glowstone as the fifth.
            for (int y = 0; y <= 3; y++) {
                Block pillar = world.getBlockAt(baseX + corner[0], baseY + y, baseZ + corner[1]);
                pillar.setType(primary);
            }
            // Add glowstone on top of pillars
            Block top = world.getBlockAt(baseX + corner[0], baseY + 4, baseZ + corner[1]);
            top.setType(Material.GLOWSTONE);
        }

        // Create a sign at the platform edge
        Block signBlock = world.getBlockAt(baseX, baseY + 1, baseZ - 5);
        // One block above the floor, on the centre of the z = -5 edge, so the sign stands on the
        // platform.
        signBlock.setType(Material.OAK_SIGN);
        if (signBlock.getState() instanceof Sign) {
            Sign sign = (Sign) signBlock.getState();
            sign.setLine(0, ChatColor.GOLD + "---");
            sign.setLine(1, ChatColor.YELLOW + theme);
            sign.setLine(2, ChatColor.GOLD + "Area");
            sign.setLine(3, ChatColor.GOLD + "---");
            sign.update();
        }
    }

    /**
     * Set up lobby features like featured worlds board.
     */
    private void setupLobbyFeatures() {
        // Returns before clearing the list when the lobby failed, so featured worlds added earlier
        // are kept.
        if (lobbyWorld == null || spawnLocation == null) return;

        // Example featured worlds
        featuredWorlds.clear();
        // These defaults replace the whole list; since initialize runs once, worlds added through
        // addFeaturedWorld afterwards are not overwritten.
        featuredWorlds.add("Example Adventure");
        featuredWorlds.add("Creative Hub");
        featuredWorlds.add("Parkour Challenge");
    }

    /**
     * Teleport a player to the main lobby.
     * @param player The player to teleport
     */
    public void teleportPlayerToLobby(Player player) {
        // Null when initialize has not run, or the lobby world failed to load.
        if (spawnLocation == null) {
            player.sendMessage(ChatColor.RED + "Error: Lobby spawn location is not set!");
            return;
        }

        // Teleport player
        Location safeLoc = spawnLocation.clone();
        // Working on a clone keeps the stored spawn unchanged; the extra half block puts the
        // player above the platform at y 63 rather than inside it.
        safeLoc.setY(safeLoc.getY() + 0.5); // Slightly above spawn

        player.teleport(safeLoc);

        // Set player properties
        player.setGameMode(GameMode.ADVENTURE);
        // Flight is allowed but switched off, so the player lands and can take off by
        // double-jumping.
        player.setAllowFlight(true);
        player.setFlying(false);
        player.setHealth(20.0);
        player.setFoodLevel(20);
        player.setSaturation(5.0f);

        // Give lobby items (compass for world browser, etc.)
        giveLobbyItems(player);

        // Send welcome message
        String welcomeMsg = plugin.getConfig().getString("messages.teleported-to-lobby",
                "&aWelcome to the TalsaVo Main Lobby!");
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', welcomeMsg));

        // Show lobby info
        showLobbyInfo(player);
    }

    /**
     * Give the player lobby items.
     * @param player The player to give items to
     */
    private void giveLobbyItems(Player player) {
        // Everything the player carried is dropped from the inventory before the four lobby items
        // go into hotbar slots 0, 1, 4 and 8.
        player.getInventory().clear();

        // World Browser Compass
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta compassMeta = compass.getItemMeta();
        compassMeta.setDisplayName(ChatColor.GREEN + "World Browser");
        compassMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Right-click to browse worlds",
                ChatColor.GRAY + "Find and join player worlds!"
        ));
        compass.setItemMeta(compassMeta);
        player.getInventory().setItem(0, compass);

        // Create World Item
        ItemStack createItem = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta createMeta = createItem.getItemMeta();
        createMeta.setDisplayName(ChatColor.YELLOW + "Create World");
        createMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Right-click to create your own world",
                ChatColor.GRAY + "Build anything you can imagine!"
        ));
        createItem.setItemMeta(createMeta);
        player.getInventory().setItem(1, createItem);

        // Main Menu Item
        ItemStack menuItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta menuMeta = menuItem.getItemMeta();
        menuMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "Main Menu");
        menuMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Right-click to open main menu",
                ChatColor.GRAY + "Access all TalsaVo features!"
        ));
        menuItem.setItemMeta(menuMeta);
        player.getInventory().setItem(4, menuItem);

        // Themed Areas Item
        ItemStack areasItem = new ItemStack(Material.ENDER_PEARL);
        ItemMeta areasMeta = areasItem.getItemMeta();
        areasMeta.setDisplayName(ChatColor.AQUA + "Themed Areas");
        areasMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Right-click to visit themed areas",
                ChatColor.GRAY + "Explore Space, Ocean, Forest, Desert!"
        ));
        areasItem.setItemMeta(areasMeta);
        player.getInventory().setItem(8, areasItem);
    }

    /**
     * Show lobby information to the player.
     * @param player The player to show info to
     */
    public void showLobbyInfo(Player player) {
        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "═══════ " + ChatColor.YELLOW + "WorldLobby999" +
                ChatColor.GOLD + " ═══════");
        player.sendMessage("");
        player.sendMessage(ChatColor.GREEN + "  ➤ " + ChatColor.WHITE +
                "/worldlobby list " + ChatColor.GRAY + "- View all worlds");
        player.sendMessage(ChatColor.GREEN + "  ➤ " + ChatColor.WHITE +
                "/worldlobby create <name> " + ChatColor.GRAY + "- Create a world");
        player.sendMessage(ChatColor.GREEN + "  ➤ " + ChatColor.WHITE +
                "/worldlobby games " + ChatColor.GRAY + "- Browse worlds");
        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "Themed Areas: " +
                ChatColor.AQUA + "Space " + ChatColor.GRAY + "| " +
                ChatColor.BLUE + "Ocean " + ChatColor.GRAY + "| " +
                ChatColor.GREEN + "Forest " + ChatColor.GRAY + "| " +
                ChatColor.YELLOW + "Desert");
        player.sendMessage("");

        // Show up to three public worlds
        Collection<ManagedWorld> worlds = WorldManager.getInstance().getWorlds();
        // With no managed worlds, neither the heading nor the fallback line is shown; the fallback
        // shows only when worlds exist but none is public.
        if (!worlds.isEmpty()) {
            player.sendMessage(ChatColor.GOLD + "Popular Worlds:");
            int count = 0;
            for (ManagedWorld world : worlds) {
                // The loop does not stop at three; it keeps iterating, but sends no more lines
                // once count reaches 3.
                if (world.isPublic() && count < 3) {
                    player.sendMessage(ChatColor.YELLOW + "  • " + world.getName() +
                            ChatColor.GRAY + " by " + world.getOwnerName());
                    count++;
                }
            }
            if (count == 0) {
                player.sendMessage(ChatColor.GRAY + "  No public worlds yet. Create one!");
            }
        }

        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "═══════════════════════════");
    }

    /**
     * Open the lobby menu GUI for a player.
     * @param player The player to open the menu for
     */
    public void openLobbyMenu(Player player) {
        // Create inventory GUI
        Inventory menu = Bukkit.createInventory(null, 27,
                ChatColor.DARK_PURPLE + "Lobby Menu");

        // Create World button
        ItemStack createItem = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta createMeta = createItem.getItemMeta();
        createMeta.setDisplayName(ChatColor.GREEN + "Create New World");
        createMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Create your own custom world",
                ChatColor.YELLOW + "Click to create!"
        ));
        createItem.setItemMeta(createMeta);
        // A 27-slot inventory is three rows of nine, so slots 10, 12, 14 and 16 are every other
        // cell of the middle row.
        menu.setItem(10, createItem);

        // Join World button
        ItemStack joinItem = new ItemStack(Material.OAK_DOOR);
        ItemMeta joinMeta = joinItem.getItemMeta();
        joinMeta.setDisplayName(ChatColor.AQUA + "Browse Worlds");
        joinMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Find and join player worlds",
                ChatColor.YELLOW + "Click to browse!"
        ));
        joinItem.setItemMeta(joinMeta);
        menu.setItem(12, joinItem);

        // Featured Worlds button
        ItemStack featuredItem = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta featuredMeta = featuredItem.getItemMeta();
        featuredMeta.setDisplayName(ChatColor.GOLD + "Featured Worlds");
        featuredMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Popular community worlds",
                ChatColor.YELLOW + "Click to view!"
        ));
        featuredItem.setItemMeta(featuredMeta);
        menu.setItem(14, featuredItem);

        // Themed Areas button
        ItemStack areasItem = new ItemStack(Material.BEACON);
        ItemMeta areasMeta = areasItem.getItemMeta();
        areasMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "Themed Areas");
        areasMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Visit Space, Ocean, Forest, Desert",
                ChatColor.YELLOW + "Click to teleport!"
        ));
        areasItem.setItemMeta(areasMeta);
        menu.setItem(16, areasItem);

        // Open the menu
        player.openInventory(menu);
    }

    /**
     * Teleport player to a specific lobby area.
     * @param player The player to teleport
     * @param areaName The name of the area to teleport to
     * @return true if successful
     */
    public boolean teleportToThemedArea(Player player, String areaName) {
        // Matching is case-insensitive because all keys are lowercase; a null areaName throws
        // here.
        Location areaLoc = lobbyAreas.get(areaName.toLowerCase());
        if (areaLoc == null) {
            player.sendMessage(ChatColor.RED + "Themed area '" + areaName + "' not found!");
            player.sendMessage(ChatColor.GRAY + "Available areas: " + String.join(", ", lobbyAreas.keySet()));
            return false;
        }

        Location safeLoc = areaLoc.clone();
        // The floor is at y 63, so the player arrives at y 65 and drops one block; fall damage is
        // off in the lobby world.
        safeLoc.setY(safeLoc.getY() + 1); // Stand on the platform

        player.teleport(safeLoc);
        player.sendMessage(ChatColor.GREEN + "Teleported to the " +
                ChatColor.YELLOW + areaName + ChatColor.GREEN + " area!");

        return true;
    }

    /**
     * Get the main lobby world.
     * @return The lobby world
     */
    public World getLobbyWorld() {
        return lobbyWorld;
    }

    /**
     * Get the lobby spawn location.
     * @return The spawn location
     */
    public Location getSpawnLocation() {
        return spawnLocation;
    }

    /**
     * Get all lobby areas.
     * @return Map of area names to locations
     */
    public Map<String, Location> getLobbyAreas() {
        // Returns a copy, so callers cannot add or remove areas; the Location values themselves
        // are shared.
        return new HashMap<>(lobbyAreas);
    }

    /**
     * Get the list of featured worlds.
     * @return List of featured world names
     */
    public List<String> getFeaturedWorlds() {
        return new ArrayList<>(featuredWorlds);
    }

    /**
     * Check if the lobby system is initialized.
     * @return true if initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Add a world to the featured list.
     * @param worldName The world name to feature
     */
    public void addFeaturedWorld(String worldName) {
        // Keeps names unique, and the check is case-sensitive, so remove deletes the only entry.
        if (!featuredWorlds.contains(worldName)) {
            featuredWorlds.add(worldName);
        }
    }

    /**
     * Remove a world from the featured list.
     * @param worldName The world name to remove
     */
    public void removeFeaturedWorld(String worldName) {
        featuredWorlds.remove(worldName);
    }

    /**
     * Clear all featured worlds.
     */
    public void clearFeaturedWorlds() {
        featuredWorlds.clear();
    }
}

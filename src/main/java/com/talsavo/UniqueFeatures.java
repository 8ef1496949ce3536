/*
 * Builds in-world features for managed worlds when a player asks: portal markers, five kinds of
 * minigame structures placed around the player, custom sign text, global chat, world saves,
 * countdown timers and a statistics readout. Worlds are looked up by name through the WorldManager
 * singleton, and the setup methods write blocks straight into the Bukkit world. Parkour and PvP
 * setups also register regions with RegionManager. Each successful setup, and each snapshot, bumps
 * a per-world counter in worldStatistics, which showWorldStats later prints. Timers are
 * BukkitRunnables kept in activeTimers, at most one per world name; when one fires it runs
 * ScriptManager "onTimer" events, and cleanup cancels them all.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Handles unique and special features in worlds
 */
public class UniqueFeatures {
    
    /**
     * Used for the config values read by the setups and timers, and as the owner when scheduling
     * timer tasks.
     */
    private final TalsaVo plugin;
    /**
     * Running countdown per world name, keyed by the name exactly as passed in, so differently
     * cased names are separate timers; a finished timer removes its own entry.
     */
    private Map<String, BukkitRunnable> activeTimers;
    /**
     * Portal id to the location where that portal block was placed; a repeated id overwrites the
     * earlier location.
     */
    private Map<String, Location> savedLocations;
    /**
     * Lower-cased world name to a map of stat name to count, filled by incrementWorldStat and read
     * by showWorldStats; counts are stored as Integer.
     */
    private Map<String, Map<String, Object>> worldStatistics;
    
    /**
     * All three maps start empty; timers, portals and stats accumulate only through the methods
     * below.
     */
    public UniqueFeatures(TalsaVo plugin) {
        this.plugin = plugin;
        this.activeTimers = new HashMap<>();
        this.savedLocations = new HashMap<>();
        this.worldStatistics = new HashMap<>();
    }
    
    /**
     * Create a time travel portal
     */
    public void createTimeTravelPortal(Player player, String worldName, int destinationTime) {
        // Stops with a message before touching any block if the name is unknown or the world is
        // not loaded.
        ManagedWorld fromWorld = WorldManager.getInstance().getWorldByName(worldName);
        if (fromWorld == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' not found!");
            return;
        }
        
        World world = fromWorld.getWorld();
        if (world == null) {
            player.sendMessage(ChatColor.RED + "Could not load world!");
            return;
        }
        
        // Create a portal block at player's location
        Location portalLoc = player.getLocation();
        // The id joins world name and time, so "w" with time 100 becomes "w_time_100"; creating
        // the same pair again reuses the id and replaces the stored location.
        String portalId = worldName + "_time_" + destinationTime;
        
        // Store the portal location
        savedLocations.put(portalId, portalLoc);
        
        // Create visual portal (end gateway block)
        Block block = portalLoc.getBlock();
        // Replaces whatever block occupies the player's position with an end gateway, which marks
        // the portal visually.
        block.setType(Material.END_GATEWAY);
        
        player.sendMessage(ChatColor.GREEN + "Created time travel portal to " + 
                          ChatColor.YELLOW + worldName + ChatColor.GREEN + " at time " + 
                          ChatColor.YELLOW + destinationTime);
        player.sendMessage(ChatColor.GRAY + "Portal ID: " + portalId);
    }
    
    /**
     * Start a minigame
     */
    public void startMinigame(Player player, String gameType, String worldName) {
        // The world must exist by name and the player must be its owner or pass canBuild before
        // any game type is checked.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) {
            player.sendMessage(ChatColor.RED + "You must be in a WorldLobby world to start minigames!");
            return;
        }
        
        if (!world.isOwner(player) && !world.canBuild(player)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to create minigames in this world!");
            return;
        }
        
        player.sendMessage(ChatColor.YELLOW + "Starting minigame: " + ChatColor.GOLD + gameType);
        
        // Matching is done on the lower-cased type, so "PvPArena" and "pvparena" select the same
        // setup; each setup fetches the world again and returns silently if it has gone.
        switch (gameType.toLowerCase()) {
            case "parkour":
                setupParkour(player, worldName);
                break;
            case "maze":
                setupMaze(player, worldName);
                break;
            case "treasurehunt":
                setupTreasureHunt(player, worldName);
                break;
            case "spleef":
                setupSpleef(player, worldName);
                break;
            case "pvparena":
                setupPvPArena(player, worldName);
                break;
            default:
                player.sendMessage(ChatColor.RED + "Unknown minigame type!");
                player.sendMessage(ChatColor.GRAY + "Available: parkour, maze, treasurehunt, spleef, pvparena");
        }
    }
    
    /**
     * Setup parkour course
     */
    private void setupParkour(Player player, String worldName) {
        // Lays a chain of single blocks starting at the player's feet, then registers start and
        // finish regions around the first and last block.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) return;
        
        World bukkitWorld = world.getWorld();
        if (bukkitWorld == null) return;
        
        Location startLoc = player.getLocation();
        // Number of jumps after the start block; zero or less skips the loop, so only the emerald
        // start is placed and the finish region sits on the start.
        int blocks = plugin.getConfig().getInt("minigames.parkour.default-blocks", 10);
        
        Random random = new Random();
        // A clone is walked forward because add mutates in place, and startLoc must keep its
        // original value for the height clamps and the start region.
        Location currentLoc = startLoc.clone();
        
        // Place starting block
        Block startBlock = currentLoc.getBlock();
        startBlock.setType(Material.EMERALD_BLOCK);
        
        // Generate parkour path
        for (int i = 1; i <= blocks; i++) {
            // Random jump direction
            int xOffset = random.nextInt(3) + 2; // 2-4 blocks away
            // Each jump changes height by at most one block, so the lower clamp can only trigger
            // after more than ten jumps and the upper one after more than twenty.
            int yOffset = random.nextInt(3) - 1; // -1 to 1 (slight vertical variation)
            int zOffset = random.nextInt(5) - 2; // -2 to 2 (horizontal variation)
            
            // Every jump moves 2 to 4 blocks along +x, so the course always heads east, drifting
            // up to two blocks sideways per jump.
            currentLoc.add(xOffset, yOffset, zOffset);
            
            // Ensure we stay within reasonable bounds
            if (currentLoc.getBlockY() < startLoc.getBlockY() - 10) {
                // Falling more than ten below the start snaps back to the start height; rising
                // more than twenty above it drops to ten above.
                currentLoc.setY(startLoc.getBlockY());
            }
            if (currentLoc.getBlockY() > startLoc.getBlockY() + 20) {
                currentLoc.setY(startLoc.getBlockY() + 10);
            }
            
            // Place block
            Block block = currentLoc.getBlock();
            
            // Only the last iteration gets gold, so with the default of 10 the course is one
            // emerald, nine quartz and one gold block.
            if (i == blocks) {
                // Finish block
                block.setType(Material.GOLD_BLOCK);
            } else {
                // Regular jump block
                block.setType(Material.QUARTZ_BLOCK);
            }
        }
        
        // Create region for parkour
        Location endLoc = currentLoc.clone();
        
        // The same millisecond timestamp prefixes both region ids, which pairs a course's start
        // and finish regions.
        String regionId = "parkour_" + System.currentTimeMillis();
        // The region spans one block out on each axis from the start position, with the start
        // typed CHECKPOINT and the finish typed TRIGGER.
        Region parkourRegion = new Region(regionId + "_start", worldName, 
            startLoc.toVector().subtract(new Vector(1, 1, 1)),
            startLoc.toVector().add(new Vector(1, 1, 1)), "Parkour Start");
        parkourRegion.setType(Region.RegionType.CHECKPOINT);
        RegionManager.getInstance().addRegion(worldName, parkourRegion);
        
        Region finishRegion = new Region(regionId + "_end", worldName, 
            endLoc.toVector().subtract(new Vector(1, 1, 1)),
            endLoc.toVector().add(new Vector(1, 1, 1)), "Parkour Finish");
        finishRegion.setType(Region.RegionType.TRIGGER);
        RegionManager.getInstance().addRegion(worldName, finishRegion);
        
        player.sendMessage(ChatColor.GREEN + "Created parkour course with " + 
                          ChatColor.YELLOW + blocks + ChatColor.GREEN + " jumps!");
        player.sendMessage(ChatColor.GRAY + "Start: Emerald Block | Finish: Gold Block");
        
        // Update stats
        incrementWorldStat(worldName, "parkour_courses_created");
    }
    
    /**
     * Setup maze
     */
    private void setupMaze(Player player, String worldName) {
        // Builds a grid of stone-brick floor with three-high wall columns wherever generateMaze
        // marks a wall, anchored at the player's block position and extending toward +x and +z.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) return;
        
        World bukkitWorld = world.getWorld();
        if (bukkitWorld == null) return;
        
        Location startLoc = player.getLocation();
        // Cells per side; the block grid is size*2+1 wide, so the default of 10 builds 21 by 21.
        // It must be at least 1, because generateMaze marks cell (0,0) as visited.
        int size = plugin.getConfig().getInt("minigames.maze.default-size", 10);
        
        // Generate maze using backtracking algorithm
        boolean[][] maze = generateMaze(size, size);
        
        // Build maze structure
        int baseX = startLoc.getBlockX();
        int baseY = startLoc.getBlockY();
        int baseZ = startLoc.getBlockZ();
        
        // Floor is laid under every grid column, including the wall columns, so the outer border
        // also has floor.
        for (int x = 0; x < size * 2 + 1; x++) {
            for (int z = 0; z < size * 2 + 1; z++) {
                // Floor
                Block floorBlock = bukkitWorld.getBlockAt(baseX + x, baseY - 1, baseZ + z);
                floorBlock.setType(Material.STONE_BRICKS);
                
                // Walls (if cell is true = wall)
                if (maze[x][z]) {
                    // Wall columns occupy the player's Y level and the two above it; open cells
                    // are not cleared, so blocks already there stay.
                    for (int y = 0; y < 3; y++) {
                        Block wallBlock = bukkitWorld.getBlockAt(baseX + x, baseY + y, baseZ + z);
                        wallBlock.setType(Material.STONE_BRICK_WALL);
                    }
                }
            }
        }
        
        // Place start and end markers
        Block startBlock = bukkitWorld.getBlockAt(baseX + 1, baseY - 1, baseZ + 1);
        startBlock.setType(Material.EMERALD_BLOCK);
        
        // With size 10 this is grid position (19,19), the centre of the far corner cell (9,9);
        // every cell is carved, so it is reachable from the start.
        Block endBlock = bukkitWorld.getBlockAt(baseX + size * 2 - 1, baseY - 1, baseZ + size * 2 - 1);
        endBlock.setType(Material.GOLD_BLOCK);
        
        player.sendMessage(ChatColor.GREEN + "Created " + ChatColor.YELLOW + size + "x" + size + 
                          ChatColor.GREEN + " maze!");
        player.sendMessage(ChatColor.GRAY + "Find your way from Emerald to Gold!");
        
        // Update stats
        incrementWorldStat(worldName, "mazes_created");
    }
    
    /**
     * Generate maze using stack-based backtracking
     */
    private boolean[][] generateMaze(int width, int height) {
        // Cell (cx,cz) maps to grid position (2cx+1, 2cz+1), and the even rows and columns in
        // between hold walls, so a 10-by-10 maze needs a 21-by-21 grid.
        int w = width * 2 + 1;
        int h = height * 2 + 1;
        boolean[][] maze = new boolean[w][h];
        
        // Initialize all as walls
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                maze[x][z] = true;
            }
        }
        
        // Backtracking algorithm
        Random random = new Random();
        // The stack holds the current path of cells; its top is the cell being extended, and
        // popping backtracks once a cell has no unvisited neighbour.
        Stack<int[]> stack = new Stack<>();
        boolean[][] visited = new boolean[width][height];
        
        int startX = 0;
        int startZ = 0;
        visited[startX][startZ] = true;
        // Opens the grid position of the first cell before the loop, since the loop only opens
        // cells it moves into.
        maze[startX * 2 + 1][startZ * 2 + 1] = false;
        stack.push(new int[]{startX, startZ});
        
        int[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        
        while (!stack.isEmpty()) {
            int[] current = stack.peek();
            int cx = current[0];
            int cz = current[1];
            
            List<int[]> neighbors = new ArrayList<>();
            
            for (int[] dir : directions) {
                int nx = cx + dir[0];
                int nz = cz + dir[1];
                
                // Only in-bounds, unvisited cells qualify, so each cell is entered exactly once
                // and the carved passages form a tree with no loops.
                if (nx >= 0 && nx < width && nz >= 0 && nz < height && !visited[nx][nz]) {
                    // The move direction is kept alongside the cell so the wall between the two
                    // can be located.
                    neighbors.add(new int[]{nx, nz, dir[0], dir[1]});
                }
            }
            
            if (neighbors.isEmpty()) {
                // A dead end is popped, returning to the previous cell on the path; the loop ends
                // when the start cell is popped, by which point every cell has been visited.
                stack.pop();
            } else {
                int[] next = neighbors.get(random.nextInt(neighbors.size()));
                int nx = next[0];
                int nz = next[1];
                int dx = next[2];
                int dz = next[3];
                
                // Remove wall between
                maze[cx * 2 + 1 + dx][cz * 2 + 1 + dz] = false;
                maze[nx * 2 + 1][nz * 2 + 1] = false;
                
                visited[nx][nz] = true;
                stack.push(new int[]{nx, nz});
            }
        }
        
        return maze;
    }
    
    /**
     * Setup treasure hunt
     */
    private void setupTreasureHunt(Player player, String worldName) {
        // Scatters chests in a 41-by-41 area around the player and fills each with random loot.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) return;
        
        World bukkitWorld = world.getWorld();
        if (bukkitWorld == null) return;
        
        Location centerLoc = player.getLocation();
        // Chest count from config; each chest picks its column independently, so two can land on
        // the same spot and the later one replaces the earlier.
        int treasureCount = plugin.getConfig().getInt("minigames.treasurehunt.default-treasures", 5);
        
        Random random = new Random();
        for (int i = 0; i < treasureCount; i++) {
            // nextInt(41) gives 0 to 40, so subtracting 20 yields an offset from -20 to 20
            // inclusive.
            int xOffset = random.nextInt(41) - 20; // -20 to 20
            int zOffset = random.nextInt(41) - 20;
            
            Location treasureLoc = centerLoc.clone().add(xOffset, 0, zOffset);
            // Moves the chest to the Y the world reports as the column's highest block, using only
            // the column's X and Z.
            treasureLoc.setY(bukkitWorld.getHighestBlockYAt(treasureLoc));
            
            Block chestBlock = treasureLoc.getBlock();
            // The type is set first so the following getState returns chest state that loot can be
            // added to.
            chestBlock.setType(Material.CHEST);
            
            // Add some loot to the chest
            if (chestBlock.getState() instanceof Chest) {
                // A fresh state is read for the cast, and items go into that state's inventory.
                Chest chest = (Chest) chestBlock.getState();
                ItemStack[] loot = generateRandomLoot(random);
                for (ItemStack item : loot) {
                    if (item != null) {
                        chest.getInventory().addItem(item);
                    }
                }
            }
        }
        
        player.sendMessage(ChatColor.GREEN + "Hidden " + ChatColor.YELLOW + treasureCount + 
                          ChatColor.GREEN + " treasure chests!");
        player.sendMessage(ChatColor.GRAY + "Search within 20 blocks of your location!");
        
        // Update stats
        incrementWorldStat(worldName, "treasure_hunts_created");
    }
    
    /**
     * Generate random loot
     */
    private ItemStack[] generateRandomLoot(Random random) {
        // Nine candidate materials; each picked stack is drawn uniformly from this list, so
        // repeats within a chest are possible.
        Material[] possibleLoot = {
            Material.DIAMOND, Material.GOLD_INGOT, Material.IRON_INGOT,
            Material.EMERALD, Material.GOLDEN_APPLE, Material.ENCHANTED_BOOK,
            Material.NAME_TAG, Material.SADDLE, Material.DIAMOND_SWORD
        };
        
        // One to three stacks per chest, each of one to three items, so a chest holds between one
        // and nine items.
        int itemCount = random.nextInt(3) + 1;
        ItemStack[] loot = new ItemStack[itemCount];
        
        for (int i = 0; i < itemCount; i++) {
            Material material = possibleLoot[random.nextInt(possibleLoot.length)];
            int amount = random.nextInt(3) + 1;
            loot[i] = new ItemStack(material, amount);
        }
        
        return loot;
    }
    
    /**
     * Setup spleef arena
     */
    private void setupSpleef(Player player, String worldName) {
        // Builds a snow disc under the player, a glass ring around it and a lava disc four blocks
        // below the floor.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) return;
        
        World bukkitWorld = world.getWorld();
        if (bukkitWorld == null) return;
        
        Location centerLoc = player.getLocation();
        // Fixed radius, not read from config, giving a disc 31 blocks across.
        int radius = 15;
        
        int baseX = centerLoc.getBlockX();
        int baseY = centerLoc.getBlockY();
        int baseZ = centerLoc.getBlockZ();
        
        // Create circular floor
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Integer distance test avoids square roots; with radius 15 a block counts when
                // x*x+z*z is at most 225.
                if (x * x + z * z <= radius * radius) {
                    Block floorBlock = bukkitWorld.getBlockAt(baseX + x, baseY - 1, baseZ + z);
                    floorBlock.setType(Material.SNOW_BLOCK);
                }
            }
        }
        
        // Create walls
        for (int x = -radius - 1; x <= radius + 1; x++) {
            for (int z = -radius - 1; z <= radius + 1; z++) {
                // The wall ring uses real distance between 15 and 16, so edge columns at exactly
                // 15, such as (15,0) or (9,12), lie in both the floor and the wall and end up
                // glass.
                double dist = Math.sqrt(x * x + z * z);
                if (dist >= radius && dist <= radius + 1) {
                    // Wall columns run from the floor level, one below the player, up to two
                    // above, four blocks in all.
                    for (int y = -1; y < 3; y++) {
                        Block wallBlock = bukkitWorld.getBlockAt(baseX + x, baseY + y, baseZ + z);
                        wallBlock.setType(Material.GLASS);
                    }
                }
            }
        }
        
        // Fill below with lava (danger)
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    // Lava is placed at the same disc footprint four blocks below the snow,
                    // leaving three layers of existing blocks between unless they are air.
                    Block lavaBlock = bukkitWorld.getBlockAt(baseX + x, baseY - 5, baseZ + z);
                    lavaBlock.setType(Material.LAVA);
                }
            }
        }
        
        player.sendMessage(ChatColor.GREEN + "Created spleef arena!");
        player.sendMessage(ChatColor.GRAY + "Break the snow blocks to make others fall!");
        
        // Update stats
        incrementWorldStat(worldName, "spleef_arenas_created");
    }
    
    /**
     * Setup PvP arena
     */
    private void setupPvPArena(Player player, String worldName) {
        // Builds a 41-by-41 checkered floor fenced by iron bars and registers a PVP region over
        // it.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) return;
        
        World bukkitWorld = world.getWorld();
        if (bukkitWorld == null) return;
        
        Location centerLoc = player.getLocation();
        // Half-width of the floor; coordinates run from -20 to 20, with walls at distance 21.
        int size = 20;
        
        int baseX = centerLoc.getBlockX();
        int baseY = centerLoc.getBlockY();
        int baseZ = centerLoc.getBlockZ();
        
        // Create arena floor
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                Block floorBlock = bukkitWorld.getBlockAt(baseX + x, baseY - 1, baseZ + z);
                
                // Checker pattern
                if ((x + z) % 2 == 0) {
                    floorBlock.setType(Material.RED_CONCRETE);
                } else {
                    floorBlock.setType(Material.BLUE_CONCRETE);
                }
            }
        }
        
        // Create walls
        for (int x = -size - 1; x <= size + 1; x++) {
            for (int z = -size - 1; z <= size + 1; z++) {
                // Only the outermost ring, where either offset is exactly 21, gets bars, four
                // blocks tall starting at the player's Y.
                if (Math.abs(x) == size + 1 || Math.abs(z) == size + 1) {
                    for (int y = 0; y < 4; y++) {
                        Block wallBlock = bukkitWorld.getBlockAt(baseX + x, baseY + y, baseZ + z);
                        wallBlock.setType(Material.IRON_BARS);
                    }
                }
            }
        }
        
        // Create region for PvP
        Vector minPoint = new Vector(baseX - size, baseY, baseZ - size);
        Vector maxPoint = new Vector(baseX + size, baseY + 10, baseZ + size);
        
        String regionId = "pvparena_" + System.currentTimeMillis();
        Region pvpRegion = new Region(regionId, worldName, minPoint, maxPoint, "PvP Arena");
        pvpRegion.setType(Region.RegionType.PVP);
        RegionManager.getInstance().addRegion(worldName, pvpRegion);
        
        player.sendMessage(ChatColor.GREEN + "Created PvP arena!");
        player.sendMessage(ChatColor.GRAY + "PvP is enabled inside the arena!");
        
        // Update stats
        incrementWorldStat(worldName, "pvp_arenas_created");
    }
    
    /**
     * Broadcast message to all players in all worlds
     */
    public void broadcastToAllWorlds(Player sender, String message) {
        // Sent to every online player regardless of world, prefixed with the sender's name.
        String broadcastMessage = ChatColor.GOLD + "[GLOBAL] " + ChatColor.YELLOW + sender.getName() + 
                                 ChatColor.WHITE + ": " + message;
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(broadcastMessage);
        }
    }
    
    /**
     * Create world snapshot
     */
    public void createWorldSnapshot(Player player, String worldName, String snapshotName) {
        // Only the owner may snapshot; the only work done is saving the loaded world, and an
        // unloaded world still gets the success message and stat increment.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' not found!");
            return;
        }
        
        if (!world.isOwner(player)) {
            player.sendMessage(ChatColor.RED + "You can only create snapshots of worlds you own!");
            return;
        }
        
        // Save the current state of the world
        World bukkitWorld = world.getWorld();
        if (bukkitWorld != null) {
            bukkitWorld.save();
        }
        
        player.sendMessage(ChatColor.GREEN + "Created snapshot '" + ChatColor.YELLOW + snapshotName + 
                          ChatColor.GREEN + "' for world '" + ChatColor.YELLOW + worldName + ChatColor.GREEN + "'");
        // The time is shown as raw epoch milliseconds.
        player.sendMessage(ChatColor.GRAY + "Snapshot saved at: " + System.currentTimeMillis());
        
        // Update stats
        incrementWorldStat(worldName, "snapshots_created");
    }
    
    /**
     * Start a world timer
     */
    public void startWorldTimer(String worldName, int seconds, String eventName) {
        // Durations above the configured cap, 3600 by default, are cut to the cap; negative or
        // zero values are not raised, so such a timer fires on its first tick.
        int maxDuration = plugin.getConfig().getInt("timers.max-timer-duration-seconds", 3600);
        
        if (seconds > maxDuration) {
            seconds = maxDuration;
        }
        
        // Cancel existing timer for this world
        if (activeTimers.containsKey(worldName)) {
            // Starting a timer for a world that already has one cancels the old countdown, and the
            // put below then replaces its entry.
            activeTimers.get(worldName).cancel();
        }
        
        final int finalSeconds = seconds;
        
        BukkitRunnable timerTask = new BukkitRunnable() {
            // Per-task countdown; it is decremented once per run, so a timer of 10 runs 11 times
            // and fires on the run where remaining reaches 0.
            private int remaining = finalSeconds;
            
            @Override
            public void run() {
                // Firing announces the event, runs onTimer scripts for each player in the world,
                // then removes this task's map entry and cancels itself so it stops repeating.
                if (remaining <= 0) {
                    // Timer finished
                    boolean broadcastToAll = plugin.getConfig().getBoolean("timers.broadcast-to-all-players", true);
                    
                    String message = ChatColor.GOLD + "Event '" + ChatColor.YELLOW + eventName + 
                                   ChatColor.GOLD + "' has started in world '" + ChatColor.YELLOW + worldName + 
                                   ChatColor.GOLD + "'!";
                    
                    if (broadcastToAll) {
                        Bukkit.broadcastMessage(message);
                    } else {
                        // Broadcast only to players in the world
                        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
                        if (world != null && world.getWorld() != null) {
                            for (Player player : world.getWorld().getPlayers()) {
                                player.sendMessage(message);
                            }
                        }
                    }
                    
                    // Execute any scripts for each player in the world
                    World timerWorld = Bukkit.getWorld(worldName);
                    if (timerWorld != null) {
                        for (Player player : timerWorld.getPlayers()) {
                            ScriptManager.getInstance().executeEvent(worldName, "onTimer", player, player.getLocation(), eventName);
                        }
                    }
                    
                    // Remove from active timers
                    activeTimers.remove(worldName);
                    cancel();
                    return;
                }
                
                // Send countdown messages
                if (remaining == 60 || remaining == 30 || remaining == 10 || remaining <= 5) {
                    ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
                    if (world != null && world.getWorld() != null) {
                        for (Player player : world.getWorld().getPlayers()) {
                            player.sendMessage(ChatColor.YELLOW + "Event '" + eventName + 
                                             "' starts in " + ChatColor.GOLD + remaining + 
                                             ChatColor.YELLOW + " seconds!");
                        }
                    }
                }
                
                remaining--;
            }
        };
        
        // Run the timer
        timerTask.runTaskTimer(plugin, 0L, 20L); // Run every second
        
        // Store the timer
        activeTimers.put(worldName, timerTask);
        
        // The confirmation goes to the whole server and shows the duration after clamping.
        Bukkit.broadcastMessage(ChatColor.GREEN + "Timer set for " + ChatColor.YELLOW + seconds + 
                               "s " + ChatColor.GREEN + "in world '" + ChatColor.YELLOW + worldName + 
                               ChatColor.GREEN + "' for event: " + ChatColor.YELLOW + eventName);
    }
    
    /**
     * Cancel a world timer
     */
    public void cancelWorldTimer(String worldName) {
        // Removing first and then cancelling does nothing when no timer exists for that exact
        // name.
        BukkitRunnable timer = activeTimers.remove(worldName);
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * Create a personalized sign
     */
    public void createPersonalSign(Player player, String worldName, String signText) {
        // Looks at the block the player targets within five blocks; anything other than a sign
        // gets an error and nothing changes.
        Block block = player.getTargetBlockExact(5);
        
        if (block != null && block.getState() instanceof Sign) {
            Sign sign = (Sign) block.getState();
            
            // Split text into lines separated by '|' (4 lines)
            String[] lines = signText.split("\\|");
            for (int i = 0; i < 4; i++) {
                if (i < lines.length) {
                    sign.setLine(i, ChatColor.translateAlternateColorCodes('&', lines[i]));
                } else {
                    sign.setLine(i, "");
                }
            }
            
            // Edits go to a block-state snapshot, so update is what writes the text back to the
            // sign in the world.
            sign.update();
            player.sendMessage(ChatColor.GREEN + "Sign updated!");
        } else {
            player.sendMessage(ChatColor.RED + "You must be looking at a sign!");
        }
    }
    
    /**
     * Show world statistics
     */
    public void showWorldStats(Player player, String worldName) {
        // Prints the owner, creation time, category, visibility, mode and member counts from the
        // managed world, then any counters this object has recorded.
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        if (world == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' not found!");
            return;
        }
        
        player.sendMessage(ChatColor.GOLD + "═══════ " + ChatColor.YELLOW + worldName + 
                          ChatColor.GOLD + " ═══════");
        player.sendMessage(ChatColor.GREEN + "Owner: " + ChatColor.WHITE + world.getOwnerName());
        player.sendMessage(ChatColor.GREEN + "Created: " + ChatColor.WHITE + 
                          new Date(world.getCreationTime()));
        player.sendMessage(ChatColor.GREEN + "Category: " + ChatColor.WHITE + world.getCategory().name());
        player.sendMessage(ChatColor.GREEN + "Visibility: " + ChatColor.WHITE + world.getVisibility().name());
        player.sendMessage(ChatColor.GREEN + "Mode: " + ChatColor.WHITE + world.getCurrentMode().name());
        player.sendMessage(ChatColor.GREEN + "Builders: " + ChatColor.WHITE + world.getBuilders().size());
        player.sendMessage(ChatColor.GREEN + "Developers: " + ChatColor.WHITE + world.getDevelopers().size());
        
        World bukkitWorld = world.getWorld();
        // The online player count is shown only while the world is loaded.
        if (bukkitWorld != null) {
            player.sendMessage(ChatColor.GREEN + "Players Online: " + ChatColor.WHITE + 
                              bukkitWorld.getPlayers().size());
        }
        
        // Show statistics
        Map<String, Object> stats = worldStatistics.getOrDefault(worldName.toLowerCase(), new HashMap<>());
        if (!stats.isEmpty()) {
            player.sendMessage(ChatColor.GOLD + "--- Statistics ---");
            for (Map.Entry<String, Object> entry : stats.entrySet()) {
                String statName = entry.getKey().replace("_", " ");
                // Turns "parkour_courses_created" into "Parkour courses created"; entries come out
                // in HashMap order, which is unspecified.
                statName = statName.substring(0, 1).toUpperCase() + statName.substring(1);
                player.sendMessage(ChatColor.GRAY + statName + ": " + 
                                  ChatColor.WHITE + entry.getValue());
            }
        }
        
        player.sendMessage(ChatColor.GOLD + "═══════════════════════════");
    }
    
    /**
     * Increment world statistic
     */
    private void incrementWorldStat(String worldName, String statName) {
        // The lower-cased key makes "Lobby" and "lobby" share counters; the inner map is created
        // on first use.
        Map<String, Object> stats = worldStatistics.computeIfAbsent(worldName.toLowerCase(), k -> new HashMap<>());
        int current = 0;
        
        if (stats.containsKey(statName)) {
            // Read through Number so any numeric value already stored is accepted; a missing stat
            // starts from zero, so the first call stores 1.
            current = ((Number) stats.get(statName)).intValue();
        }
        
        stats.put(statName, current + 1);
    }
    
    /**
     * Clean up unique features
     */
    public void cleanup() {
        // Cancel all active timers
        for (BukkitRunnable timer : activeTimers.values()) {
            // Every running countdown is stopped, so none of them fires afterward; world
            // statistics are left in place.
            timer.cancel();
        }
        activeTimers.clear();
        
        // Clear saved locations
        savedLocations.clear();
    }
}

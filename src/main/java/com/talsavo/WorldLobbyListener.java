/*
 * Routes server events for the plugin's managed worlds and its chest-style menus. The join, quit
 * and world-change handlers keep each player's PlayerContext in step with the world they are in,
 * and the context is saved on quit. The block, damage and respawn handlers apply each managed
 * world's build rules, mode and spawn point. The interact, chat and inventory-click handlers turn
 * named menu items, typed chat lines and slot clicks into calls on UIManager, WorldBrowser,
 * ScriptingUI and the lobby system. Menus are told apart only by their view title and clicks only
 * by raw slot number, so titles and slot layouts built elsewhere must match the strings and
 * numbers used here.
 */
package com.talsavo;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Event listener for TalsaVo plugin events
 */
public class WorldLobbyListener implements Listener {
    
    /**
     * Read for config values and handed to every menu helper and scheduled task this listener
     * creates; helpers such as UIManager are built anew for each event rather than kept in fields.
     */
    private final TalsaVo plugin;
    
    public WorldLobbyListener(TalsaVo plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGHEST runs after lower-priority join listeners. The lobby teleport is on unless
     * general.teleport-to-lobby-on-join is set to false, because a missing key defaults to true.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerContext context = WorldManager.getInstance().getPlayerContext(player);
        
        // Teleport to lobby if enabled
        if (plugin.getConfig().getBoolean("general.teleport-to-lobby-on-join", true)) {
            WorldManager.getInstance().teleportToLobby(player);
        }
        
        // The switch time is stamped on every join, whether or not the teleport happened.
        context.setLastWorldSwitch(System.currentTimeMillis());
    }
    
    /**
     * The context is saved before handlePlayerLeave runs and the script variables are cleared
     * last. The stored record therefore holds the context as it was before the leave handler
     * touched the player.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        PlayerContext context = WorldManager.getInstance().getPlayerContext(player);
        
        // Save player context
        WorldManager.getInstance().getDataManager().savePlayerContext(context);
        
        // Handle world leave
        WorldManager.getInstance().handlePlayerLeave(player);
        
        // Clear script variables
        ScriptManager.getInstance().clearPlayerVariables(player);
    }
    
    /**
     * MONITOR only reads the outcome and never cancels. PlayerChangedWorldEvent fires after the
     * move, so player.getWorld() is already the destination and getFrom() is the world just left.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        String newWorldName = player.getWorld().getName();
        String oldWorldName = event.getFrom().getName();
        PlayerContext context = WorldManager.getInstance().getPlayerContext(player);
        
        // Handle leaving old managed world
        ManagedWorld oldWorld = WorldManager.getInstance().getWorldByName(oldWorldName);
        if (oldWorld != null) {
            // The leave script gets the player's current location, which is already in the new
            // world because the move has happened.
            ScriptManager.getInstance().executeEvent(oldWorldName, 
                "onPlayerLeave", player, player.getLocation());
        }
        
        // Handle entering new managed world
        ManagedWorld newWorld = WorldManager.getInstance().getWorldByName(newWorldName);
        // Entering a managed world records its name and time in the context, applies the world's
        // mode to the player, and only then runs its onPlayerJoin script, so the script sees the
        // player in the new mode.
        if (newWorld != null) {
            // Update context
            context.setCurrentWorldName(newWorldName);
            context.setLastWorldSwitch(System.currentTimeMillis());
            
            // Apply world mode to player
            newWorld.applyModeToPlayer(player);
            
            // Execute join script
            ScriptManager.getInstance().executeEvent(newWorldName, 
                "onPlayerJoin", player, player.getLocation());
        } else if (newWorldName.equals(plugin.getConfig().getString("lobby.world-name", "talsavo_main"))) {
            // Returning to lobby
            context.setCurrentWorldName(null);
            // Only the lobby, named by lobby.world-name and otherwise talsavo_main, clears the
            // current world name. Moving into any other unmanaged world leaves the context
            // unchanged.
            context.setLastWorldSwitch(System.currentTimeMillis());
        }
    }
    
    /**
     * ignoreCancelled skips breaks another plugin has already cancelled, and unmanaged worlds are
     * left alone. The build-permission check comes first, then the build-border check. Only a
     * break that passes both reaches the world's onBlockBreak script, so scripts never see refused
     * breaks. Holders of talsavo.admin pass both checks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        String worldName = event.getBlock().getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null) return;
        
        // Check build permission
        if (!world.canBuild(player) && !player.hasPermission("talsavo.admin")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You don't have permission to break blocks here!");
            return;
        }
        
        // Check build borders
        if (world.isBuildBordersEnabled() && !world.isWithinBuildBorders(event.getBlock().getLocation()) 
            && !world.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            // The border applies only when the world enables it, and it binds only players who are
            // neither the owner nor admins. For example, an owner breaking outside the border is
            // let through here, while a builder who is not the owner is stopped.
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot break blocks outside the build border!");
            return;
        }
        
        // Execute script event
        ScriptManager.getInstance().executeEvent(worldName, 
            "onBlockBreak", player, event.getBlock().getLocation());
    }
    
    /**
     * Mirrors onBlockBreak check for check and differs only in its messages and in running the
     * onBlockPlace script. A change to either rule set belongs in both handlers.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        String worldName = event.getBlock().getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null) return;
        
        // Check build permission
        if (!world.canBuild(player) && !player.hasPermission("talsavo.admin")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You don't have permission to place blocks here!");
            return;
        }
        
        // Check build borders
        if (world.isBuildBordersEnabled() && !world.isWithinBuildBorders(event.getBlock().getLocation()) 
            && !world.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place blocks outside the build border!");
            return;
        }
        
        // Execute script event
        ScriptManager.getInstance().executeEvent(worldName, 
            "onBlockPlace", player, event.getBlock().getLocation());
    }
    
    /**
     * There is no ignoreCancelled, so menu items still open their menu even when another plugin
     * has cancelled the interaction.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        
        // Check for menu items
        ItemStack item = event.getItem();
        // Menu items are recognised only by substrings of their display name. Any held item whose
        // name contains one of these phrases therefore acts as a menu item.
        if (item != null && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            String displayName = meta.getDisplayName();
            
            if (displayName != null && (displayName.contains("WorldLobby999") || displayName.contains("TalsaVo Menu") || 
                displayName.contains("World Browser") || 
                displayName.contains("Create World") ||
                displayName.contains("Main Menu") ||
                displayName.contains("Themed Areas"))) {
                
                // Cancelling stops the held item's normal use, such as placing it as a block.
                event.setCancelled(true);
                
                // Open appropriate menu
                if (displayName.contains("World Browser")) {
                    // Branch order settles overlaps. A name containing both World Browser and Main
                    // Menu opens the browser, because that test comes first.
                    new WorldBrowser(plugin).openWorldBrowser(player);
                } else if (displayName.contains("Create World")) {
                    new UIManager(plugin).openCreateWorldUI(player);
                } else if (displayName.contains("Main Menu") || displayName.contains("WorldLobby999") || displayName.contains("TalsaVo Menu")) {
                    new UIManager(plugin).openMainMenu(player);
                } else if (displayName.contains("Themed Areas")) {
                    WorldManager.getInstance().getLobbySystem().openLobbyMenu(player);
                }
                // Returning here means using a menu item never reaches the world's
                // onPlayerInteract script.
                return;
            }
        }
        
        // Execute script event for managed worlds
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        // Bukkit can fire an interact event for each hand. Running the script only for the main
        // hand stops one click from running it twice through an off-hand event.
        if (world != null && event.getHand() == EquipmentSlot.HAND) {
            ScriptManager.getInstance().executeEvent(worldName, 
                "onPlayerInteract", player, player.getLocation());
        }
    }
    
    /**
     * LOWEST runs this before other chat listeners. Cancelling keeps a typed world or script name
     * out of public chat. ignoreCancelled skips lines that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UIManager uiManager = new UIManager(plugin);
        ScriptingUI scriptingUI = new ScriptingUI(plugin);
        String text = event.getMessage().trim();
        
        // The next chat line of a player asked for a script's name or description sets it,
        // else that of a player creating a world is the world's name
        boolean scriptText = scriptingUI.setPendingScriptText(player.getUniqueId(), text);
        // Lines from players with nothing pending pass through as normal chat.
        if (!scriptText && !uiManager.hasPendingCreation(player.getUniqueId())) return;
        event.setCancelled(true);
        // The message was trimmed above, so typing "  Castle " names the world "Castle".
        if (!scriptText) uiManager.setWorldCreationName(player.getUniqueId(), text);
        
        // Chat arrives off the server thread: reopen the menu on it
        new BukkitRunnable() {
            @Override
            public void run() {
                // scriptText is captured by the task, so it reopens whichever form the line was
                // meant for: the script form or the world creation form.
                if (scriptText) {
                    scriptingUI.openCreateScriptUI(player);
                } else {
                    uiManager.openCreateWorldUI(player);
                }
            }
        }.runTask(plugin);
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageEvent event) {
        // Non-player entities, and players in unmanaged worlds, take damage as usual.
        if (!(event.getEntity() instanceof Player)) return;
        
        Player player = (Player) event.getEntity();
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null) return;
        
        // Cancel player damage depending on the world mode
        if (world.getCurrentMode() == ManagedWorld.WorldMode.BUILD) {
            // Build mode - no damage
            event.setCancelled(true);
            return;
        }
        
        // Damage is cancelled in BUILD and DEV modes. Any other mode falls through with the event
        // untouched, so players there take normal damage.
        if (world.getCurrentMode() == ManagedWorld.WorldMode.DEV) {
            // Dev mode - no damage
            event.setCancelled(true);
            return;
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // The event fires before the player is moved, so getWorld() is still the world they died
        // in. A death in a managed world therefore respawns them at that world's own spawn.
        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        // Both lookups must succeed. A managed world whose Bukkit World is null keeps the default
        // respawn location.
        if (world != null && world.getWorld() != null) {
            event.setRespawnLocation(world.getWorld().getSpawnLocation());
        }
    }
    
    /**
     * There is no ignoreCancelled, so plugin menus are handled even when another listener already
     * cancelled the click. Each matching screen cancels the click so items cannot be taken, then
     * passes the raw slot to its handler. Tests run top to bottom and the first match wins. A
     * title matching nothing leaves the click alone, so ordinary inventories work as normal.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        // Raw slots number the whole view, so clicks in the player's own inventory get numbers
        // past the top inventory's size. Handlers act only on the slot numbers they list.
        int slot = event.getRawSlot();
        
        // World Browser
        if (title.contains("World Browser") || title.contains("My Worlds") || title.equals("Filter by Category")) {
            event.setCancelled(true);
            WorldBrowser browser = new WorldBrowser(plugin);
            browser.handleInventoryClick(player, title, slot);
            return;
        }
        
        // Main Menu
        if (title.equals("TalsaVo - Main Menu")) {
            event.setCancelled(true);
            handleMainMenuClick(player, slot);
            return;
        }
        
        // Create World UI
        if (title.startsWith("Create New World")) {
            // The create, settings, player management and mode screens all go to the same
            // handleUIClick, which gets the title to tell them apart.
            event.setCancelled(true);
            UIManager uiManager = new UIManager(plugin);
            uiManager.handleUIClick(player, title, slot);
            return;
        }
        
        // World Settings UI
        if (title.startsWith("World Settings")) {
            event.setCancelled(true);
            UIManager uiManager = new UIManager(plugin);
            uiManager.handleUIClick(player, title, slot);
            return;
        }
        
        // Player Management UI
        if (title.startsWith("Player Management")) {
            event.setCancelled(true);
            UIManager uiManager = new UIManager(plugin);
            uiManager.handleUIClick(player, title, slot);
            return;
        }
        
        // World Mode Selection
        if (title.startsWith("Select World Mode")) {
            event.setCancelled(true);
            UIManager uiManager = new UIManager(plugin);
            uiManager.handleUIClick(player, title, slot);
            return;
        }
        
        // Category Selection
        if (title.startsWith("Select Category")) {
            event.setCancelled(true);
            handleCategorySelection(player, title, slot);
            return;
        }
        
        // Visibility Selection
        if (title.startsWith("Select Visibility")) {
            event.setCancelled(true);
            handleVisibilitySelection(player, title, slot);
            return;
        }
        
        // World Type Selection
        if (title.startsWith("Select World Type")) {
            event.setCancelled(true);
            handleWorldTypeSelection(player, title, slot);
            return;
        }
        
        // Environment Selection
        if (title.startsWith("Select Environment")) {
            event.setCancelled(true);
            handleEnvironmentSelection(player, title, slot);
            return;
        }
        
        // Role Management
        if (title.startsWith("Manage")) {
            // Manage is a broad prefix and is checked only after every more specific title above.
            // Any remaining title starting with it is handled as role management.
            event.setCancelled(true);
            handleRoleManagement(player, title, slot);
            return;
        }
        
        // Scripting UI
        if (title.startsWith("World Scripting") || title.startsWith("Scripts -") || 
            title.startsWith("Create New Script") || title.startsWith("Available Events") ||
            title.startsWith("Available Actions") || title.startsWith("Available Conditions") ||
            title.startsWith("Variables -")) {
            event.setCancelled(true);
            // The event itself is passed on so the scripting handler can tell a left click from a
            // right click.
            handleScriptingUIClick(player, title, slot, event);
            return;
        }
        
        // Lobby Menu
        if (ChatColor.stripColor(title).equals("Lobby Menu")) {
            // Only this check strips colour codes, so the lobby menu's title may carry colour
            // while every other title is compared as it stands.
            event.setCancelled(true);
            handleLobbyMenuClick(player, slot);
            return;
        }
    }
    
    /**
     * Handle main menu clicks
     */
    private void handleMainMenuClick(Player player, int slot) {
        // Slots are fixed positions in the main menu layout. An unlisted slot does nothing, and
        // the caller has already cancelled the click.
        switch (slot) {
            case 10: // Create World
                new UIManager(plugin).openCreateWorldUI(player);
                break;
            case 12: // World Browser
                new WorldBrowser(plugin).openWorldBrowser(player);
                break;
            case 14: // My Worlds
                new WorldBrowser(plugin).showMyWorlds(player);
                break;
            case 16: // World Settings
                new UIManager(plugin).openWorldSettingsUI(player);
                break;
            case 20: // Player Management
                new UIManager(plugin).openPlayerManagementUI(player);
                break;
            case 22: // Build Tools (placeholder)
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Build tools coming soon!");
                break;
            case 24: // Scripting
                new ScriptingUI(plugin).openScriptingInterface(player);
                break;
            case 30: // Themed Areas
                WorldManager.getInstance().getLobbySystem().openLobbyMenu(player);
                break;
            case 32: // Minigames
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Use /worldlobby timer, /worldlobby minigame, /worldlobby stats");
                break;
            case 40: // Help
                player.closeInventory();
                // performCommand runs the help command as though the player typed it, so their own
                // permissions apply.
                player.performCommand("worldlobby help");
                break;
            case 53: // Close
                player.closeInventory();
                break;
        }
    }
    
    /**
     * Handle category selection
     */
    private void handleCategorySelection(Player player, String title, int slot) {
        // The text after the last " - " in the title tells whether this screen was opened from
        // world creation ("create") or from a world's settings. Anything else is treated as
        // settings.
        String context = getContextFromTitle(title);
        UIManager uiManager = new UIManager(plugin);
        
        // Slot 26 is Back and returns to whichever screen opened this one.
        if (slot == 26) { // Back
            if (context.equals("create")) {
                uiManager.openCreateWorldUI(player);
            } else {
                uiManager.openWorldSettingsUI(player);
            }
            return;
        }
        
        ManagedWorld.WorldCategory category = null;
        // Slots 10 to 14 map to the five categories, so slot 12 picks PARKOUR. Any other slot
        // leaves category null and the click does nothing.
        switch (slot) {
            case 10: category = ManagedWorld.WorldCategory.CREATIVE_BUILD; break;
            case 11: category = ManagedWorld.WorldCategory.ADVENTURE_STORY; break;
            case 12: category = ManagedWorld.WorldCategory.PARKOUR; break;
            case 13: category = ManagedWorld.WorldCategory.PVP_MINIGAME; break;
            case 14: category = ManagedWorld.WorldCategory.PROTOTYPE_DEVELOPMENT; break;
        }
        
        if (category != null) {
            if (context.equals("create")) {
                uiManager.setWorldCreationCategory(player.getUniqueId(), category);
                player.sendMessage(ChatColor.GREEN + "Category set!");
                uiManager.openCreateWorldUI(player);
            } else {
                // In settings mode the world changed is the one the player stands in, and only its
                // owner may change it; talsavo.admin gives no bypass here. For anyone else the
                // click is ignored and the menu stays open.
                ManagedWorld world = WorldManager.getInstance().getWorldByName(player.getWorld().getName());
                if (world != null && world.isOwner(player)) {
                    world.setCategory(category);
                    // Each change goes to saveWorld right after it is made rather than waiting for
                    // a later save.
                    WorldManager.getInstance().getDataManager().saveWorld(world);
                    player.sendMessage(ChatColor.GREEN + "Category updated!");
                    uiManager.openWorldSettingsUI(player);
                }
            }
        }
    }
    
    /**
     * Handle visibility selection
     */
    private void handleVisibilitySelection(Player player, String title, int slot) {
        String context = getContextFromTitle(title);
        UIManager uiManager = new UIManager(plugin);
        
        if (slot == 26) { // Back
            if (context.equals("create")) {
                uiManager.openCreateWorldUI(player);
            } else {
                uiManager.openWorldSettingsUI(player);
            }
            return;
        }
        
        ManagedWorld.WorldVisibility visibility = null;
        // Slots 10 to 13 map to the four visibility levels; for example, slot 12 picks
        // FRIENDS_ONLY.
        switch (slot) {
            case 10: visibility = ManagedWorld.WorldVisibility.PUBLIC; break;
            case 11: visibility = ManagedWorld.WorldVisibility.PRIVATE; break;
            case 12: visibility = ManagedWorld.WorldVisibility.FRIENDS_ONLY; break;
            case 13: visibility = ManagedWorld.WorldVisibility.WHITELISTED; break;
        }
        
        if (visibility != null) {
            if (context.equals("create")) {
                uiManager.setWorldCreationVisibility(player.getUniqueId(), visibility);
                player.sendMessage(ChatColor.GREEN + "Visibility set!");
                uiManager.openCreateWorldUI(player);
            } else {
                ManagedWorld world = WorldManager.getInstance().getWorldByName(player.getWorld().getName());
                if (world != null && world.isOwner(player)) {
                    world.setVisibility(visibility);
                    WorldManager.getInstance().getDataManager().saveWorld(world);
                    player.sendMessage(ChatColor.GREEN + "Visibility updated!");
                    uiManager.openWorldSettingsUI(player);
                }
            }
        }
    }
    
    /**
     * Handle world type selection
     */
    private void handleWorldTypeSelection(Player player, String title, int slot) {
        String context = getContextFromTitle(title);
        UIManager uiManager = new UIManager(plugin);
        
        if (slot == 26) { // Back
            if (context.equals("create")) {
                uiManager.openCreateWorldUI(player);
            } else {
                uiManager.openWorldSettingsUI(player);
            }
            return;
        }
        
        WorldType worldType = null;
        // World type takes effect only during creation. In settings mode a valid pick just
        // explains that the type is fixed and reopens settings. Slot 13 and above do nothing.
        switch (slot) {
            case 10: worldType = WorldType.NORMAL; break;
            case 11: worldType = WorldType.FLAT; break;
            case 12: worldType = WorldType.LARGE_BIOMES; break;
        }
        
        if (worldType != null) {
            if (context.equals("create")) {
                uiManager.setWorldCreationType(player.getUniqueId(), worldType);
                player.sendMessage(ChatColor.GREEN + "World type set!");
                uiManager.openCreateWorldUI(player);
            } else {
                player.sendMessage(ChatColor.YELLOW + "World type cannot be changed after creation.");
                uiManager.openWorldSettingsUI(player);
            }
        }
    }
    
    /**
     * Handle environment selection
     */
    private void handleEnvironmentSelection(Player player, String title, int slot) {
        String context = getContextFromTitle(title);
        UIManager uiManager = new UIManager(plugin);
        
        if (slot == 26) { // Back
            if (context.equals("create")) {
                uiManager.openCreateWorldUI(player);
            } else {
                uiManager.openWorldSettingsUI(player);
            }
            return;
        }
        
        World.Environment environment = null;
        // Same pattern as world type: slot 11 picks NETHER, and only the create context stores the
        // choice.
        switch (slot) {
            case 10: environment = World.Environment.NORMAL; break;
            case 11: environment = World.Environment.NETHER; break;
            case 12: environment = World.Environment.THE_END; break;
        }
        
        if (environment != null) {
            if (context.equals("create")) {
                uiManager.setWorldCreationEnvironment(player.getUniqueId(), environment);
                player.sendMessage(ChatColor.GREEN + "Environment set!");
                uiManager.openCreateWorldUI(player);
            } else {
                player.sendMessage(ChatColor.YELLOW + "Environment cannot be changed after creation.");
                uiManager.openWorldSettingsUI(player);
            }
        }
    }
    
    /**
     * Handle role management clicks
     */
    private void handleRoleManagement(Player player, String title, int slot) {
        // Back is handled before the permission check, so any player can leave this screen.
        if (slot == 53) { // Back button
            new UIManager(plugin).openPlayerManagementUI(player);
            return;
        }
        
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        // Unlike the category and visibility handlers, this lets talsavo.admin holders manage
        // roles in worlds they do not own. Anyone else, and anyone outside a managed world, has
        // the menu closed.
        if (world == null || (!world.isOwner(player) && !player.hasPermission("talsavo.admin"))) {
            player.closeInventory();
            return;
        }
        
        // Determine role type from title
        String roleType = getRoleFromTitle(title);
        
        // Handle player selection
        if (slot < 45) { // Player heads area
            // Slots below 45 hold player heads, above the bottom control row. The head's
            // colour-stripped display name is taken as the name stored in the role lists, so
            // membership is matched by plain name string. Empty slots and items without meta do
            // nothing.
            ItemStack clickedItem = player.getOpenInventory().getItem(slot);
            if (clickedItem != null && clickedItem.hasItemMeta()) {
                String playerName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
                
                // Toggle role
                boolean isInRole = false;
                // Each click toggles membership: a name already in the list is removed, otherwise
                // it is added. getRoleFromTitle only ever returns one of these three cases, so one
                // branch always runs.
                switch (roleType) {
                    case "builders":
                        isInRole = world.getBuilders().contains(playerName);
                        if (isInRole) {
                            world.removeBuilder(playerName);
                            player.sendMessage(ChatColor.GREEN + "Removed " + playerName + " from builders");
                        } else {
                            world.addBuilder(playerName);
                            player.sendMessage(ChatColor.GREEN + "Added " + playerName + " as builder");
                        }
                        break;
                    case "developers":
                        isInRole = world.getDevelopers().contains(playerName);
                        if (isInRole) {
                            world.removeDeveloper(playerName);
                            player.sendMessage(ChatColor.GREEN + "Removed " + playerName + " from developers");
                        } else {
                            world.addDeveloper(playerName);
                            player.sendMessage(ChatColor.GREEN + "Added " + playerName + " as developer");
                        }
                        break;
                    case "whitelist":
                        isInRole = world.getWhitelistedPlayers().contains(playerName);
                        if (isInRole) {
                            world.removeWhitelistedPlayer(playerName);
                            player.sendMessage(ChatColor.GREEN + "Removed " + playerName + " from whitelist");
                        } else {
                            world.addWhitelistedPlayer(playerName);
                            player.sendMessage(ChatColor.GREEN + "Added " + playerName + " to whitelist");
                        }
                        break;
                }
                
                // The world is saved and the role screen reopened after every toggle, so the heads
                // reflect the new membership.
                WorldManager.getInstance().getDataManager().saveWorld(world);
                new UIManager(plugin).openRoleManagementUI(player, roleType);
            }
        }
    }
    
    /**
     * Handle scripting UI clicks
     */
    private void handleScriptingUIClick(Player player, String title, int slot, InventoryClickEvent event) {
        ScriptingUI scriptingUI = new ScriptingUI(plugin);
        
        // Slot 53 is Back on every scripting screen. Leaving the create form drops the unfinished
        // script. The top scripting screen returns to the main menu, and every other screen
        // returns to the top scripting screen.
        if (slot == 53) { // Back button
            if (title.startsWith("Create New Script")) {
                scriptingUI.clearPendingScript(player.getUniqueId());
            }
            if (title.startsWith("World Scripting")) {
                new UIManager(plugin).openMainMenu(player);
            } else {
                scriptingUI.openScriptingInterface(player);
            }
            return;
        }
        
        // Main menu
        if (title.startsWith("World Scripting")) {
            // Slots follow the top scripting menu layout; unlisted slots do nothing.
            switch (slot) {
                case 10: // My Scripts
                    scriptingUI.openScriptList(player);
                    break;
                case 12: // Create New Script
                    scriptingUI.openCreateScriptUI(player);
                    break;
                case 14: // Script Events
                    scriptingUI.openEventsList(player);
                    break;
                case 16: // Available Actions
                    scriptingUI.openActionsList(player);
                    break;
                case 28: // Conditions
                    scriptingUI.openConditionsList(player);
                    break;
                case 30: // Variables
                    scriptingUI.openVariablesList(player);
                    break;
                case 32: // Test Scripts
                    player.closeInventory();
                    player.sendMessage(ChatColor.YELLOW + "Script testing coming soon!");
                    break;
                case 34: // Documentation
                    player.closeInventory();
                    player.sendMessage(ChatColor.YELLOW + "Check documentation for scripting help!");
                    break;
            }
            return;
        }
        
        // Create New Script
        if (title.startsWith("Create New Script")) {
            switch (slot) {
                case 10: // Script Name
                    // Name and description are typed in chat. askForScriptText prompts the player,
                    // and onPlayerChat later passes the line to setPendingScriptText and reopens
                    // this form on the server thread.
                    scriptingUI.askForScriptText(player, "name");
                    break;
                case 12: // Description
                    scriptingUI.askForScriptText(player, "description");
                    break;
                case 14: // Select Trigger Event
                    scriptingUI.openEventsList(player);
                    break;
                case 16: // Add Actions
                    scriptingUI.openActionsList(player);
                    break;
                case 49: // Create Script
                    // Slot 49 asks ScriptingUI to build the script from the pending form.
                    scriptingUI.createScript(player);
                    break;
            }
            return;
        }
        
        // Script list: left-click changes a script, right-click turns it on or off
        if (title.startsWith("Scripts -") && (event.isLeftClick() || event.isRightClick())) {
            // isRightClick is passed as the flag: a right click turns the script on or off, and a
            // left click opens it for changes.
            scriptingUI.openOrToggleScript(player, slot, event.isRightClick());
            return;
        }
        
        // Events, actions and conditions lists: the clicked one is added to the script
        ItemStack clickedItem = player.getOpenInventory().getItem(slot);
        // Variables lists are view-only. On the other lists, the clicked item's colour-stripped
        // display name says what to add, and the title tells addToScript which list it came from.
        if (!title.startsWith("Variables -") && clickedItem != null && clickedItem.hasItemMeta()) {
            scriptingUI.addToScript(player, title, ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()));
        }
    }
    
    /**
     * Handle lobby menu clicks
     */
    private void handleLobbyMenuClick(Player player, int slot) {
        // Every lobby menu entry closes the inventory first, then opens the next screen or prints
        // a hint.
        switch (slot) {
            case 10: // Create World
                player.closeInventory();
                new UIManager(plugin).openCreateWorldUI(player);
                break;
            case 12: // Browse Worlds
                player.closeInventory();
                new WorldBrowser(plugin).openWorldBrowser(player);
                break;
            case 14: // My Worlds
                player.closeInventory();
                new WorldBrowser(plugin).showMyWorlds(player);
                break;
            case 16: // Themed Areas
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Themed areas: /worldlobby lobby then explore!");
                player.sendMessage(ChatColor.GRAY + "Space (50,64,0) | Ocean (-50,64,0) | Forest (0,64,50) | Desert (0,64,-50)");
                break;
        }
    }
    
    /**
     * Extract context from screen title
     */
    private String getContextFromTitle(String title) {
        // Title format: "UI Name - context"
        int idx = title.lastIndexOf(" - ");
        // lastIndexOf picks the final separator, so "Select Category - Create" yields "create" and
        // a title without " - " yields "settings". idx > 0 also sends a title that starts with " -
        // " to settings.
        if (idx > 0) {
            return title.substring(idx + 3).toLowerCase();
        }
        return "settings";
    }
    
    /**
     * Extract role type from screen title
     */
    private String getRoleFromTitle(String title) {
        // Only all-caps and all-lower-case spellings match, so "Builders" does not. Checks run in
        // the order builders, developers, whitelist, and a title matching none falls back to
        // builders.
        if (title.contains("BUILDERS") || title.contains("builders")) {
            return "builders";
        } else if (title.contains("DEVELOPERS") || title.contains("developers")) {
            return "developers";
        } else if (title.contains("WHITELIST") || title.contains("whitelist")) {
            return "whitelist";
        }
        return "builders";
    }
}

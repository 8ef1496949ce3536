/*
 * Builds the plugin's chest menus and turns clicks on them into world and player changes. Each
 * open method fills a Bukkit inventory whose title names the menu. Later, handleUIClick dispatches
 * on that title's prefix and the clicked slot number, so the titles and slot numbers in the
 * builders must stay in step with the handlers. Choices for a world not yet created are kept per
 * player in a static map of WorldCreationSettings. The creation menu, its click handler and the
 * public setters all read and write that map until the world is created or cancelled. Existing
 * worlds are found through WorldManager by the name of the world the player stands in, and each
 * toggle is saved at once through its data manager.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps no per-menu state except pendingCreations. Every menu is rebuilt from current data each
 * time it opens, so refreshing a menu after a change is just another call to the same open method.
 */
public class UIManager {
    private final TalsaVo plugin;
    /**
     * Keyed by player UUID. Because the map is static, all UIManager instances share the same
     * pending choices. An entry appears the first time computeIfAbsent runs for that player,
     * whether from the creation menu, its click handler or a setWorldCreation method. In this
     * class it leaves only on create, cancel or clearPendingCreation.
     */
    private static final Map<UUID, WorldCreationSettings> pendingCreations = new HashMap<>();
    
    public UIManager(TalsaVo plugin) {
        this.plugin = plugin;
    }
    
    // ===== MAIN UI METHOD =====
    
    public void openMainMenu(Player player) {
        // A 54-slot inventory is six rows of nine, and slot n sits at row n / 9, column n % 9. So
        // slot 10 is the second row, second column, and 53 is the bottom-right corner. This title
        // does not start with any prefix handleUIClick checks, so clicks in this menu get false
        // from it.
        Inventory menu = Bukkit.createInventory(null, 54, "TalsaVo - Main Menu");
        
        // World Creation Row
        menu.setItem(10, createItem(Material.GRASS_BLOCK, "&aCreate New World", 
            Arrays.asList("&7Create your own custom world", "&7Choose templates and settings", "&eClick to create!")));
        menu.setItem(12, createItem(Material.BOOKSHELF, "&bBrowse Worlds", 
            Arrays.asList("&7Explore player-created worlds", "&7Search and filter worlds", "&eClick to browse!")));
        menu.setItem(14, createItem(Material.CHEST, "&6My Worlds", 
            Arrays.asList("&7View worlds you own", "&7Manage your creations", "&eClick to view!")));
        menu.setItem(16, createItem(Material.COMPARATOR, "&dWorld Settings", 
            Arrays.asList("&7Configure current world", "&7Change visibility, category, etc.", "&eClick to configure!")));
        
        // Management Row
        menu.setItem(20, createItem(Material.PLAYER_HEAD, "&ePlayer Management", 
            Arrays.asList("&7Manage builders and developers", "&7Control world access", "&eClick to manage!")));
        menu.setItem(22, createItem(Material.GOLDEN_PICKAXE, "&6Build Tools", 
            Arrays.asList("&7Advanced building tools", "&7Copy, paste, fill, brush", "&eClick to access!")));
        menu.setItem(24, createItem(Material.COMMAND_BLOCK, "&5World Scripting", 
            Arrays.asList("&7Create custom behaviors", "&7Visual scripting system", "&eClick to script!")));
        
        // Lobby Systems
        menu.setItem(30, createItem(Material.BEACON, "&aLobby System", 
            Arrays.asList("&7Access lobby features", "&7Visit themed areas", "&eClick to explore!")));
        menu.setItem(32, createItem(Material.NETHER_STAR, "&cSpecial Features", 
            Arrays.asList("&7Timers, minigames, stats", "&7Unique plugin features", "&eClick for features!")));
        
        // Information
        menu.setItem(40, createItem(Material.KNOWLEDGE_BOOK, "&fHelp & Info", 
            Arrays.asList("&7Learn about TalsaVo", "&7View commands and tutorials", "&eClick for help!")));
        
        // Close button
        menu.setItem(53, createItem(Material.BARRIER, "&cClose", Arrays.asList("&7Close this menu")));
        
        // Opening this inventory replaces whatever view the player had open, which is how every
        // menu below moves from one screen to the next.
        player.openInventory(menu);
    }

    // ===== WORLD CREATION UI =====

    public void openCreateWorldUI(Player player) {
        Inventory ui = Bukkit.createInventory(null, 54, "Create New World");
        // computeIfAbsent reuses the player's earlier choices, so reopening after a toggle or a
        // selection shows those values. The first open creates the defaults set in
        // WorldCreationSettings.
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(player.getUniqueId(), k -> new WorldCreationSettings());
        
        // Name selection
        String currentName = settings.getName() != null ? settings.getName() : "Not set";
        // Slots 10, 12, 14, 16, 20, 22, 24, 49 and 53 below are the same numbers
        // handleCreateWorldClick switches on. Moving an item means changing its case there too.
        ui.setItem(10, createItem(Material.NAME_TAG, "&eName: &f" + currentName, 
            Arrays.asList("&7Click to set world name", "&7Use chat to enter name")));
        
        // Category selection
        ui.setItem(12, createItem(Material.BOOK, "&eCategory: &f" + formatCategory(settings.getCategory()), 
            Arrays.asList("&7Current: " + formatCategory(settings.getCategory()), "&aClick to change")));
        
        // Visibility selection
        ui.setItem(14, createItem(Material.GLASS, "&eVisibility: &f" + formatVisibility(settings.getVisibility()), 
            Arrays.asList("&7Current: " + formatVisibility(settings.getVisibility()), "&aClick to change")));
        
        // World type
        ui.setItem(16, createItem(Material.GRASS_BLOCK, "&eWorld Type: &f" + settings.getWorldType().name(), 
            Arrays.asList("&7Current: " + settings.getWorldType().name(), "&aClick to change")));
        
        // Environment
        ui.setItem(20, createItem(Material.BEACON, "&eEnvironment: &f" + formatEnvironment(settings.getEnvironment()), 
            Arrays.asList("&7Current: " + formatEnvironment(settings.getEnvironment()), "&aClick to change")));
        
        // Settings
        ui.setItem(22, createItem(settings.isWeatherEnabled() ? Material.WATER_BUCKET : Material.BUCKET, 
            "&eWeather: " + (settings.isWeatherEnabled() ? "&aEnabled" : "&cDisabled"), 
            Arrays.asList("&7Toggle weather cycle", "&aClick to toggle")));
        
        // The icon and the label both follow the flag. After a toggle click, the handler reopens
        // this menu, swapping bone for zombie head and Disabled for Enabled.
        ui.setItem(24, createItem(settings.areMobsEnabled() ? Material.ZOMBIE_HEAD : Material.BONE, 
            "&eMobs: " + (settings.areMobsEnabled() ? "&aEnabled" : "&cDisabled"), 
            Arrays.asList("&7Toggle mob spawning", "&aClick to toggle")));
        
        // Confirm button
        ui.setItem(49, createItem(Material.LIME_CONCRETE, "&aCREATE WORLD", 
            Arrays.asList("&7Click to create your world", "&7with the settings above")));
        
        // Confirm at 49 and cancel at 53 both remove the player's pending entry in
        // handleCreateWorldClick. Any other slot keeps the entry alive.
        ui.setItem(53, createItem(Material.RED_CONCRETE, "&cCANCEL", 
            Arrays.asList("&7Cancel world creation")));
        
        player.openInventory(ui);
    }
    
    // ===== WORLD SETTINGS UI =====

    public void openWorldSettingsUI(Player player) {
        // The world is looked up by the name of the Bukkit world the player currently stands in.
        // So this menu edits the world they are in, never one picked from a list.
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        // A null result means WorldManager does not track the current world. The player is told so
        // and no menu opens.
        if (world == null) {
            player.sendMessage(ChatColor.RED + "You must be in a WorldLobby world!");
            return;
        }
        
        // The owner passes, and so does any player holding talsavo.admin, even one who does not
        // own the world.
        if (!world.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            player.sendMessage(ChatColor.RED + "You can only change settings for worlds you own!");
            return;
        }
        
        // The World Settings prefix is what routes clicks to handleWorldSettingsClick, and the
        // appended name is never parsed back. The description item below passes through truncate
        // at 20 characters, so a 28-character description shows its first 17 characters followed
        // by three dots.
        Inventory ui = Bukkit.createInventory(null, 54, "World Settings: " + world.getName());
        
        // World Info Section
        ui.setItem(10, createItem(Material.PAPER, "&eDescription", 
            Arrays.asList("&7Current: &f" + truncate(world.getDescription(), 20), "&aClick to change")));
        
        ui.setItem(12, createItem(Material.BOOKSHELF, "&eCategory: &f" + formatCategory(world.getCategory()), 
            Arrays.asList("&7Current: " + formatCategory(world.getCategory()), "&aClick to change")));
        
        ui.setItem(14, createItem(Material.GLASS_PANE, "&eVisibility: &f" + formatVisibility(world.getVisibility()), 
            Arrays.asList("&7Current: " + formatVisibility(world.getVisibility()), "&aClick to change")));
        
        // Settings Section
        ui.setItem(16, createItem(world.isWeatherEnabled() ? Material.WATER_BUCKET : Material.BUCKET, 
            "&eWeather: " + (world.isWeatherEnabled() ? "&aEnabled" : "&cDisabled"), 
            Arrays.asList("&7Toggle weather cycle", "&aClick to toggle")));
        
        // The mobs, natural generation and build border items follow the same pattern as weather.
        // The boolean picks both the icon and the coloured Enabled or Disabled text. Slot 16, 20,
        // 21 and 30 clicks flip and save the flag.
        ui.setItem(20, createItem(world.areMobsEnabled() ? Material.ZOMBIE_HEAD : Material.BONE, 
            "&eMobs: " + (world.areMobsEnabled() ? "&aEnabled" : "&cDisabled"), 
            Arrays.asList("&7Toggle mob spawning", "&aClick to toggle")));
        
        // The creation menu has no natural generation slot, so this value is only set from this
        // menu after the world exists.
        ui.setItem(21, createItem(world.isNaturalGenerationEnabled() ? Material.OAK_SAPLING : Material.DEAD_BUSH, 
            "&eNatural Gen: " + (world.isNaturalGenerationEnabled() ? "&aEnabled" : "&cDisabled"), 
            Arrays.asList("&7Toggle natural generation", "&aClick to toggle")));
        
        // These are the sizes of the three lists ManagedWorld returns. The names themselves appear
        // in the player management menu opened from this slot.
        ui.setItem(22, createItem(Material.PLAYER_HEAD, "&ePlayer Management", 
            Arrays.asList("&7Builders: " + world.getBuilders().size(), 
                         "&7Developers: " + world.getDevelopers().size(),
                         "&7Whitelisted: " + world.getWhitelistedPlayers().size(),
                         "&aClick to manage")));
        
        // World Info Display
        ui.setItem(24, createItem(Material.GRASS_BLOCK, "&eWorld Type: &f" + world.getWorldType().name(), 
            Arrays.asList("&7Current: " + world.getWorldType().name(), "&cCannot change after creation")));
        
        // World type and environment are display-only here. Clicking slot 24 or 25 just sends a
        // chat line saying they cannot change.
        ui.setItem(25, createItem(Material.BEACON, "&eEnvironment: &f" + formatEnvironment(world.getEnvironment()), 
            Arrays.asList("&7Current: " + formatEnvironment(world.getEnvironment()), "&cCannot change after creation")));
        
        // Build Borders
        ui.setItem(30, createItem(world.isBuildBordersEnabled() ? Material.BARRIER : Material.STRUCTURE_VOID, 
            "&eBuild Borders: " + (world.isBuildBordersEnabled() ? "&aEnabled" : "&cDisabled"), 
            Arrays.asList("&7Radius: " + world.getBuildBorderRadius(), "&aClick to toggle")));
        
        // Mode Switch
        ui.setItem(32, createItem(Material.COMPARATOR, "&eWorld Mode: &f" + world.getCurrentMode().name(), 
            Arrays.asList("&7Current: " + world.getCurrentMode().name(), "&aClick to change")));
        
        // Reset Options
        ui.setItem(40, createItem(Material.TNT, "&cReset Options", 
            Arrays.asList("&7Reset mobs, weather, etc.", "&cUse with caution!")));
        
        // Action Buttons
        ui.setItem(49, createItem(Material.LIME_CONCRETE, "&aSAVE", Arrays.asList("&7Save all changes")));
        // Slot 49 saves and slot 53 goes back to the main menu. These are the last two cases in
        // handleWorldSettingsClick.
        ui.setItem(53, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Return to main menu")));
        
        player.openInventory(ui);
    }
    
    // ===== PLAYER MANAGEMENT UI =====

    public void openPlayerManagementUI(Player player) {
        // Repeats the lookup and ownership check from openWorldSettingsUI, because this method is
        // public and does not rely on its caller having checked.
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null) {
            player.sendMessage(ChatColor.RED + "You must be in a WorldLobby world!");
            return;
        }
        
        if (!world.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            player.sendMessage(ChatColor.RED + "You can only manage players for worlds you own!");
            return;
        }
        
        // The Player Management prefix routes clicks to handlePlayerManagementClick, which uses
        // slots 10, 12, 14, 16 and 53.
        Inventory ui = Bukkit.createInventory(null, 54, "Player Management: " + world.getName());
        
        // Role Summary
        List<String> builderLore = new ArrayList<>();
        // Each role tooltip is a header, then one line per name or a dark-gray None when the list
        // is empty, then a spacer and the click hint. For example, two builders give five lore
        // lines.
        builderLore.add("&7Current builders:");
        if (world.getBuilders().isEmpty()) {
            builderLore.add("&8None");
        } else {
            for (String b : world.getBuilders()) {
                builderLore.add("&f- " + b);
            }
        }
        // An empty string stays an empty line after colour translation, giving a blank spacer in
        // the tooltip.
        builderLore.add("");
        builderLore.add("&aClick to manage");
        ui.setItem(10, createItem(Material.WOODEN_PICKAXE, "&eManage Builders", builderLore));
        
        List<String> devLore = new ArrayList<>();
        // Same layout as the builder tooltip, filled from getDevelopers.
        devLore.add("&7Current developers:");
        if (world.getDevelopers().isEmpty()) {
            devLore.add("&8None");
        } else {
            for (String d : world.getDevelopers()) {
                devLore.add("&f- " + d);
            }
        }
        devLore.add("");
        devLore.add("&aClick to manage");
        ui.setItem(12, createItem(Material.REDSTONE, "&eManage Developers", devLore));
        
        List<String> whiteLore = new ArrayList<>();
        // Same layout again, filled from getWhitelistedPlayers.
        whiteLore.add("&7Current whitelisted:");
        if (world.getWhitelistedPlayers().isEmpty()) {
            whiteLore.add("&8None");
        } else {
            for (String w : world.getWhitelistedPlayers()) {
                whiteLore.add("&f- " + w);
            }
        }
        whiteLore.add("");
        whiteLore.add("&aClick to manage");
        ui.setItem(14, createItem(Material.PAPER, "&eManage Whitelist", whiteLore));
        
        // Friend System
        List<String> friendLore = new ArrayList<>();
        // Friends show only a count, not names. Clicking this slot closes the menu and prints the
        // friend commands instead of opening a list.
        friendLore.add("&7Friends can join when");
        friendLore.add("&7visibility is FRIENDS_ONLY");
        friendLore.add("");
        friendLore.add("&7Friends: " + world.getFriends().size());
        friendLore.add("&aUse /wl friend add <player>");
        ui.setItem(16, createItem(Material.EMERALD, "&eManage Friends", friendLore));
        
        // Back Button
        ui.setItem(53, createItem(Material.ARROW, "&7Back to Settings", 
            Arrays.asList("&7Return to world settings")));
        
        player.openInventory(ui);
    }
    
    // ===== MODE SELECTION UI =====

    public void openModeSelectionUI(Player player) {
        // 27 slots are three rows. The mode buttons sit in the middle row at columns 1, 4 and 7,
        // and BACK is the last slot, 26. These are the cases in handleModeSelectionClick.
        Inventory ui = Bukkit.createInventory(null, 27, "Select World Mode");
        
        ui.setItem(10, createItem(Material.GRASS_BLOCK, "&aBUILD MODE", 
            Arrays.asList("&7Creative mode", "&7Flight enabled", "&7No damage", "&7Full building access",
                         "", "&aClick to switch")));
        
        ui.setItem(13, createItem(Material.DIAMOND_SWORD, "&ePLAY MODE", 
            Arrays.asList("&7Game rules enforced", "&7Scripts active", "&7Survival/adventure rules",
                         "", "&aClick to switch")));
        
        ui.setItem(16, createItem(Material.COMMAND_BLOCK, "&dDEV MODE", 
            Arrays.asList("&7Developer tools access", "&7Script editing enabled", "&7Debug features available",
                         "", "&aClick to switch")));
        
        ui.setItem(26, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Return to settings")));
        
        player.openInventory(ui);
    }
    
    // ===== CATEGORY SELECTION UI =====

    public void openCategorySelectionUI(Player player, String context) {
        // context is appended after the dash. The shown callers pass create or settings, so one
        // builder serves both the creation flow and existing-world settings.
        Inventory ui = Bukkit.createInventory(null, 27, "Select Category - " + context);
        
        // Labels and order match formatCategory, in slots 10 through 14 from Creative Build to
        // Prototype/Dev.
        ui.setItem(10, createItem(Material.GRASS_BLOCK, "&aCreative Build", 
            Arrays.asList("&7Traditional creative building", "&aClick to select")));
        
        ui.setItem(11, createItem(Material.WRITTEN_BOOK, "&6Adventure/Story", 
            Arrays.asList("&7Narrative-driven worlds", "&aClick to select")));
        
        ui.setItem(12, createItem(Material.RABBIT_FOOT, "&eParkour", 
            Arrays.asList("&7Obstacle courses and challenges", "&aClick to select")));
        
        ui.setItem(13, createItem(Material.DIAMOND_SWORD, "&cPvP/Minigame", 
            Arrays.asList("&7Competitive gameplay", "&aClick to select")));
        
        ui.setItem(14, createItem(Material.COMMAND_BLOCK, "&5Prototype/Dev", 
            Arrays.asList("&7Testing and development", "&aClick to select")));
        
        ui.setItem(26, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Go back")));
        
        player.openInventory(ui);
    }
    
    // ===== VISIBILITY SELECTION UI =====

    public void openVisibilitySelectionUI(Player player, String context) {
        // Four options in slots 10 to 13, labelled like the WorldVisibility constants that
        // formatVisibility handles.
        Inventory ui = Bukkit.createInventory(null, 27, "Select Visibility - " + context);
        
        ui.setItem(10, createItem(Material.GLASS, "&aPUBLIC", 
            Arrays.asList("&7Anyone can join", "&aClick to select")));
        
        ui.setItem(11, createItem(Material.IRON_BARS, "&cPRIVATE", 
            Arrays.asList("&7Only owner can access", "&aClick to select")));
        
        ui.setItem(12, createItem(Material.PLAYER_HEAD, "&bFRIENDS ONLY", 
            Arrays.asList("&7Only friends can join", "&aClick to select")));
        
        ui.setItem(13, createItem(Material.PAPER, "&eWHITELISTED", 
            Arrays.asList("&7Only whitelisted players", "&aClick to select")));
        
        ui.setItem(26, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Go back")));
        
        player.openInventory(ui);
    }
    
    // ===== WORLD TYPE SELECTION UI =====

    public void openWorldTypeSelectionUI(Player player, String context) {
        // Three world types are offered. WorldCreationSettings starts at NORMAL, which is slot 10.
        Inventory ui = Bukkit.createInventory(null, 27, "Select World Type - " + context);
        
        ui.setItem(10, createItem(Material.GRASS_BLOCK, "&aNORMAL", 
            Arrays.asList("&7Standard terrain generation", "&aClick to select")));
        
        ui.setItem(11, createItem(Material.WHITE_CONCRETE, "&eFLAT", 
            Arrays.asList("&7Flat superflat world", "&aClick to select")));
        
        ui.setItem(12, createItem(Material.JUNGLE_LOG, "&6LARGE BIOMES", 
            Arrays.asList("&7Larger biome sizes", "&aClick to select")));
        
        ui.setItem(26, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Go back")));
        
        player.openInventory(ui);
    }
    
    // ===== ENVIRONMENT SELECTION UI =====

    public void openEnvironmentSelectionUI(Player player, String context) {
        // Slots 10 to 12 cover the three environments that formatEnvironment names.
        Inventory ui = Bukkit.createInventory(null, 27, "Select Environment - " + context);
        
        ui.setItem(10, createItem(Material.OAK_SAPLING, "&aOVERWORLD", 
            Arrays.asList("&7Normal overworld", "&aClick to select")));
        
        ui.setItem(11, createItem(Material.NETHERRACK, "&cNETHER", 
            Arrays.asList("&7Nether dimension", "&aClick to select")));
        
        ui.setItem(12, createItem(Material.END_STONE, "&5THE END", 
            Arrays.asList("&7End dimension", "&aClick to select")));
        
        ui.setItem(26, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Go back")));
        
        player.openInventory(ui);
    }
    
    // ===== ROLE ASSIGNMENT UI =====

    public void openRoleManagementUI(Player player, String roleType) {
        // Unlike the other checks, a missing world and a non-owner get the same message here.
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null || (!world.isOwner(player) && !player.hasPermission("talsavo.admin"))) {
            player.sendMessage(ChatColor.RED + "You can only manage players for worlds you own!");
            return;
        }
        
        // roleType is upper-cased only for the title. For example, builders gives Manage BUILDERS:
        // followed by the world name.
        String title = "Manage " + roleType.toUpperCase() + ": " + world.getName();
        Inventory ui = Bukkit.createInventory(null, 54, title);
        
        // Starts empty, so a roleType matching no case shows no members. Every other online player
        // is then offered as an add candidate.
        List<String> currentList = new ArrayList<>();
        // The comparison is case-insensitive, so Builders and builders pick the same list. Each
        // case uses whatever list the matching ManagedWorld getter returns.
        switch (roleType.toLowerCase()) {
            case "builders":
                currentList = world.getBuilders();
                break;
            case "developers":
                currentList = world.getDevelopers();
                break;
            case "whitelist":
                currentList = world.getWhitelistedPlayers();
                break;
        }
        
        // Show current members
        int slot = 0;
        // Members fill slots from 0 upward. The cap of 45 keeps the heads in the first five rows,
        // leaving the bottom row (45 to 53) free for the back button at 53.
        for (String name : currentList) {
            if (slot >= 45) break; // Leave space for nav buttons
            ui.setItem(slot++, createItem(Material.PLAYER_HEAD, "&e" + name, 
                Arrays.asList("&7Currently in " + roleType, "&cClick to remove")));
        }
        
        // Show online players not in list
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The slot counter continues from where members stopped. With 40 members, only 5
            // online non-members fit before the cap.
            if (slot >= 45) break;
            // The viewer is never offered. Membership is tested with contains on the exact name
            // string from getName.
            if (!online.equals(player) && !currentList.contains(online.getName())) {
                ui.setItem(slot++, createItem(Material.SKELETON_SKULL, "&a" + online.getName(), 
                    Arrays.asList("&7Not in " + roleType, "&aClick to add")));
            }
        }
        
        // Back button
        ui.setItem(53, createItem(Material.BARRIER, "&cBACK", Arrays.asList("&7Return to player management")));
        
        player.openInventory(ui);
    }
    
    // ===== UI INTERACTION HANDLERS =====

    public boolean handleUIClick(Player player, String title, int slot) {
        // Dispatches on the title prefix the open methods wrote. It returns true when a handler
        // recognises the slot and false for unknown slots. It also returns false for titles
        // matching none of these four prefixes, such as the main menu, the selection menus and the
        // role lists.
        if (title.startsWith("Create New World")) {
            return handleCreateWorldClick(player, slot);
        } else if (title.startsWith("World Settings")) {
            return handleWorldSettingsClick(player, slot);
        } else if (title.startsWith("Player Management")) {
            return handlePlayerManagementClick(player, slot);
        } else if (title.startsWith("Select World Mode")) {
            return handleModeSelectionClick(player, slot);
        }
        
        return false;
    }
    
    /**
     * Mirrors the slots of openCreateWorldUI. computeIfAbsent makes sure settings exist even if
     * the map has no entry for this player at click time.
     */
    private boolean handleCreateWorldClick(Player player, int slot) {
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(player.getUniqueId(), k -> new WorldCreationSettings());
        
        switch (slot) {
            case 10: // Name
                // Closes the menu so the player can use chat. The pending entry stays, so the
                // other choices survive until the name arrives through setWorldCreationName.
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Type the world name in chat:");
                player.sendMessage(ChatColor.GRAY + "Or use: /worldlobby create <name>");
                return true;
                
            case 12: // Category
                // Opens a picker labelled create. Choices reach the pending settings only through
                // the setWorldCreation methods, which this class never calls itself.
                openCategorySelectionUI(player, "create");
                return true;
                
            case 14: // Visibility
                openVisibilitySelectionUI(player, "create");
                return true;
                
            case 16: // World Type
                openWorldTypeSelectionUI(player, "create");
                return true;
                
            case 20: // Environment
                openEnvironmentSelectionUI(player, "create");
                return true;
                
            case 22: // Weather Toggle
                // Flips the flag on the shared map entry and then rebuilds the menu. The new value
                // is therefore shown now and kept for later opens.
                settings.setWeatherEnabled(!settings.isWeatherEnabled());
                openCreateWorldUI(player); // Refresh UI
                return true;
                
            case 24: // Mobs Toggle
                // Same flip-and-refresh pattern as weather, for mob spawning.
                settings.setMobsEnabled(!settings.areMobsEnabled());
                openCreateWorldUI(player); // Refresh UI
                return true;
                
            case 49: // Create World
                // The menu closes before the world is created, so the player is not left inside a
                // stale creation screen.
                player.closeInventory();
                
                // Build a default name from the player's name and the current time if not set
                String name = settings.getName();
                // A null or empty name becomes world_, then the lower-cased player name, then the
                // epoch milliseconds. For example, Steve at 12345 ms gives world_steve_12345. The
                // timestamp keeps repeated defaults from one player apart unless two fall in the
                // same millisecond.
                if (name == null || name.isEmpty()) {
                    name = "world_" + player.getName().toLowerCase() + "_" + System.currentTimeMillis();
                }
                
                // Settings are read field by field here. A new field in WorldCreationSettings has
                // no effect until it is also passed along in this call.
                WorldManager.getInstance().createWorldWithSettings(
                    player, name, settings.getWorldType(), settings.getEnvironment(),
                    settings.getCategory(), settings.getVisibility(),
                    settings.isWeatherEnabled(), settings.areMobsEnabled()
                );
                
                // The entry is removed after the call, so the next creation starts from defaults.
                // This happens whatever the call did, since no result is checked here.
                pendingCreations.remove(player.getUniqueId());
                return true;
                
            case 53: // Cancel
                player.closeInventory();
                // Cancelling discards every choice. The next open of the creation menu recreates
                // defaults.
                pendingCreations.remove(player.getUniqueId());
                return true;
                
            default:
                // Empty slots and the decorative gaps fall here and report the click as not
                // handled.
                return false;
        }
    }
    
    /**
     * Re-fetches the world on each click instead of trusting the menu title. Edits therefore go to
     * the world the player stands in now, and ownership is checked again each time.
     */
    private boolean handleWorldSettingsClick(Player player, int slot) {
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        // On failure the menu closes with no message, and true is returned so the click still
        // counts as handled.
        if (world == null || (!world.isOwner(player) && !player.hasPermission("talsavo.admin"))) {
            player.closeInventory();
            return true;
        }
        
        switch (slot) {
            case 10: // Description
                player.closeInventory();
                // Descriptions are free text, so they are set by command rather than in a menu
                // slot.
                player.sendMessage(ChatColor.YELLOW + "Use: /worldlobby settings description <text>");
                return true;
                
            case 12: // Category
                openCategorySelectionUI(player, "settings");
                return true;
                
            case 14: // Visibility
                openVisibilitySelectionUI(player, "settings");
                return true;
                
            case 16: // Weather Toggle
                world.setWeatherEnabled(!world.isWeatherEnabled());
                // Each toggle saves through the data manager immediately and reopens the menu.
                // Changes persist even if the player never presses Save.
                WorldManager.getInstance().getDataManager().saveWorld(world);
                openWorldSettingsUI(player); // Refresh
                return true;
                
            case 20: // Mobs Toggle
                world.setMobsEnabled(!world.areMobsEnabled());
                WorldManager.getInstance().getDataManager().saveWorld(world);
                openWorldSettingsUI(player); // Refresh
                return true;
                
            case 21: // Natural Generation
                world.setNaturalGenerationEnabled(!world.isNaturalGenerationEnabled());
                WorldManager.getInstance().getDataManager().saveWorld(world);
                openWorldSettingsUI(player); // Refresh
                return true;
                
            case 22: // Player Management
                // Opens the role overview, which repeats its own lookup and ownership check.
                openPlayerManagementUI(player);
                return true;
                
            case 24: // World Type - Info only
                player.sendMessage(ChatColor.YELLOW + "World type cannot be changed after creation.");
                return true;
                
            case 25: // Environment - Info only
                player.sendMessage(ChatColor.YELLOW + "Environment cannot be changed after creation.");
                return true;
                
            case 30: // Build Borders
                world.setBuildBordersEnabled(!world.isBuildBordersEnabled());
                WorldManager.getInstance().getDataManager().saveWorld(world);
                openWorldSettingsUI(player); // Refresh
                return true;
                
            case 32: // Mode Switch
                // Opens the three-button mode picker. The mode is applied from
                // handleModeSelectionClick.
                openModeSelectionUI(player);
                return true;
                
            case 40: // Reset Options
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Reset options coming soon!");
                return true;
                
            case 49: // Save
                // Saves the in-memory world without closing the menu. Since the toggles already
                // save, this writes the same state again.
                WorldManager.getInstance().getDataManager().saveWorld(world);
                player.sendMessage(ChatColor.GREEN + "Settings saved!");
                return true;
                
            case 53: // Back
                player.closeInventory();
                // Closes, then opens the main menu. Clicks there are not routed by handleUIClick.
                openMainMenu(player);
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Has no ownership check of its own. The role menus it opens and the world settings menu
     * behind Back both check again when they open.
     */
    private boolean handlePlayerManagementClick(Player player, int slot) {
        switch (slot) {
            case 10: // Manage Builders
                openRoleManagementUI(player, "builders");
                return true;
                
            case 12: // Manage Developers
                openRoleManagementUI(player, "developers");
                return true;
                
            case 14: // Manage Whitelist
                openRoleManagementUI(player, "whitelist");
                return true;
                
            case 16: // Manage Friends
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Use: /worldlobby friend add <player>");
                player.sendMessage(ChatColor.YELLOW + "Use: /worldlobby friend remove <player>");
                return true;
                
            case 53: // Back
                // Goes back by rebuilding the world settings menu, which re-validates the current
                // world and the owner.
                openWorldSettingsUI(player);
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Only the player and the chosen mode are passed to WorldManager.changePlayerMode. No world is
     * looked up or checked in this method.
     */
    private boolean handleModeSelectionClick(Player player, int slot) {
        switch (slot) {
            case 10: // Build Mode
                player.closeInventory();
                WorldManager.getInstance().changePlayerMode(player, ManagedWorld.WorldMode.BUILD);
                return true;
                
            case 13: // Play Mode
                player.closeInventory();
                WorldManager.getInstance().changePlayerMode(player, ManagedWorld.WorldMode.PLAY);
                return true;
                
            case 16: // Dev Mode
                player.closeInventory();
                WorldManager.getInstance().changePlayerMode(player, ManagedWorld.WorldMode.DEV);
                return true;
                
            case 26: // Back
                // Back returns to world settings, not to the main menu. That matches the Return to
                // settings lore.
                openWorldSettingsUI(player);
                return true;
                
            default:
                return false;
        }
    }
    
    // ===== HELPER CLASSES =====

    private static class WorldCreationSettings {
        /**
         * Stays null until setWorldCreationName runs. At create time, handleCreateWorldClick then
         * builds a default name.
         */
        private String name;
        /**
         * Defaults for a freshly created pending entry: normal terrain, overworld, Creative Build,
         * public, with weather and mobs on.
         */
        private WorldType worldType = WorldType.NORMAL;
        private World.Environment environment = World.Environment.NORMAL;
        private ManagedWorld.WorldCategory category = ManagedWorld.WorldCategory.CREATIVE_BUILD;
        private ManagedWorld.WorldVisibility visibility = ManagedWorld.WorldVisibility.PUBLIC;
        private boolean weatherEnabled = true;
        private boolean mobsEnabled = true;
        
        // Getters and setters
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        
        public WorldType getWorldType() { return worldType; }
        public void setWorldType(WorldType worldType) { this.worldType = worldType; }
        
        public World.Environment getEnvironment() { return environment; }
        public void setEnvironment(World.Environment environment) { this.environment = environment; }
        
        public ManagedWorld.WorldCategory getCategory() { return category; }
        public void setCategory(ManagedWorld.WorldCategory category) { this.category = category; }
        
        public ManagedWorld.WorldVisibility getVisibility() { return visibility; }
        public void setVisibility(ManagedWorld.WorldVisibility visibility) { this.visibility = visibility; }
        
        public boolean isWeatherEnabled() { return weatherEnabled; }
        public void setWeatherEnabled(boolean weatherEnabled) { this.weatherEnabled = weatherEnabled; }
        
        public boolean areMobsEnabled() { return mobsEnabled; }
        public void setMobsEnabled(boolean mobsEnabled) { this.mobsEnabled = mobsEnabled; }
    }
    
    // ===== PUBLIC API METHODS =====

    public void setWorldCreationCategory(UUID playerId, ManagedWorld.WorldCategory category) {
        // Each setter creates the pending entry if it is missing. Calling any of them makes
        // hasPendingCreation true for that player. None of them reopens a menu, so the caller must
        // reopen openCreateWorldUI to show the change.
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(playerId, k -> new WorldCreationSettings());
        settings.setCategory(category);
    }
    
    public void setWorldCreationVisibility(UUID playerId, ManagedWorld.WorldVisibility visibility) {
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(playerId, k -> new WorldCreationSettings());
        settings.setVisibility(visibility);
    }
    
    public void setWorldCreationType(UUID playerId, WorldType type) {
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(playerId, k -> new WorldCreationSettings());
        settings.setWorldType(type);
    }
    
    public void setWorldCreationEnvironment(UUID playerId, World.Environment environment) {
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(playerId, k -> new WorldCreationSettings());
        settings.setEnvironment(environment);
    }
    
    /**
     * The name is stored as given, without checks. An empty string is still replaced by the
     * default name when the player clicks create.
     */
    public void setWorldCreationName(UUID playerId, String name) {
        WorldCreationSettings settings = pendingCreations.computeIfAbsent(playerId, k -> new WorldCreationSettings());
        settings.setName(name);
    }
    
    public void clearPendingCreation(UUID playerId) {
        // Removing a player with no entry does nothing.
        pendingCreations.remove(playerId);
    }
    
    public boolean hasPendingCreation(UUID playerId) {
        // True from the first computeIfAbsent for this player until create, cancel or
        // clearPendingCreation removes the entry.
        return pendingCreations.containsKey(playerId);
    }
    
    // ===== UTILITY METHODS =====
    
    private String formatCategory(ManagedWorld.WorldCategory category) {
        // Gives each category the same label used in the category picker. Any constant not listed
        // falls to its raw enum name, and a null argument makes the switch throw
        // NullPointerException.
        switch (category) {
            case CREATIVE_BUILD: return "Creative Build";
            case ADVENTURE_STORY: return "Adventure/Story";
            case PARKOUR: return "Parkour";
            case PVP_MINIGAME: return "PvP/Minigame";
            case PROTOTYPE_DEVELOPMENT: return "Prototype/Dev";
            default: return category.name();
        }
    }
    
    /**
     * Turns the visibility constants into title-case labels, falling back to the constant name for
     * any other value.
     */
    private String formatVisibility(ManagedWorld.WorldVisibility visibility) {
        switch (visibility) {
            case PRIVATE: return "Private";
            case PUBLIC: return "Public";
            case FRIENDS_ONLY: return "Friends Only";
            case WHITELISTED: return "Whitelisted";
            default: return visibility.name();
        }
    }
    
    /**
     * Names NORMAL as Overworld to match the environment picker. Other environments fall back to
     * their constant name.
     */
    private String formatEnvironment(World.Environment environment) {
        switch (environment) {
            case NORMAL: return "Overworld";
            case NETHER: return "Nether";
            case THE_END: return "The End";
            default: return environment.name();
        }
    }
    
    /**
     * Returns text unchanged when it is null or no longer than maxLength. Otherwise it keeps
     * maxLength minus 3 characters and adds three dots, so the result is exactly maxLength long.
     * For example, 25 characters at 20 gives 17 plus the dots.
     */
    private String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }
    
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        // Bukkit can return null meta, for example for air. The name and lore are only applied
        // when meta exists, and otherwise the plain item is returned.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Turns & colour codes into Minecraft section-sign codes, so &a becomes green and &c
            // becomes red in the shown name.
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            // Null or empty lore leaves the item's lore untouched. Only a non-empty list is
            // translated line by line.
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
                }
                meta.setLore(coloredLore);
            }
            // getItemMeta hands back a copy, so the edited meta must be written back or the name
            // and lore would not appear.
            item.setItemMeta(meta);
        }
        return item;
    }
}

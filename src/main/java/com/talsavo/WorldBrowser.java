/*
 * Builds inventory menus that let a player page through managed worlds, narrow them by search
 * text, category or visibility, and join one by clicking. openWorldBrowser takes the worlds from
 * the WorldManager singleton, keeps those the player may see and that pass the filters, sorts them
 * by name, and lays one page into a 54-slot inventory whose bottom row holds controls. The page
 * number and page count go into the inventory title, and the filters go into a static per-player
 * map. A later click routed through handleInventoryClick rebuilds the neighbouring page from those
 * two sources. The menus are told apart by their titles, so titles and slot numbers in the
 * builders must match the click handlers.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * World browser UI - allows players to browse available worlds
 */
public class WorldBrowser {
    
    /**
     * Held so it can be passed to UIManager when the create-world button in the My Worlds menu is
     * clicked.
     */
    private TalsaVo plugin;
    /**
     * Five rows of nine fill slots 0 to 44 of the 54-slot inventory, leaving slots 45 to 53 for
     * navigation and control buttons; the click handlers treat any slot below this value as a
     * world slot.
     */
    private static final int WORLDS_PER_PAGE = 45;
    // The search, category and visibility filters each player's browser was last opened with, kept for paging
    private static final Map<UUID, Object[]> browserFilters = new HashMap<>();
    
    public WorldBrowser(TalsaVo plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Open the world browser for a player
     */
    public void openWorldBrowser(Player player, int page) {
        // Opens without filters, which also replaces any filters stored for this player with
        // nulls.
        openWorldBrowser(player, page, null, null, null);
    }
    
    /**
     * Open the world browser for a player without filters
     */
    public void openWorldBrowser(Player player) {
        // Same as the paged form at page 0, so any stored filters are cleared as well.
        openWorldBrowser(player, 0, null, null, null);
    }
    
    /**
     * Open the world browser with filters
     */
    public void openWorldBrowser(Player player, int page, String searchTerm, 
                                  ManagedWorld.WorldCategory categoryFilter, 
                                  ManagedWorld.WorldVisibility visibilityFilter) {
        // Stored before anything is built, so each open replaces the player's previous filters.
        // openFilteredPage reads them back by position: 0 is the search term, 1 the category and 2
        // the visibility.
        browserFilters.put(player.getUniqueId(), new Object[] {searchTerm, categoryFilter, visibilityFilter});
        
        // Copied into a new list before streaming, so the filtering and sorting below never touch
        // the manager's own collection.
        List<ManagedWorld> allWorlds = new ArrayList<>(WorldManager.getInstance().getWorlds());
        
        // Filter worlds based on visibility and access
        List<ManagedWorld> visibleWorlds = allWorlds.stream()
                .filter(world -> isWorldVisibleToPlayer(world, player))
                .filter(world -> matchesFilters(world, searchTerm, categoryFilter, visibilityFilter))
                .sorted(Comparator.comparing(ManagedWorld::getName))
                .collect(Collectors.toList());
        
        // Math.max keeps at least one page when nothing matches. For example, 100 visible worlds
        // give ceil(100 / 45.0) = 3 pages, and 0 worlds give 1 page.
        int totalPages = Math.max(1, (int) Math.ceil((double) visibleWorlds.size() / WORLDS_PER_PAGE));
        
        // Requests past the end clamp to the last page, such as a stale page number after worlds
        // were removed. Because totalPages is at least 1, the result is never below 0 before the
        // next check.
        if (page >= totalPages) {
            page = totalPages - 1;
        }
        if (page < 0) {
            page = 0;
        }
        
        // With 100 worlds on page index 2, this gives start 90 and end min(135, 100) = 100, so ten
        // items fill slots 0 to 9.
        int startIndex = page * WORLDS_PER_PAGE;
        int endIndex = Math.min(startIndex + WORLDS_PER_PAGE, visibleWorlds.size());
        
        // The click handler parses this exact text back into a page index and a total. The shown
        // page is one-based, so page index 2 of 3 reads "Page 3/3".
        String title = "World Browser - Page " + (page + 1) + "/" + totalPages;
        Inventory browserInventory = Bukkit.createInventory(null, 54, title);
        
        // Add world items
        for (int i = startIndex; i < endIndex; i++) {
            ManagedWorld world = visibleWorlds.get(i);
            ItemStack worldItem = createWorldItem(world, player);
            // Subtracting startIndex maps each world to a slot from 0 to 44 on every page.
            browserInventory.setItem(i - startIndex, worldItem);
        }
        
        // Add empty slots message if no worlds
        if (visibleWorlds.isEmpty()) {
            ItemStack emptyItem = createItem(Material.BARRIER, "&7No Worlds Found",
                    java.util.Arrays.asList("&7No worlds match your criteria", "&aCreate one with /worldlobby create"));
            // Slot 22 sits in the middle of the world area. Clicking it is handled as a world
            // click, but the barrier's name matches no world, so nothing happens.
            browserInventory.setItem(22, emptyItem);
        }
        
        // Add navigation at the bottom
        if (page > 0) {
            // The lore shows the one-based number of the previous page, which equals the current
            // zero-based index. From index 2 (shown as page 3), it reads "go to page 2".
            ItemStack prevItem = createItem(Material.ARROW, "&aPrevious Page",
                    java.util.Arrays.asList("&7Click to go to page " + page));
            browserInventory.setItem(45, prevItem);
        }
        
        // Page info
        ItemStack infoItem = createItem(Material.BOOK, "&eFilter & Search",
                java.util.Arrays.asList("&7Total Worlds: &f" + visibleWorlds.size(),
                        "&7Page: &f" + (page + 1) + "/" + totalPages,
                        "",
                        "&aClick to filter results"));
        // The book is always placed, even when there is only one page. Clicking it only sends a
        // chat hint about the search command.
        browserInventory.setItem(49, infoItem);
        
        if (page < totalPages - 1) {
            // page + 2 turns the zero-based current index into the one-based number of the next
            // page.
            ItemStack nextItem = createItem(Material.ARROW, "&aNext Page",
                    java.util.Arrays.asList("&7Click to go to page " + (page + 2)));
            browserInventory.setItem(53, nextItem);
        }
        
        // My Worlds button
        ItemStack myWorldsItem = createItem(Material.CHEST, "&eMy Worlds",
                java.util.Arrays.asList("&7View only your worlds", "&aClick to filter"));
        browserInventory.setItem(46, myWorldsItem);
        
        // Filter by category
        ItemStack categoryItem = createItem(Material.BOOKSHELF, "&eFilter by Category",
                java.util.Arrays.asList("&7Filter worlds by category", "&aClick to select"));
        browserInventory.setItem(47, categoryItem);
        
        // Refresh
        ItemStack refreshItem = createItem(Material.SUNFLOWER, "&eRefresh",
                java.util.Arrays.asList("&7Refresh the world list", "&aClick to refresh"));
        browserInventory.setItem(48, refreshItem);
        
        // Sort options
        ItemStack sortItem = createItem(Material.HOPPER, "&eSort Worlds",
                java.util.Arrays.asList("&7Change sort order", "&aClick to change"));
        browserInventory.setItem(50, sortItem);
        
        // Close
        ItemStack closeItem = createItem(Material.BARRIER, "&cClose",
                java.util.Arrays.asList("&7Close the browser"));
        browserInventory.setItem(51, closeItem);
        
        // Opening a new inventory replaces whatever menu the player had open, which is how every
        // page turn and filter change redraws the browser.
        player.openInventory(browserInventory);
    }
    
    /**
     * Create an item representing a world
     */
    private ItemStack createWorldItem(ManagedWorld world, Player player) {
        Material icon = getIconForCategory(world.getCategory());
        String ownerName = world.getOwnerName();
        boolean isOwner = world.isOwner(player);
        boolean canBuild = world.canBuild(player);
        
        // Viewer-owned worlds are shown in green, others in yellow. handleBrowserClick removes the
        // colour and takes the text up to the first space as the world name, so the name must stay
        // first in this string.
        String displayName = (isOwner ? "&a" : "&e") + world.getName();
        if (isOwner) {
            displayName += " &7(You own this)";
        }
        
        List<String> lore = new ArrayList<>();
        lore.add("&7Owner: &f" + ownerName);
        lore.add("&7Category: &f" + formatCategoryName(world.getCategory()));
        lore.add("&7Visibility: &f" + formatVisibilityName(world.getVisibility()));
        lore.add("&7Mode: &f" + world.getCurrentMode().name());
        lore.add("");
        
        // Description
        String desc = world.getDescription();
        // Descriptions longer than 30 characters are cut to 27 characters plus "...", giving 30 in
        // all. An empty description is shown as an empty value, because only null gets the
        // fallback text below.
        if (desc != null && !desc.isEmpty()) {
            if (desc.length() > 30) {
                desc = desc.substring(0, 27) + "...";
            }
        }
        lore.add("&7Description: &f" + (desc != null ? desc : "No description"));
        
        lore.add("");
        
        // Player count if world is loaded
        if (world.getWorld() != null) {
            lore.add("&7Players: &f" + world.getWorld().getPlayers().size());
        }
        
        lore.add("");
        
        // Status indicators
        if (canBuild) {
            lore.add("&aYou can build here");
        }
        
        lore.add("&eClick to join!");
        
        return createItem(icon, displayName, lore);
    }
    
    /**
     * Get icon for world category
     */
    private Material getIconForCategory(ManagedWorld.WorldCategory category) {
        // Uses the same icons as the category filter menu. Any category not listed falls back to a
        // grass block.
        switch (category) {
            case CREATIVE_BUILD:
                return Material.GRASS_BLOCK;
            case ADVENTURE_STORY:
                return Material.WRITTEN_BOOK;
            case PARKOUR:
                return Material.RABBIT_FOOT;
            case PVP_MINIGAME:
                return Material.DIAMOND_SWORD;
            case PROTOTYPE_DEVELOPMENT:
                return Material.COMMAND_BLOCK;
            default:
                return Material.GRASS_BLOCK;
        }
    }
    
    /**
     * Format category name for display
     */
    private String formatCategoryName(ManagedWorld.WorldCategory category) {
        // Any category without a friendly label is shown by its enum constant name.
        switch (category) {
            case CREATIVE_BUILD:
                return "Creative Build";
            case ADVENTURE_STORY:
                return "Adventure/Story";
            case PARKOUR:
                return "Parkour";
            case PVP_MINIGAME:
                return "PvP/Minigame";
            case PROTOTYPE_DEVELOPMENT:
                return "Prototype/Dev";
            default:
                return category.name();
        }
    }
    
    /**
     * Format visibility name for display
     */
    private String formatVisibilityName(ManagedWorld.WorldVisibility visibility) {
        switch (visibility) {
            case PRIVATE:
                return "Private";
            case PUBLIC:
                return "Public";
            case FRIENDS_ONLY:
                return "Friends Only";
            case WHITELISTED:
                return "Whitelisted";
            default:
                return visibility.name();
        }
    }
    
    /**
     * Check if a world is visible to a player
     */
    private boolean isWorldVisibleToPlayer(ManagedWorld world, Player player) {
        // The checks run from most to least privileged. The admin permission and any named role
        // return true before the world's visibility setting is looked at.
        if (player.hasPermission("talsavo.admin")) {
            return true; // Admins can see all worlds
        }
        
        // Owners, builders, and developers can always see their worlds
        if (world.isOwner(player)) {
            return true;
        }
        
        // Builders, developers and whitelisted players are matched by current player name, while
        // friends are matched by UUID in the FRIENDS_ONLY case.
        if (world.getBuilders().contains(player.getName())) {
            return true;
        }
        
        if (world.getDevelopers().contains(player.getName())) {
            return true;
        }
        
        ManagedWorld.WorldVisibility visibility = world.getVisibility();
        
        switch (visibility) {
            case PRIVATE:
                return false; // Only owner, builders and developers can see
            case PUBLIC:
                return true;
            case FRIENDS_ONLY:
                return world.getFriends().contains(player.getUniqueId());
            case WHITELISTED:
                return world.getWhitelistedPlayers().contains(player.getName());
            default:
                // Any visibility value not listed hides the world from players who have no role in
                // it.
                return false;
        }
    }
    
    /**
     * Check if a world matches the filters
     */
    private boolean matchesFilters(ManagedWorld world, String searchTerm, 
                                     ManagedWorld.WorldCategory categoryFilter,
                                     ManagedWorld.WorldVisibility visibilityFilter) {
        // Search term filter
        if (searchTerm != null && !searchTerm.isEmpty()) {
            // The search is a case-insensitive substring match, and one hit in the name,
            // description or owner name is enough. For example, "cas" matches a world named
            // "CastleTown".
            String lowerSearch = searchTerm.toLowerCase();
            boolean matchesName = world.getName().toLowerCase().contains(lowerSearch);
            // A null description is treated as not matching, so only the name and owner name can
            // match that world.
            boolean matchesDesc = world.getDescription() != null && 
                                  world.getDescription().toLowerCase().contains(lowerSearch);
            boolean matchesOwner = world.getOwnerName().toLowerCase().contains(lowerSearch);
            
            if (!matchesName && !matchesDesc && !matchesOwner) {
                return false;
            }
        }
        
        // Category filter
        if (categoryFilter != null && world.getCategory() != categoryFilter) {
            return false;
        }
        
        // Visibility filter
        if (visibilityFilter != null && world.getVisibility() != visibilityFilter) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Search worlds by name, description or owner
     */
    public void searchWorlds(Player player, String searchTerm) {
        // Starts at the first page, because the new result set may have fewer pages than the one
        // being viewed.
        openWorldBrowser(player, 0, searchTerm, null, null);
    }
    
    /**
     * Filter worlds by category
     */
    public void filterByCategory(Player player, ManagedWorld.WorldCategory category) {
        openWorldBrowser(player, 0, null, category, null);
    }
    
    /**
     * Show my worlds
     */
    public void showMyWorlds(Player player) {
        // This menu has no paging: at most 45 of the player's worlds are shown.
        // handleMyWorldsClick fetches the same list again and uses the slot as an index, so the
        // two lists must come back in the same order.
        List<ManagedWorld> myWorlds = WorldManager.getInstance().getWorldsByOwner(player.getUniqueId());
        // handleInventoryClick matches this menu by the "My Worlds" prefix, so the count in
        // brackets does not affect routing.
        String title = "My Worlds (" + myWorlds.size() + ")";
        Inventory inventory = Bukkit.createInventory(null, 54, title);
        
        int slot = 0;
        for (ManagedWorld world : myWorlds) {
            if (slot >= WORLDS_PER_PAGE) {
                break;
            }
            ItemStack worldItem = createWorldItem(world, player);
            inventory.setItem(slot++, worldItem);
        }
        
        // Add empty message if no worlds
        if (myWorlds.isEmpty()) {
            ItemStack emptyItem = createItem(Material.BARRIER, "&7No Worlds",
                    java.util.Arrays.asList("&7You don't have any worlds yet", "&aUse /worldlobby create <name>"));
            inventory.setItem(22, emptyItem);
        }
        
        // Create new world
        ItemStack createItem = createItem(Material.LIME_CONCRETE, "&aCreate New World",
                java.util.Arrays.asList("&7Click to create a new world"));
        inventory.setItem(49, createItem);
        
        // Back to browser
        ItemStack backItem = createItem(Material.ARROW, "&7Back to Browser",
                java.util.Arrays.asList("&7Return to world browser"));
        inventory.setItem(45, backItem);
        
        // Close
        ItemStack closeItem = createItem(Material.BARRIER, "&cClose",
                java.util.Arrays.asList("&7Close the menu"));
        inventory.setItem(53, closeItem);
        
        player.openInventory(inventory);
    }
    
    /**
     * Open category filter menu
     */
    public void openCategoryFilter(Player player) {
        // A three-row, 27-slot menu. handleCategoryFilterClick matches this title exactly and
        // reads the same slot numbers: 10 to 14 for categories, 16 for show all and 22 for back.
        Inventory inventory = Bukkit.createInventory(null, 27, "Filter by Category");
        
        inventory.setItem(10, createItem(Material.GRASS_BLOCK, "&aCreative Build",
                java.util.Arrays.asList("&7Traditional creative building", "&aClick to filter")));
        inventory.setItem(11, createItem(Material.WRITTEN_BOOK, "&6Adventure/Story",
                java.util.Arrays.asList("&7Narrative-driven worlds", "&aClick to filter")));
        inventory.setItem(12, createItem(Material.RABBIT_FOOT, "&eParkour",
                java.util.Arrays.asList("&7Obstacle courses and challenges", "&aClick to filter")));
        inventory.setItem(13, createItem(Material.DIAMOND_SWORD, "&cPvP/Minigame",
                java.util.Arrays.asList("&7Competitive gameplay", "&aClick to filter")));
        inventory.setItem(14, createItem(Material.COMMAND_BLOCK, "&5Prototype/Dev",
                java.util.Arrays.asList("&7Testing and development", "&aClick to filter")));
        inventory.setItem(16, createItem(Material.SUNFLOWER, "&fShow All",
                java.util.Arrays.asList("&7Remove category filter", "&aClick to show all")));
        
        inventory.setItem(22, createItem(Material.BARRIER, "&cBack",
                java.util.Arrays.asList("&7Return to browser")));
        
        player.openInventory(inventory);
    }
    
    /**
     * Handle inventory click in world browser
     */
    public boolean handleInventoryClick(Player player, String inventoryTitle, int slot) {
        // World browser
        if (inventoryTitle.startsWith("World Browser")) {
            // Titles are checked by prefix because the browser and My Worlds titles contain
            // changing page or count text. The category menu title never changes and is compared
            // exactly.
            return handleBrowserClick(player, inventoryTitle, slot);
        }
        
        // My worlds
        if (inventoryTitle.startsWith("My Worlds")) {
            return handleMyWorldsClick(player, slot);
        }
        
        // Category filter
        if (inventoryTitle.equals("Filter by Category")) {
            return handleCategoryFilterClick(player, slot);
        }
        
        // False means the title belongs to none of these menus, so the caller can let another
        // handler take the click.
        return false;
    }
    
    /**
     * Handle world browser click
     */
    private boolean handleBrowserClick(Player player, String title, int slot) {
        // Falls back to page 0 if the title cannot be parsed.
        int currentPage = getPageFromTitle(title);
        
        // Every click in the world area is consumed and returns true, even on an empty slot or the
        // "No Worlds Found" barrier.
        if (slot >= 0 && slot < WORLDS_PER_PAGE) {
            // Click on a world: join the world shown in that slot
            ItemStack clickedItem = player.getOpenInventory().getItem(slot);
            if (clickedItem != null && clickedItem.hasItemMeta()) {
                // After the colour codes are removed, a display name like "Lobby (You own this)"
                // gives "Lobby". The name is then looked up again through the manager before
                // joining.
                String worldName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).split(" ")[0];
                ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
                if (world != null) {
                    // The menu is closed before the join is requested.
                    player.closeInventory();
                    WorldManager.getInstance().joinWorld(player, world.getName());
                }
            }
            return true;
        }
        
        switch (slot) {
            case 45: // Previous page
                // Page bounds are checked against the title here, and openWorldBrowser clamps the
                // page again against the current world count.
                if (currentPage > 0) {
                    openFilteredPage(player, currentPage - 1);
                }
                return true;
                
            case 53: // Next page
                // The total is read from the title, so it reflects the count when the page was
                // drawn, not the current count.
                int totalPages = getTotalPagesFromTitle(title);
                if (currentPage < totalPages - 1) {
                    openFilteredPage(player, currentPage + 1);
                }
                return true;
                
            case 46: // My Worlds
                showMyWorlds(player);
                return true;
                
            case 47: // Category Filter
                openCategoryFilter(player);
                return true;
                
            case 48: // Refresh
                // Refresh redraws the same page with the stored filters, picking up worlds added
                // or removed since the menu was drawn.
                openFilteredPage(player, currentPage);
                return true;
                
            case 49: // Info (search option)
                player.sendMessage(ChatColor.YELLOW + "Use /worldlobby games <search term> to search");
                return true;
                
            case 50: // Sort
                player.sendMessage(ChatColor.YELLOW + "Sorting options coming soon!");
                return true;
                
            case 51: // Close
                player.closeInventory();
                return true;
        }
        
        // Other slots, such as 52, are not handled and return false.
        return false;
    }
    
    /**
     * Open another page of the browser with the filters it was last opened with
     */
    private void openFilteredPage(Player player, int page) {
        // If the player has no stored entry, a three-element array of nulls is used, which opens
        // the page unfiltered. The casts rely on the order written in openWorldBrowser.
        Object[] filters = browserFilters.getOrDefault(player.getUniqueId(), new Object[3]);
        openWorldBrowser(player, page, (String) filters[0], (ManagedWorld.WorldCategory) filters[1],
                (ManagedWorld.WorldVisibility) filters[2]);
    }
    
    /**
     * Handle my worlds click
     */
    private boolean handleMyWorldsClick(Player player, int slot) {
        if (slot >= 0 && slot < WORLDS_PER_PAGE) {
            // Click on a world
            List<ManagedWorld> myWorlds = WorldManager.getInstance().getWorldsByOwner(player.getUniqueId());
            // Slots past the end of the list, such as the empty-message barrier, do nothing but
            // still count as handled.
            if (slot < myWorlds.size()) {
                ManagedWorld world = myWorlds.get(slot);
                player.closeInventory();
                WorldManager.getInstance().joinWorld(player, world.getName());
            }
            return true;
        }
        
        switch (slot) {
            case 45: // Back to browser
                // Going back opens page 0 with no filters, which also clears any search or
                // category stored for the player.
                openWorldBrowser(player, 0);
                return true;
                
            case 49: // Create new world
                player.closeInventory();
                // A new UIManager is created for each click, using the plugin reference held by
                // this browser.
                new UIManager(plugin).openCreateWorldUI(player);
                return true;
                
            case 53: // Close
                player.closeInventory();
                return true;
        }
        
        return false;
    }
    
    /**
     * Handle category filter click
     */
    private boolean handleCategoryFilterClick(Player player, int slot) {
        switch (slot) {
            case 10: // Creative Build
                filterByCategory(player, ManagedWorld.WorldCategory.CREATIVE_BUILD);
                return true;
            case 11: // Adventure/Story
                filterByCategory(player, ManagedWorld.WorldCategory.ADVENTURE_STORY);
                return true;
            case 12: // Parkour
                filterByCategory(player, ManagedWorld.WorldCategory.PARKOUR);
                return true;
            case 13: // PvP/Minigame
                filterByCategory(player, ManagedWorld.WorldCategory.PVP_MINIGAME);
                return true;
            case 14: // Prototype/Dev
                filterByCategory(player, ManagedWorld.WorldCategory.PROTOTYPE_DEVELOPMENT);
                return true;
            // Show All and Back both open the unfiltered first page, which also replaces the
            // player's stored filters with nulls.
            case 16: // Show All
                openWorldBrowser(player, 0);
                return true;
            case 22: // Back
                openWorldBrowser(player, 0);
                return true;
        }
        
        return false;
    }
    
    /**
     * Get page number from inventory title
     */
    private int getPageFromTitle(String title) {
        try {
            // For "World Browser - Page 2/3", the part after the marker is "2/3", the text before
            // the slash is "2", and the result is index 1.
            String[] parts = title.split(" - Page ");
            if (parts.length > 1) {
                String pagePart = parts[1].split("/")[0];
                return Integer.parseInt(pagePart) - 1;
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
        // A title without the marker, or with text that is not a number, gives page 0, because the
        // exception is caught and ignored.
        return 0;
    }
    
    /**
     * Get total pages from title
     */
    private int getTotalPagesFromTitle(String title) {
        try {
            // Splits the whole title on "/", so "World Browser - Page 2/3" gives "3". This depends
            // on no other slash appearing in the title.
            String[] parts = title.split("/");
            if (parts.length > 1) {
                return Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
        // A title without a slash, or one that fails to parse, counts as a single page, so the
        // next-page button does nothing.
        return 1;
    }
    
    /**
     * Create an item stack with name and lore
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // Converts '&' colour codes into Minecraft's colour formatting. That is why the other
        // methods write colours as "&a", "&7" and so on.
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        
        // A null or empty lore list leaves the item's lore unset instead of writing an empty list.
        if (lore != null && !lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(coloredLore);
        }
        
        // The meta must be written back with setItemMeta, or the name and lore would not appear on
        // the item.
        item.setItemMeta(meta);
        return item;
    }
}

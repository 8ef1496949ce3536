/*
 * Drives the plugin's inventory menus by clicking slots, using hotbar items and typing chat, then
 * reads back the open menu's title and the names of its items. A click reaches the listener, which
 * picks the next screen from the menu that is open, so every slot number here is tied to one
 * menu's layout. Chat typed while a world or script name is awaited becomes that name. The tests
 * also cover paging and filtering in the world browser, role lists in the settings menu, and
 * scripts built, saved and switched off in the scripting menus.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Menus whose parts meet only through the listener: lobby menu, menu star, chat name, browser search and clicks
 */
class MenuTest extends ServerTest {
    
    /**
     * Returns the display name of the item in the given slot of the open view with colour codes
     * stripped; an empty slot gives a null item and the call then throws, so tests use it only on
     * filled slots.
     */
    private static String slotName(Player player, int slot) {
        return ChatColor.stripColor(player.getOpenInventory().getItem(slot).getItemMeta().getDisplayName());
    }
    
    @Test
    void lobbyMenuButtonsWorkAndItsItemsStay() {
        start();
        Player alex = server.join("Alex", false);
        server.use(alex, 8); // Themed Areas item
        assertEquals("Lobby Menu", ChatColor.stripColor(menu(alex)));
        
        server.click(alex, 12); // Browse Worlds
        assertTrue(menu(alex).startsWith("World Browser"), menu(alex));
        // After the browser opens, the oak door button must not be in Alex's own inventory.
        assertFalse(alex.getInventory().contains(Material.OAK_DOOR, 1), "the button was taken out");
        
        // In the main menu, slot 30 opens the lobby screen, and its slots 10 and 14 (10 + 4 * i)
        // open world creation and My Worlds; My Worlds shows 0 because Alex owns no world yet.
        String[] screens = {"Create New World", "My Worlds (0)"};
        for (int i = 0; i < 2; i++) {
            type(alex, "/wl menu");
            server.click(alex, 30); // Lobby System
            server.click(alex, 10 + 4 * i);
            assertEquals(screens[i], menu(alex));
        }
        server.click(alex, 53); // close My Worlds
        server.use(alex, 8);
        // Slot 16 of the lobby menu lists the themed areas in chat with their coordinates, e.g.
        // Space at (50,64,0).
        server.click(alex, 16);
        assertTrue(said(alex).contains("Space (50,64,0) | Ocean (-50,64,0)"));
    }
    
    @Test
    void mainMenuButtonsReachTheirScreens() {
        Player alex = alexInCastle();
        // screens[i] is the title expected after a click on slots[i]. The null entry belongs to
        // slot 22, the build tools button: it closes the menu, so the player's own view, titled
        // Crafting, is what remains.
        String[] screens = {"Create New World", "World Browser - Page 1/1", "My Worlds (1)", "World Settings: castle",
            "Player Management: castle", null, "World Scripting - castle", "Lobby Menu"};
        int[] slots = {10, 12, 14, 16, 20, 22, 24, 30};
        for (int i = 0; i < slots.length; i++) {
            type(alex, "/wl");
            assertEquals("TalsaVo - Main Menu", menu(alex));
            server.click(alex, slots[i]);
            assertEquals(screens[i] != null ? screens[i] : "Crafting", ChatColor.stripColor(menu(alex)));
        }
        // The build tools click sends only this notice.
        assertTrue(said(alex).contains("Build tools coming soon!"));
        type(alex, "/wl menu");
        // Slot 40 prints the help text in chat.
        server.click(alex, 40);
        assertTrue(said(alex).contains("═══════ TalsaVo Help ═══════"));
        type(alex, "/wl menu");
        server.click(alex, 55); // slot 10 of Alex's own inventory
        assertEquals("TalsaVo - Main Menu", menu(alex), "a click in the player's own inventory is no button");
        // Slot 53 closes the main menu.
        server.click(alex, 53);
        assertFalse(alex.hasMenuOpen());
    }
    
    @Test
    void createWorldMenuMakesTheWorldWithTheChosenSettings() {
        start();
        Player alex = server.join("Alex", false);
        type(alex, "/wl createui");
        int[][] choices = {{12, 12}, {14, 11}, {16, 11}, {20, 11}}; // Parkour, Private, Flat, Nether
        // In each pair, the first click opens an option screen and the second picks a value there,
        // after which the creation screen is shown again.
        for (int[] choice : choices) {
            server.click(alex, choice[0]);
            server.click(alex, choice[1]);
            assertEquals("Create New World", menu(alex));
        }
        server.click(alex, 22); // weather off
        server.click(alex, 24); // mobs off
        // The weather button's label follows its toggle.
        assertEquals("Weather: Disabled", slotName(alex, 22));
        // Slot 10 waits for a name, the typed line becomes that name and slot 49 creates the
        // world; the world and Alex's arrival in it are checked only after one server tick.
        server.click(alex, 10);
        type(alex, "tower");
        server.click(alex, 49);
        server.tick(1);
        
        assertEquals("tower", alex.getWorld().getName());
        assertEquals(org.bukkit.World.Environment.NETHER, alex.getWorld().getEnvironment());
        // The choices made in the menus are kept on the managed world record.
        ManagedWorld tower = WorldManager.getInstance().getWorldByName("tower");
        assertEquals(ManagedWorld.WorldCategory.PARKOUR, tower.getCategory());
        assertEquals(ManagedWorld.WorldVisibility.PRIVATE, tower.getVisibility());
        assertEquals(org.bukkit.WorldType.FLAT, tower.getWorldType());
        assertFalse(tower.isWeatherEnabled());
        assertFalse(tower.areMobsEnabled());
        
        // Cancelling with slot 53 drops the pending name, so the next creation screen shows the
        // name unset again.
        type(alex, "/wl createui");
        server.click(alex, 10);
        type(alex, "dropped");
        server.click(alex, 53); // CANCEL
        type(alex, "/wl createui");
        assertEquals("Name: Not set", slotName(alex, 10));
        server.click(alex, 53);
    }
    
    @Test
    void worldSettingsMenuTogglesRolesAndModes() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        type(alex, "/wl settingsui");
        server.click(alex, 16); // weather
        server.click(alex, 30); // build borders
        // Weather sits at slot 16 on the settings screen, not at 22 as on the creation screen.
        assertEquals("Weather: Disabled", slotName(alex, 16));
        ManagedWorld castle = WorldManager.getInstance().getWorldByName("castle");
        assertTrue(castle.isBuildBordersEnabled());
        
        // Slot 22 opens player management, and slot 10 there lists candidates for the builder
        // role, with Bob, the only other player online, at slot 0.
        server.click(alex, 22);
        assertEquals("Player Management: castle", menu(alex));
        server.click(alex, 10);
        assertEquals("Manage BUILDERS: castle", menu(alex));
        assertEquals("Bob", slotName(alex, 0));
        // Clicking a name toggles the role: the first click adds Bob and the second removes him.
        server.click(alex, 0);
        assertEquals(java.util.List.of("Bob"), castle.getBuilders());
        assertTrue(castle.canBuild(bob));
        server.click(alex, 0);
        assertTrue(castle.getBuilders().isEmpty());
        // Slot 53 goes back to player management, and slot 12 opens the developer list, where one
        // click makes Bob a developer.
        server.click(alex, 53);
        server.click(alex, 12);
        server.click(alex, 0);
        assertEquals(java.util.List.of("Bob"), castle.getDevelopers());
        
        type(alex, "/wl settingsui");
        // Slot 32 opens the mode picker, and slot 13 there chooses PLAY.
        server.click(alex, 32);
        assertEquals("Select World Mode", menu(alex));
        server.click(alex, 13);
        assertEquals(ManagedWorld.WorldMode.PLAY, castle.getCurrentMode());
        
        // Bob is not the owner, so the settings menu is refused to him.
        type(bob, "/wl join castle");
        type(bob, "/wl settingsui");
        assertTrue(said(bob).contains("You can only change settings for worlds you own!"));
    }
    
    @Test
    void worldBrowserPagesFiltersAndMyWorlds() throws Exception {
        start();
        Player alex = server.join("Alex", false);
        // Builds data for 47 worlds, w00 to w46, all owned by Alex; every one except w00 is a
        // parkour world, so the parkour filter leaves 46.
        StringBuilder worlds = new StringBuilder("worlds:\n");
        for (int i = 0; i < 47; i++) {
            worlds.append(String.format("  w%02d:\n    name: w%02d\n    owner: %s\n%s", i, i, alex.getUniqueId(),
                    i > 0 ? "    category: PARKOUR\n" : ""));
        }
        // The plugin restarts with this data, and Alex must join again.
        restartWith(worlds.toString());
        alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);
        
        type(bob, "/wl games");
        // 47 worlds fill two pages of 45 entries, so w45 is the first entry on page 2.
        assertEquals("World Browser - Page 1/2", menu(bob));
        // Slot 53 goes to the next page, and slot 45 goes back.
        server.click(bob, 53);
        assertEquals("World Browser - Page 2/2", menu(bob));
        assertEquals("w45", slotName(bob, 0));
        server.click(bob, 45);
        assertEquals("World Browser - Page 1/2", menu(bob));
        // Slot 47 opens the category filter and slot 12 picks parkour, so page 1 now starts at
        // w01.
        server.click(bob, 47);
        server.click(bob, 12); // Parkour: w01 to w46
        assertEquals("w01", slotName(bob, 0));
        // With 46 parkour worlds, page 2 holds only w46, and it stays that way after next page and
        // refresh, leaving slot 1 empty.
        server.click(bob, 53);
        server.click(bob, 48); // refresh
        assertEquals("w46", slotName(bob, 0), "next page and refresh keep the filter");
        assertNull(bob.getOpenInventory().getItem(1));
        // Slot 46 shows My Worlds for the player who clicks: Bob owns none, while Alex owns all
        // 47.
        server.click(bob, 46);
        assertEquals("My Worlds (0)", menu(bob));
        // Hotbar slot 0 opens the browser for Alex.
        server.use(alex, 0);
        server.click(alex, 46);
        assertEquals("My Worlds (47)", menu(alex));
    }
    
    @Test
    void scriptingMenuIsForOwnersAndDevelopers() throws Exception {
        Player alex = alexInCastle();
        // The loaded data gives castle one script, named Hello, with a single onPlayerJoin event
        // node.
        restartWith("scripts:\n  castle:\n    hello:\n      name: Hello\n      author: Alex\n      nodes:\n"
                + "        start:\n          type: EVENT\n          script-type: onPlayerJoin\n");
        alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);
        type(alex, "/wl join castle");
        type(bob, "/wl join castle");
        // Bob only visits castle, so scripting is refused to him.
        type(bob, "/wl scripting");
        assertTrue(said(bob).contains("You don't have permission to access scripting in this world!"));
        
        type(alex, "/wl scripting");
        assertEquals("World Scripting - castle", menu(alex));
        // Each slot of the scripting menu opens its screen, and slot 53 on that screen returns to
        // the scripting menu.
        String[] screens = {"Scripts - castle", "Create New Script - castle", "Available Events - castle",
            "Available Actions - castle", "Available Conditions - castle", "Variables - castle"};
        int[] slots = {10, 12, 14, 16, 28, 30};
        for (int i = 0; i < slots.length; i++) {
            server.click(alex, slots[i]);
            assertEquals(screens[i], menu(alex));
            server.click(alex, 53); // back
            assertEquals("World Scripting - castle", menu(alex));
        }
        // The script list shows the loaded script by its name.
        server.click(alex, 10);
        assertEquals("Hello", slotName(alex, 0));
        
        // Once the command makes Bob a developer, the scripting menu opens for him.
        type(alex, "/wl perm add developer Bob");
        type(bob, "/wl scripting");
        assertEquals("World Scripting - castle", menu(bob));
    }
    
    @Test
    void scriptMadeInTheMenusRunsKeepsAndIsTurnedOffInTheList() {
        Player alex = alexInCastle();
        type(alex, "/wl scripting");
        server.click(alex, 12); // Create New Script
        server.click(alex, 49); // CREATE SCRIPT without an event
        assertTrue(said(alex).contains("Select a trigger event first!"));
        // The failed create keeps the creation screen open.
        assertEquals("Create New Script - castle", menu(alex));
        
        server.click(alex, 10); // Script Name
        // The line is taken as the script name, so it is not echoed as Alex's chat.
        type(alex, "Greeter");
        assertFalse(said(alex).contains("<Alex> Greeter"));
        // Slot 14 lists events and slot 0 picks onPlayerJoin; slot 16 lists actions and slot 4
        // picks give_item; slot 49 creates the script and opens the script list.
        server.click(alex, 14);
        server.click(alex, 0); // onPlayerJoin
        server.click(alex, 16);
        server.click(alex, 4); // give_item
        server.click(alex, 49);
        assertEquals("Scripts - castle", menu(alex));
        Player bob = server.join("Bob", false);
        type(bob, "/wl join castle");
        // Bob's join fires the script, and give_item leaves stone in his inventory.
        assertTrue(bob.getInventory().contains(Material.STONE, 1));
        
        // The script still appears after a restart, so it was saved.
        restart();
        alex = server.join("Alex", false);
        type(alex, "/wl join castle");
        type(alex, "/wl scripting");
        server.click(alex, 10); // Manage Scripts
        assertEquals("Greeter", slotName(alex, 0));
        // This click on the listed script, made with the flag true, turns it off, so Cleo's join
        // gives no stone.
        server.click(alex, 0, true);
        Player cleo = server.join("Cleo", false);
        type(cleo, "/wl join castle");
        assertFalse(cleo.getInventory().contains(Material.STONE, 1));
    }
    
    @Test
    void menuStarFromGetitemOpensTheMainMenu() {
        start();
        Player alex = server.join("Alex", false);
        // getitem puts an item in hotbar slot 2 that opens the main menu.
        type(alex, "/wl getitem");
        server.use(alex, 2);
        assertEquals("TalsaVo - Main Menu", menu(alex));
    }
    
    @Test
    void nextChatLineNamesThePendingWorld() {
        start();
        Player alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);
        server.use(alex, 1); // Create World item
        // Slot 10 of the creation menu waits for a name; the chat line is kept from Bob, and after
        // one tick the creation menu reopens showing that name.
        server.click(alex, 10);
        server.chat(alex, "keep");
        assertFalse(said(bob).contains("keep"));
        server.tick(1);
        assertEquals("Create New World", menu(alex));
        assertEquals("Name: keep", slotName(alex, 10));
        
        // Slot 49 creates a world with the pending name; the check waits one tick.
        server.click(alex, 49);
        server.tick(1);
        assertEquals("keep", alex.getWorld().getName());
    }
    
    @Test
    void gamesSearchesAndAClickJoinsTheWorldShown() {
        start();
        Player alex = server.join("Alex", false);
        type(alex, "/wl create aaa");
        type(alex, "/wl create keep");
        // Returning to the lobby first shows that the click below really moves Alex.
        type(alex, "/wl lobby");
        
        // The search kee matches keep but not aaa, so there is one entry, marked as owned, and
        // slot 1 is empty.
        type(alex, "/wl games kee");
        assertEquals("keep (You own this)", slotName(alex, 0));
        assertNull(alex.getOpenInventory().getItem(1));
        
        server.click(alex, 0);
        assertEquals("keep", alex.getWorld().getName());
    }
}

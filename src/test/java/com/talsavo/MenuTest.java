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
        assertFalse(alex.getInventory().contains(Material.OAK_DOOR, 1), "the button was taken out");
    }
    
    @Test
    void menuStarFromGetitemOpensTheMainMenu() {
        start();
        Player alex = server.join("Alex", false);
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
        server.click(alex, 10);
        server.chat(alex, "keep");
        assertFalse(said(bob).contains("keep"));
        server.tick(1);
        assertEquals("Create New World", menu(alex));
        assertEquals("Name: keep", slotName(alex, 10));
        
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
        type(alex, "/wl lobby");
        
        type(alex, "/wl games kee");
        assertEquals("keep (You own this)", slotName(alex, 0));
        assertNull(alex.getOpenInventory().getItem(1));
        
        server.click(alex, 0);
        assertEquals("keep", alex.getWorld().getName());
    }
}

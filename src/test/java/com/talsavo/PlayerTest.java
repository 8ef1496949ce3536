/*
 * Checks what joining, quitting and the lobby items do for a player. On join that means the lobby
 * world, adventure mode, a compass in slot 0 and the welcome text. It also covers the return from
 * a created world and the visit count written to data.yml on quit.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Players and the lobby: join, quit, /wl lobby, the lobby items
 */
class PlayerTest extends ServerTest {
    
    @Test
    void joinSendsToTheLobbyQuitSavesAndLobbyCommandReturns() {
        start();
        Player alex = server.join("Alex", false);
        assertEquals("talsavo_main", alex.getWorld().getName());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertEquals(Material.COMPASS, alex.getInventory().getItem(0).getType());
        assertTrue(said(alex).contains("Welcome to the TalsaVo Main Lobby!"));
        assertTrue(said(alex).contains("/worldlobby create <name> - Create a world"));
        
        type(alex, "/wl create castle");
        // hub also works as the lobby command, returning Alex to talsavo_main in adventure mode.
        type(alex, "/wl hub");
        assertEquals("talsavo_main", alex.getWorld().getName());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        
        server.quit(alex);
        // Creating castle counted as one visit, and that count is read back from the saved file
        // under the player's UUID.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(folder, "plugins/TalsaVo/data.yml"));
        assertEquals(1, data.getInt("players." + alex.getUniqueId() + ".worlds-visited", 0));
    }
    
    @Test
    void eachLobbyItemOpensItsMenu() {
        start();
        Player alex = server.join("Alex", false);
        // menus is indexed by hotbar slot; slots 2 and 3 are null because the loop never uses
        // them.
        String[] menus = {"World Browser - Page 1/1", "Create New World", null, null, "TalsaVo - Main Menu"};
        for (int slot : new int[] {0, 1, 4}) {
            server.use(alex, slot);
            assertEquals(menus[slot], menu(alex));
        }
    }
}

/*
 * Tests the plugin's lifecycle. Starting reads and fills config.yml, writes data.yml and builds
 * the lobby world. Stopping writes worlds, player records and regions to data.yml. A restart
 * reloads them so roles, visibility, regions and statistics work again. Each check reads the YAML
 * straight from the temp folder rather than asking the plugin.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Start and stop: enable from plugin.yml, disable writes data.yml, a restart brings it back
 */
class TalsaVoTest extends ServerTest {
    
    /**
     * The file is loaded from disk on each call, so the result shows what was last written.
     */
    private YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/TalsaVo/" + name));
    }
    
    @Test
    void enableWritesConfigBuildsTheLobbyAndRegistersTheCommand() throws Exception {
        // A config that holds only one key is written before the first start, so the merge of
        // defaults into it can be checked.
        File config = new File(folder, "plugins/TalsaVo/config.yml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "general:\n  default-gamemode: SURVIVAL\n".getBytes(StandardCharsets.UTF_8));
        start();
        
        // Missing keys are added, existing ones kept
        assertEquals(-1, file("config.yml").getInt("general.max-worlds-per-player", 0));
        assertEquals("SURVIVAL", file("config.yml").getString("general.default-gamemode"));
        // A fallback of -1 tells a missing key apart from a stored 0.
        assertEquals(0, file("data.yml").getInt("statistics.total-worlds-created", -1));
        
        World lobby = Bukkit.getWorld("talsavo_main");
        assertEquals(Material.QUARTZ_BLOCK, lobby.getBlockAt(0, 63, 0).getType());
        assertEquals("Space", ChatColor.stripColor(((Sign) lobby.getBlockAt(50, 64, -5).getState()).getLine(1)));
        
        Player alex = server.join("Alex", false);
        type(alex, "/worldlobby help");
        assertTrue(said(alex).contains("TalsaVo Help"));
        // Only the subcommands that start with "cr" are offered.
        assertEquals(java.util.List.of("create", "createui"), server.tabComplete(alex, "wl cr"));
    }
    
    @Test
    void disableWritesWorldsPlayersAndRegions() {
        Player alex = alexInCastle();
        type(alex, "/wl pos1");
        type(alex, "/wl pos2");
        type(alex, "/wl region create gate");
        // Stopping without starting again leaves data.yml exactly as the disable wrote it.
        server.stop();
        
        YamlConfiguration data = file("data.yml");
        assertEquals(alex.getUniqueId().toString(), data.getString("worlds.castle.owner"));
        assertEquals("castle", data.getString("players." + alex.getUniqueId() + ".current-world"));
        ConfigurationSection regions = data.getConfigurationSection("regions.castle");
        // Regions are stored under generated keys, so the first and only key is taken and its name
        // is read.
        assertEquals("gate", regions.getString(regions.getKeys(false).iterator().next() + ".name"));
    }
    
    @Test
    void restartBringsBackWorldsRolesRegionsRecordsAndStatistics() throws Exception {
        Player alex = alexInCastle();
        server.join("Bob", false);
        type(alex, "/wl settings visibility PRIVATE");
        type(alex, "/wl perm add builder Bob");
        type(alex, "/wl pos1");
        type(alex, "/wl pos2");
        type(alex, "/wl region create gate");
        
        restart();
        // The saved world stays unloaded after the restart until someone joins it.
        assertNull(Bukkit.getWorld("castle"), "a saved world loads on demand");
        Player bob = server.join("Bob", false);
        type(bob, "/wl join castle");
        assertEquals("castle", bob.getWorld().getName());
        assertTrue(said(bob).contains("Your role: BUILDER"));
        alex = server.join("Alex", false);
        type(alex, "/wl list");
        // On failure, the message shows everything the player was sent.
        assertTrue(said(alex).contains("• castle - Owner: Alex [PRIVATE]"), said(alex));
        type(alex, "/wl join castle");
        type(alex, "/wl region list");
        assertTrue(said(alex).contains("- gate (NORMAL)"));
        assertEquals(1, file("data.yml").getInt("statistics.total-worlds-created", 0));
        // Both players joined before and after the restart, and each is counted once.
        assertEquals(2, file("data.yml").getInt("statistics.total-players", 0));
        assertEquals(2, WorldManager.getInstance().getPlayerContext(alex).getWorldsVisited(),
                "the record came back with its visit, and this one was added");
    }
}

/*
 * Covers the /wl world commands and the building rules. Each test sends commands by chat through
 * type, which also runs one tick, and then checks the player's world, game mode, health, the
 * blocks in the world and the messages the player received. The saved state is checked by reading
 * data.yml from disk, because the commands write it straight away. Owner-only commands are tried
 * by a second player too, and each of these tests expects the permission message.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The /wl world commands and the building rules
 */
class WorldCommandTest extends ServerTest {
    
    /**
     * The file is read again on each call, so the result reflects the command that was just run.
     */
    private YamlConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/TalsaVo/data.yml"));
    }
    
    @Test
    void createMakesSavesAndTakesTheOwnerThereInBuildMode() {
        // Creating a world takes the owner there in BUILD mode, which is expected to mean CREATIVE
        // with flying.
        Player alex = alexInCastle();
        assertEquals("castle", alex.getWorld().getName());
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertTrue(alex.isFlying());
        assertTrue(new File(folder, "castle").isDirectory());
        assertEquals("BUILD", data().getString("worlds.castle.current-mode"));
        assertTrue(said(alex).contains("World 'castle' created successfully!"));
    }
    
    @Test
    void listShowsOnlyTheWorldsThisPlayerMaySee() {
        start();
        Player alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);
        type(alex, "/wl create open");
        type(alex, "/wl create hidden");
        type(alex, "/wl settings visibility PRIVATE");
        type(alex, "/wl settings category PARKOUR");
        type(bob, "/wl list");
        assertTrue(said(bob).contains("• open - Owner: Alex [PUBLIC] (Creative)"));
        assertFalse(said(bob).contains("hidden"));
        // The total counts only the worlds this player may see.
        assertTrue(said(bob).contains("Total: 1 world(s)"));
        type(alex, "/wl list");
        assertTrue(said(alex).contains("• hidden - Owner: Alex [PRIVATE] (Parkour)"));
    }
    
    @Test
    void joinAppliesRoleAndMode() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        type(bob, "/wl join castle");
        assertEquals("castle", bob.getWorld().getName());
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        // The guest gets the PLAYER role and PLAY mode even though the world was created in BUILD
        // mode.
        assertTrue(said(bob).contains("Your role: PLAYER | Mode: PLAY"), "a guest plays whatever the world's mode");
        
        // The guest goes to the lobby and tries to join again, because visibility is checked when
        // a player joins.
        type(alex, "/wl settings visibility PRIVATE");
        type(bob, "/wl lobby");
        type(bob, "/wl join castle");
        // A refused join leaves the player in the lobby world.
        assertEquals("talsavo_main", bob.getWorld().getName());
        assertTrue(said(bob).contains("You don't have permission to do that!"));
        type(bob, "/wl join nowhere");
        assertTrue(said(bob).contains("World 'nowhere' not found!"));
    }
    
    @Test
    void deleteIsForTheOwnerAndSendsPlayersInsideToTheLobby() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        type(bob, "/wl join castle");
        type(bob, "/wl delete castle");
        assertTrue(said(bob).contains("You don't have permission to do that!"));
        
        // After the owner's delete command, two more ticks are run before the checks, as the
        // players inside are moved to the lobby.
        type(alex, "/wl delete castle");
        server.tick(2);
        assertEquals("talsavo_main", bob.getWorld().getName());
        assertTrue(said(bob).contains("The world you were in has been deleted!"));
        // The delete removes the world folder, the world's section in data.yml and the loaded
        // world.
        assertFalse(new File(folder, "castle").exists());
        assertNull(data().get("worlds.castle"));
        assertNull(Bukkit.getWorld("castle"));
        assertTrue(said(alex).contains("World 'castle' deleted successfully!"));
    }
    
    @Test
    void modeChecksRolesAndAppliesTheConfiguredGameMode() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        // PLAY gives SURVIVAL without flight, DEV gives CREATIVE with flight, and each mode the
        // owner sets is saved.
        type(alex, "/wl mode PLAY");
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertFalse(alex.getAllowFlight());
        assertEquals("PLAY", data().getString("worlds.castle.current-mode"));
        type(alex, "/wl mode DEV");
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertTrue(alex.getAllowFlight());
        // With no mode given, a selection menu opens.
        type(alex, "/wl mode");
        assertEquals("Select World Mode", menu(alex));
        type(alex, "/wl mode FLY");
        assertTrue(said(alex).contains("Invalid mode. Use: BUILD, PLAY, or DEV"));
        
        type(bob, "/wl join castle");
        // A guest may not switch to BUILD until the builder role is granted, and even then DEV
        // stays refused.
        type(bob, "/wl mode BUILD");
        assertTrue(said(bob).contains("You don't have permission to use BUILD mode in this world!"));
        type(alex, "/wl perm add builder Bob");
        type(bob, "/wl mode BUILD");
        assertEquals(GameMode.CREATIVE, bob.getGameMode());
        type(bob, "/wl mode DEV");
        assertTrue(said(bob).contains("You don't have permission to use DEV mode in this world!"));
        // The guest's switch to BUILD changed only his own game mode; the saved mode is still the
        // owner's last choice.
        assertEquals("DEV", data().getString("worlds.castle.current-mode"), "only the owner sets the world's mode");
    }
    
    @Test
    void settingsAreForTheOwnerAndSaved() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        // The description joins the remaining arguments, so "A windy keep" is stored with its
        // spaces.
        type(alex, "/wl settings weather false");
        type(alex, "/wl settings mobs false");
        type(alex, "/wl settings description A windy keep");
        type(alex, "/wl settings visibility NOPE");
        assertTrue(said(alex).contains("Invalid visibility"));
        // With a fallback of true, a false can only come from the saved setting.
        assertFalse(data().getBoolean("worlds.castle.weather-enabled", true));
        assertFalse(data().getBoolean("worlds.castle.mobs-enabled", true));
        assertEquals("A windy keep", data().getString("worlds.castle.description"));
        type(alex, "/wl settings");
        assertEquals("World Settings: castle", menu(alex));
        
        type(bob, "/wl join castle");
        type(bob, "/wl settings visibility PRIVATE");
        assertTrue(said(bob).contains("You can only change settings for worlds you own!"));
    }
    
    @Test
    void rolesAndFriendsChangeWhoMayJoinAndBuild() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        // With FRIENDS_ONLY, a join is refused until the owner adds the guest as a friend.
        type(alex, "/wl settings visibility FRIENDS_ONLY");
        type(bob, "/wl join castle");
        assertEquals("talsavo_main", bob.getWorld().getName());
        type(alex, "/wl friend add Bob");
        type(bob, "/wl join castle");
        assertEquals("castle", bob.getWorld().getName());
        assertTrue(said(bob).contains("Alex added you as a friend to their world!"));
        
        // A friend may enter but not build, so the block stays AIR until the builder role is
        // granted.
        server.place(bob, 3, 0, 3, Material.STONE);
        assertEquals(Material.AIR, bob.getWorld().getBlockAt(3, 0, 3).getType());
        type(alex, "/wl perm add builder Bob");
        server.place(bob, 3, 0, 3, Material.STONE);
        assertEquals(Material.STONE, bob.getWorld().getBlockAt(3, 0, 3).getType());
        // After the builder role is taken away and the whitelist role granted, the builders list
        // is empty and the whitelist holds only the guest.
        type(alex, "/wl perm remove builder Bob");
        type(alex, "/wl perm add whitelist Bob");
        assertEquals(List.of("Bob"), data().getStringList("worlds.castle.whitelist"));
        assertTrue(data().getStringList("worlds.castle.builders").isEmpty());
        type(alex, "/wl friend remove Bob");
        type(alex, "/wl perm add guard Bob");
        // The error message lists the roles that are accepted.
        assertTrue(said(alex).contains("Invalid role: builder, developer, whitelist"));
    }
    
    @Test
    void ownerSettingsCommandsAreSaved() {
        Player alex = alexInCastle();
        // Each owner command is written to the world's section of data.yml at once; the test reads
        // them back without stopping the server.
        type(alex, "/wl borders enable");
        type(alex, "/wl borders radius 5");
        type(alex, "/wl naturalgen disable");
        type(alex, "/wl inventorymode SCRIPT_LOCKED");
        type(alex, "/wl changetype castle FLAT");
        type(alex, "/wl changeenvironment castle NETHER");
        YamlConfiguration data = data();
        assertTrue(data.getBoolean("worlds.castle.build-borders.enabled", false));
        assertEquals(5, data.getInt("worlds.castle.build-borders.radius", 0));
        assertFalse(data.getBoolean("worlds.castle.natural-generation", true));
        assertEquals("SCRIPT_LOCKED", data.getString("worlds.castle.inventory-mode"));
        assertEquals("FLAT", data.getString("worlds.castle.world-type"));
        assertEquals("NETHER", data.getString("worlds.castle.environment"));
        
        Player bob = server.join("Bob", false);
        type(bob, "/wl join castle");
        // The guest's attempts fail with the owner-only messages.
        type(bob, "/wl borders disable");
        assertTrue(said(bob).contains("You can only manage borders for worlds you own!"));
        type(bob, "/wl changetype castle NORMAL");
        assertTrue(said(bob).contains("You can only change settings for worlds you own!"));
    }
    
    @Test
    void buildingRulesDamageAndRespawn() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        type(alex, "/wl perm add builder Bob");
        type(alex, "/wl borders enable");
        type(alex, "/wl borders radius 5");
        type(bob, "/wl join castle");
        
        // With a border radius of 5, the block at (2, 0, 2) lies inside and the one at (20, 0, 0)
        // lies outside.
        server.place(bob, 2, 0, 2, Material.STONE);
        server.place(bob, 20, 0, 0, Material.STONE);
        assertEquals(Material.STONE, bob.getWorld().getBlockAt(2, 0, 2).getType());
        assertEquals(Material.AIR, bob.getWorld().getBlockAt(20, 0, 0).getType());
        assertTrue(said(bob).contains("You cannot place blocks outside the build border!"));
        // The owner's place outside the border is expected to succeed, which gives the guest a
        // block out there to try to break.
        server.place(alex, 20, 0, 0, Material.STONE);
        server.breakBlock(bob, 20, 0, 0);
        // The guest's break outside the border fails, so the owner's stone remains.
        assertEquals(Material.STONE, bob.getWorld().getBlockAt(20, 0, 0).getType());
        type(alex, "/wl perm remove builder Bob");
        // Without the builder role, breaking is refused even inside the border.
        server.breakBlock(bob, 2, 0, 2);
        assertEquals(Material.STONE, bob.getWorld().getBlockAt(2, 0, 2).getType());
        assertTrue(said(bob).contains("You don't have permission to break blocks here!"));
        
        server.damage(bob, 5);
        // Health starts at 20, and BUILD mode blocks damage.
        assertEquals(20.0, bob.getHealth(), "no damage in BUILD mode");
        type(alex, "/wl mode PLAY");
        server.damage(bob, 5);
        // In PLAY mode the damage applies: 20 - 5 = 15.
        assertEquals(15.0, bob.getHealth());
        // Respawning brings the player back into castle and not to the lobby.
        server.respawn(bob);
        assertEquals("castle", bob.getWorld().getName());
    }
    
    @Test
    void locateStatsBroadcastAndHelp() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        // Locate names the world the player is in, or "Main Lobby" for the lobby world.
        type(bob, "/wl locate Alex");
        assertTrue(said(bob).contains("Alex is in: castle"));
        type(alex, "/wl locate Bob");
        assertTrue(said(alex).contains("Bob is in: Main Lobby"));
        type(alex, "/wl locate Nobody");
        assertTrue(said(alex).contains("Player not found or offline!"));
        type(bob, "/wl stats castle");
        assertTrue(said(bob).contains("Owner: Alex"));
        assertTrue(said(bob).contains("Players Online: 1"));
        type(alex, "/wl broadcast hello all");
        assertTrue(said(bob).contains("[GLOBAL] Alex: hello all"));
        type(bob, "/wl help");
        assertTrue(said(bob).contains("/wl create <name> - Create a world"));
        // An unknown subcommand points the player to the help.
        type(bob, "/wl dance");
        assertTrue(said(bob).contains("Unknown command. Use /worldlobby help"));
    }
    
    @Test
    void reloadAndSaveAreForAdmins() throws Exception {
        start();
        Player alex = server.join("Alex", false);
        // The second player is joined with the flag set to true, and the reload and save checks
        // accept this player.
        Player admin = server.join("Admin", true);
        type(alex, "/wl reload");
        type(alex, "/wl save");
        assertTrue(said(alex).contains("You don't have permission to reload!"));
        assertTrue(said(alex).contains("You don't have permission to save!"));
        
        type(admin, "/wl create castle");
        type(admin, "/wl reload");
        assertTrue(said(admin).contains("Configuration reloaded!"));
        // After the reload, the settings command still works on the world and save writes the
        // change, which is read from disk without a stop.
        type(admin, "/wl settings description After reload");
        type(admin, "/wl save");
        assertTrue(said(admin).contains("All data saved!"));
        assertEquals("After reload", data().getString("worlds.castle.description"));
    }
    
    @Test
    void tabCompletesSubcommandsWorldsPlayersAndRegions() {
        Player alex = alexInCastle();
        server.join("Bob", false);
        type(alex, "/wl pos1");
        type(alex, "/wl pos2");
        type(alex, "/wl region create gate");
        // Completion matches by prefix and ignores case, so "p" gives PLAY; it offers world names,
        // online players, region names and world types, depending on the argument position.
        assertEquals(List.of("castle"), server.tabComplete(alex, "wl join ca"));
        assertEquals(List.of("Bob"), server.tabComplete(alex, "wl perm add builder B"));
        assertEquals(List.of("gate"), server.tabComplete(alex, "wl region delete "));
        assertEquals(List.of("PLAY"), server.tabComplete(alex, "wl mode p"));
        assertEquals(List.of("FLAT"), server.tabComplete(alex, "wl changetype castle F"));
    }
}

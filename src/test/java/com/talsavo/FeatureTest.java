/*
 * Drives minigame building, time travel portals, world snapshots and the sign command through
 * typed commands and player moves, then checks the placed blocks, chat lines, region counts and
 * stats. Each test starts from Alex in the castle world given by alexInCastle. The moves before a
 * command matter, because the minigame, portal and sign commands act at or near where Alex stands.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Minigames, time travel portals, snapshots and personal signs
 */
class FeatureTest extends ServerTest {
    
    @Test
    void minigamesAreBuiltWhereThePlayerStandsWithTheirRegionsAndCounted() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        World castle = alex.getWorld();
        
        String[] games = {"parkour", "maze", "treasurehunt", "spleef", "pvparena"};
        // The five origins are 100 blocks apart along x, so each game gets its own stretch and the
        // block checks below can tell them apart; places[i] pairs with games[i].
        int[][] places = {{0, 0}, {100, 0}, {200, 0}, {300, 0}, {400, 0}};
        for (int i = 0; i < games.length; i++) {
            server.move(alex, new Location(castle, places[i][0], 10, places[i][1]));
            type(alex, "/wl minigame " + games[i]);
        }
        // Spot checks near each origin: the maze built at (100,10,0) puts an emerald block at
        // (101,9,1), spleef at x 300 has snow at y 9 above lava at y 5, and the PvP arena at x 400
        // has iron bars 21 blocks east.
        assertEquals(Material.EMERALD_BLOCK, castle.getBlockAt(0, 10, 0).getType());
        assertEquals(Material.EMERALD_BLOCK, castle.getBlockAt(101, 9, 1).getType());
        assertEquals(Material.SNOW_BLOCK, castle.getBlockAt(300, 9, 0).getType());
        assertEquals(Material.LAVA, castle.getBlockAt(300, 5, 0).getType());
        assertEquals(Material.IRON_BARS, castle.getBlockAt(421, 10, 0).getType());
        // Scans a 41 by 41 square round the treasure hunt origin at x 200, counting chests and
        // checking that each holds an item in its first slot; only the range 1 to 5 is asserted.
        int chests = 0;
        for (int x = 180; x <= 220; x++) {
            for (int z = -20; z <= 20; z++) {
                // An empty column's highest block is the bottom of the world
                if (castle.getBlockAt(x, -64, z).getState() instanceof Chest chest) {
                    chests++;
                    assertTrue(chest.getInventory().getItem(0) != null, "the chest holds loot");
                }
            }
        }
        assertTrue(chests >= 1 && chests <= 5, "chests: " + chests);
        // Only three of the five games leave regions in castle; the count is asserted, not which
        // games they are.
        assertEquals(3, RegionManager.getInstance().getRegionCountForWorld("castle"));
        
        // Stepping far away first and then into the arena at (410,11,10) makes this move one
        // entry, so the PvP warning is sent exactly once.
        server.move(alex, new Location(castle, 500, 10, 0));
        server.move(alex, new Location(castle, 410, 11, 10));
        assertEquals(1, count(alex, "Warning: PvP is enabled in this area!"));
        // Each kind was built once above, hence the count of 1 on each stats line.
        type(alex, "/wl stats");
        assertTrue(said(alex).contains("Parkour courses created: 1"));
        assertTrue(said(alex).contains("Pvp arenas created: 1"));
        
        // Bob only visits castle, so his attempt to build a minigame there is refused.
        type(bob, "/wl join castle");
        type(bob, "/wl minigame maze");
        assertTrue(said(bob).contains("You don't have permission to create minigames in this world!"));
        // Alex owns castle, so the refusal here comes from a type name outside the five kinds.
        type(alex, "/wl minigame chess");
        assertTrue(said(alex).contains("Unknown minigame type!"));
    }
    
    /**
     * Leaves the start region and re-enters it twice; each entry sends the entered line, but the
     * checkpoint message comes only the first time.
     */
    @Test
    void checkpointRegionOfAParkourIsReachedOnce() {
        Player alex = alexInCastle();
        World castle = alex.getWorld();
        server.move(alex, new Location(castle, 0, 10, 0));
        type(alex, "/wl minigame parkour");
        // (0,10,-10) is outside the start region, while (0,11,0) and (1,11,0) are inside it, so
        // these four moves give two entries.
        server.move(alex, new Location(castle, 0, 10, -10));
        server.move(alex, new Location(castle, 0, 11, 0));
        server.move(alex, new Location(castle, 0, 10, -10));
        server.move(alex, new Location(castle, 1, 11, 0));
        assertEquals(1, count(alex, "✓ Checkpoint reached: Parkour Start"));
        assertEquals(2, count(alex, "» Entered: Parkour Start"));
    }
    
    @Test
    void timeTravelPortalSnapshotAndPersonalSign() {
        Player alex = alexInCastle();
        Player bob = server.join("Bob", false);
        World castle = alex.getWorld();
        server.move(alex, new Location(castle, 0, 10, 0));
        // The argument 6000 is the time that becomes part of the portal ID, after the world name;
        // the gateway block appears at Alex's position (0,10,0).
        type(alex, "/wl timetravel castle 6000");
        assertEquals(Material.END_GATEWAY, castle.getBlockAt(0, 10, 0).getType());
        assertTrue(said(alex).contains("Portal ID: castle_time_6000"));
        // A world that does not exist is reported by name.
        type(alex, "/wl timetravel nowhere 1");
        assertTrue(said(alex).contains("World 'nowhere' not found!"));
        
        type(alex, "/wl snapshot castle before");
        assertTrue(said(alex).contains("Created snapshot 'before' for world 'castle'"));
        // Bob does not own castle, so his snapshot is refused.
        type(bob, "/wl snapshot castle mine");
        assertTrue(said(bob).contains("You can only create snapshots of worlds you own!"));
        
        // No sign has been placed yet, so there is no sign for the command to write to.
        type(alex, "/wl sign Hello|World");
        assertTrue(said(alex).contains("You must be looking at a sign!"));
        server.place(alex, 0, 11, 3, Material.OAK_SIGN);
        type(alex, "/wl sign &aHello|World");
        Sign sign = (Sign) castle.getBlockAt(0, 11, 3).getState();
        assertEquals(ChatColor.GREEN + "Hello", sign.getLine(0));
        assertEquals("World", sign.getLine(1));
        assertEquals("", sign.getLine(2));
    }
}

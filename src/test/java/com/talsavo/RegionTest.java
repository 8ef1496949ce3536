/*
 * Follows regions from command to event. Two corner commands and a create command make a region, a
 * restart loads scripts that answer region enter and click events, and walking and hitting blocks
 * then show which messages fire. It also checks Region's containment rule directly and how
 * entering a region nested inside another is reported. Every move goes through walk, which keeps
 * the player in their current world.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Regions: /wl pos1, pos2, region commands; walking in and out, clicking inside, containment
 */
class RegionTest extends ServerTest {
    
    private void walk(Player player, double x, double y, double z) {
        server.move(player, new Location(player.getWorld(), x, y, z));
    }
    
    @Test
    void regionCommandsAndWalkingInOutAndClickingFireRegionEvents() throws Exception {
        Player alex = alexInCastle();
        type(alex, "/wl region create arena");
        // Without both corners set, the create command is refused.
        assertTrue(said(alex).contains("Set both positions first with /wl pos1 and /wl pos2"));
        // The corners (0,0,0) and (4,3,4) bound the region that is created next.
        walk(alex, 0, 0, 0);
        type(alex, "/wl pos1");
        walk(alex, 4, 3, 4);
        type(alex, "/wl pos2");
        type(alex, "/wl region create arena");
        type(alex, "/wl region setscript arena gate");
        assertTrue(said(alex).contains("Set script for region arena"));
        // Each event node links to a send_message action through outputs, so every kind of event
        // can be counted by its own chat line.
        restartWith("scripts:\n  castle:\n    doors:\n      nodes:\n"
                + "        in:\n          type: EVENT\n          script-type: onRegionEnter\n          outputs: [hi]\n"
                + "        hi:\n          type: ACTION\n          script-type: send_message\n"
                + "          parameters:\n            message: script saw you enter\n"
                + "        click:\n          type: EVENT\n          script-type: onRegionLeftClick\n          outputs: [ow]\n"
                + "        ow:\n          type: ACTION\n          script-type: send_message\n"
                + "          parameters:\n            message: script saw a left click\n"
                + "        right:\n          type: EVENT\n          script-type: onRegionRightClick\n          outputs: [rc]\n"
                + "        rc:\n          type: ACTION\n          script-type: send_message\n"
                + "          parameters:\n            message: script saw a right click\n");
        alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);
        type(alex, "/wl join castle");
        
        // Starting outside at (10,0,10) makes the move to (2,1,2) exactly one entry.
        walk(alex, 10, 0, 10);
        walk(alex, 2, 1, 2);
        assertEquals(1, count(alex, "» Entered: arena"));
        assertEquals(1, count(alex, "script saw you enter"));
        // (2.5,1,2) is in the same block as (2,1,2), so no second entry follows.
        walk(alex, 2.5, 1, 2);
        assertEquals(1, count(alex, "» Entered: arena"), "moving inside the block enters nothing");
        walk(alex, 9, 1, 2);
        assertEquals(1, count(alex, "» Left: arena"));
        // Left hits: (4,3,4) is a region corner and fires the event, while (5,3,4) is one block
        // outside and does not.
        server.hit(alex, 4, 3, 4, true);
        server.hit(alex, 5, 3, 4, true);
        assertEquals(1, count(alex, "script saw a left click"));
        server.hit(alex, 4, 3, 4, false);
        assertEquals(1, count(alex, "script saw a right click"), "once, though raised for each hand");
        
        type(bob, "/wl join castle");
        type(bob, "/wl region list");
        assertTrue(said(bob).contains("You can only manage regions for worlds you own!"));
        type(alex, "/wl region delete arena");
        assertTrue(said(alex).contains("Deleted region: arena"));
        type(alex, "/wl region list");
        assertTrue(said(alex).contains("No regions in this world."));
        // Deleting also clears the region from data.yml, leaving regions.castle with no keys.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(folder, "plugins/TalsaVo/data.yml"));
        assertTrue(data.getConfigurationSection("regions.castle").getKeys(false).isEmpty());
    }
    
    @Test
    void containmentTakesCornersInAnyOrderAndWholeBlocks() {
        start();
        World world = server.getWorlds().get(0);
        // The corners are given max first. Containment works on whole blocks, so x runs from 0 up
        // to, but not including, 6: 5.9 is in, while 6 and -0.1 are out.
        Region region = new Region("r", "world", new Vector(5, 5, 5), new Vector(0, 0, 0), "box");
        assertTrue(region.contains(new Location(world, 0, 0, 0)));
        assertTrue(region.contains(new Location(world, 5.9, 5.9, 5.9)));
        assertFalse(region.contains(new Location(world, 6, 3, 3)));
        assertFalse(region.contains(new Location(world, -0.1, 3, 3)));
        // The same coordinates in another world are outside the region.
        assertFalse(region.contains(new Location(server.getWorld("talsavo_main"), 3, 3, 3)));
    }
    
    @Test
    void enteringANestedRegionOnlyEntersThatOne() {
        Player alex = alexInCastle();
        // outer spans 0 to 20 on x and z, and the SAFE region inner spans 8 to 12 within it.
        RegionManager.getInstance().addRegion("castle", new Region("outer", "castle", new Vector(0, 0, 0), new Vector(20, 5, 20), "outer"));
        Region safe = new Region("inner", "castle", new Vector(8, 0, 8), new Vector(12, 5, 12), "inner");
        safe.setType(Region.RegionType.SAFE);
        RegionManager.getInstance().addRegion("castle", safe);
        // (2,1,2) enters outer; (10,1,10) enters inner while staying in outer; (15,1,15) leaves
        // inner only. So outer sees one entry and no leave.
        walk(alex, 2, 1, 2);
        walk(alex, 10, 1, 10);
        walk(alex, 15, 1, 15);
        assertEquals(1, count(alex, "» Entered: outer"));
        assertEquals(1, count(alex, "» Entered: inner"));
        assertEquals(1, count(alex, "You entered a safe zone."));
        assertEquals(1, count(alex, "You left the safe zone."));
        assertEquals(0, count(alex, "» Left: outer"));
        // The regions tracked for Alex still include outer but no longer inner.
        assertTrue(RegionManager.getInstance().isPlayerInRegion(alex, "outer"));
        assertFalse(RegionManager.getInstance().isPlayerInRegion(alex, "inner"));
    }
}

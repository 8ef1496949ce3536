/*
 * Tests the rules that commands and menus rest on by calling ManagedWorld, DataManager and the
 * create command directly. It covers who may join and build and which role each player holds under
 * each visibility, and build borders by radius and by x/z limits. It also covers cleaned world
 * names, refused duplicates and the per-player world limit, plus a full save, restart and load of
 * worlds, player contexts, regions and scripts. Players are joined only to get Player objects; the
 * ManagedWorld used for the role checks has no Bukkit world.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: access and roles, build borders, world names and limits, the data.yml round trip
 */
class RulesTest extends ServerTest {
    
    @Test
    void whoMayJoinAndBuildUnderEachVisibility() {
        start();
        // The order of names fixes each player's index in p and the order of the digits in the
        // access strings below.
        String[] names = {"Owner", "Builder", "Dev", "Listed", "Friend", "Stranger"};
        Player[] p = new Player[names.length];
        for (int i = 0; i < names.length; i++) {
            p[i] = server.join(names[i], false);
        }
        // The owner is set by UUID; the builder, developer and whitelisted player by name; the
        // friend by UUID.
        ManagedWorld world = new ManagedWorld("w", null, p[0].getUniqueId());
        world.addBuilder("Builder");
        world.addDeveloper("Dev");
        world.addWhitelistedPlayer("Listed");
        world.addFriend(p[4].getUniqueId());
        
        // Per visibility: access of each player, then the role of Friend and Stranger
        Object[][] expected = {
            {ManagedWorld.WorldVisibility.PUBLIC, "111111", "PLAYER", "PLAYER"},
            {ManagedWorld.WorldVisibility.PRIVATE, "111000", "VISITOR", "VISITOR"},
            {ManagedWorld.WorldVisibility.FRIENDS_ONLY, "111010", "PLAYER", "VISITOR"},
            {ManagedWorld.WorldVisibility.WHITELISTED, "111100", "VISITOR", "VISITOR"},
        };
        // In each row the owner, builder and developer always get access. The whitelisted player
        // gets it under PUBLIC and WHITELISTED, the friend under PUBLIC and FRIENDS_ONLY, and the
        // stranger only under PUBLIC. For example, FRIENDS_ONLY gives 111010.
        for (Object[] row : expected) {
            world.setVisibility((ManagedWorld.WorldVisibility) row[0]);
            StringBuilder access = new StringBuilder();
            for (Player player : p) {
                access.append(world.canAccess(player) ? '1' : '0');
            }
            assertEquals(row[1], access.toString(), row[0].toString());
            assertEquals(row[2], world.getUserRole(p[4]).name(), row[0] + " friend");
            assertEquals(row[3], world.getUserRole(p[5]).name(), row[0] + " stranger");
            // Named roles hold under every visibility, and the whitelisted player is PLAYER in
            // each row.
            assertEquals("OWNER BUILDER DEVELOPER PLAYER", world.getUserRole(p[0]) + " " + world.getUserRole(p[1])
                    + " " + world.getUserRole(p[2]) + " " + world.getUserRole(p[3]));
        }
        // Build rights are checked under the last visibility set, WHITELISTED: only the owner,
        // builder and developer may build.
        StringBuilder builders = new StringBuilder();
        for (Player player : p) {
            builders.append(world.canBuild(player) ? '1' : '0');
        }
        assertEquals("111000", builders.toString());
        // A name that is both builder and developer reports DEVELOPER.
        world.addBuilder("Dev");
        assertEquals(ManagedWorld.UserRole.DEVELOPER, world.getUserRole(p[2]));
    }
    
    @Test
    void buildBordersByRadiusAndByLimits() {
        start();
        World lobby = Bukkit.getWorld("talsavo_main"); // spawn at 0, 64, 0
        ManagedWorld world = new ManagedWorld("w", lobby, UUID.randomUUID());
        assertTrue(world.isWithinBuildBorders(new Location(lobby, 5000, 64, 0)), "disabled borders allow all");
        world.setBuildBordersEnabled(true);
        // With radius 10 around spawn (0,64,0), (6,8) lies at distance 10 and passes, while (8,8)
        // lies at about 11.3 and fails. So the check uses straight-line distance with the edge
        // included, not a square.
        world.setBuildBorderRadius(10);
        assertTrue(world.isWithinBuildBorders(new Location(lobby, 6, 64, 8)));
        assertFalse(world.isWithinBuildBorders(new Location(lobby, 8, 64, 8)));
        // Radius 0 turns the radius check off, and the limits are inclusive, so x 5, z -5 is in
        // and x 6 is out.
        world.setBuildBorderRadius(0);
        world.setBuildBorderLimits(-5, 5, -5, 5);
        assertTrue(world.isWithinBuildBorders(new Location(lobby, 5, 64, -5)));
        assertFalse(world.isWithinBuildBorders(new Location(lobby, 6, 64, 0)));
        // With both set, a point must pass both checks: x 6 is within radius 100 but outside the
        // limits.
        world.setBuildBorderRadius(100);
        assertFalse(world.isWithinBuildBorders(new Location(lobby, 6, 64, 0)), "both limits apply");
    }
    
    @Test
    void worldNamesAreCleanedDuplicatesRefusedAndThePerPlayerLimitHolds() throws Exception {
        // The config is written before start, so the limit of one world per player is loaded.
        File config = new File(folder, "plugins/TalsaVo/config.yml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "general:\n  max-worlds-per-player: 1\n".getBytes(StandardCharsets.UTF_8));
        start();
        Player alex = server.join("Alex", false);
        Player admin = server.join("Admin", true);
        // Letters are lowercased, and the dot and exclamation mark each become an underscore.
        type(alex, "/wl create My.Castle!");
        assertEquals("my_castle_", alex.getWorld().getName());
        type(alex, "/wl create other");
        assertTrue(said(alex).contains("You have reached the maximum number of worlds (1)!"));
        // MY_CASTLE_ cleans to the existing my_castle_, and talsavo_main is the lobby, so both are
        // refused.
        type(admin, "/wl create MY_CASTLE_");
        type(admin, "/wl create talsavo_main");
        assertEquals(2, count(admin, "A world with that name already exists!"));
        // Admin joined with the flag true and creates two worlds despite the limit of one.
        type(admin, "/wl create one");
        type(admin, "/wl create two");
        assertEquals("two", admin.getWorld().getName(), "admins pass the limit");
        // With no name, the usage line is sent.
        type(alex, "/wl create");
        assertTrue(said(alex).contains("Usage: /worldlobby create <world-name>"));
    }
    
    @Test
    void dataManagerRoundTripsEveryRecordKind() {
        start();
        DataManager data = WorldManager.getInstance().getDataManager();
        UUID owner = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        // Each field gets a value of its own, so any field lost in saving shows up in the
        // comparison after the restart.
        ManagedWorld world = new ManagedWorld("keep", null, owner);
        world.setCreationTime(12345L);
        world.setDescription("Old keep");
        world.setVisibility(ManagedWorld.WorldVisibility.WHITELISTED);
        world.setCategory(ManagedWorld.WorldCategory.PARKOUR);
        world.setWorldType(WorldType.AMPLIFIED);
        world.setEnvironment(World.Environment.THE_END);
        world.setWeatherEnabled(false);
        world.setMobsEnabled(false);
        world.setNaturalGenerationEnabled(false);
        world.setInventoryMode(ManagedWorld.WorldInventoryMode.SCRIPT_LOCKED);
        world.setCurrentMode(ManagedWorld.WorldMode.DEV);
        world.addBuilder("Ann");
        world.addDeveloper("Ben");
        world.addWhitelistedPlayer("Cid");
        world.addFriend(friend);
        world.addAllowedPlayer(friend);
        world.setBuildBordersEnabled(true);
        world.setBuildBorderRadius(50);
        world.setBuildBorderLimits(-1, 2, -3, 4);
        data.saveWorld(world);
        
        UUID playerId = UUID.randomUUID();
        PlayerContext context = new PlayerContext(playerId);
        context.setCurrentWorldName("keep");
        context.setCurrentMode(ManagedWorld.WorldMode.PLAY);
        context.setLastWorldSwitch(1000L);
        context.setWorldsVisited(7);
        context.setTotalPlayTime(99999L);
        context.setLastVisitedWorld("old");
        context.setPersistentSetting("last_checkpoint", "cp2");
        context.setPersistentSetting("coins", 5);
        data.savePlayerContext(context);
        
        // The corners are out of order; after loading, min and max are taken per axis, giving
        // (-1,0,3) and (1,2,5).
        Region region = new Region("gate_1", "keep", new Vector(1, 2, 3), new Vector(-1, 0, 5), "Gate");
        region.setType(Region.RegionType.CHECKPOINT);
        region.setEnabled(false);
        region.setScriptId("s1");
        region.setMetadata("show_notifications", false);
        data.saveRegion("keep", region);
        
        WorldScript script = new WorldScript("s1", "Quest", "Ann", "keep");
        script.setEnabled(false);
        script.setDescription("A quest");
        ScriptNode start = new ScriptNode("start", ScriptNode.NodeType.EVENT, "onPlayerJoin", "keep");
        // start links forward to say and say links back to start, and both links must survive the
        // reload.
        start.connectOutput("say");
        ScriptNode say = new ScriptNode("say", ScriptNode.NodeType.ACTION, "send_message", "keep");
        say.setParameter("message", "hi");
        say.setParameter("amount", 3);
        say.connectInput("start");
        say.setEnabled(false);
        script.addNode(start);
        script.addNode(say);
        data.saveScript(script);
        
        // The restart reloads the plugin, so the checks below see only what was saved.
        restart();
        data = WorldManager.getInstance().getDataManager();
        ManagedWorld w = data.loadAllWorlds().get(0);
        // Friends and allowed players come back with the owner included alongside the added
        // friend.
        assertEquals(List.of("keep", owner, 12345L, "Old keep", "WHITELISTED", "PARKOUR", "AMPLIFIED", "THE_END",
                false, false, false, "SCRIPT_LOCKED", "DEV", List.of("Ann"), List.of("Ben"), List.of("Cid"),
                Set.of(owner, friend), Set.of(owner, friend), true, 50, -1, 2, -3, 4),
            List.of(w.getName(), w.getOwner(), w.getCreationTime(), w.getDescription(), w.getVisibility().name(),
                w.getCategory().name(), w.getWorldType().name(), w.getEnvironment().name(), w.isWeatherEnabled(),
                w.areMobsEnabled(), w.isNaturalGenerationEnabled(), w.getInventoryMode().name(), w.getCurrentMode().name(),
                w.getBuilders(), w.getDevelopers(), w.getWhitelistedPlayers(), w.getFriends(), w.getAllowedPlayers(),
                w.isBuildBordersEnabled(), w.getBuildBorderRadius(), w.getBuildBorderMinX(), w.getBuildBorderMaxX(),
                w.getBuildBorderMinZ(), w.getBuildBorderMaxZ()));
        
        PlayerContext c = data.loadPlayerContext(playerId);
        assertEquals(List.of("keep", "PLAY", 1000L, 7, 99999L, "old", "cp2", 5),
            List.of(c.getCurrentWorldName(), c.getCurrentMode().name(), c.getLastWorldSwitch(), c.getWorldsVisited(),
                c.getTotalPlayTime(), c.getLastVisitedWorld(), c.getPersistentSettingString("last_checkpoint", null),
                c.getPersistentSettingInt("coins", 0)));
        // A player id that was never saved loads as null.
        assertNull(data.loadPlayerContext(UUID.randomUUID()));
        
        Region r = data.loadRegionsForWorld("keep").get(0);
        assertEquals(List.of("gate_1", "Gate", "CHECKPOINT", false, "s1", false),
            List.of(r.getId(), r.getName(), r.getType().name(), r.isEnabled(), r.getScriptId(),
                r.getMetadataBoolean("show_notifications", true)));
        assertEquals("-1.0,0.0,3.0 1.0,2.0,5.0", r.getMin() + " " + r.getMax());
        
        WorldScript s = data.loadScriptsForWorld("keep").get(0);
        assertEquals(List.of("s1", "Quest", "Ann", "A quest", false, 2),
            List.of(s.getId(), s.getName(), s.getAuthor(), s.getDescription(), s.isEnabled(), s.getNodeCount()));
        ScriptNode n = s.getNodeById("say");
        // Parameters keep their kinds: the string hi and the integer 3.
        assertEquals(List.of("ACTION", "send_message", "hi", 3, false, List.of("start"), List.of("say")),
            List.of(n.getType().name(), n.getScriptType(), n.getParameterString("message", ""), n.getParameterInt("amount", 0),
                n.isEnabled(), n.getConnectedInputs(), s.getNodeById("start").getConnectedOutputs()));
        
        // After each record is deleted, its loader returns an empty list for keep.
        data.deleteRegion("keep", "gate_1");
        data.deleteScript("keep", "s1");
        data.deleteWorld("keep");
        assertTrue(data.loadRegionsForWorld("keep").isEmpty());
        assertTrue(data.loadScriptsForWorld("keep").isEmpty());
        assertTrue(data.loadAllWorlds().isEmpty());
    }
}

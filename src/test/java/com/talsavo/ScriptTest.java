/*
 * Runs node scripts end to end. Each test writes its nodes as short spec strings, node turns each
 * into the YAML block data.yml expects, and castleWithScript creates the world, appends the
 * script, restarts so the plugin loads it, and takes a newly joined player back into the world.
 * The tests then raise events through the server (use, hit, place, break, tick) and check the
 * results through the messages the player received, the inventory, the location, the food level
 * and the world time. The world has to exist on disk before the script is appended, so creating it
 * always comes before the restart.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Node scripts written in data.yml: events, actions, conditions and their operators, delays, loops, random
 */
class ScriptTest extends ServerTest {
    
    /** One node of a script as data.yml holds it: "id TYPE script-type [outputs] key=value..." */
    private static String node(String spec) {
        // The spec is split on single spaces, so no value may contain a space; an underscore in a
        // value is turned into a space when the parameters are written. The first three tokens are
        // the node id, its type and its script-type, and the eight-space indent places the id
        // under "nodes:".
        String[] parts = spec.split(" ");
        // Example: "wait DELAY none [late] ticks=10" starts as "wait:", "type: DELAY" and
        // "script-type: none", then gets "outputs: [late]" and a "parameters:" block holding
        // ticks: '10'.
        StringBuilder yaml = new StringBuilder("        " + parts[0] + ":\n          type: " + parts[1]
                + "\n          script-type: " + parts[2] + "\n");
        StringBuilder params = new StringBuilder();
        // Every token after the third is either a bracketed list or a key=value pair, and they are
        // written in the order given.
        for (int i = 3; i < parts.length; i++) {
            if (parts[i].startsWith("[")) {
                // "[<h2]" becomes "inputs: [h2]", because substring(2) drops only the "[<" and the
                // closing bracket stays; any other bracketed token, such as "[u,gift]", is copied
                // as-is as a YAML flow list of outputs.
                yaml.append(parts[i].startsWith("[<") ? "          inputs: [" + parts[i].substring(2) + "\n"
                        : "          outputs: " + parts[i] + "\n");
            } else {
                // With a limit of 2, a value that holds '=' stays whole; every non-bracket token
                // must contain '=', because kv[1] is read.
                String[] kv = parts[i].split("=", 2);
                // "enabled" is a field of the node itself, not a parameter, and it is written
                // unquoted so YAML reads it as a boolean.
                if (kv[0].equals("enabled")) {
                    yaml.append("          enabled: ").append(kv[1]).append("\n");
                    continue;
                }
                // Values are single-quoted so YAML keeps them as strings, so "13000" is not read
                // as a number and "&eRunning" is not read as an anchor. For example,
                // hello_%player%_in_%world% becomes 'hello %player% in %world%'.
                params.append("            ").append(kv[0]).append(": '").append(kv[1].replace('_', ' ')).append("'\n");
            }
        }
        // The "parameters:" key is written only if at least one pair was collected, so a spec such
        // as "back ACTION respawn_at_checkpoint" gives a node with no parameters.
        return yaml + (params.length() > 0 ? "          parameters:\n" + params : "");
    }
    
    /** Alex's world castle with one script of these nodes; Alex is back in castle */
    private Player castleWithScript(String... nodes) throws Exception {
        // Creating the world by chat comes first so that the stop inside restartWith saves it; the
        // appended script then sits next to it in data.yml.
        start();
        type(server.join("Alex", false), "/wl create castle");
        // The text starts at column zero, so after the append it adds a top-level "scripts" key
        // that holds one script with the id "test" under the world castle.
        StringBuilder yaml = new StringBuilder("scripts:\n  castle:\n    test:\n      name: Test\n      nodes:\n");
        for (String spec : nodes) {
            yaml.append(node(spec));
        }
        restartWith(yaml.toString());
        // After the restart a player is joined again and sent back with /wl join castle, so the
        // world's events reach him; this join is what fires onPlayerJoin.
        Player alex = server.join("Alex", false);
        type(alex, "/wl join castle");
        return alex;
    }
    
    /**
     * Builds a send_message spec; write the text with underscores for spaces, because node splits
     * on spaces.
     */
    private static String say(String id, String text) {
        return id + " ACTION send_message message=" + text;
    }
    
    @Test
    void eventNodesRunTheirActionsForEachWorldEvent() throws Exception {
        // Each event lists its output nodes in brackets, so one event can run more than one
        // action. The "off" event is disabled and still points at "x", so its message must never
        // show up.
        Player alex = castleWithScript(
                "join EVENT onPlayerJoin [j]", say("j", "hello_%player%_in_%world%"),
                "leave EVENT onPlayerLeave [l]", say("l", "bye"),
                "use EVENT onPlayerInteract [u,gift]", say("u", "used"), "gift ACTION give_item material=DIAMOND amount=2",
                "break EVENT onBlockBreak [b]", say("b", "broke"),
                "place EVENT onBlockPlace [p,night]", say("p", "placed"), "night ACTION set_time time=13000",
                "off EVENT onBlockPlace [x] enabled=false", say("x", "never"));
        // The greeting came from the rejoin in castleWithScript, with %player% and %world% filled
        // in.
        assertEquals(1, count(alex, "hello Alex in castle"));
        server.use(alex, 3);
        server.hit(alex, 1, 0, 1, false);
        // Both the use and the hit are expected to reach the onPlayerInteract event, and each runs
        // its actions once, which gives two "used" messages.
        assertEquals(2, count(alex, "used"), "a click raised for each hand runs the script once");
        // contains(material, amount) is true for at least 2, so it still holds if give_item ran
        // for both interactions.
        assertTrue(alex.getInventory().contains(Material.DIAMOND, 2));
        // The block is placed first so that the break on the same spot has something to remove.
        server.place(alex, 1, 0, 1, Material.STONE);
        server.breakBlock(alex, 1, 0, 1);
        assertEquals(1, count(alex, "placed"));
        assertEquals(1, count(alex, "broke"));
        // The disabled onBlockPlace event did not run, even though the place raised its event.
        assertEquals(0, count(alex, "never"));
        // The value set_time wrote, read back from the world.
        assertEquals(13000, alex.getWorld().getTime());
        // Leaving for the lobby raises onPlayerLeave for the castle script.
        type(alex, "/wl lobby");
        assertEquals(1, count(alex, "bye"));
    }
    
    @Test
    void actionsChangeThePlayerAndCheckpointsBringThemBack() throws Exception {
        // One interaction runs six actions. The later onBlockBreak event is wired to
        // respawn_at_checkpoint, which tests whether the checkpoint was recorded.
        Player alex = castleWithScript(
                "use EVENT onPlayerInteract [cp,title,bar,move,food,fly]",
                "cp ACTION trigger_checkpoint checkpoint_id=start",
                "title ACTION send_title title=Go! subtitle=run",
                "bar ACTION send_actionbar message=&eRunning",
                "move ACTION teleport_player x=30 y=5 z=30",
                "food ACTION set_food food=7",
                "fly ACTION set_fly allow_flight=false",
                "hit EVENT onBlockBreak [back]", "back ACTION respawn_at_checkpoint");
        server.use(alex, 3);
        assertEquals(30.0, alex.getLocation().getX());
        assertEquals(7, alex.getFoodLevel());
        assertEquals(false, alex.getAllowFlight());
        // Title and action bar text reach the player as prefixed messages. "Running" shows without
        // "&e" because the code was turned into a colour code, and count strips colour codes.
        assertEquals(1, count(alex, "[title] Go! / run"));
        assertEquals(1, count(alex, "[action bar] Running"));
        assertEquals(1, count(alex, "Checkpoint reached!"));
        
        // The block break at the spot the teleport reached raises the event that leads to
        // respawn_at_checkpoint.
        server.breakBlock(alex, 30, 5, 30);
        // X is back at 0.0 and not 30, so the checkpoint held the position from before the
        // teleport.
        assertEquals(0.0, alex.getLocation().getX());
        assertEquals("castle", alex.getWorld().getName());
    }
    
    @Test
    void conditionsAndTheirComparisonOperators() throws Exception {
        // Each condition leads to its message node only when it passes. Health starts at 20, so h1
        // (20 > 10), h3 (== 20) and h4 (>= 20) pass, while h2, h5 and h6 fail, and h7 uses the
        // operator "bigger", which is expected to send nothing. For rank "gold-member", s1 to s3
        // pass and s4 and s5 fail. The "gated" and "open" events take h2 and h1 as inputs, and
        // only "open" is expected.
        Player alex = castleWithScript(
                "use EVENT onPlayerInteract [rank,h1,h2,h3,h4,h5,h6,h7,s1,s2,s3,s4,s5,i1,i2,g1,f1,w1,t1,p1]",
                "rank VARIABLE set name=rank value=gold-member",
                "h1 CONDITION player_health_check [m-h1] operator=greater health=10",
                "h2 CONDITION player_health_check [m-h2] operator=less health=10",
                "h3 CONDITION player_health_check [m-h3] operator=equals health=20",
                "h4 CONDITION player_health_check [m-h4] operator=greaterorequal health=20",
                "h5 CONDITION player_health_check [m-h5] operator=lessorequal health=19",
                "h6 CONDITION player_health_check [m-h6] operator=notequal health=20",
                "h7 CONDITION player_health_check [m-h7] operator=bigger health=1",
                "s1 CONDITION variable_check [m-s1] variable=rank operator=equals value=gold-member",
                "s2 CONDITION variable_check [m-s2] variable=rank operator=contains value=member",
                "s3 CONDITION variable_check [m-s3] variable=rank operator=startswith value=gold",
                "s4 CONDITION variable_check [m-s4] variable=rank operator=endswith value=gold",
                "s5 CONDITION variable_check [m-s5] variable=rank operator=notequal value=gold-member",
                "i1 CONDITION player_has_item [m-i1] material=COMPASS",
                "i2 CONDITION player_has_item [m-i2] material=DIAMOND",
                "g1 CONDITION player_gamemode_check [m-g1] gamemode=CREATIVE",
                "f1 CONDITION player_flying_check [m-f1] flying=true",
                "w1 CONDITION weather_check [m-w1] weather=rain",
                "t1 CONDITION time_check [m-t1] operator=lessthan time=100",
                "p1 CONDITION player_has_permission [m-p1] permission=talsavo.admin",
                "gated EVENT onPlayerInteract [m-gated] [<h2]",
                "jump EVENT onPlayerInteract [c1,m-jump] [<j]", "j CONDITION cooldown_check cooldown_id=jump cooldown_seconds=60",
                "heal EVENT onPlayerInteract [c2,m-heal] [<h]", "h CONDITION cooldown_check cooldown_id=heal cooldown_seconds=60",
                "c1 ACTION set_cooldown cooldown_id=jump", "c2 ACTION set_cooldown cooldown_id=heal",
                say("m-jump", "jump"), say("m-heal", "heal"),
                "open EVENT onPlayerInteract [m-open] [<h1]",
                say("m-h1", "h1"), say("m-h2", "h2"), say("m-h3", "h3"), say("m-h4", "h4"), say("m-h5", "h5"),
                say("m-h6", "h6"), say("m-h7", "h7"), say("m-s1", "s1"), say("m-s2", "s2"), say("m-s3", "s3"),
                say("m-s4", "s4"), say("m-s5", "s5"), say("m-i1", "i1"), say("m-i2", "i2"), say("m-g1", "g1"),
                say("m-f1", "f1"), say("m-w1", "w1"), say("m-t1", "t1"), say("m-p1", "p1"),
                say("m-gated", "gated"), say("m-open", "open"));
        // Messages received so far, such as the join greeting, are dropped so that said() can be
        // compared exactly.
        clear(alex);
        server.use(alex, 3);
        // The exact expected output shows that the owner holds a compass, plays in CREATIVE, is
        // flying and is under time 100. It also shows that the rain, diamond and permission checks
        // fail and that both cooldown events run the first time.
        assertEquals("h1\nh3\nh4\ns1\ns2\ns3\ni1\ng1\nf1\nt1\njump\nheal\nopen", said(alex));
        // A second use, well inside the 60-second cooldowns: "jump" is still counted only once, so
        // the cooldown set under that id now blocks it.
        server.use(alex, 3);
        assertEquals(1, count(alex, "jump"), "each cooldown holds its own id");
    }
    
    @Test
    void delaysLoopsAndRandomNodes() throws Exception {
        // The delay waits 10 ticks, the plain loop runs 3 times, the spaced loop runs twice with 5
        // ticks between runs, and the random node picks one of its two outputs.
        Player alex = castleWithScript(
                "use EVENT onPlayerInteract [wait,loop,spaced,pick]",
                "wait DELAY none [late] ticks=10", say("late", "late"),
                "loop LOOP none [each] iterations=3", say("each", "each"),
                "spaced LOOP none [step] iterations=2 delay_ticks=5", say("step", "step"),
                "pick RANDOM none [a,b]", say("a", "a"), say("b", "b"));
        clear(alex);
        server.use(alex, 3);
        // A loop without delay_ticks runs all three iterations within the use itself.
        assertEquals(3, count(alex, "each"));
        // The first spaced step appears after one tick.
        server.tick(1);
        assertEquals(1, count(alex, "step"));
        // That makes nine ticks in all: the second step, 5 ticks after the first, has come, but
        // the 10-tick delay has not yet run out.
        server.tick(8);
        assertEquals(0, count(alex, "late"));
        assertEquals(2, count(alex, "step"));
        // The tenth tick lets the delayed message through.
        server.tick(1);
        assertEquals(1, count(alex, "late"));
        
        // The 29 uses here plus the one above make 30 random picks; messages were not cleared, so
        // all of them are counted.
        for (int i = 1; i < 30; i++) {
            server.use(alex, 3);
        }
        // equals is used rather than count's contains, so longer messages such as "late" or "each"
        // are not counted as "a".
        long a = alex.getMessages().stream().filter("a"::equals).count();
        long b = alex.getMessages().stream().filter("b"::equals).count();
        // Every use picks exactly one output, so the two counts add up to 30.
        assertEquals(30, a + b);
        assertTrue(a > 0 && b > 0);
    }
}

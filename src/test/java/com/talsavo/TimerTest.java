/*
 * Checks /wl timer: it announces a countdown, then when the countdown ends it broadcasts the start
 * to every online player and runs the world's onTimer scripts only for the players inside that
 * world.
 */
package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * /wl timer: countdown, start broadcast, onTimer scripts for the players in the world
 */
class TimerTest extends ServerTest {
    
    @Test
    void timerEndsOnceAndRunsOnTimerScriptsForThePlayersInTheWorld() throws Exception {
        start();
        type(server.join("Alex", false), "/wl create castle");
        // A script written by hand in the shape node builds in ScriptTest; its id "party" is the
        // name that /wl timer uses.
        restartWith("scripts:\n"
                + "  castle:\n"
                + "    party:\n"
                + "      nodes:\n"
                + "        timer:\n"
                + "          type: EVENT\n"
                + "          script-type: onTimer\n"
                + "          outputs: [tell]\n"
                + "        tell:\n"
                + "          type: ACTION\n"
                + "          script-type: send_message\n"
                + "          parameters:\n"
                + "            message: '&dParty time in %world%, %player%!'\n");
        Player alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);
        type(alex, "/wl join castle");
        
        type(alex, "/wl timer 2 party");
        assertEquals(1, count(alex, "starts in 2 seconds"));
        // Two seconds are 40 ticks at 20 ticks a second, so 60 ticks leave a margin, and the
        // counts of 1 show the timer ended only once.
        server.tick(60);
        assertEquals(1, count(alex, "Party time in castle, Alex!"));
        assertEquals(1, count(alex, "Event 'party' has started in world 'castle'"));
        // The player in the lobby gets the broadcast but not the script's message, because onTimer
        // runs only for players in castle.
        assertEquals(1, count(bob, "Event 'party' has started"));
        assertEquals(0, count(bob, "Party time"));
    }
}

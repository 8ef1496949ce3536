package com.talsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Start and stop: enable from plugin.yml, a world made, kept across a restart
 */
class TalsaVoTest extends ServerTest {
    
    @Test
    void worldMadeBeforeARestartIsListedAfterIt() {
        start();
        Player alex = server.join("Alex", false);
        assertEquals("talsavo_main", alex.getWorld().getName());
        
        type(alex, "/wl create castle");
        assertEquals("castle", alex.getWorld().getName());
        type(alex, "/wl list");
        assertTrue(said(alex).contains("• castle - Owner: Alex [PUBLIC]"), said(alex));
        assertTrue(new File(folder, "plugins/TalsaVo/config.yml").exists());
        
        restart();
        Player again = server.join("Alex", false);
        type(again, "/wl list");
        assertTrue(said(again).contains("• castle - Owner: Alex [PUBLIC]"), said(again));
    }
}

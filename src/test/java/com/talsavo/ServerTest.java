package com.talsavo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests: TalsaVo on the stand-in server (stubs/), loaded from plugin.yml as a server loads it
 */
abstract class ServerTest {
    
    /**
     * A new folder for each test, so no data.yml carries over between tests.
     */
    @TempDir
    File folder;
    
    Server server;
    
    Server start() {
        server = Server.start(folder, false);
        return server;
    }
    
    /** Start; Alex joins and makes the world castle, where he now is */
    Player alexInCastle() {
        start();
        Player alex = server.join("Alex", false);
        type(alex, "/wl create castle");
        return alex;
    }
    
    /** Restart: disable, a new server on the same folder, enable */
    Server restart() {
        // Stopping first lets disable write data.yml before the new server reads the same folder.
        server.stop();
        return start();
    }
    
    /** Restart with these lines added to data.yml, as a user writes scripts there */
    Server restartWith(String dataYaml) throws IOException {
        // Stop first so the disable save cannot overwrite the added lines. APPEND without CREATE
        // throws if data.yml is absent.
        server.stop();
        Files.write(new File(folder, "plugins/TalsaVo/data.yml").toPath(),
                dataYaml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return start();
    }
    
    @AfterEach
    void stopServer() {
        // Tests that never started have no server to stop.
        if (server != null) {
            server.stop();
        }
    }
    
    /** A player types a line (a /command or chat), then one tick runs */
    void type(Player player, String line) {
        server.chat(player, line);
        // One tick lets work scheduled by the command run before the test checks.
        server.tick(1);
    }
    
    /** Everything the player was sent, colour codes stripped, one message a line */
    static String said(Player player) {
        // Messages keep their order, so tests can compare the whole sequence.
        return ChatColor.stripColor(String.join("\n", player.getMessages()));
    }
    
    /** How many messages the player was sent that contain the text */
    static long count(Player player, String text) {
        // Counts messages, not occurrences: a message holding the text twice counts once.
        return player.getMessages().stream().filter(m -> ChatColor.stripColor(m).contains(text)).count();
    }
    
    /** Forget what the player was sent so far */
    static void clear(Player player) {
        player.getMessages().clear();
    }
    
    /** The title of the menu the player has open */
    static String menu(Player player) {
        return player.getOpenInventory().getTitle();
    }
}

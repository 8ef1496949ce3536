// Console of the stand-in server (stubs/, see README): starts the stand-in Minecraft server with TalsaVo in
// the folder "server" (or the first argument) and lets a person play it by typing, one line one act;
// after each line one tick runs. See the README for the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Server server = Server.start(new File(args.length > 0 ? args[0] : "server"), true);
        boolean piped = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.stripLeading(); // a tab line's trailing space counts
            if (line.isBlank()) continue;
            if (piped) System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                int ticks = run(server, line);
                server.tick(ticks);
            } catch (RuntimeException e) {
                System.out.println("(cannot do that: " + e + ")");
            }
        }
        server.stop();
    }

    /** Does one console line; returns the ticks to let pass after it. */
    private static int run(Server server, String line) {
        String[] w = line.split("\\s+");
        int colon = line.indexOf(':');
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            Player player = player(server, line.substring(0, colon));
            String text = line.substring(colon + 1).stripLeading();
            if (text.startsWith("tab /")) {
                System.out.println("[" + player.getName() + "] completions: " + server.tabComplete(player, text.substring(5)));
            } else {
                server.chat(player, text.trim());
            }
            return 1;
        }
        switch (w[0]) {
            case "join":
                server.join(w[1], w.length > 2 && w[2].equals("op"));
                break;
            case "quit":
                server.quit(player(server, w[1]));
                break;
            case "click":
                server.click(player(server, w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right"));
                break;
            case "use":
                server.use(player(server, w[1]), Integer.parseInt(w[2]));
                break;
            case "hit":
                server.hit(player(server, w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                        w.length > 5 && w[5].equals("left"));
                break;
            case "move": {
                Player player = player(server, w[1]);
                Location at = player.getLocation();
                server.move(player, new Location(at.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), at.getYaw(), at.getPitch()));
                break;
            }
            case "look": {
                Player player = player(server, w[1]);
                Location at = player.getLocation();
                at.setYaw(Float.parseFloat(w[2]));
                at.setPitch(Float.parseFloat(w[3]));
                server.move(player, at);
                break;
            }
            case "break":
                server.breakBlock(player(server, w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                break;
            case "place":
                server.place(player(server, w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                        Material.valueOf(w[5].toUpperCase()));
                break;
            case "damage":
                server.damage(player(server, w[1]), Double.parseDouble(w[2]));
                break;
            case "respawn":
                server.respawn(player(server, w[1]));
                break;
            case "where": {
                Player p = player(server, w[1]);
                Location at = p.getLocation();
                System.out.println("[where] " + p.getName() + ": world=" + at.getWorld().getName() + " x=" + at.getX()
                        + " y=" + at.getY() + " z=" + at.getZ() + " gamemode=" + p.getGameMode() + " flying=" + p.isFlying()
                        + " health=" + p.getHealth());
                break;
            }
            case "inv": {
                Player p = player(server, w[1]);
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < p.getInventory().getSize(); i++) {
                    ItemStack item = p.getInventory().getItem(i);
                    if (item == null) continue;
                    String name = item.hasItemMeta() ? " " + ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "";
                    items.append(items.length() > 0 ? " | " : "").append(i).append(' ').append(item.getType())
                            .append(" x").append(item.getAmount()).append(name);
                }
                System.out.println("[inv] " + p.getName() + ": " + items);
                break;
            }
            case "block": {
                Block block = server.getWorld(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                String lines = block.getState() instanceof Sign sign
                        ? " " + ChatColor.stripColor(String.join("|", sign.getLine(0), sign.getLine(1), sign.getLine(2), sign.getLine(3)))
                        : "";
                System.out.println("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + w[4] + ": " + block.getType() + lines);
                break;
            }
            case "wait":
                return Integer.parseInt(w[1]);
            default:
                System.out.println("(unknown line; see the README for the console's lines)");
                return 0;
        }
        return 1;
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayer(name);
        if (player == null || !player.getName().equalsIgnoreCase(name)) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}

// Stand-in for the Minecraft server (Spigot/Paper) behind org.bukkit.Server (stubs/, see README). It does the
// host's part and no more: loads the plug-in from plugin.yml, keeps worlds and players, routes commands and
// tab completion to the plugin.yml command, raises the events of a player's acts, and runs scheduled tasks
// on ticks (20 a second) that advance on demand. A task's, handler's or command's exception is logged.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final class Task {
        final BukkitRunnable runnable;
        final long period;
        long next;

        Task(BukkitRunnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final File folder;
    private final boolean echo;
    private final Logger logger;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<Task> tasks = new ArrayList<>();
    private PluginDescriptionFile description;
    private JavaPlugin plugin;
    private long currentTick;
    private boolean stopped;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[Console] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private Server(File folder, boolean echo) {
        this.folder = folder;
        this.echo = echo;
        this.logger = newLogger("Server");
    }

    /** Starts a server in that folder: default world, the plug-in from plugin.yml, enabled. */
    public static Server start(File folder, boolean echo) {
        Server server = new Server(folder, echo);
        Bukkit.setServer(server);
        server.load();
        return server;
    }

    private void load() {
        folder.mkdirs();
        loadKnownNames();
        createWorld(WorldCreator.name("world"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yaml = new Yaml().load(in);
            description = new PluginDescriptionFile(yaml);
            for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
                Map<String, Object> info = entry.getValue() != null ? entry.getValue() : new HashMap<>();
                List<String> aliases = new ArrayList<>();
                if (info.get("aliases") instanceof List) {
                    for (Object alias : (List<?>) info.get("aliases")) aliases.add(String.valueOf(alias));
                } else if (info.get("aliases") != null) {
                    aliases.add(String.valueOf(info.get("aliases")));
                }
                String usage = info.get("usage") != null ? String.valueOf(info.get("usage")) : "/" + entry.getKey();
                PluginCommand command = new PluginCommand(entry.getKey(), usage);
                commands.put(entry.getKey().toLowerCase(), command);
                for (String alias : aliases) commands.put(alias.toLowerCase(), command);
            }
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
                    newLogger(description.getName()));
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not load the plug-in from plugin.yml", e);
            return;
        }
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
        }
    }

    /** Players leave, the plug-in is disabled, tasks end. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (Player player : new ArrayList<>(players.values())) {
            quit(player);
        }
        if (plugin != null) {
            logger.info("Disabling " + description.getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + description.getName(), t);
            }
        }
        tasks.clear();
        pluginManager.clear();
    }

    // ==========================================
    // OUTPUT
    // ==========================================

    /** A line of output, printed when the console runs. */
    public void print(String line) {
        if (echo) System.out.println(line);
    }

    public Logger getLogger() { return logger; }

    private Logger newLogger(String name) {
        Logger named = new Logger(name, null) { };
        named.setUseParentHandlers(false);
        named.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().trim());
                }
                print(line.toString());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return named;
    }

    // ==========================================
    // WORLDS
    // ==========================================

    /** Makes or loads a world and its folder. */
    public World createWorld(WorldCreator creator) {
        World world = worlds.get(creator.name());
        if (world == null) {
            world = new World(creator.name(), creator.environment());
            new File(folder, creator.name()).mkdirs();
            worlds.put(creator.name(), world);
            logger.info("Preparing level \"" + creator.name() + "\"");
        }
        return world;
    }

    /**
     * The save flag is ignored here, whereas Bukkit writes the world to disk before unloading when
     * it is true.
     */
    public boolean unloadWorld(World world, boolean save) {
        if (world == getWorlds().get(0) || !world.getPlayers().isEmpty()) return false;
        return worlds.remove(world.getName()) != null;
    }

    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public File getWorldContainer() { return folder; }

    // ==========================================
    // PLAYERS
    // ==========================================

    /** A player connects (op: server operator) at the default world's spawn. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        knownNames.put(id, name);
        saveKnownNames();
        Player player = new Player(name, id, op, getWorlds().get(0).getSpawnLocation());
        players.put(id, player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
        player.closeInventory();
        print(player.getName() + " left the game");
    }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        // The first prefix match in join order is returned here, whereas Bukkit's getPlayer picks
        // the prefix match whose name is closest in length to the one given.
        for (Player player : players.values()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) return player;
        }
        return null;
    }

    /** A player by UUID, with the name of a player who joined before (also before a restart). */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
        };
    }

    private File knownNamesFile() {
        return new File(folder, "usercache.txt");
    }

    private void loadKnownNames() {
        try {
            if (!knownNamesFile().exists()) return;
            for (String line : Files.readAllLines(knownNamesFile().toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(" ", 2);
                if (parts.length == 2) knownNames.put(UUID.fromString(parts[0]), parts[1]);
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.warning("Cannot read usercache.txt: " + e.getMessage());
        }
    }

    private void saveKnownNames() {
        StringBuilder text = new StringBuilder();
        knownNames.forEach((id, name) -> text.append(id).append(' ').append(name).append('\n'));
        try {
            Files.write(knownNamesFile().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Cannot write usercache.txt: " + e.getMessage());
        }
    }

    /** plugin.yml's default for a permission (true, false, op, not op); an undeclared one is op-only. */
    public boolean permissionDefault(String permission, boolean op) {
        Map<String, Object> info = description != null ? description.getPermissions().get(permission) : null;
        String value = info != null ? String.valueOf(info.get("default")).toLowerCase() : "op";
        switch (value) {
            case "true": return true;
            case "false": return false;
            case "not op": case "notop": case "!op": return !op;
            default: return op;
        }
    }

    // ==========================================
    // COMMANDS AND CHAT
    // ==========================================

    public CommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** A command line (without the slash) goes to the plugin.yml command or alias. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // The plugin.yml permission of the command is not checked before the executor runs, unlike
        // Bukkit, whose PluginCommand tests it and refuses a sender who lacks it.
        try {
            if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Tab completions of a partial command line (without the slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        List<String> result = new ArrayList<>();
        if (parts.length == 1) {
            for (String label : commands.keySet()) {
                if (label.startsWith(parts[0].toLowerCase())) result.add(label);
            }
            return result;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) return result;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // With no tab completer set, nothing is offered here, whereas Bukkit's PluginCommand
            // falls back to an executor that is also a TabCompleter and then to the names of
            // online players.
            if (command.getTabCompleter() != null) {
                List<String> completions = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
                if (completions != null) result.addAll(completions);
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, t);
        }
        return result;
    }

    /** A chat line: "/..." is a command, anything else is chat that others see unless cancelled. */
    public void chat(Player player, String line) {
        if (line.startsWith("/")) {
            dispatchCommand(player, line.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, line);
        pluginManager.callEvent(event);
        // Handlers run on the calling thread, and every online player gets the original line, so a
        // handler's change to the message, format or recipients has no effect, unlike Bukkit,
        // which sends the event's formatted message to its recipients.
        if (!event.isCancelled()) {
            for (Player other : getOnlinePlayers()) {
                other.sendMessage("<" + player.getName() + "> " + line);
            }
        }
    }

    // ==========================================
    // A PLAYER'S ACTS
    // ==========================================

    /** Left-clicks a slot of the open menu. */
    public void click(Player player, int slot) {
        click(player, slot, false);
    }

    /**
     * Left- (or right-) clicks a slot of the open screen; unless the click is cancelled, a menu's item is taken out.
     * The slots past the menu's last are the player's own inventory.
     */
    public void click(Player player, int slot, boolean right) {
        if (!player.hasMenuOpen()) {
            print("(" + player.getName() + " has no menu open)");
            return;
        }
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize();
        InventoryClickEvent event = new InventoryClickEvent(view, player, slot, right);
        pluginManager.callEvent(event);
        ItemStack item = slot < size ? view.getItem(slot) : null;
        if (!event.isCancelled() && item != null) {
            view.getTopInventory().setItem(slot, null);
            player.getInventory().addItem(item);
            print("(" + player.getName() + " took the item from slot " + slot + ")");
        }
    }

    /** Right-clicks the air holding the item of that hotbar slot. */
    public void use(Player player, int slot) {
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(slot), null,
                EquipmentSlot.HAND));
    }

    /** Right- (or left-) clicks a block with empty hands; as on a server, a right click is raised once for each hand. */
    public void hit(Player player, int x, int y, int z, boolean left) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        pluginManager.callEvent(new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, null, block,
                EquipmentSlot.HAND));
        if (!left) {
            pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, EquipmentSlot.OFF_HAND));
        }
    }

    /** Walks (or turns) to that place in the current world, unless the move is cancelled. */
    public void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) player.setLocation(to);
    }

    public void breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR);
    }

    public void place(Player player, int x, int y, int z, Material material) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        Material before = block.getType();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) block.setType(before);
    }

    public void damage(Player player, double amount) {
        // The event carries no amount, so a handler cannot change the damage, unlike Bukkit, whose
        // EntityDamageEvent has getDamage and setDamage.
        EntityDamageEvent event = new EntityDamageEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.setHealth(Math.max(0, player.getHealth() - amount));
            // Reaching zero health only prints a line, with no PlayerDeathEvent and no drops,
            // unlike a Bukkit server.
            if (player.getHealth() == 0) print(player.getName() + " died");
        }
    }

    /** Respawns at the default world's spawn unless a handler sets another place. */
    public void respawn(Player player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, getWorlds().get(0).getSpawnLocation());
        pluginManager.callEvent(event);
        player.setHealth(player.getMaxHealth());
        player.teleport(event.getRespawnLocation());
    }

    // ==========================================
    // SCHEDULER
    // ==========================================

    public void schedule(BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    /** Lets that many ticks pass, running the tasks that fall due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.runnable.isCancelled()) {
                    tasks.remove(task);
                } else if (task.next <= currentTick) {
                    try {
                        task.runnable.run();
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "Task " + task.runnable.getClass().getName() + " generated an exception", t);
                    }
                    if (task.period < 0) {
                        tasks.remove(task);
                    } else {
                        task.next = currentTick + Math.max(1, task.period);
                    }
                }
            }
        }
    }
}

/*
 * Handles the player-only /worldlobby command by reading the first argument and sending it to a
 * handler or straight to a collaborator. Collaborators include the WorldManager singleton, new
 * UIManager, WorldBrowser and ScriptingUI instances, the cached UniqueFeatures, and the
 * RegionManager singleton. Most world-editing handlers find the ManagedWorld by the name of the
 * world the player is standing in, check ownership, change it, and then save it through the data
 * manager. Region creation needs an order of calls: pos1 and pos2 fill two per-player maps held by
 * this instance, and region create reads and then clears them.
 */
package com.talsavo;

import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Bukkit calls onCommand on one executor instance for every sender, so the selection maps below
 * hold the pending corners of all players together.
 */
public class WorldLobbyCommand implements CommandExecutor {
    
    /**
     * Kept so UI helpers can be built on demand and so the reload branch can reach the plugin's
     * config and data reload methods.
     */
    private final TalsaVo plugin;
    /**
     * Read once in the constructor and never refreshed, so the timer, minigame, stats,
     * time-travel, broadcast, snapshot and sign handlers all use the instance the plugin returned
     * at that moment.
     */
    private final UniqueFeatures uniqueFeatures;
    
    // Region selection storage
    private final Map<UUID, org.bukkit.Location> playerPos1Selections = new java.util.HashMap<>();
    /**
     * Both maps are keyed by player UUID and live only in memory. An entry is written by pos1 or
     * pos2 and removed only after a successful region create. An unused selection stays until it
     * is overwritten. The stored Location carries its world, which lets region create reject
     * corners set elsewhere.
     */
    private final Map<UUID, org.bukkit.Location> playerPos2Selections = new java.util.HashMap<>();
    
    /**
     * The plugin must already return its UniqueFeatures instance when this runs, because the value
     * is copied into a final field here and never looked up again.
     */
    public WorldLobbyCommand(TalsaVo plugin) {
        this.plugin = plugin;
        this.uniqueFeatures = plugin.getUniqueFeatures();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binding gives a typed Player for the rest of the method. The console and
        // command blocks get the plain message and nothing else happens.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        
        // A bare /worldlobby opens the main menu without any permission check, the same as the
        // menu, gui and mainmenu subcommands.
        if (args.length == 0) {
            // Open main menu
            new UIManager(plugin).openMainMenu(player);
            return true;
        }
        
        // Only the subcommand is lowercased, so "HELP" and "Help" both reach the help case. Later
        // arguments reach the handlers exactly as typed, and each handler normalises its own
        // values where it needs to.
        String subCommand = args[0].toLowerCase();
        
        // Aliases work by stacking case labels over one body, so hub and spawn run the lobby code.
        // Every permission-gated case returns straight after its denial message. Allowed cases
        // break and fall to the shared return true.
        switch (subCommand) {
            case "help":
                showHelp(player);
                break;
                
            case "create":
                if (!player.hasPermission("talsavo.command.create")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to create worlds!");
                    return true;
                }
                // Only args[1] is used as the name, so "/wl create my world" passes "my" and drops
                // "world". With no name, a usage line is shown and nothing is created.
                if (args.length >= 2) {
                    WorldManager.getInstance().createWorld(player, args[1]);
                } else {
                    player.sendMessage(ChatColor.RED + "Usage: /worldlobby create <world-name>");
                }
                break;
                
            case "list":
                if (!player.hasPermission("talsavo.command.list")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to list worlds!");
                    return true;
                }
                WorldManager.getInstance().listWorlds(player);
                break;
                
            case "join":
                if (!player.hasPermission("talsavo.command.join")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to join worlds!");
                    return true;
                }
                if (args.length >= 2) {
                    WorldManager.getInstance().joinWorld(player, args[1]);
                } else {
                    player.sendMessage(ChatColor.RED + "Usage: /worldlobby join <world-name>");
                }
                break;
                
            case "delete":
                if (!player.hasPermission("talsavo.command.delete")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to delete worlds!");
                    return true;
                }
                if (args.length >= 2) {
                    WorldManager.getInstance().deleteWorld(player, args[1]);
                } else {
                    player.sendMessage(ChatColor.RED + "Usage: /worldlobby delete <world-name>");
                }
                break;
                
            // Three labels share one permission node, talsavo.command.lobby, and one WorldManager
            // call.
            case "lobby":
            case "hub":
            case "spawn":
                if (!player.hasPermission("talsavo.command.lobby")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use the lobby!");
                    return true;
                }
                WorldManager.getInstance().teleportToLobby(player);
                break;
                
            case "mode":
                if (!player.hasPermission("talsavo.command.mode")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to change modes!");
                    return true;
                }
                handleModeCommand(player, args);
                break;
                
            case "settings":
            case "config":
                if (!player.hasPermission("talsavo.command.settings")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to change settings!");
                    return true;
                }
                handleSettingsCommand(player, args);
                break;
                
            case "perm":
            case "permission":
            case "permissions":
                if (!player.hasPermission("talsavo.command.perm")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to manage permissions!");
                    return true;
                }
                handlePermissionsCommand(player, args);
                break;
                
            // No permission node is checked here. The handler itself limits changes to the owner
            // of the current world.
            case "friend":
            case "friends":
                // Friends command available to all players
                handleFriendsCommand(player, args);
                break;
                
            case "timer":
                if (!player.hasPermission("talsavo.command.timer")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to set timers!");
                    return true;
                }
                handleTimerCommand(player, args);
                break;
                
            case "minigame":
            case "mg":
                if (!player.hasPermission("talsavo.command.minigame")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to start minigames!");
                    return true;
                }
                handleMinigameCommand(player, args);
                break;
                
            case "stats":
            case "statistics":
                if (!player.hasPermission("talsavo.command.stats")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to view stats!");
                    return true;
                }
                handleStatsCommand(player, args);
                break;
                
            // Open to every player. Any words after the subcommand turn the browser into a search
            // instead of the full listing.
            case "games":
            case "browse":
            case "browser":
                // Games command available to all players
                if (args.length >= 2) {
                    // Example: "/wl games castle build" gives args of length 3, and
                    // copyOfRange(args, 1, 3) joined with spaces gives the query "castle build".
                    new WorldBrowser(plugin).searchWorlds(player, String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)));
                } else {
                    new WorldBrowser(plugin).openWorldBrowser(player);
                }
                break;
                
            case "createui":
            case "creategui":
                // Create UI available to all players
                new UIManager(plugin).openCreateWorldUI(player);
                break;

            // Opens the same settings UI as "/wl settings" with no option, but without the
            // talsavo.command.settings check that the settings case applies.
            case "settingsui":
            case "configui":
                new UIManager(plugin).openWorldSettingsUI(player);
                break;

            case "menu":
            case "gui":
            case "mainmenu":
                // Menu command available to all players
                new UIManager(plugin).openMainMenu(player);
                break;

            case "scripting":
            case "script":
            case "scripts":
                new ScriptingUI(plugin).openScriptingInterface(player);
                break;
                
            // Region commands
            case "pos1":
                handlePos1(player);
                break;
                
            case "pos2":
                handlePos2(player);
                break;
                
            case "region":
                handleRegionCommand(player, args);
                break;
                
            // From this case down to snapshot and sign, the subcommands have no permission node at
            // this level. Any checks happen inside the handlers or the collaborators they call.
            case "locate":
            case "find":
                handleLocateCommand(player, args);
                break;
                
            case "borders":
            case "buildborders":
                handleBordersCommand(player, args);
                break;
                
            case "naturalgen":
            case "naturalgeneration":
                handleNaturalGenCommand(player, args);
                break;
                
            case "inventorymode":
            case "invmode":
                handleInventoryModeCommand(player, args);
                break;
                
            case "changetype":
                handleChangeTypeCommand(player, args);
                break;
                
            case "changeenvironment":
            case "changeenv":
                handleChangeEnvironmentCommand(player, args);
                break;
                
            case "timetravel":
                handleTimeTravelCommand(player, args);
                break;
                
            case "broadcast":
            case "bc":
                handleBroadcastCommand(player, args);
                break;
                
            case "snapshot":
                handleSnapshotCommand(player, args);
                break;
                
            case "sign":
                handleSignCommand(player, args);
                break;
                
            // Each use hands over a new menu item. Nothing checks whether the player already holds
            // one.
            case "getitem":
            case "item":
                // Get main menu item
                giveMainMenuItem(player);
                break;
                
            // Needs the talsavo.admin node rather than a talsavo.command.* node. The config file
            // is reloaded before the data file.
            case "reload":
                if (player.hasPermission("talsavo.admin")) {
                    plugin.reloadConfigFile();
                    plugin.reloadDataFile();
                    player.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have permission to reload!");
                }
                break;
                
            // Also needs talsavo.admin. It saves everything WorldManager holds, not just the
            // caller's current world.
            case "save":
                if (player.hasPermission("talsavo.admin")) {
                    WorldManager.getInstance().saveAllData();
                    player.sendMessage(ChatColor.GREEN + "All data saved!");
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have permission to save!");
                }
                break;
                
            // An unrecognised subcommand only gets a hint to use help. The method still returns
            // true, so no Bukkit usage text appears.
            default:
                player.sendMessage(ChatColor.RED + "Unknown command. Use /worldlobby help");
                break;
        }
        
        return true;
    }
    
    /**
     * Sends fixed lines using the /wl alias. They cover only some of the subcommands handled in
     * onCommand: region, pos, border, inventory and other world-editing ones are not listed.
     */
    private void showHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "═══════ TalsaVo Help ═══════");
        player.sendMessage(ChatColor.YELLOW + "/wl create <name>" + ChatColor.GRAY + " - Create a world");
        player.sendMessage(ChatColor.YELLOW + "/wl list" + ChatColor.GRAY + " - List all worlds");
        player.sendMessage(ChatColor.YELLOW + "/wl join <name>" + ChatColor.GRAY + " - Join a world");
        player.sendMessage(ChatColor.YELLOW + "/wl delete <name>" + ChatColor.GRAY + " - Delete your world");
        player.sendMessage(ChatColor.YELLOW + "/wl lobby" + ChatColor.GRAY + " - Return to lobby");
        player.sendMessage(ChatColor.YELLOW + "/wl games" + ChatColor.GRAY + " - Browse worlds");
        player.sendMessage(ChatColor.YELLOW + "/wl mode <BUILD|PLAY|DEV>" + ChatColor.GRAY + " - Change mode");
        player.sendMessage(ChatColor.YELLOW + "/wl settings <option> <value>" + ChatColor.GRAY + " - World settings");
        player.sendMessage(ChatColor.YELLOW + "/wl perm <add|remove> <role> <player>" + ChatColor.GRAY + " - Permissions");
        player.sendMessage(ChatColor.YELLOW + "/wl friend <add|remove> <player>" + ChatColor.GRAY + " - Manage friends");
        player.sendMessage(ChatColor.YELLOW + "/wl timer <seconds> <event>" + ChatColor.GRAY + " - Set timer");
        player.sendMessage(ChatColor.YELLOW + "/wl minigame <type>" + ChatColor.GRAY + " - Start minigame");
        player.sendMessage(ChatColor.YELLOW + "/wl stats [world]" + ChatColor.GRAY + " - View statistics");
        player.sendMessage(ChatColor.YELLOW + "/wl locate <player>" + ChatColor.GRAY + " - Find a player");
        player.sendMessage(ChatColor.YELLOW + "/wl scripting" + ChatColor.GRAY + " - Open scripting UI");
        player.sendMessage(ChatColor.YELLOW + "/wl menu" + ChatColor.GRAY + " - Open main menu");
        player.sendMessage(ChatColor.GOLD + "═══════════════════════════════");
    }
    
    /**
     * With no mode argument this opens the mode selection UI instead of failing. Otherwise it
     * parses the mode and lets WorldManager apply it to the player.
     */
    private void handleModeCommand(Player player, String[] args) {
        if (args.length < 2) {
            // Open mode selection UI
            new UIManager(plugin).openModeSelectionUI(player);
            return;
        }
        
        try {
            // The argument is uppercased before Enum.valueOf, so "build" and "Build" both give
            // BUILD. Any name that is not a WorldMode constant throws IllegalArgumentException,
            // which is caught below.
            ManagedWorld.WorldMode mode = ManagedWorld.WorldMode.valueOf(args[1].toUpperCase());
            WorldManager.getInstance().changePlayerMode(player, mode);
        } catch (IllegalArgumentException e) {
            player.sendMessage(ChatColor.RED + "Invalid mode. Use: BUILD, PLAY, or DEV");
        }
    }
    
    /**
     * Order of checks: with no option it opens the UI. Then the player must be in a managed world,
     * then must own it or hold talsavo.admin, and only then are the option and value validated.
     */
    private void handleSettingsCommand(Player player, String[] args) {
        if (args.length < 2) {
            // Open settings UI
            new UIManager(plugin).openWorldSettingsUI(player);
            return;
        }
        
        // The managed world is found by the name of the world the player stands in. A null result
        // means that world is not one WorldManager tracks, for example the server's default world.
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null) {
            player.sendMessage(ChatColor.RED + "You must be in a WorldLobby world!");
            return;
        }
        
        // Unlike the friends, borders, naturalgen and invmode handlers, this check lets
        // talsavo.admin holders edit worlds they do not own.
        if (!world.isOwner(player) && !player.hasPermission("talsavo.admin")) {
            player.sendMessage(ChatColor.RED + "You can only change settings for worlds you own!");
            return;
        }
        
        // Only the exact word "description" may come without a value. "/wl settings description"
        // gets past this check, copyOfRange(args, 2, 2) yields an empty array, and the description
        // becomes the empty string. "/wl settings desc" with no text still gets the usage message.
        if (args.length < 3 && !args[1].equalsIgnoreCase("description")) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby settings <option> <value>");
            return;
        }
        
        // Lowercased so option names match in any case. The values in args[2] are normalised
        // separately by each branch.
        String option = args[1].toLowerCase();
        
        switch (option) {
            case "visibility":
                try {
                    // Uppercased before valueOf, so "friends_only" becomes FRIENDS_ONLY. A bad
                    // name is caught and the listed values are shown.
                    ManagedWorld.WorldVisibility visibility = ManagedWorld.WorldVisibility.valueOf(args[2].toUpperCase());
                    world.setVisibility(visibility);
                    player.sendMessage(ChatColor.GREEN + "Visibility set to: " + ChatColor.YELLOW + visibility.name());
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid visibility: PRIVATE, PUBLIC, FRIENDS_ONLY, WHITELISTED");
                }
                break;
                
            case "category":
                try {
                    ManagedWorld.WorldCategory category = ManagedWorld.WorldCategory.valueOf(args[2].toUpperCase());
                    world.setCategory(category);
                    player.sendMessage(ChatColor.GREEN + "Category set to: " + ChatColor.YELLOW + category.name());
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid category!");
                }
                break;
                
            case "weather":
                // Boolean.parseBoolean returns true only for "true" in any case. So "on", "yes" or
                // "1" all switch weather off and still report "disabled" rather than an error. The
                // mobs branch below parses the same way.
                boolean weather = Boolean.parseBoolean(args[2]);
                world.setWeatherEnabled(weather);
                player.sendMessage(ChatColor.GREEN + "Weather " + (weather ? "enabled" : "disabled"));
                break;
                
            case "mobs":
                boolean mobs = Boolean.parseBoolean(args[2]);
                world.setMobsEnabled(mobs);
                player.sendMessage(ChatColor.GREEN + "Mobs " + (mobs ? "enabled" : "disabled"));
                break;
                
            case "description":
            case "desc":
                // Every word from index 2 onward is joined with single spaces. Example: "/wl
                // settings desc A cool place" stores "A cool place". Spacing the player typed
                // between words is not kept.
                String desc = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
                world.setDescription(desc);
                player.sendMessage(ChatColor.GREEN + "Description updated!");
                break;
                
            default:
                player.sendMessage(ChatColor.RED + "Unknown option: visibility, category, weather, mobs, description");
                break;
        }
        
        // Reached after every branch of the switch, including an unknown option or a failed enum
        // parse. The world is written out even when nothing on it changed.
        WorldManager.getInstance().getDataManager().saveWorld(world);
    }
    
    /**
     * Needs all four arguments before any world lookup. Example: "/wl perm add builder Steve"
     * gives action "add", role "builder" and target "Steve".
     */
    private void handlePermissionsCommand(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby perm <add|remove> <role> <player>");
            player.sendMessage(ChatColor.GRAY + "Roles: builder, developer, whitelist");
            return;
        }
        
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        // One combined check. A world that is not managed and a managed world the player does not
        // own get the same message. talsavo.admin holders may still change worlds they do not own.
        if (world == null || (!world.isOwner(player) && !player.hasPermission("talsavo.admin"))) {
            player.sendMessage(ChatColor.RED + "You can only manage permissions for worlds you own!");
            return;
        }
        
        String action = args[1].toLowerCase();
        String role = args[2].toLowerCase();
        // The target name is kept exactly as typed and never looked up. The player need not be
        // online, and the world stores a name string here, unlike friends, which are stored by
        // UUID.
        String targetPlayer = args[3];
        
        // The role was lowercased, so "Dev" and "DEV" match the dev alias. An invalid role or
        // action returns before the save at the end, so nothing is written in those cases.
        if (action.equals("add")) {
            switch (role) {
                case "builder":
                    world.addBuilder(targetPlayer);
                    player.sendMessage(ChatColor.GREEN + "Added " + targetPlayer + " as builder");
                    break;
                case "developer":
                case "dev":
                    world.addDeveloper(targetPlayer);
                    player.sendMessage(ChatColor.GREEN + "Added " + targetPlayer + " as developer");
                    break;
                case "whitelist":
                    world.addWhitelistedPlayer(targetPlayer);
                    player.sendMessage(ChatColor.GREEN + "Added " + targetPlayer + " to whitelist");
                    break;
                default:
                    player.sendMessage(ChatColor.RED + "Invalid role: builder, developer, whitelist");
                    return;
            }
        } else if (action.equals("remove")) {
            switch (role) {
                case "builder":
                    world.removeBuilder(targetPlayer);
                    player.sendMessage(ChatColor.GREEN + "Removed " + targetPlayer + " from builders");
                    break;
                case "developer":
                case "dev":
                    world.removeDeveloper(targetPlayer);
                    player.sendMessage(ChatColor.GREEN + "Removed " + targetPlayer + " from developers");
                    break;
                case "whitelist":
                    world.removeWhitelistedPlayer(targetPlayer);
                    player.sendMessage(ChatColor.GREEN + "Removed " + targetPlayer + " from whitelist");
                    break;
                default:
                    player.sendMessage(ChatColor.RED + "Invalid role: builder, developer, whitelist");
                    return;
            }
        } else {
            player.sendMessage(ChatColor.RED + "Invalid action: add or remove");
            return;
        }
        
        // Only reached after a successful add or remove in one of the role switches.
        WorldManager.getInstance().getDataManager().saveWorld(world);
    }
    
    /**
     * Friends are managed only by the world's owner. There is no talsavo.admin override, and the
     * target must be online so that their UUID can be read.
     */
    private void handleFriendsCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby friend <add|remove> <player>");
            return;
        }
        
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null || !world.isOwner(player)) {
            player.sendMessage(ChatColor.RED + "You can only manage friends for worlds you own!");
            return;
        }
        
        String action = args[1].toLowerCase();
        String targetName = args[2];
        // Bukkit.getPlayer only finds players who are online. An offline name returns null, and
        // the method stops before any change or save.
        Player target = org.bukkit.Bukkit.getPlayer(targetName);
        
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Player not found or not online!");
            return;
        }
        
        if (action.equals("add")) {
            // Friends are stored by UUID, so the entry survives a name change. Only an add sends a
            // notice to the target player.
            world.addFriend(target.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Added " + targetName + " as friend");
            target.sendMessage(ChatColor.GREEN + player.getName() + " added you as a friend to their world!");
        } else if (action.equals("remove")) {
            world.removeFriend(target.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Removed " + targetName + " from friends");
        } else {
            player.sendMessage(ChatColor.RED + "Invalid action: add or remove");
        }
        
        // Runs after add, remove and the invalid-action branch alike, so an unknown action still
        // saves the world unchanged.
        WorldManager.getInstance().getDataManager().saveWorld(world);
    }
    
    /**
     * Everything after the seconds is the event name. Example: "/wl timer 30 Boss fight" starts a
     * 30-second timer named "Boss fight" in the player's current world.
     */
    private void handleTimerCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby timer <seconds> <event-name>");
            return;
        }
        
        try {
            // Integer.parseInt rejects "1.5", "30s" and anything outside the int range with
            // NumberFormatException. Negative numbers and zero parse fine and are passed on as
            // they are.
            int seconds = Integer.parseInt(args[1]);
            String eventName = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
            uniqueFeatures.startWorldTimer(player.getWorld().getName(), seconds, eventName);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + "Invalid number of seconds!");
        }
    }
    
    /**
     * The type in args[1] is passed exactly as typed, together with the player's current world
     * name. Any words after it are ignored.
     */
    private void handleMinigameCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby minigame <type>");
            player.sendMessage(ChatColor.GRAY + "Types: parkour, maze, treasurehunt, spleef, pvparena");
            return;
        }
        
        uniqueFeatures.startMinigame(player, args[1], player.getWorld().getName());
    }
    
    /**
     * Example: "/wl stats Skyland" shows stats for Skyland, while a bare "/wl stats" uses the name
     * of the world the player stands in. No check is made here that either name is a managed
     * world.
     */
    private void handleStatsCommand(Player player, String[] args) {
        String worldName = args.length >= 2 ? args[1] : player.getWorld().getName();
        uniqueFeatures.showWorldStats(player, worldName);
    }
    
    // Region command handlers
    
    private void handlePos1(Player player) {
        // The whole Location is stored, including its world and fractional coordinates. The
        // message shows only the block coordinates, so a player at x = -3.4 sees -4.
        org.bukkit.Location pos = player.getLocation();
        playerPos1Selections.put(player.getUniqueId(), pos);
        player.sendMessage(ChatColor.GREEN + "Position 1 set: " + 
            ChatColor.YELLOW + pos.getBlockX() + ", " + pos.getBlockY() + ", " + pos.getBlockZ());
    }
    
    private void handlePos2(Player player) {
        org.bukkit.Location pos = player.getLocation();
        // Works the same way as pos1 but writes the second map. Setting pos2 before pos1 is
        // allowed, since region create only needs both to be present.
        playerPos2Selections.put(player.getUniqueId(), pos);
        player.sendMessage(ChatColor.GREEN + "Position 2 set: " + 
            ChatColor.YELLOW + pos.getBlockX() + ", " + pos.getBlockY() + ", " + pos.getBlockZ());
    }
    
    /**
     * Ownership, or talsavo.admin, is checked once for every region subcommand, including list,
     * before the subcommand is read.
     */
    private void handleRegionCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby region <create|list|delete|setscript> [options]");
            return;
        }
        
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null || (!world.isOwner(player) && !player.hasPermission("talsavo.admin"))) {
            player.sendMessage(ChatColor.RED + "You can only manage regions for worlds you own!");
            return;
        }
        
        String subCmd = args[1].toLowerCase();
        
        switch (subCmd) {
            case "create":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /worldlobby region create <name>");
                    return;
                }
                // Both corners are read for the calling player only. Another player's selection
                // never mixes in, because the maps are keyed by UUID.
                org.bukkit.Location pos1 = playerPos1Selections.get(player.getUniqueId());
                org.bukkit.Location pos2 = playerPos2Selections.get(player.getUniqueId());
                // Positions count only in the world they were set in
                if (pos1 == null || pos2 == null || !pos1.getWorld().equals(player.getWorld())
                        || !pos2.getWorld().equals(player.getWorld())) {
                    player.sendMessage(ChatColor.RED + "Set both positions first with /wl pos1 and /wl pos2");
                    return;
                }
                // Example: region "Arena" created at millisecond 1000 gets the id "arena_1000".
                // Lowercasing the name and adding the timestamp lets two regions share a display
                // name while keeping separate ids.
                String regionId = args[2].toLowerCase() + "_" + System.currentTimeMillis();
                // Only the coordinate vectors of the two corners are passed on. The world is given
                // as the current world's name, and the typed name is kept as the display name.
                Region region = new Region(regionId, worldName, pos1.toVector(), pos2.toVector(), args[2]);
                RegionManager.getInstance().addRegion(worldName, region);
                player.sendMessage(ChatColor.GREEN + "Created region: " + ChatColor.YELLOW + args[2]);
                // Clear selections
                playerPos1Selections.remove(player.getUniqueId());
                // Cleared only after the region is added, so a failed or refused create keeps the
                // selection. Each new region needs fresh pos1 and pos2 commands.
                playerPos2Selections.remove(player.getUniqueId());
                break;
                
            case "list":
                // Lists the regions RegionManager returns for the current world, showing each name
                // with its type.
                java.util.List<Region> regions = RegionManager.getInstance().getRegionsForWorld(worldName);
                if (regions.isEmpty()) {
                    player.sendMessage(ChatColor.YELLOW + "No regions in this world.");
                } else {
                    player.sendMessage(ChatColor.GOLD + "Regions in " + worldName + ":");
                    for (Region r : regions) {
                        player.sendMessage(ChatColor.YELLOW + "  - " + r.getName() + 
                            ChatColor.GRAY + " (" + r.getType() + ")");
                    }
                }
                break;
                
            case "delete":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /worldlobby region delete <name>");
                    return;
                }
                // The region is found by the name the player typed, but it is removed by its
                // generated id. The name is only the way the player refers to it.
                Region toDelete = RegionManager.getInstance().getRegionByName(worldName, args[2]);
                if (toDelete != null) {
                    RegionManager.getInstance().removeRegion(worldName, toDelete.getId());
                    player.sendMessage(ChatColor.GREEN + "Deleted region: " + args[2]);
                } else {
                    player.sendMessage(ChatColor.RED + "Region not found: " + args[2]);
                }
                break;
                
            case "setscript":
                if (args.length < 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /worldlobby region setscript <region> <script_id>");
                    return;
                }
                // The script id in args[3] is stored on the region object exactly as typed. Words
                // after it are ignored.
                Region targetRegion = RegionManager.getInstance().getRegionByName(worldName, args[2]);
                if (targetRegion != null) {
                    targetRegion.setScriptId(args[3]);
                    player.sendMessage(ChatColor.GREEN + "Set script for region " + args[2]);
                } else {
                    player.sendMessage(ChatColor.RED + "Region not found: " + args[2]);
                }
                break;
                
            default:
                player.sendMessage(ChatColor.RED + "Unknown subcommand: create, list, delete, setscript");
                break;
        }
    }
    
    /**
     * Any player may locate another. A null return from locatePlayer is the only signal that the
     * player is missing or offline.
     */
    private void handleLocateCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby locate <player>");
            return;
        }
        
        // The name is passed exactly as typed. The returned string is shown directly as the
        // location.
        String location = WorldManager.getInstance().locatePlayer(args[1]);
        if (location != null) {
            player.sendMessage(ChatColor.GREEN + args[1] + " is in: " + ChatColor.YELLOW + location);
        } else {
            player.sendMessage(ChatColor.RED + "Player not found or offline!");
        }
    }
    
    /**
     * Owner-only, with no talsavo.admin override. The ownership check comes before the status
     * display, so non-owners cannot even read the current border settings.
     */
    private void handleBordersCommand(Player player, String[] args) {
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null || !world.isOwner(player)) {
            player.sendMessage(ChatColor.RED + "You can only manage borders for worlds you own!");
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + "Build borders: " + (world.isBuildBordersEnabled() ? "Enabled" : "Disabled"));
            player.sendMessage(ChatColor.YELLOW + "Radius: " + world.getBuildBorderRadius());
            return;
        }
        
        // The switch has no default branch. An unrecognised word prints nothing, yet the save at
        // the end still runs.
        switch (args[1].toLowerCase()) {
            case "enable":
                world.setBuildBordersEnabled(true);
                player.sendMessage(ChatColor.GREEN + "Build borders enabled!");
                break;
            case "disable":
                world.setBuildBordersEnabled(false);
                player.sendMessage(ChatColor.GREEN + "Build borders disabled!");
                break;
            // Example: "/wl borders radius 50" sets radius 50. "/wl borders radius" with no
            // number, or with a number that does not parse, leaves the radius unchanged.
            case "radius":
                if (args.length >= 3) {
                    try {
                        int radius = Integer.parseInt(args[2]);
                        world.setBuildBorderRadius(radius);
                        player.sendMessage(ChatColor.GREEN + "Border radius set to: " + radius);
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Invalid radius!");
                    }
                }
                break;
        }
        
        // Reached after every subcommand, including radius without a value and unknown words.
        WorldManager.getInstance().getDataManager().saveWorld(world);
    }
    
    /**
     * Owner-only, with no talsavo.admin override. With no argument it only reports the current
     * setting and saves nothing.
     */
    private void handleNaturalGenCommand(Player player, String[] args) {
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null || !world.isOwner(player)) {
            player.sendMessage(ChatColor.RED + "You can only manage settings for worlds you own!");
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + "Natural generation: " + 
                (world.isNaturalGenerationEnabled() ? "Enabled" : "Disabled"));
            return;
        }
        
        // Only "enable" or "on", in any case, turn generation on. Any other word, such as "yes",
        // turns it off instead of being rejected.
        boolean enable = args[1].equalsIgnoreCase("enable") || args[1].equalsIgnoreCase("on");
        world.setNaturalGenerationEnabled(enable);
        player.sendMessage(ChatColor.GREEN + "Natural generation " + (enable ? "enabled" : "disabled"));
        WorldManager.getInstance().getDataManager().saveWorld(world);
    }
    
    /**
     * Owner-only. With no argument it reports the current mode's constant name and does not save.
     */
    private void handleInventoryModeCommand(Player player, String[] args) {
        String worldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(worldName);
        
        if (world == null || !world.isOwner(player)) {
            player.sendMessage(ChatColor.RED + "You can only change inventory mode for worlds you own!");
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + "Current mode: " + world.getInventoryMode().name());
            return;
        }
        
        try {
            // Uppercased before valueOf, so "creative_unlimited" becomes CREATIVE_UNLIMITED. The
            // save sits inside the try, so an invalid mode changes nothing and saves nothing.
            ManagedWorld.WorldInventoryMode mode = ManagedWorld.WorldInventoryMode.valueOf(args[1].toUpperCase());
            world.setInventoryMode(mode);
            player.sendMessage(ChatColor.GREEN + "Inventory mode set to: " + mode.name());
            WorldManager.getInstance().getDataManager().saveWorld(world);
        } catch (IllegalArgumentException e) {
            player.sendMessage(ChatColor.RED + "Invalid mode: CREATIVE_UNLIMITED, WORLD_UNLOCKABLE, SCRIPT_LOCKED");
        }
    }
    
    /**
     * The world is named in args[1] rather than taken from the player's location. This handler
     * only parses the type and leaves all other handling to WorldManager.changeWorldType.
     */
    private void handleChangeTypeCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby changetype <world> <type>");
            return;
        }
        
        try {
            // Uppercased before valueOf on Bukkit's WorldType enum, so "flat" gives FLAT. An
            // unknown name throws IllegalArgumentException, which is caught below.
            org.bukkit.WorldType type = org.bukkit.WorldType.valueOf(args[2].toUpperCase());
            WorldManager.getInstance().changeWorldType(player, args[1], type);
        } catch (IllegalArgumentException e) {
            player.sendMessage(ChatColor.RED + "Invalid type: NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED");
        }
    }
    
    /**
     * Like changetype, the world comes from args[1] and only the environment is parsed here.
     * "nether" becomes NETHER through valueOf.
     */
    private void handleChangeEnvironmentCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby changeenvironment <world> <environment>");
            return;
        }
        
        try {
            org.bukkit.World.Environment env = org.bukkit.World.Environment.valueOf(args[2].toUpperCase());
            WorldManager.getInstance().changeWorldEnvironment(player, args[1], env);
        } catch (IllegalArgumentException e) {
            player.sendMessage(ChatColor.RED + "Invalid environment: NORMAL, NETHER, THE_END");
        }
    }
    
    /**
     * Example: "/wl timetravel Skyland 6000" passes world "Skyland" and time 6000. A value that is
     * not an int, such as "noon", only gets the invalid-time message.
     */
    private void handleTimeTravelCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby timetravel <world> <time>");
            return;
        }
        
        try {
            int time = Integer.parseInt(args[2]);
            uniqueFeatures.createTimeTravelPortal(player, args[1], time);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + "Invalid time value!");
        }
    }
    
    /**
     * Every word after the subcommand is joined with single spaces into one message and handed
     * over with the sending player.
     */
    private void handleBroadcastCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby broadcast <message>");
            return;
        }
        
        String message = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        uniqueFeatures.broadcastToAllWorlds(player, message);
    }
    
    /**
     * Only args[1] and args[2] are used. "/wl snapshot Skyland before reset" names the snapshot
     * "before", and "reset" is dropped.
     */
    private void handleSnapshotCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby snapshot <world> <name>");
            return;
        }
        
        uniqueFeatures.createWorldSnapshot(player, args[1], args[2]);
    }
    
    /**
     * The text is joined with spaces and passed whole, including any | characters. It is passed
     * together with the player's current world name.
     */
    private void handleSignCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /worldlobby sign <text>");
            player.sendMessage(ChatColor.GRAY + "Use | to separate lines");
            return;
        }
        
        String text = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        uniqueFeatures.createPersonalSign(player, player.getWorld().getName(), text);
    }
    
    /**
     * Builds a nether star named "TalsaVo Menu" with two lore lines and adds it to the player's
     * inventory.
     */
    private void giveMainMenuItem(Player player) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + "TalsaVo Menu");
        meta.setLore(java.util.Arrays.asList(
            ChatColor.GRAY + "Right-click to open menu",
            ChatColor.GRAY + "Access all features!"
        ));
        // The final true lets the enchantment ignore level limits. With HIDE_ENCHANTS the star
        // shows the enchantment glint while the enchantment line stays hidden from the tooltip.
        meta.addEnchant(org.bukkit.enchantments.Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        // The meta object is changed on its own and only applies to the item once it is set back
        // with setItemMeta.
        item.setItemMeta(meta);
        player.getInventory().addItem(item);
        player.sendMessage(ChatColor.GREEN + "Received TalsaVo menu item!");
    }
}

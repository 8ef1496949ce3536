/*
 * Supplies tab-completion suggestions for a world-management command. The first argument is
 * matched against a fixed subcommand list. Later arguments are matched against per-subcommand
 * option lists, or against live names of managed worlds, online players or regions in the sender's
 * current world. onTabComplete chooses a branch from the lowercased first argument and the
 * argument count, then calls helpers that each keep only entries starting with the typed prefix,
 * ignoring case. No state is kept between calls, and every option list is a static constant.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class WorldLobbyTabCompleter implements TabCompleter {

    /**
     * Offered only for the first argument. Aliases handled by the switch below, such as "config",
     * "mg" or "invmode", are not in this list, so they are never suggested there but still get
     * argument completions once typed in full.
     */
    private static final List<String> MAIN_COMMANDS = Arrays.asList(
            "help", "create", "list", "join", "delete", "lobby", "mode", 
            "settings", "perm", "friend", "timer", "minigame", "stats", 
            "games", "createui", "settingsui", "menu", "scripting", "pos1", 
            "pos2", "region", "locate", "borders", "naturalgen", 
            "inventorymode", "changetype", "changeenvironment", "timetravel", 
            "broadcast", "snapshot", "sign", "getitem", "reload", "save"
    );

    /**
     * Option lists are stored uppercase where the command expects enum-like values; matching
     * ignores case, but suggestions come back in the stored casing.
     */
    private static final List<String> MODES = Arrays.asList("BUILD", "PLAY", "DEV");
    private static final List<String> SETTINGS_OPTIONS = Arrays.asList("visibility", "category", "weather", "mobs", "description");
    private static final List<String> VISIBILITY_OPTIONS = Arrays.asList("PUBLIC", "PRIVATE", "FRIENDS_ONLY", "WHITELISTED");
    private static final List<String> CATEGORY_OPTIONS = Arrays.asList("CREATIVE_BUILD", "ADVENTURE_STORY", "PARKOUR", "PVP_MINIGAME", "PROTOTYPE_DEVELOPMENT");
    private static final List<String> PERM_ACTIONS = Arrays.asList("add", "remove");
    private static final List<String> PERM_ROLES = Arrays.asList("builder", "developer", "whitelist");
    private static final List<String> MINIGAME_TYPES = Arrays.asList("parkour", "maze", "treasurehunt", "spleef", "pvparena");
    private static final List<String> REGION_COMMANDS = Arrays.asList("create", "list", "delete", "setscript");
    private static final List<String> BORDER_OPTIONS = Arrays.asList("enable", "disable", "radius");
    private static final List<String> WORLD_TYPES = Arrays.asList("NORMAL", "FLAT", "LARGE_BIOMES", "AMPLIFIED");
    private static final List<String> ENVIRONMENTS = Arrays.asList("NORMAL", "NETHER", "THE_END");
    private static final List<String> INVENTORY_MODES = Arrays.asList("CREATIVE_UNLIMITED", "WORLD_UNLOCKABLE", "SCRIPT_LOCKED");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Non-player senders get an empty list; the bound player is needed later so region names
        // can be looked up in the world the player stands in.
        if (!(sender instanceof Player player)) {
            return completions;
        }

        // A single argument means the subcommand is still being typed, e.g. "cr" yields "create"
        // and "createui".
        if (args.length == 1) {
            completions.addAll(filterStartsWith(MAIN_COMMANDS, args[0]));
        } else if (args.length >= 2) {
            // Lowercased so "JOIN" hits the "join" case label; deeper arguments are compared
            // case-insensitively through filterStartsWith or equalsIgnoreCase instead.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                // For all of these the second argument is a world name; only changetype and
                // changeenvironment/changeenv offer a third-argument list, and the rest return
                // nothing from position three on.
                case "join", "delete", "stats", "changetype", "changeenvironment", "changeenv", "snapshot", "timetravel" -> {
                    if (args.length == 2) {
                        completions.addAll(getWorldNames(args[1]));
                    } else if (args.length == 3) {
                        if (subCommand.equals("changetype")) {
                            completions.addAll(filterStartsWith(WORLD_TYPES, args[2]));
                        } else if (subCommand.equals("changeenvironment") || subCommand.equals("changeenv")) {
                            completions.addAll(filterStartsWith(ENVIRONMENTS, args[2]));
                        }
                    }
                }
                case "mode" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(MODES, args[1]));
                    }
                }
                case "settings", "config" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(SETTINGS_OPTIONS, args[1]));
                    } else if (args.length == 3) {
                        // Only visibility, category, weather and mobs have value lists;
                        // "description" and unknown keys match no case and yield no suggestions.
                        switch (args[1].toLowerCase()) {
                            case "visibility" -> completions.addAll(filterStartsWith(VISIBILITY_OPTIONS, args[2]));
                            case "category" -> completions.addAll(filterStartsWith(CATEGORY_OPTIONS, args[2]));
                            case "weather", "mobs" -> completions.addAll(filterStartsWith(Arrays.asList("true", "false"), args[2]));
                        }
                    }
                }
                // Positions are action, role, then an online player name, e.g. "perm add builder
                // St" suggests players whose names start with "st".
                case "perm", "permission" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(PERM_ACTIONS, args[1]));
                    } else if (args.length == 3) {
                        completions.addAll(filterStartsWith(PERM_ROLES, args[2]));
                    } else if (args.length == 4) {
                        completions.addAll(getOnlinePlayerNames(args[3]));
                    }
                }
                // Reuses the add/remove actions from PERM_ACTIONS, followed by a player name in
                // the third position.
                case "friend", "friends" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(PERM_ACTIONS, args[1]));
                    } else if (args.length == 3) {
                        completions.addAll(getOnlinePlayerNames(args[2]));
                    }
                }
                case "minigame", "mg" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(MINIGAME_TYPES, args[1]));
                    }
                }
                case "region" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(REGION_COMMANDS, args[1]));
                    } else if (args.length == 3) {
                        // Only delete and setscript take an existing region name; create, list and
                        // anything else get no third-argument suggestions.
                        if (args[1].equalsIgnoreCase("delete") || args[1].equalsIgnoreCase("setscript")) {
                            completions.addAll(getRegionNames(player, args[2]));
                        }
                    }
                }
                case "locate", "find" -> {
                    if (args.length == 2) {
                        completions.addAll(getOnlinePlayerNames(args[1]));
                    }
                }
                case "borders", "buildborders" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(BORDER_OPTIONS, args[1]));
                    }
                }
                case "naturalgen", "naturalgeneration" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(Arrays.asList("enable", "disable"), args[1]));
                    }
                }
                case "inventorymode", "invmode" -> {
                    if (args.length == 2) {
                        completions.addAll(filterStartsWith(INVENTORY_MODES, args[1]));
                    }
                }
            }
        }

        // Always a fresh ArrayList, possibly empty, never null, whichever branch ran.
        return completions;
    }

    /**
     * Both sides are lowercased, so prefix "pu" matches "PUBLIC" while the returned entry keeps
     * its original casing; an empty prefix returns every option in list order.
     */
    private List<String> filterStartsWith(List<String> options, String prefix) {
        String lowerPrefix = prefix.toLowerCase();
        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(lowerPrefix))
                .collect(Collectors.toList());
    }

    /**
     * Reads the world list from the WorldManager singleton on every call, so worlds added since
     * the last keystroke appear immediately.
     */
    private List<String> getWorldNames(String prefix) {
        return WorldManager.getInstance().getWorlds().stream()
                .map(ManagedWorld::getName)
                .filter(name -> name.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Same prefix rule as filterStartsWith, applied to names of players online at the moment of
     * the call.
     */
    private List<String> getOnlinePlayerNames(String prefix) {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Regions are looked up by the name of the world the player is currently in, so regions
     * defined in other worlds are never suggested.
     */
    private List<String> getRegionNames(Player player, String prefix) {
        String worldName = player.getWorld().getName();
        return RegionManager.getInstance().getRegionsForWorld(worldName).stream()
                .map(Region::getName)
                .filter(name -> name.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }
}

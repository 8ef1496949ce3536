/*
 * Runs node-graph scripts attached to worlds in response to named events, and keeps the per-player
 * variables and cooldowns those scripts read and write. Scripts are held in memory per lower-cased
 * world name, loaded by initialize through WorldManager's data manager, and each add, update or
 * remove is mirrored to that data manager once a plugin reference exists. executeEvent finds
 * enabled EVENT nodes of the matching type and checks the CONDITION nodes wired to their inputs.
 * It then walks their outputs through executeNode, which dispatches on node type to actions,
 * conditions, variables, delays, loops and random branches. Actions and condition checks share the
 * variable and cooldown maps, so a set_cooldown action gates later cooldown_check conditions for
 * the same player and id.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * A single shared instance comes from getInstance, and initialize must run before scripts are
 * loaded or changes are persisted. Until then plugin stays null, and every persistence step is
 * skipped while it is.
 */
public class ScriptManager {
    private static ScriptManager instance;
    private TalsaVo plugin;
    /**
     * Scripts per world, keyed by the lower-cased world name. loadAllScripts only adds an entry
     * for a world with at least one script, and addScriptToWorld creates missing lists on demand.
     */
    private Map<String, List<WorldScript>> worldScripts = new ConcurrentHashMap<>();
    /**
     * Per-player variable store. Each player's inner map uses keys of the form world + ':' + name,
     * so a variable coins in world lobby sits under lobby:coins, and values in different worlds
     * never collide.
     */
    private Map<UUID, Map<String, Object>> playerVariables = new ConcurrentHashMap<>();
    /**
     * World-level variables, keyed by lower-cased world id and then by variable name. Script
     * execution in this class never touches them; only the public getter and setter do.
     */
    private Map<String, Map<String, Object>> worldVariables = new ConcurrentHashMap<>();
    /**
     * Last-use times in epoch milliseconds, keyed by player UUID + ':' + cooldown id. The
     * set_cooldown action writes them and the cooldown_check condition reads them.
     */
    private Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    
    private ScriptManager() {
        // Private constructor for singleton
    }
    
    /**
     * Creates the instance lazily on first call; later calls return the same object.
     */
    public static ScriptManager getInstance() {
        if (instance == null) {
            instance = new ScriptManager();
        }
        return instance;
    }
    
    /**
     * The plugin reference is captured first because loadAllScripts returns at once while it is
     * null; then every world's scripts are pulled from storage.
     */
    public void initialize() {
        this.plugin = TalsaVo.getInstance();
        loadAllScripts();
    }
    
    // Load all scripts from all worlds
    private void loadAllScripts() {
        // Without a plugin reference nothing is loaded and the map stays empty.
        if (plugin == null) return;
        
        for (ManagedWorld world : WorldManager.getInstance().getWorlds()) {
            List<WorldScript> scripts = WorldManager.getInstance().getDataManager().loadScriptsForWorld(world.getName());
            // A world with no scripts gets no entry, and getScriptsForWorld then falls back to an
            // empty list for it.
            if (!scripts.isEmpty()) {
                worldScripts.put(world.getName().toLowerCase(), scripts);
            }
        }
    }
    
    // Script management
    public void addScriptToWorld(String worldId, WorldScript script) {
        // World ids are lower-cased, so 'Lobby' and 'lobby' share one list. The script is appended
        // even if one with the same id is already present, and it is written to storage only after
        // initialize has set the plugin.
        String key = worldId.toLowerCase();
        worldScripts.computeIfAbsent(key, k -> new ArrayList<>()).add(script);
        
        if (plugin != null) {
            WorldManager.getInstance().getDataManager().saveScript(script);
        }
    }
    
    /**
     * Removes every script with a matching id from the in-memory list. Storage deletion is
     * requested only when the world already has a list, so an unknown world does nothing. The
     * world id is passed to deleteScript as given, not lower-cased.
     */
    public void removeScriptFromWorld(String worldId, String scriptId) {
        String key = worldId.toLowerCase();
        List<WorldScript> scripts = worldScripts.get(key);
        if (scripts != null) {
            scripts.removeIf(script -> script.getId().equals(scriptId));
            
            if (plugin != null) {
                WorldManager.getInstance().getDataManager().deleteScript(worldId, scriptId);
            }
        }
    }
    
    /**
     * Replaces the first script whose id matches, keeping its position in the list, and saves it.
     * If no script matches or the world has no list, nothing changes and nothing is saved.
     */
    public void updateScript(String worldId, WorldScript updatedScript) {
        String key = worldId.toLowerCase();
        List<WorldScript> scripts = worldScripts.get(key);
        if (scripts != null) {
            for (int i = 0; i < scripts.size(); i++) {
                if (scripts.get(i).getId().equals(updatedScript.getId())) {
                    scripts.set(i, updatedScript);
                    
                    if (plugin != null) {
                        WorldManager.getInstance().getDataManager().saveScript(updatedScript);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Returns a fresh list, so callers such as executeEvent iterate a snapshot that scripts added
     * or removed meanwhile cannot change. The WorldScript objects inside are shared, not copied.
     */
    public List<WorldScript> getScriptsForWorld(String worldId) {
        return new ArrayList<>(worldScripts.getOrDefault(worldId.toLowerCase(), new ArrayList<>()));
    }
    
    /**
     * Linear scan over the copied list; returns the first id match, or null when there is none.
     */
    public WorldScript getScriptById(String worldId, String scriptId) {
        List<WorldScript> scripts = getScriptsForWorld(worldId);
        for (WorldScript script : scripts) {
            if (script.getId().equals(scriptId)) {
                return script;
            }
        }
        return null;
    }
    
    // Execute script event (supports multiple inputs)
    public void executeEvent(String worldId, String eventType, Player player, Location location, Object... args) {
        // Every enabled script in the world is scanned. One event can fire several EVENT nodes
        // across scripts, and they run in list order.
        List<WorldScript> scripts = getScriptsForWorld(worldId);
        
        for (WorldScript script : scripts) {
            if (!script.isEnabled()) continue;
            
            // Find event nodes that match
            for (ScriptNode node : script.getNodes()) {
                // An EVENT node fires only if its script type equals the event name exactly
                // (case-sensitive), it is enabled, and all its wired conditions pass. Its outputs
                // are then run, not the node itself.
                if (node.getType() == ScriptNode.NodeType.EVENT && 
                    node.getScriptType().equals(eventType) &&
                    node.isEnabled() &&
                    validateNodeConditions(script, node, player, location)) {
                    
                    executeNodeChain(script, node, player, location, args);
                }
            }
        }
    }
    
    // Check if all connected input conditions are met
    private boolean validateNodeConditions(WorldScript script, ScriptNode node, Player player, Location location) {
        // Only inputs that resolve to CONDITION nodes are checked; missing ids and other node
        // types are ignored. A node with no inputs, or only non-condition inputs, therefore
        // passes. The first failing condition stops the loop.
        for (String inputId : node.getConnectedInputs()) {
            ScriptNode inputNode = script.getNodeById(inputId);
            if (inputNode != null && inputNode.getType() == ScriptNode.NodeType.CONDITION) {
                if (!evaluateCondition(inputNode, player, location)) {
                    return false; // AND logic by default
                }
            }
        }
        return true;
    }
    
    // Evaluate condition nodes with advanced conditions
    private boolean evaluateCondition(ScriptNode node, Player player, Location location) {
        // A disabled condition counts as passed, so disabling it removes the gate instead of
        // blocking the chain.
        if (!node.isEnabled()) return true;
        
        String conditionType = node.getScriptType();
        
        switch (conditionType) {
            case "player_has_item":
                String materialName = node.getParameterString("material", "STONE");
                int amount = node.getParameterInt("amount", 1);
                try {
                    // Material names are upper-cased before lookup, so 'diamond' works; an unknown
                    // name makes the condition fail rather than throw.
                    Material material = Material.valueOf(materialName.toUpperCase());
                    // Bukkit's contains with an amount checks for at least that many in total
                    // across all matching stacks.
                    return player.getInventory().contains(material, amount);
                } catch (IllegalArgumentException e) {
                    return false;
                }
                
            case "player_has_permission":
                String permission = node.getParameterString("permission", "");
                return player.hasPermission(permission);
                
            case "player_in_region":
                String regionId = node.getParameterString("region_id", "");
                return RegionManager.getInstance().isPlayerInRegion(player, regionId);
                
            case "time_check":
                String operator = node.getParameterString("operator", "equals");
                int targetTime = node.getParameterInt("time", 0);
                // World time is in ticks and comes from the location's world, not the player's.
                // With operator greater and time 13000, a world at 14000 passes.
                long currentTime = location.getWorld().getTime();
                
                return compareValues(currentTime, targetTime, operator);
                
            case "weather_check":
                String weatherType = node.getParameterString("weather", "clear");
                World world = location.getWorld();
                
                // The three weather states are exclusive: rain means a storm without thunder, and
                // thunder is checked on its own. Any other weather name fails.
                if (weatherType.equals("clear")) {
                    return !world.hasStorm() && !world.isThundering();
                } else if (weatherType.equals("rain")) {
                    return world.hasStorm() && !world.isThundering();
                } else if (weatherType.equals("thunder")) {
                    return world.isThundering();
                }
                return false;
                
            case "player_health_check":
                String healthOp = node.getParameterString("operator", "greater");
                double targetHealth = node.getParameterDouble("health", 10.0);
                // Health is compared as a double. With the defaults greater and 10.0, a player at
                // 10.5 passes and one at exactly 10.0 fails.
                return compareValues(player.getHealth(), targetHealth, healthOp);
                
            case "player_gamemode_check":
                String targetMode = node.getParameterString("gamemode", "SURVIVAL");
                try {
                    GameMode mode = GameMode.valueOf(targetMode.toUpperCase());
                    return player.getGameMode() == mode;
                } catch (IllegalArgumentException e) {
                    return false;
                }
                
            case "player_flying_check":
                boolean shouldBeFlying = node.getParameterBoolean("flying", true);
                // Passes when the flying state equals the flag, so flying=false tests that the
                // player is not flying.
                return player.isFlying() == shouldBeFlying;
                
            case "variable_check":
                String varName = node.getParameterString("variable", "");
                String varOperator = node.getParameterString("operator", "equals");
                String varValue = node.getParameterString("value", "");
                
                // Looks up the player's variable in the location's world. An unset variable fails
                // every operator, including notequal.
                Object currentValue = getPlayerVariable(player, location.getWorld().getName(), varName);
                if (currentValue == null) return false;
                
                // Values are compared as text, so a number stored by increment_variable, such as
                // 3, matches a value of '3'.
                return compareStrings(currentValue.toString(), varValue, varOperator);
                
            case "cooldown_check":
                String cooldownId = node.getParameterString("cooldown_id", "default");
                int cooldownTime = node.getParameterInt("cooldown_seconds", 5);
                // Only reads the cooldown; a separate set_cooldown action starts it, so a chain
                // needs both for the gate to take effect.
                return checkCooldown(player, cooldownId, cooldownTime);
                
            case "random_chance":
                double chance = node.getParameterDouble("chance", 0.5);
                // Math.random returns values in [0, 1). A chance of 0.25 passes about one time in
                // four, 0 or below never passes, and 1 or above always does.
                return Math.random() < chance;
                
            default:
                // Unknown condition types pass, so a misspelled type leaves its chain ungated.
                return true;
        }
    }
    
    /**
     * Operator names are matched case-insensitively, and an unrecognized operator makes the
     * comparison false. equals uses exact double equality, which suits whole-number values such as
     * tick times.
     */
    private boolean compareValues(double current, double target, String operator) {
        switch (operator.toLowerCase()) {
            case "equals":
            case "equal":
                return current == target;
            case "greater":
            case "greaterthan":
                return current > target;
            case "less":
            case "lessthan":
                return current < target;
            case "greaterorequal":
                return current >= target;
            case "lessorequal":
                return current <= target;
            case "notequal":
                return current != target;
            default:
                return false;
        }
    }
    
    /**
     * Case-sensitive text comparison, chosen by a case-insensitive operator name; unknown
     * operators return false. For example, contains with current 'red_team' and target 'team' is
     * true.
     */
    private boolean compareStrings(String current, String target, String operator) {
        switch (operator.toLowerCase()) {
            case "equals":
            case "equal":
                return current.equals(target);
            case "contains":
                return current.contains(target);
            case "startswith":
                return current.startsWith(target);
            case "endswith":
                return current.endsWith(target);
            case "notequal":
                return !current.equals(target);
            default:
                return false;
        }
    }
    
    private boolean checkCooldown(Player player, String cooldownId, int seconds) {
        String key = player.getUniqueId().toString() + ":" + cooldownId;
        Long lastUse = cooldowns.get(key);
        
        // No recorded use means this player never started this cooldown, so it is ready.
        if (lastUse == null) {
            return true;
        }
        
        // Integer division truncates to whole seconds. With a 5-second cooldown, a use 4,999 ms
        // ago gives 4 and fails, while 5,000 ms gives 5 and passes.
        long elapsed = (System.currentTimeMillis() - lastUse) / 1000;
        return elapsed >= seconds;
    }
    
    private void setCooldown(Player player, String cooldownId) {
        // Uses the same UUID:id key format as checkCooldown and as clearPlayerVariables, which
        // relies on that prefix to drop a player's entries.
        cooldowns.put(player.getUniqueId().toString() + ":" + cooldownId, System.currentTimeMillis());
    }
    
    // Execute the node chain with multiple outputs
    private void executeNodeChain(WorldScript script, ScriptNode startNode, Player player, Location location, Object... args) {
        // Runs every enabled output in list order. The synchronous part of each branch, including
        // nested chains, finishes before the next output starts. Missing or disabled outputs are
        // skipped.
        for (String connectedId : startNode.getConnectedOutputs()) {
            ScriptNode nextNode = script.getNodeById(connectedId);
            if (nextNode != null && nextNode.isEnabled()) {
                executeNode(script, nextNode, player, location, args);
            }
        }
    }
    
    // Execute a single node with advanced actions
    private void executeNode(WorldScript script, ScriptNode node, Player player, Location location, Object... args) {
        // Each case decides whether the walk continues into this node's outputs. Node types
        // without a case here, such as EVENT, end the branch.
        switch (node.getType()) {
            case ACTION:
                executeAction(node, player, location, args);
                // The action runs before the chain continues, so later nodes see its effect, such
                // as a variable it set.
                executeNodeChain(script, node, player, location, args); // Continue chain
                break;
                
            case CONDITION:
                // A false condition stops only this branch; sibling outputs of the previous node
                // still run.
                if (evaluateCondition(node, player, location)) {
                    executeNodeChain(script, node, player, location, args); // Continue if true
                }
                break;
                
            case VARIABLE:
                // VARIABLE nodes store under the node's own world id rather than the world of the
                // event location.
                setVariableFromNode(node, player);
                executeNodeChain(script, node, player, location, args); // Continue chain
                break;
                
            case DELAY:
                // Default 20 ticks. Only the continuation is deferred: executeNode returns at once
                // and the rest of the current walk proceeds.
                int delayTicks = node.getParameterInt("ticks", 20);
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The rest is skipped if the player logged off during the delay. The chain
                        // gets the player's location when the task fires, not the event location.
                        if (player.isOnline()) {
                            executeNodeChain(script, node, player, player.getLocation(), args);
                        }
                    }
                }.runTaskLater(plugin, delayTicks);
                break;
                
            case LOOP:
                int iterations = node.getParameterInt("iterations", 1);
                int delayBetween = node.getParameterInt("delay_ticks", 0);
                
                // Each iteration reruns all outputs of this node. With iterations 3 and
                // delay_ticks 10, runs are scheduled at delays of 0, 10 and 20 ticks. With a delay
                // of 0, all three run immediately within this call. Zero or negative iterations
                // run nothing.
                for (int i = 0; i < iterations; i++) {
                    final int iteration = i;
                    if (delayBetween > 0) {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (player.isOnline()) {
                                    // loop_index is written just before each run so downstream
                                    // nodes can read it. It is stored in the event location's
                                    // world, while the chain receives the player's current
                                    // location.
                                    setPlayerVariable(player, location.getWorld().getName(), "loop_index", iteration);
                                    executeNodeChain(script, node, player, player.getLocation(), args);
                                }
                            }
                        }.runTaskLater(plugin, (long) delayBetween * i);
                    } else {
                        // Runs are synchronous here, so a downstream node reading loop_index sees
                        // the current iteration.
                        setPlayerVariable(player, location.getWorld().getName(), "loop_index", iteration);
                        executeNodeChain(script, node, player, location, args);
                    }
                }
                break;
                
            case RANDOM:
                // Unlike the other types, RANDOM executes the chosen node itself rather than only
                // its outputs, and exactly one output is tried. If that pick is missing or
                // disabled, nothing runs.
                List<String> outputs = node.getConnectedOutputs();
                if (!outputs.isEmpty()) {
                    // nextInt(n) yields 0 to n-1, giving each output an equal share; with three
                    // outputs, each is picked a third of the time.
                    int randomIndex = new Random().nextInt(outputs.size());
                    String randomOutputId = outputs.get(randomIndex);
                    ScriptNode randomNode = script.getNodeById(randomOutputId);
                    if (randomNode != null && randomNode.isEnabled()) {
                        executeNode(script, randomNode, player, location, args);
                    }
                }
                break;
        }
    }
    
    // Execute an action node with advanced actions
    private void executeAction(ScriptNode node, Player player, Location location, Object... args) {
        String actionType = node.getScriptType();
        
        switch (actionType) {
            case "teleport_player":
                // Each coordinate defaults to the event location and the angles default to the
                // player's current facing. A node with only y set therefore moves the player
                // vertically in place.
                String worldName = node.getParameterString("world", location.getWorld().getName());
                double x = node.getParameterDouble("x", location.getX());
                double y = node.getParameterDouble("y", location.getY());
                double z = node.getParameterDouble("z", location.getZ());
                float yaw = (float) node.getParameterDouble("yaw", player.getLocation().getYaw());
                float pitch = (float) node.getParameterDouble("pitch", player.getLocation().getPitch());
                
                // An unknown or unloaded world name leaves the player where they are.
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    player.teleport(new Location(world, x, y, z, yaw, pitch));
                }
                break;
                
            case "send_message":
                String message = node.getParameterString("message", "");
                // Placeholders are replaced before colors are translated, so & codes in both the
                // message and any inserted values become colors.
                message = replacePlaceholders(message, player, location);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                break;
                
            case "send_title":
                String title = node.getParameterString("title", "");
                String subtitle = node.getParameterString("subtitle", "");
                // Fade-in, stay and fade-out are in ticks; the defaults 10, 70 and 20 total 100
                // ticks, about five seconds at 20 ticks per second.
                int fadeIn = node.getParameterInt("fade_in", 10);
                int stay = node.getParameterInt("stay", 70);
                int fadeOut = node.getParameterInt("fade_out", 20);
                
                title = replacePlaceholders(title, player, location);
                subtitle = replacePlaceholders(subtitle, player, location);
                
                player.sendTitle(
                    ChatColor.translateAlternateColorCodes('&', title),
                    ChatColor.translateAlternateColorCodes('&', subtitle),
                    fadeIn, stay, fadeOut
                );
                break;
                
            case "send_actionbar":
                String actionbarMsg = node.getParameterString("message", "");
                actionbarMsg = replacePlaceholders(actionbarMsg, player, location);
                // Color codes are translated first, then the legacy text is turned into chat
                // components for the action bar channel.
                player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(
                        ChatColor.translateAlternateColorCodes('&', actionbarMsg)
                    )
                );
                break;
                
            case "give_item":
                String materialName = node.getParameterString("material", "STONE");
                int amount = node.getParameterInt("amount", 1);
                // An unknown material name is reported to the player in red, unlike remove_item,
                // which ignores it.
                try {
                    Material material = Material.valueOf(materialName.toUpperCase());
                    ItemStack item = new ItemStack(material, amount);
                    player.getInventory().addItem(item);
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid item: " + materialName);
                }
                break;
                
            case "remove_item":
                String removeMaterial = node.getParameterString("material", "STONE");
                int removeAmount = node.getParameterInt("amount", 1);
                try {
                    Material material = Material.valueOf(removeMaterial.toUpperCase());
                    // removeItem takes up to the amount across matching stacks; if the player
                    // holds fewer, it removes what there is.
                    player.getInventory().removeItem(new ItemStack(material, removeAmount));
                } catch (IllegalArgumentException e) {
                }
                break;
                
            case "play_sound":
                String soundName = node.getParameterString("sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
                float volume = (float) node.getParameterDouble("volume", 1.0);
                float soundPitch = (float) node.getParameterDouble("pitch", 1.0);
                
                try {
                    // An enum name is tried first; if none matches, the raw text is passed on as a
                    // sound key, so registered sound keys still play.
                    Sound sound = Sound.valueOf(soundName.toUpperCase());
                    player.playSound(player.getLocation(), sound, volume, soundPitch);
                } catch (IllegalArgumentException e) {
                    // Try as registered sound key
                    player.playSound(player.getLocation(), soundName, volume, soundPitch);
                }
                break;
                
            case "set_time":
                // Sets the absolute world time in ticks; the default 6000 is midday.
                int time = node.getParameterInt("time", 6000);
                if (location.getWorld() != null) {
                    location.getWorld().setTime(time);
                }
                break;
                
            case "set_weather":
                String weather = node.getParameterString("weather", "clear");
                if (location.getWorld() != null) {
                    // Unknown weather names change nothing.
                    switch (weather.toLowerCase()) {
                        case "clear":
                            location.getWorld().setStorm(false);
                            location.getWorld().setThundering(false);
                            break;
                        case "rain":
                            location.getWorld().setStorm(true);
                            location.getWorld().setThundering(false);
                            break;
                        case "thunder":
                            location.getWorld().setStorm(true);
                            location.getWorld().setThundering(true);
                            break;
                    }
                }
                break;
                
            case "damage_player":
                double damage = node.getParameterDouble("damage", 1.0);
                player.damage(damage);
                break;
                
            case "heal_player":
                double heal = node.getParameterDouble("heal", 2.0);
                // Clamped to the maximum, so healing 4 at 18 of 20 health gives 20, not 22.
                double newHealth = Math.min(player.getMaxHealth(), player.getHealth() + heal);
                player.setHealth(newHealth);
                break;
                
            case "set_health":
                double health = node.getParameterDouble("health", 20.0);
                // Clamped to 0..max health, so 25 becomes 20 with a 20 maximum, and -3 becomes 0.
                player.setHealth(Math.min(player.getMaxHealth(), Math.max(0, health)));
                break;
                
            case "set_food":
                int food = node.getParameterInt("food", 20);
                // Food is clamped to the 0..20 range, so 30 becomes 20.
                player.setFoodLevel(Math.min(20, Math.max(0, food)));
                break;
                
            case "set_gamemode":
                String gamemodeStr = node.getParameterString("gamemode", "SURVIVAL");
                try {
                    GameMode gameMode = GameMode.valueOf(gamemodeStr.toUpperCase());
                    player.setGameMode(gameMode);
                } catch (IllegalArgumentException e) {
                }
                break;
                
            case "set_fly":
                boolean canFly = node.getParameterBoolean("allow_flight", true);
                boolean setFlying = node.getParameterBoolean("flying", false);
                
                player.setAllowFlight(canFly);
                // When flight is allowed but flying is false, the current flying state is left as
                // it is. Disabling flight also forces flying off.
                if (canFly && setFlying) {
                    player.setFlying(true);
                } else if (!canFly) {
                    player.setFlying(false);
                }
                break;
                
            case "set_variable":
                String varName = node.getParameterString("name", "");
                String varValue = node.getParameterString("value", "");
                // Placeholders are expanded at set time, so '%health%' stores the health at that
                // moment as text, not a live value.
                varValue = replacePlaceholders(varValue, player, location);
                if (!varName.isEmpty()) {
                    setPlayerVariable(player, location.getWorld().getName(), varName, varValue);
                }
                break;
                
            case "increment_variable":
                String incVarName = node.getParameterString("name", "");
                int incAmount = node.getParameterInt("amount", 1);
                if (!incVarName.isEmpty()) {
                    Object current = getPlayerVariable(player, location.getWorld().getName(), incVarName);
                    int currentInt = 0;
                    // Stored numbers and numeric strings are both accepted; anything else,
                    // including unset or non-numeric text, counts as 0. With a stored '7' and
                    // amount 3, the result stored is the Integer 10.
                    if (current instanceof Number) {
                        currentInt = ((Number) current).intValue();
                    } else if (current instanceof String) {
                        try {
                            currentInt = Integer.parseInt((String) current);
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                    setPlayerVariable(player, location.getWorld().getName(), incVarName, currentInt + incAmount);
                }
                break;
                
            case "execute_command":
                String command = node.getParameterString("command", "");
                boolean asConsole = node.getParameterBoolean("as_console", false);
                // Placeholders are expanded in command-line mode, and a command that is empty
                // after expansion is skipped. With as_console set, the command is dispatched by
                // the console sender; otherwise the player performs it.
                command = replacePlaceholders(command, player, location, true);
                if (!command.isEmpty()) {
                    if (asConsole) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    } else {
                        player.performCommand(command);
                    }
                }
                break;
                
            case "trigger_checkpoint":
                String checkpointId = node.getParameterString("checkpoint_id", "default");
                // The checkpoint location is kept as the location's toString text, which
                // respawn_at_checkpoint parses back. Pitch and yaw in that text are not read back.
                PlayerContext context = WorldManager.getInstance().getPlayerContext(player);
                context.setPersistentSetting("checkpoint", checkpointId);
                context.setPersistentSetting("checkpoint_location", player.getLocation().toString());
                player.sendMessage(ChatColor.GREEN + "Checkpoint reached!");
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
                break;
                
            case "respawn_at_checkpoint":
                PlayerContext ctx = WorldManager.getInstance().getPlayerContext(player);
                String checkpointLoc = ctx.getPersistentSettingString("checkpoint_location", null);
                if (checkpointLoc != null) {
                    // Removes 'Location{' and every '}', then splits on commas. For text such as
                    // Location{world=CraftWorld{name=lobby},x=1.5,y=64.0,z=-3.0,pitch=0.0,yaw=90.0},
                    // parts 1 to 3 are x=1.5, y=64.0 and z=-3.0, and the text after '=' is parsed.
                    String[] parts = checkpointLoc.replace("Location{", "").replace("}", "").split(",");
                    // Any parse failure or short array leaves the player where they are.
                    try {
                        // The world part looks like "world=CraftWorld{name=<name>", so take the last value
                        String[] worldParts = parts[0].split("=");
                        String cpWorld = worldParts[worldParts.length - 1];
                        double cpX = Double.parseDouble(parts[1].split("=")[1]);
                        double cpY = Double.parseDouble(parts[2].split("=")[1]);
                        double cpZ = Double.parseDouble(parts[3].split("=")[1]);
                        World cpWorldObj = Bukkit.getWorld(cpWorld);
                        if (cpWorldObj != null) {
                            player.teleport(new Location(cpWorldObj, cpX, cpY, cpZ));
                        }
                    } catch (Exception e) {
                    }
                }
                break;
                
            case "set_cooldown":
                String cooldownId = node.getParameterString("cooldown_id", "default");
                // Starts the cooldown now; cooldown_check nodes with the same id then fail until
                // the configured seconds pass.
                setCooldown(player, cooldownId);
                break;
                
            case "broadcast":
                String broadcastMsg = node.getParameterString("message", "");
                broadcastMsg = replacePlaceholders(broadcastMsg, player, location);
                // Sent only to players in the event location's world, not the whole server.
                for (Player p : location.getWorld().getPlayers()) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMsg));
                }
                break;
                
            case "particle":
                String particleName = node.getParameterString("particle", "VILLAGER_HAPPY");
                int count = node.getParameterInt("count", 10);
                try {
                    Particle particle = Particle.valueOf(particleName.toUpperCase());
                    // Spawned one block above the player's feet in the player's current world; an
                    // unknown particle name does nothing.
                    player.getWorld().spawnParticle(particle, player.getLocation().add(0, 1, 0), count);
                } catch (IllegalArgumentException e) {
                }
                break;
        }
    }
    
    /**
     * Chat form, where the display name keeps its colors and spaces.
     */
    private String replacePlaceholders(String text, Player player, Location location) {
        return replacePlaceholders(text, player, location, false);
    }
    
    private String replacePlaceholders(String text, Player player, Location location, boolean commandLine) {
        // Null text yields an empty string, which callers treat as an empty message or command.
        if (text == null) return "";
        
        String displayName = player.getDisplayName();
        if (commandLine && displayName != null) {
            // Keep the display name a single command argument
            String stripped = ChatColor.stripColor(displayName);
            // Colors are stripped and all whitespace removed, so a display name 'Big Bob' becomes
            // 'BigBob'.
            displayName = stripped == null ? "" : stripped.replaceAll("\\s+", "");
        }
        
        // String.replace swaps every occurrence, so a placeholder used twice is filled twice.
        text = text.replace("%player%", player.getName());
        text = text.replace("%player_displayname%", String.valueOf(displayName));
        text = text.replace("%world%", location.getWorld().getName());
        // Coordinates are truncated toward zero by the int cast, so x = -3.7 prints as -3 and 12.9
        // as 12.
        text = text.replace("%x%", String.valueOf((int) location.getX()));
        text = text.replace("%y%", String.valueOf((int) location.getY()));
        text = text.replace("%z%", String.valueOf((int) location.getZ()));
        // Health is truncated the same way, so 19.5 shows as 19.
        text = text.replace("%health%", String.valueOf((int) player.getHealth()));
        text = text.replace("%food%", String.valueOf(player.getFoodLevel()));
        text = text.replace("%gamemode%", player.getGameMode().name());
        
        return text;
    }
    
    /**
     * Same name and value parameters as set_variable, but with no placeholder expansion, and the
     * node's world id is used as the variable's world.
     */
    private void setVariableFromNode(ScriptNode node, Player player) {
        String varName = node.getParameterString("name", "");
        String varValue = node.getParameterString("value", "");
        if (!varName.isEmpty()) {
            setPlayerVariable(player, node.getWorldId(), varName, varValue);
        }
    }
    
    // Variable management
    public void setPlayerVariable(Player player, String worldId, String varName, Object value) {
        UUID playerId = player.getUniqueId();
        // The player's inner map is created on first write, and a new value overwrites any earlier
        // one under the same world:name key.
        Map<String, Object> playerVars = playerVariables.computeIfAbsent(playerId, k -> new HashMap<>());
        playerVars.put(worldId + ":" + varName, value);
    }
    
    /**
     * World ids are used as given, not lower-cased, so callers must pass the same form used when
     * the value was set.
     */
    public Object getPlayerVariable(Player player, String worldId, String varName) {
        UUID playerId = player.getUniqueId();
        Map<String, Object> playerVars = playerVariables.get(playerId);
        if (playerVars != null) {
            return playerVars.get(worldId + ":" + varName);
        }
        return null;
    }
    
    public void setWorldVariable(String worldId, String varName, Object value) {
        // World ids are lower-cased here, unlike in player variables.
        Map<String, Object> worldVars = worldVariables.computeIfAbsent(worldId.toLowerCase(), k -> new HashMap<>());
        worldVars.put(varName, value);
    }
    
    public Object getWorldVariable(String worldId, String varName) {
        Map<String, Object> worldVars = worldVariables.get(worldId.toLowerCase());
        if (worldVars != null) {
            return worldVars.get(varName);
        }
        return null;
    }
    
    // Clear player data
    public void clearPlayerVariables(Player player) {
        // Drops the player's variables in every world together with their cooldowns. The prefix
        // ends with ':', so only keys built from this UUID match.
        playerVariables.remove(player.getUniqueId());
        cooldowns.keySet().removeIf(key -> key.startsWith(player.getUniqueId() + ":"));
    }
    
    // Cleanup
    public void cleanup() {
        // Empties all in-memory state; stored scripts are untouched and come back only if
        // initialize runs again.
        worldScripts.clear();
        playerVariables.clear();
        worldVariables.clear();
        cooldowns.clear();
    }
}

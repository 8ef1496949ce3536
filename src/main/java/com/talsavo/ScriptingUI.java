/*
 * Builds the chest-inventory menus for scripting in managed worlds and keeps each player's unsaved
 * draft script between clicks. Most screens first look up the player's current world and allow
 * only its owner or a player with the DEVELOPER role. A draft is created on first use by
 * getPendingScript and lives in a static map, so every instance of this class shares it.
 * askForScriptText and setPendingScriptText work as a pair across a chat message, addToScript
 * wires event, action and condition nodes into the draft, and createScript hands it to
 * ScriptManager and drops it. Each screen is a fresh 54-slot inventory with its back button in
 * slot 53.
 */
package com.talsavo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * --- OVERVIEW ---
 * This class manages all GUI elements for the scripting system.
 * It provides menus for viewing and creating scripts.
 *
 * --- FEATURES ---
 * - Main scripting interface
 * - Script list
 * - Create script menu
 * - Event list browser
 * - Action list browser
 * - Condition list browser
 * - Variable manager
 */
public class ScriptingUI {

    // --- FIELDS ---
    private TalsaVo plugin;
    // Scripts in the making, by player, and what a player's next chat line sets ("name" or "description")
    private static final Map<UUID, WorldScript> pendingScripts = new HashMap<>();
    /**
     * An entry is put by askForScriptText and taken out by the next setPendingScriptText for that
     * player, whether or not a draft exists then.
     */
    private static final Map<UUID, String> pendingScriptTexts = new HashMap<>();

    // --- CONSTRUCTORS ---
    public ScriptingUI(TalsaVo plugin) {
        this.plugin = plugin;
    }

    // --- PUBLIC METHODS ---

    /**
     * Open the main scripting interface
     *
     * @param player The player
     */
    public void openScriptingInterface(Player player) {
        // The world is found by the name of the world the player stands in, and a null result
        // means that world is not a managed one.
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        if (world == null) {
            player.sendMessage(ChatColor.RED + "You must be in a WorldLobby world to access scripting!");
            return;
        }

        // Check if player has permission
        if (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access scripting in this world!");
            return;
        }

        // Create scripting interface inventory
        Inventory scriptingUI = Bukkit.createInventory(null, 54,
                "World Scripting - " + world.getName());

        // Add menu items
        ItemStack scriptsItem = createItem(
                Material.BOOKSHELF,
                "&eManage Scripts",
                Arrays.asList("&7View, edit, and create world scripts", "&aClick to manage scripts")
        );
        // Slots count from 0 in rows of 9 across six rows, so 10, 12, 14 and 16 sit in the second
        // row and 28 to 34 in the fourth, each with a gap between buttons.
        scriptingUI.setItem(10, scriptsItem);

        ItemStack createItem = createItem(
                Material.WRITABLE_BOOK,
                "&aCreate New Script",
                Arrays.asList("&7Create a new script for this world", "&aClick to create a new script")
        );
        scriptingUI.setItem(12, createItem);

        ItemStack eventsItem = createItem(
                Material.REDSTONE,
                "&eAvailable Events",
                Arrays.asList("&7List of available trigger events", "&aClick to view events")
        );
        scriptingUI.setItem(14, eventsItem);

        ItemStack actionsItem = createItem(
                Material.COMMAND_BLOCK,
                "&eAvailable Actions",
                Arrays.asList("&7List of available action types", "&aClick to view actions")
        );
        scriptingUI.setItem(16, actionsItem);

        ItemStack conditionsItem = createItem(
                Material.DAYLIGHT_DETECTOR,
                "&eAvailable Conditions",
                Arrays.asList("&7List of available condition types", "&aClick to view conditions")
        );
        scriptingUI.setItem(28, conditionsItem);

        ItemStack variablesItem = createItem(
                Material.NAME_TAG,
                "&eManage Variables",
                Arrays.asList("&7View and edit world variables", "&aClick to manage variables")
        );
        scriptingUI.setItem(30, variablesItem);

        ItemStack testItem = createItem(
                Material.COMPARATOR,
                "&6Test Script",
                Arrays.asList("&7Test the current script", "&aClick to test script")
        );
        scriptingUI.setItem(32, testItem);

        ItemStack helpItem = createItem(
                Material.KNOWLEDGE_BOOK,
                "&bScripting Help",
                Arrays.asList("&7Learn how to use the scripting system", "&aClick for tutorials")
        );
        scriptingUI.setItem(34, helpItem);

        // Add statistics
        List<WorldScript> scripts = ScriptManager.getInstance().getScriptsForWorld(currentWorldName);
        // Both figures come from the same list: its size and the number of enabled scripts, so a
        // world with 5 scripts of which 3 are enabled shows 5 and 3.
        ItemStack statsItem = createItem(
                Material.PAPER,
                "&7Script Statistics",
                Arrays.asList(
                        "&7Total Scripts: &e" + scripts.size(),
                        "&7Active Scripts: &a" + countActiveScripts(scripts)
                )
        );
        // Slot 49 is the middle of the bottom row and 53 its right end.
        scriptingUI.setItem(49, statsItem);

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to previous menu")
        );
        scriptingUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(scriptingUI);
    }

    /**
     * Open the script list UI
     *
     * @param player The player
     */
    public void openScriptList(Player player) {
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        // The null check comes first so that isOwner and getUserRole are never called on a missing
        // world; a missing world and a lack of rights get the same message here.
        if (world == null || (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access scripting!");
            return;
        }

        // Create script list inventory
        Inventory scriptListUI = Bukkit.createInventory(null, 54,
                "Scripts - " + world.getName());

        // Get scripts for this world
        List<WorldScript> scripts = ScriptManager.getInstance().getScriptsForWorld(currentWorldName);

        // Add scripts to inventory
        int slot = 0;
        // Scripts fill slots in list order, so slot n shows the script at index n;
        // openOrToggleScript maps a clicked slot back to a script by that same index.
        for (WorldScript script : scripts) {
            // Only slots 0 to 44 take scripts, keeping the bottom row free; with 50 scripts the
            // first 45 are shown and the other 5 are not listed.
            if (slot >= 45) break; // Leave room for controls

            // Enabled scripts get a written book and disabled ones a plain book, matching the
            // status line in the lore.
            Material icon = script.isEnabled() ? Material.WRITTEN_BOOK : Material.BOOK;
            String status = script.isEnabled() ? "&aEnabled" : "&cDisabled";

            ItemStack scriptItem = createItem(
                    icon,
                    "&e" + script.getName(),
                    Arrays.asList(
                            "&7ID: " + script.getId(),
                            "&7Nodes: " + script.getNodeCount(),
                            "&7Status: " + status,
                            "&7Author: " + script.getAuthor(),
                            "",
                            "&aLeft-click to edit",
                            "&eRight-click to toggle"
                    )
            );
            scriptListUI.setItem(slot++, scriptItem);
        }

        // If no scripts, show empty message
        if (scripts.isEmpty()) {
            // Slot 22 is the middle of the third row; it is only used when the list is empty, so
            // it never covers a script.
            ItemStack emptyItem = createItem(
                    Material.BARRIER,
                    "&7No Scripts",
                    Arrays.asList(
                            "&7This world has no scripts yet",
                            "&aClick 'Create New Script' to start"
                    )
            );
            scriptListUI.setItem(22, emptyItem);
        }

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to scripting interface")
        );
        scriptListUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(scriptListUI);
    }

    /**
     * Open the create script UI
     *
     * @param player The player
     */
    public void openCreateScriptUI(Player player) {
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        if (world == null || (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to create scripts!");
            return;
        }

        // Creates a new draft on first call, or replaces a draft made in another world, so this
        // screen always shows a draft of the current world.
        WorldScript script = getPendingScript(player);
        // A draft made by getPendingScript may have no description yet, and a null would otherwise
        // print as the text "null".
        String description = script.getDescription() != null ? script.getDescription() : "No description";
        // getEventNode adds an empty event node when the draft has none, so merely opening this
        // screen gives a new draft its event node; an empty type is shown as None below.
        String eventType = getEventNode(script).getScriptType();

        // Create create script UI inventory
        Inventory createScriptUI = Bukkit.createInventory(null, 54,
                "Create New Script - " + world.getName());

        // Add script name option
        ItemStack nameItem = createItem(
                Material.NAME_TAG,
                "&eScript Name",
                Arrays.asList(
                        "&7Current: &f" + script.getName(),
                        "&aClick to set name"
                )
        );
        // The lore counts are read from the draft's nodes each time the screen opens, so they
        // reflect every addToScript call since the draft began.
        createScriptUI.setItem(10, nameItem);

        // Add description option
        ItemStack descItem = createItem(
                Material.PAPER,
                "&eDescription",
                Arrays.asList(
                        "&7Current: &f" + description,
                        "&aClick to set description"
                )
        );
        createScriptUI.setItem(12, descItem);

        // Add trigger event selection
        ItemStack triggerItem = createItem(
                Material.REDSTONE,
                "&eSelect Trigger Event",
                Arrays.asList(
                        "&7Choose what starts this script",
                        "&7Current: &f" + (eventType.isEmpty() ? "None" : eventType),
                        "&7Conditions: &f" + countNodes(script, ScriptNode.NodeType.CONDITION),
                        "&aClick to select event"
                )
        );
        createScriptUI.setItem(14, triggerItem);

        // Add actions option
        ItemStack actionItem = createItem(
                Material.COMMAND_BLOCK,
                "&eAdd Actions",
                Arrays.asList(
                        "&7Define what the script does",
                        "&7Actions: &f" + countNodes(script, ScriptNode.NodeType.ACTION),
                        "&aClick to add actions"
                )
        );
        createScriptUI.setItem(16, actionItem);

        // Add create button
        ItemStack createButton = createItem(
                Material.LIME_CONCRETE,
                "&aCREATE SCRIPT",
                Arrays.asList("&7Click to create the script")
        );
        createScriptUI.setItem(49, createButton);

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to scripting interface")
        );
        createScriptUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(createScriptUI);
    }

    /**
     * Open events list UI
     *
     * @param player The player
     */
    public void openEventsList(Player player) {
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        if (world == null || (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access events!");
            return;
        }

        // Create events list UI inventory
        Inventory eventsUI = Bukkit.createInventory(null, 54,
                "Available Events - " + world.getName());

        // List of available events
        String[][] events = {
                {"onPlayerJoin", "Triggered when a player joins this world"},
                {"onPlayerLeave", "Triggered when a player leaves this world"},
                {"onPlayerMove", "Triggered when a player moves"},
                {"onPlayerInteract", "Triggered when a player interacts"},
                {"onBlockBreak", "Triggered when a block is broken"},
                {"onBlockPlace", "Triggered when a block is placed"},
                {"onRegionEnter", "Triggered when entering a region"},
                {"onRegionExit", "Triggered when leaving a region"},
                {"onRegionRightClick", "Triggered on right-click in region"},
                {"onRegionLeftClick", "Triggered on left-click in region"},
                {"onTimer", "Triggered on a timer"},
                {"onCommand", "Triggered by a custom command"}
        };

        // Twelve events fill slots 0 to 11; the 45 limit only matters if the table grows past five
        // rows.
        int slot = 0;
        // Each row holds a name and a description; the name becomes the yellow item name and the
        // description the first grey lore line.
        for (String[] event : events) {
            if (slot >= 45) break;

            ItemStack eventItem = createItem(
                    Material.REDSTONE_TORCH,
                    "&e" + event[0],
                    Arrays.asList(
                            "&7" + event[1],
                            "",
                            "&aClick to add to script"
                    )
            );
            eventsUI.setItem(slot++, eventItem);
        }

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to scripting interface")
        );
        eventsUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(eventsUI);
    }

    /**
     * Open actions list UI
     *
     * @param player The player
     */
    public void openActionsList(Player player) {
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        if (world == null || (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access actions!");
            return;
        }

        // Create actions list UI inventory
        Inventory actionsUI = Bukkit.createInventory(null, 54,
                "Available Actions - " + world.getName());

        // List of available actions
        String[][] actions = {
                {"teleport_player", "Teleport the player to a location"},
                {"send_message", "Send a chat message to the player"},
                {"send_title", "Display a title on screen"},
                {"send_actionbar", "Display text in the action bar"},
                {"give_item", "Give an item to the player"},
                {"remove_item", "Remove an item from inventory"},
                {"play_sound", "Play a sound effect"},
                {"set_time", "Change the world time"},
                {"set_weather", "Change the weather"},
                {"damage_player", "Deal damage to the player"},
                {"heal_player", "Restore player health"},
                {"set_gamemode", "Change player gamemode"},
                {"set_fly", "Toggle flight ability"},
                {"set_variable", "Set a script variable"},
                {"execute_command", "Run a command"},
                {"trigger_checkpoint", "Save a checkpoint"},
                {"broadcast", "Send message to all players"},
                {"particle", "Spawn particle effects"}
        };

        // Eighteen actions fill slots 0 to 17, two full rows.
        int slot = 0;
        for (String[] action : actions) {
            if (slot >= 45) break;

            ItemStack actionItem = createItem(
                    Material.COMMAND_BLOCK,
                    "&e" + action[0],
                    Arrays.asList(
                            "&7" + action[1],
                            "",
                            "&aClick to add to script"
                    )
            );
            actionsUI.setItem(slot++, actionItem);
        }

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to scripting interface")
        );
        actionsUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(actionsUI);
    }

    /**
     * Open conditions list UI
     *
     * @param player The player
     */
    public void openConditionsList(Player player) {
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        if (world == null || (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access conditions!");
            return;
        }

        // Create conditions list UI inventory
        Inventory conditionsUI = Bukkit.createInventory(null, 54,
                "Available Conditions - " + world.getName());

        // List of available conditions
        String[][] conditions = {
                {"player_has_item", "Check if player has an item"},
                {"player_has_permission", "Check player permission"},
                {"player_in_region", "Check if in a region"},
                {"time_check", "Check the world time"},
                {"weather_check", "Check current weather"},
                {"player_health_check", "Check player health"},
                {"player_gamemode_check", "Check player gamemode"},
                {"player_flying_check", "Check if player is flying"},
                {"variable_check", "Check a variable value"},
                {"cooldown_check", "Check if cooldown expired"},
                {"random_chance", "Random probability check"}
        };

        // Eleven conditions fill slots 0 to 10.
        int slot = 0;
        for (String[] condition : conditions) {
            if (slot >= 45) break;

            ItemStack conditionItem = createItem(
                    Material.DAYLIGHT_DETECTOR,
                    "&e" + condition[0],
                    Arrays.asList(
                            "&7" + condition[1],
                            "",
                            "&aClick to add to script"
                    )
            );
            conditionsUI.setItem(slot++, conditionItem);
        }

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to scripting interface")
        );
        conditionsUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(conditionsUI);
    }

    /**
     * Open variables list UI
     *
     * @param player The player
     */
    public void openVariablesList(Player player) {
        String currentWorldName = player.getWorld().getName();
        ManagedWorld world = WorldManager.getInstance().getWorldByName(currentWorldName);

        if (world == null || (!world.isOwner(player) && world.getUserRole(player) != ManagedWorld.UserRole.DEVELOPER)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access variables!");
            return;
        }

        // Create variables list UI inventory
        Inventory variablesUI = Bukkit.createInventory(null, 54,
                "Variables - " + world.getName());

        // Add create variable button
        ItemStack createVarItem = createItem(
                Material.LIME_DYE,
                "&aCreate New Variable",
                Arrays.asList("&7Add a new variable to this world", "&aClick to create")
        );
        // Slot 4 is the middle of the top row, above the names listed from the second row.
        variablesUI.setItem(4, createVarItem);

        // Fixed placeholder variable names
        String[] defaultVars = {
                "player_score",
                "game_state",
                "checkpoint_reached",
                "player_level",
                "quest_progress",
                "team_score",
                "loop_index"
        };

        // Names start at slot 9, the first slot of the second row, so seven names take slots 9 to
        // 15; every one gets the same type and scope lines.
        int slot = 9;
        for (String variable : defaultVars) {
            if (slot >= 45) break;

            ItemStack variableItem = createItem(
                    Material.NAME_TAG,
                    "&e" + variable,
                    Arrays.asList(
                            "&7Type: &fNumber/String",
                            "&7Scope: &fPlayer",
                            "",
                            "&aClick to edit"
                    )
            );
            variablesUI.setItem(slot++, variableItem);
        }

        // Add back button
        ItemStack backItem = createItem(
                Material.BARRIER,
                "&cBACK",
                Arrays.asList("&7Return to scripting interface")
        );
        variablesUI.setItem(53, backItem);

        // Open the inventory
        player.openInventory(variablesUI);
    }

    /**
     * Close the menu and ask for the script's name or description; the player's next chat line sets it
     *
     * @param player The player
     * @param field "name" or "description"
     */
    public void askForScriptText(Player player, String field) {
        // The menu is closed so the player can type in chat; the chat listener is expected to pass
        // the next line to setPendingScriptText.
        player.closeInventory();
        // Asking again before answering overwrites the field, so only the latest request is
        // filled.
        pendingScriptTexts.put(player.getUniqueId(), field);
        player.sendMessage(ChatColor.YELLOW + "Type the script " + field + " in chat:");
    }

    /**
     * Set the name or description that the player was asked for
     *
     * @return false if the player was not asked for one
     */
    public boolean setPendingScriptText(UUID playerId, String text) {
        // The request is removed before anything else, so a second chat line is never applied,
        // even when this call returns false.
        String field = pendingScriptTexts.remove(playerId);
        WorldScript script = pendingScripts.get(playerId);
        // Both a request and a draft are needed; after clearPendingScript, for example, the
        // request is still used up and false is returned.
        if (field == null || script == null) return false;

        // Any field other than the exact string "name" sets the description.
        if (field.equals("name")) {
            script.setName(text);
        } else {
            script.setDescription(text);
        }
        return true;
    }

    /**
     * Add the event, action or condition clicked in a list screen to the script in the making
     *
     * @param player The player
     * @param title The list screen's title
     * @param scriptType The event, action or condition name
     */
    public void addToScript(Player player, String title, String scriptType) {
        // The draft and its event node are fetched before the id is built, so a fresh draft
        // already counts its event node.
        WorldScript script = getPendingScript(player);
        ScriptNode event = getEventNode(script);
        // The id is the type plus the node count: on a fresh draft the event node makes the count
        // 1, so a first send_message gets send_message_1 and a second one send_message_2.
        String nodeId = scriptType + "_" + script.getNodeCount();

        // The titles tested here are the ones openEventsList and openActionsList give their
        // screens; any other title, such as the conditions screen's, takes the last branch.
        if (title.startsWith("Available Events")) {
            // Choosing an event only changes the type of the existing event node, so picking a
            // second event replaces the first instead of adding a node.
            event.setScriptType(scriptType);
        } else if (title.startsWith("Available Actions")) {
            // The new action runs after the last action, the first after the event
            ScriptNode last = event;
            // Walks the nodes in stored order and keeps the last ACTION seen, so actions form a
            // chain: event to first action, first to second, and so on.
            for (ScriptNode node : script.getNodes()) {
                if (node.getType() == ScriptNode.NodeType.ACTION) last = node;
            }
            // The link is made from the old tail before the new node is added, so the new node
            // never finds itself as the tail.
            last.connectOutput(nodeId);
            script.addNode(new ScriptNode(nodeId, ScriptNode.NodeType.ACTION, scriptType, script.getWorldId()));
        } else {
            // Conditions are linked into the event node's inputs, not into the action chain, and
            // each gets its own id from the count.
            event.connectInput(nodeId);
            script.addNode(new ScriptNode(nodeId, ScriptNode.NodeType.CONDITION, scriptType, script.getWorldId()));
        }

        player.sendMessage(ChatColor.GREEN + "Added " + scriptType + " to the script!");
        openCreateScriptUI(player);
    }

    /**
     * Save the script in the making and show the script list
     *
     * @param player The player
     */
    public void createScript(Player player) {
        WorldScript script = getPendingScript(player);
        // A draft with no chosen event keeps its empty type and is not saved.
        if (getEventNode(script).getScriptType().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Select a trigger event first!");
            return;
        }

        ScriptManager scriptManager = ScriptManager.getInstance();
        // A draft opened from the script list keeps its id, so it is updated in place; a draft
        // made by getPendingScript has a new id and is added to the world.
        if (scriptManager.getScriptById(script.getWorldId(), script.getId()) != null) {
            scriptManager.updateScript(script.getWorldId(), script);
        } else {
            scriptManager.addScriptToWorld(script.getWorldId(), script);
        }
        // Dropping the draft makes the next visit to the create screen start a fresh script.
        pendingScripts.remove(player.getUniqueId());

        player.sendMessage(ChatColor.GREEN + "Script '" + script.getName() + "' saved!");
        openScriptList(player);
    }

    /**
     * Open a script of the script list to change it, or turn it on or off
     *
     * @param player The player
     * @param slot The clicked slot
     * @param toggle True to turn it on or off
     */
    public void openOrToggleScript(Player player, int slot, boolean toggle) {
        // The list is fetched again with the same call openScriptList used, so slot index and list
        // index refer to the same script as long as the list has not changed in between.
        List<WorldScript> scripts = ScriptManager.getInstance().getScriptsForWorld(player.getWorld().getName());
        // Slots beyond the list do nothing; with an empty list, a click on the slot 22 message
        // returns here.
        if (slot >= scripts.size()) return;

        WorldScript script = scripts.get(slot);
        if (!toggle) {
            // The listed script becomes the player's draft, replacing any unsaved one, and
            // createScript later saves it through updateScript.
            pendingScripts.put(player.getUniqueId(), script);
            openCreateScriptUI(player);
            return;
        }

        // The flag is flipped on the script and then passed to updateScript, and the message reads
        // the new state: an enabled script turns disabled and the text says disabled.
        script.setEnabled(!script.isEnabled());
        ScriptManager.getInstance().updateScript(script.getWorldId(), script);
        player.sendMessage(ChatColor.GREEN + "Script '" + script.getName() + "' " + (script.isEnabled() ? "enabled" : "disabled") + "!");
        openScriptList(player);
    }

    /**
     * Drops the player's draft by id, leaving any pending chat request in pendingScriptTexts for
     * setPendingScriptText to consume.
     */
    public void clearPendingScript(UUID playerId) {
        pendingScripts.remove(playerId);
    }

    // --- PRIVATE METHODS ---

    /**
     * The player's script in the making: a new one of the player's world until it is created
     */
    private WorldScript getPendingScript(Player player) {
        // Returning null from the remapping function removes the entry, so a draft whose world id
        // differs from the current world name, ignoring case, is dropped: a draft from world Lobby
        // survives in lobby but not in Arena.
        pendingScripts.computeIfPresent(player.getUniqueId(),
                (k, script) -> script.getWorldId().equalsIgnoreCase(player.getWorld().getName()) ? script : null);
        // Only runs when no draft is left; the id is built from the current time in milliseconds,
        // and the author and world come from the player.
        return pendingScripts.computeIfAbsent(player.getUniqueId(), k -> new WorldScript(
                "script_" + System.currentTimeMillis(), "New Script", player.getName(), player.getWorld().getName()));
    }

    /**
     * The script's event node; an empty one (no event chosen) is added if it has none
     */
    private ScriptNode getEventNode(WorldScript script) {
        // Returns the first EVENT node in stored order, so if a script had several, only the first
        // would be edited or checked.
        for (ScriptNode node : script.getNodes()) {
            if (node.getType() == ScriptNode.NodeType.EVENT) return node;
        }
        // The new node has id event and an empty type, which openCreateScriptUI shows as None and
        // createScript refuses to save.
        ScriptNode event = new ScriptNode("event", ScriptNode.NodeType.EVENT, "", script.getWorldId());
        // The node is added to the script itself, so every later call finds it instead of adding
        // another.
        script.addNode(event);
        return event;
    }

    /**
     * Count the nodes of a type in a script
     */
    private int countNodes(WorldScript script, ScriptNode.NodeType type) {
        // A plain linear count over the script's nodes; zero when none match.
        int count = 0;
        for (ScriptNode node : script.getNodes()) {
            if (node.getType() == type) count++;
        }
        return count;
    }

    /**
     * Create an item stack with name and lore
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        // The meta is changed on a copy and has to be put back with setItemMeta before the name
        // and lore show on the item.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Codes written with an ampersand, such as &e for yellow, are turned into the section-sign
        // codes the client reads.
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));

        // A null or empty lore leaves the item without lore lines.
        if (lore != null && !lore.isEmpty()) {
            // replaceAll changes the caller's list in place, which works on the fixed-size lists
            // from Arrays.asList but would throw UnsupportedOperationException on an immutable
            // list.
            lore.replaceAll(line -> ChatColor.translateAlternateColorCodes('&', line));
            meta.setLore(lore);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Count active scripts in a list
     */
    private int countActiveScripts(List<WorldScript> scripts) {
        // Counts enabled scripts only, so an empty list or one with no enabled scripts gives 0.
        int count = 0;
        for (WorldScript script : scripts) {
            if (script.isEnabled()) count++;
        }
        return count;
    }
}

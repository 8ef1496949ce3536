// Stand-in for org.bukkit.entity.Player of the Bukkit API (stubs/, see README): a connected player of the
// stand-in server. What the player is sent is kept (getMessages) and echoed by the console.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory(36, "Inventory");
    private InventoryView openView;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private double health = 20.0;
    private int foodLevel = 20;
    private float saturation = 5.0f;

    public Player(String name, UUID uuid, boolean op, Location location) {
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.location = location;
    }

    @Override public String getName() { return name; }
    public String getDisplayName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    // === Messages ===
    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** Everything this player was sent, colour codes included. */
    public List<String> getMessages() { return messages; }

    /**
     * Records the title as a chat line in getMessages, where Bukkit shows it on screen and adds
     * nothing to chat.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("[title] " + title + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Spigot's extra player methods. */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            Player.this.sendMessage("[" + position.name().toLowerCase().replace('_', ' ') + "] "
                    + TextComponent.toLegacyText(components));
        }
    }

    /** The stand-in plays no sound. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    // === Permissions: explicit grants, then plugin.yml defaults ===
    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        return granted != null ? granted : Bukkit.getServer().permissionDefault(permission, op);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    // === Place ===
    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /** The first block that is not AIR along the player's line of sight. */
    public Block getTargetBlockExact(int maxDistance) {
        // Samples points every 0.05 blocks from a fixed eye height of 1.62, so water, lava or
        // CAVE_AIR count as a hit, unlike Bukkit, which ignores fluids here.
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Location at = location.clone().add(dx * d, 1.62 + dy * d, dz * d);
            if (at.getBlock().getType() != Material.AIR) {
                return at.getBlock();
            }
        }
        return null;
    }

    // === State ===
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) flying = false;
    }
    public boolean isFlying() { return flying; }
    /**
     * Asking to fly without allowFlight quietly leaves flying false in this stub, whereas Bukkit
     * throws IllegalArgumentException.
     */
    public void setFlying(boolean flying) { this.flying = flying && allowFlight; }
    public double getHealth() { return health; }
    /**
     * Any value is kept here, while Bukkit throws IllegalArgumentException for health below 0 or
     * above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    /**
     * Fixed at 20.0 in this stub, whereas Bukkit reports the player's max-health attribute.
     */
    public double getMaxHealth() { return 20.0; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public void setSaturation(float saturation) { this.saturation = saturation; }

    /** Takes damage as any damage does: an EntityDamageEvent first. */
    public void damage(double amount) {
        Bukkit.getServer().damage(this, amount);
    }

    // === Inventory and menus ===
    public Inventory getInventory() { return inventory; }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory, inventory.getTitle());
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                String label = item.hasItemMeta() && item.getItemMeta().getDisplayName() != null
                        ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : item.getType().name();
                slots.append(slots.length() > 0 ? " | " : "").append(i).append(' ').append(label);
            }
        }
        Bukkit.getServer().print("[" + name + "] menu: " + ChatColor.stripColor(inventory.getTitle()) + "\n  " + slots);
        return openView;
    }

    /** The open menu, or the player's own inventory when none is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(inventory, "Crafting");
    }

    public boolean hasMenuOpen() { return openView != null; }

    public void closeInventory() {
        openView = null;
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }
}

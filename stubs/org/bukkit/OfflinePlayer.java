// Stand-in for org.bukkit.OfflinePlayer of the Bukkit API (stubs/, see README): a player known by UUID.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}

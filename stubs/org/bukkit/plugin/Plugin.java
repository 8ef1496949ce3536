// Stand-in for org.bukkit.plugin.Plugin of the Bukkit API (stubs/, see README).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();
}

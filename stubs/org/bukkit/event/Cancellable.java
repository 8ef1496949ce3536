// Stand-in for org.bukkit.event.Cancellable of the Bukkit API (stubs/, see README).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

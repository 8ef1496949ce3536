// Stand-in for org.bukkit.scheduler.BukkitRunnable of the Bukkit API (stubs/, see README): a task that the
// stand-in server runs on its ticks (20 a second); async tasks run on ticks too.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    public void runTask(Plugin plugin) {
        Bukkit.getServer().schedule(this, 0, -1);
    }

    public void runTaskAsynchronously(Plugin plugin) {
        Bukkit.getServer().schedule(this, 0, -1);
    }

    public void runTaskLater(Plugin plugin, long delay) {
        Bukkit.getServer().schedule(this, delay, -1);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(this, delay, period);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(this, delay, period);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

// Stand-in for org.bukkit.event.Event of the Bukkit API (stubs/, see README). Cancellable events
// (those implementing Cancellable) keep their cancelled flag here.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}

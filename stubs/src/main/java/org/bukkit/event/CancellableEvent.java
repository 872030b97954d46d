package org.bukkit.event;

/** Stand-in helper for the Paper API's cancellable events: holds the cancelled flag. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    protected CancellableEvent() { super(); }
    protected CancellableEvent(boolean async) { super(async); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

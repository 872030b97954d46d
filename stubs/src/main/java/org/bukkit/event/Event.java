package org.bukkit.event;

/** Stand-in for the Paper API: the base of every event, told whether it fires off the main thread. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }

    public final boolean isAsynchronous() { return async; }
}

package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Paper API: a scheduled task; a period of -1 runs once. */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextRun, long period) {
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}

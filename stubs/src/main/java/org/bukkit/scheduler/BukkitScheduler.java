package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Paper API: main-thread tasks run when the tick counter reaches them (runTask's
 * at once, when the current action ends); asynchronous tasks run on a thread of their own. A
 * disabled plugin's tasks are refused, as on the server.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Scheduler Async Thread");
        t.setDaemon(true);
        return t;
    });

    private BukkitTask schedule(Plugin plugin, Runnable r, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(plugin, r, Bukkit.getCurrentTick() + Math.max(0, delay), period);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) { return schedule(plugin, r, 0, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        return schedule(plugin, r, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(plugin, r, 0, -1);
        async.execute(() -> {
            if (!t.isCancelled()) r.run();
        });
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    /** Runs r off the main thread and waits for it (the server's, for asynchronous events). */
    public void callAsync(Runnable r) {
        try {
            async.submit(r).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main-thread tasks due at this tick (the server calls it; not part of the API). */
    public void runDue(long tick) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            for (BukkitTask t : tasks) if (!t.isCancelled() && t.nextRun <= tick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period > 0) t.nextRun = tick + t.period;
            else t.cancel();
            try {
                t.task.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().getOut().println("[WARNING] Task of " + t.owner.getName() + " threw " + e);
                e.printStackTrace(Bukkit.getServer().getOut());
            }
        }
        synchronized (tasks) {
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    /** Waits until the asynchronous tasks handed in so far have run (the server's, for tests). */
    public void awaitAsync() {
        try {
            async.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Asynchronous tasks did not finish", e);
        }
    }
}

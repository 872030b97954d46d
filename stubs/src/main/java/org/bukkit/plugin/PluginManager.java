package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Paper API: registers listeners' @EventHandler methods and calls them by
 * priority, skipping ignoreCancelled handlers once the event is cancelled.
 */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, whereas Paper also registers a listener's non-public
        // declared handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void callEvent(Event event) {
        // The firing thread is not checked here, whereas Paper throws when an asynchronous event
        // is called from the main thread or a synchronous one from another thread.
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().getOut().println("[SEVERE] Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace(Bukkit.getServer().getOut());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls onDisable, then drops the plugin's listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(h -> h.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}

package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper API: the server's state. One world, "world"; the players who ever joined
 * (known by name after they leave); plugin.yml's permission defaults; the tick counter, scheduler,
 * plugin manager and services. Players' messages are printed as "[NAME] text", colours stripped.
 */
public class Server {
    private final PrintStream out;
    private final World world = new World(this, "world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private int currentTick;

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public PrintStream getOut() { return out; }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public int getCurrentTick() { return currentTick; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }

    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(size, title); }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : players.values()) if (p.isOnline()) online.add(p);
        return online;
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : world.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        Player p = players.get(uuid);
        return p != null && p.isOnline() ? p : null;
    }

    /** The player with that id, or one with no name when the server never saw it. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player p = players.get(uuid);
        return p != null ? p : unknown(uuid);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return unknown(offlineUuid(name));
    }

    private static OfflinePlayer unknown(UUID uuid) {
        return new OfflinePlayer() {
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return uuid; }
        };
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ── The host's part (not the API's) ────────────────────────────────────

    /** A player joins (again) at 0.5 64 0.5 of the world. */
    public Player join(String name) {
        UUID uuid = offlineUuid(name);
        Player p = players.get(uuid);
        if (p == null) {
            p = new Player(this, name, uuid, new Location(world, 0.5, 64, 0.5));
            players.put(uuid, p);
        }
        p.setOnline(true);
        return p;
    }

    public void setPermissionDefault(String perm, String def) { permissionDefaults.put(perm.toLowerCase(), def); }

    public String getPermissionDefault(String perm) { return permissionDefaults.getOrDefault(perm.toLowerCase(), "false"); }

    /** Advances the tick counter once and runs the main-thread tasks due. */
    public void tick() {
        currentTick++;
        scheduler.runDue(currentTick);
    }

    /** Prints a message a player is told, colour codes stripped. */
    public void tell(Player player, String message) {
        out.println("[" + player.getName() + "] " + stripColor(message));
    }

    public static String stripColor(String s) {
        return s == null ? null : s.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }
}

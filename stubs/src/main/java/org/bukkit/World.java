package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the Paper API: one world kept in memory. Blocks are AIR until set; every chunk is
 * loaded unless unloadChunk took it, and an unloaded chunk loses its non-persistent entities.
 */
public class World {
    private final String name;
    private final Server server;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<String> unloaded = new HashSet<>();
    private int particles;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public boolean isChunkLoaded(int cx, int cz) { return !unloaded.contains(cx + "," + cz); }

    /** Unloads the chunk: its non-persistent entities are gone, as they are not saved with it. */
    public boolean unloadChunk(int cx, int cz) {
        for (Entity e : new Chunk(this, cx, cz).getEntities()) if (!e.isPersistent()) e.remove();
        return unloaded.add(cx + "," + cz);
    }

    public void loadChunk(int cx, int cz) { unloaded.remove(cx + "," + cz); }

    public Chunk getChunkAt(int cx, int cz) {
        loadChunk(cx, cz);
        return new Chunk(this, cx, cz);
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        if (!type.isSpawnable()) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        Entity e = type == EntityType.ARMOR_STAND ? new ArmorStand(loc) : new Entity(type, loc);
        entities.add(e);
        return e;
    }

    public Item dropItemNaturally(Location loc, ItemStack item) {
        Item drop = new Item(loc, item);
        entities.add(drop);
        return drop;
    }

    /** Entities in loaded chunks, living or not yet removed; players are kept by the server. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getY() - c.getY()) <= dy
                    && Math.abs(l.getZ() - c.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Nobody watches particles here; the count is kept so the call has an effect. */
    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) {
        particles += count;
    }
}

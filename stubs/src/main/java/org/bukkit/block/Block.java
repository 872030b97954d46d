package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

/** Stand-in for the Paper API: one block position of a world, with a spawner's settings. */
public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    // Spawner settings (kept while the block is a SPAWNER)
    EntityType spawnedType;
    int delay = 20, minSpawnDelay = 200, maxSpawnDelay = 800, spawnCount = 4, spawnRange = 4;
    int maxNearbyEntities = 6, requiredPlayerRange = 16;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** A new type resets the spawner settings, as a new block entity would. */
    public void setType(Material type) {
        this.type = type;
        Block fresh = new Block(world, x, y, z);
        spawnedType = null;
        delay = fresh.delay;
        minSpawnDelay = fresh.minSpawnDelay;
        maxSpawnDelay = fresh.maxSpawnDelay;
        spawnCount = fresh.spawnCount;
        spawnRange = fresh.spawnRange;
        maxNearbyEntities = fresh.maxNearbyEntities;
        requiredPlayerRange = fresh.requiredPlayerRange;
    }

    /** A snapshot: a CreatureSpawner for a spawner block, else a plain BlockState. */
    public BlockState getState() {
        return type == Material.SPAWNER ? new CreatureSpawner(this) : new BlockState(this);
    }

    @Override public String toString() {
        String s = type + " at " + x + " " + y + " " + z;
        if (type != Material.SPAWNER) return s;
        return s + " spawnedType=" + spawnedType + " delay=" + delay + " minDelay=" + minSpawnDelay
                + " maxDelay=" + maxSpawnDelay + " count=" + spawnCount + " range=" + spawnRange
                + " maxNearby=" + maxNearbyEntities + " playerRange=" + requiredPlayerRange;
    }
}

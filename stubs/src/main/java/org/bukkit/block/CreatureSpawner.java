/*
 * Settings are copied into snapshots by clone and written back by update. Here update ignores
 * applyPhysics, while on the server that flag also gives neighbouring blocks a physics update.
 */
package org.bukkit.block;

import org.bukkit.entity.EntityType;

/** Stand-in for the Paper API: a snapshot of a spawner block's settings, written back by update. */
public class CreatureSpawner extends BlockState implements Cloneable {
    private EntityType spawnedType;
    private int delay = 20, minSpawnDelay = 200, maxSpawnDelay = 800, spawnCount = 4, spawnRange = 4;
    private int maxNearbyEntities = 6, requiredPlayerRange = 16;

    CreatureSpawner(Block block) { super(block); }

    CreatureSpawner snapshot() {
        try {
            return (CreatureSpawner) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void setSpawnedType(EntityType t) { spawnedType = t; }
    public void setDelay(int d) { delay = d; }
    public void setMinSpawnDelay(int d) {
        if (d > maxSpawnDelay) throw new IllegalArgumentException("Minimum Spawn Delay must be less than or equal to Maximum Spawn Delay");
        minSpawnDelay = d;
    }
    public void setMaxSpawnDelay(int d) {
        if (d <= 0) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than 0.");
        if (d < minSpawnDelay) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than or equal to Minimum Spawn Delay");
        maxSpawnDelay = d;
    }
    public void setSpawnCount(int c) { spawnCount = c; }
    public void setSpawnRange(int r) { spawnRange = r; }
    public void setMaxNearbyEntities(int m) { maxNearbyEntities = m; }
    public void setRequiredPlayerRange(int r) { requiredPlayerRange = r; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        block.spawner = snapshot();
        return true;
    }

    @Override public String toString() {
        return "spawnedType=" + spawnedType + " delay=" + delay + " minDelay=" + minSpawnDelay + " maxDelay=" + maxSpawnDelay
                + " count=" + spawnCount + " range=" + spawnRange + " maxNearby=" + maxNearbyEntities
                + " playerRange=" + requiredPlayerRange;
    }
}

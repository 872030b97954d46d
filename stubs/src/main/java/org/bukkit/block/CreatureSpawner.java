package org.bukkit.block;

import org.bukkit.entity.EntityType;

/** Stand-in for the Paper API: a snapshot of a spawner block's settings. */
public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;
    private int delay, minSpawnDelay, maxSpawnDelay, spawnCount, spawnRange, maxNearbyEntities, requiredPlayerRange;

    CreatureSpawner(Block b) {
        super(b);
        spawnedType = b.spawnedType;
        delay = b.delay;
        minSpawnDelay = b.minSpawnDelay;
        maxSpawnDelay = b.maxSpawnDelay;
        spawnCount = b.spawnCount;
        spawnRange = b.spawnRange;
        maxNearbyEntities = b.maxNearbyEntities;
        requiredPlayerRange = b.requiredPlayerRange;
    }

    public EntityType getSpawnedType() { return spawnedType; }
    public void setSpawnedType(EntityType t) { spawnedType = t; }
    public void setDelay(int d) { delay = d; }
    public void setMinSpawnDelay(int d) {
        if (d > maxSpawnDelay) throw new IllegalArgumentException("Minimum Spawn Delay must be less than or equal to Maximum Spawn Delay");
        minSpawnDelay = d;
    }
    public void setMaxSpawnDelay(int d) {
        if (d <= 0) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than 0.");
        maxSpawnDelay = d;
    }
    public void setSpawnCount(int c) { spawnCount = c; }
    public void setSpawnRange(int r) { spawnRange = r; }
    public void setMaxNearbyEntities(int m) { maxNearbyEntities = m; }
    public void setRequiredPlayerRange(int r) { requiredPlayerRange = r; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        block.spawnedType = spawnedType;
        block.delay = delay;
        block.minSpawnDelay = minSpawnDelay;
        block.maxSpawnDelay = maxSpawnDelay;
        block.spawnCount = spawnCount;
        block.spawnRange = spawnRange;
        block.maxNearbyEntities = maxNearbyEntities;
        block.requiredPlayerRange = requiredPlayerRange;
        return true;
    }
}

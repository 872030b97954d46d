package com.bridabex.tasks;

import com.bridabex.BridaBex;
import com.bridabex.models.SpawnerData;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs on the scheduler and walks every spawner each run, spawning or auto-collecting when its
 * deadline is reached.
 */
public class SpawnTickTask extends BukkitRunnable {

    private final BridaBex plugin;

    // How often (ticks) to show mob-spawn particle effect per spawner
    private static final int PARTICLE_INTERVAL_TICKS = 10;

    public SpawnTickTask(BridaBex plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Deadlines stored in SpawnerData are absolute values of this tick counter.
        long currentTick = Bukkit.getCurrentTick();
        int requiredRange = plugin.getConfig().getInt("settings.required-player-range", 24);

        for (SpawnerData data : plugin.getSpawnerManager().getAllSpawners()) {
            if (data.isEmpty() || data.getEntityType() == null) continue;

            Location loc = data.getLocation();
            World    world = loc.getWorld();
            if (world == null) continue;

            // Must check: spawner chunk must be loaded
            int chunkX = loc.getBlockX() >> 4;
            int chunkZ = loc.getBlockZ() >> 4;
            // The chunk is checked first so that the block lookup below does not force a chunk
            // load.
            if (!world.isChunkLoaded(chunkX, chunkZ)) continue;

            // Block must still be a spawner
            Block block = loc.getBlock();
            if (block.getType() != Material.SPAWNER) continue;

            // No player nearby — skip
            if (!hasPlayerNearby(loc, requiredRange)) continue;

            // Initialise timer if this is a brand-new / just-restarted spawner
            if (data.getNextSpawnTick() == 0) {
                int interval = plugin.getSpawnerManager().getSpawnInterval(data);
                data.setNextSpawnTick(currentTick + interval);
                continue;
            }

            // Not time yet?
            if (currentTick < data.getNextSpawnTick()) continue;

            // Reset timer before spawning
            int interval = plugin.getSpawnerManager().getSpawnInterval(data);
            // The deadline moves before spawning, so a failure inside processSpawn does not retry
            // on every tick.
            data.setNextSpawnTick(currentTick + interval);

            // Spawn mobs
            processSpawn(data);
        }
    }

    // ─────────────────────────────────────────────────────────────────────

    private boolean hasPlayerNearby(Location loc, int range) {
        World world = loc.getWorld();
        if (world == null) return false;
        // Squared distance avoids a square root, so range 24 compares against 576. The players
        // come from the same world, so distanceSquared never mixes worlds.
        double rangeSq = (double) range * range;
        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(loc) <= rangeSq) return true;
        }
        return false;
    }

    private static final int MAX_PLACEMENT_ATTEMPTS = 8;
    /**
     * add() is true only the first time for a type, which limits the warning to once per type for
     * the life of this task.
     */
    private final Set<EntityType> unspawnableLogged =
            ConcurrentHashMap.newKeySet();

    private void processSpawn(SpawnerData data) {
        int totalMobs = plugin.getSpawnerManager().getMobsPerCycle(data);
        Location loc  = data.getLocation();
        World    world = loc.getWorld();
        if (world == null) return;

        if (data.isAutoCollect()) {
            // Auto-collect: loot goes to virtual storage, no world spawn
            data.addKills(totalMobs);
            processAutoCollect(data, totalMobs);
        } else {
            // Spawn actual mobs near the block
            int spawned = spawnMobsInWorld(data, totalMobs);
            if (spawned > 0) data.addKills(spawned);
        }

        // Cosmetic particle — only when the current tick is a multiple of the interval
        if (Bukkit.getCurrentTick() % PARTICLE_INTERVAL_TICKS == 0) {
            Location particleLoc = loc.clone().add(0.5, 1.0, 0.5);
            world.spawnParticle(Particle.HAPPY_VILLAGER,
                    particleLoc, 4, 0.3, 0.3, 0.3, 0.0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Auto-collect: generate loot items + XP without spawning real mobs
    // ─────────────────────────────────────────────────────────────────────

    private void processAutoCollect(SpawnerData data, int totalMobs) {
        // ── Item loot → virtual storage ──────────────────────────────────
        if (plugin.getLootManager().hasLoot(data.getEntityType())) {
            Map<Material, Integer> loot =
                    plugin.getLootManager().generateLoot(data.getEntityType(), totalMobs);

            if (!loot.isEmpty()) {
                int baseSlots  = plugin.getConfig().getInt("upgrades.storage.base-slots", 5);
                int perLevel   = plugin.getConfig().getInt("upgrades.storage.slots-per-level", 5);
                // With 5 base slots, 5 per level and storage level 3, this gives 15 slots.
                int maxSlots   = baseSlots + (data.getStorageLevel() - 1) * perLevel;
                plugin.getVirtualStorageManager().addItems(data.getId(), loot, maxSlots);
            }
        }

        // ── XP loot → spawner XP storage ────────────────────────────────
        if (data.isXpStorageUnlocked() && data.isXpStorageActive()) {
            int xpGenerated = plugin.getLootManager().generateXp(data.getEntityType(), totalMobs);
            if (xpGenerated > 0) {
                long baseCap   = plugin.getConfig().getLong("upgrades.xp-storage.base-capacity", 1000);
                long perLevel  = plugin.getConfig().getLong("upgrades.xp-storage.capacity-per-level", 1000);
                long maxXp     = data.getXpCapacity((int) baseCap, (int) perLevel);
                // Clamped at 0 in case the stored XP already exceeds the current capacity. With
                // capacity 2000, 1900 stored and 250 generated, only 100 is kept and the rest is
                // dropped.
                long canStore  = Math.max(0, maxXp - data.getXpStored());
                long toStore   = Math.min(xpGenerated, canStore);
                if (toStore > 0) data.addXp(toStore);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // World spawning: settings come from the SpawnerData's upgrade levels
    // ─────────────────────────────────────────────────────────────────────

    private int spawnMobsInWorld(SpawnerData data, int totalMobs) {
        Location origin = data.getLocation();
        World    world  = origin.getWorld();
        if (world == null) return 0;

        EntityType type   = data.getEntityType();
        int        range  = plugin.getSpawnerManager().getSpawnRange(data);

        // Cap: max mobs allowed near the spawner at any one time
        int maxNearby    = Math.max(16, totalMobs * 4);
        // Counts every entity of this type in the box, including ones from other sources. The box
        // is 2 blocks wider than the spawn range.
        int existing     = countNearbyEntitiesOfType(world, origin, range + 2, type);
        if (existing >= maxNearby) return 0;

        // With 20 existing, a cap of 24 and 6 per cycle, only 4 are attempted.
        int budget  = Math.min(totalMobs, maxNearby - existing);
        int spawned = 0;

        for (int i = 0; i < budget; i++) {
            Location spawnLoc = findFreeSpawnLocation(origin, range);
            // A single location that fails all attempts ends the whole cycle, even if budget
            // remains.
            if (spawnLoc == null) break; // no room, stop trying

            try {
                world.spawnEntity(spawnLoc, type);
                spawned++;
            } catch (IllegalArgumentException e) {
                // Entity type cannot be world-spawned — warn once per type,
                // not once per spawn.
                if (unspawnableLogged.add(type)) {
                    plugin.getLogger().warning("Cannot world-spawn " + type
                            + " (this will only be logged once): " + e.getMessage());
                }
                break; // no point trying the rest of the budget
            }
        }

        return spawned;
    }

    /**
     * Searches for a valid spawn location within `range` blocks of `origin`.
     * Checks that the two blocks at Y+0 and Y+1 are passable so mobs don't
     * suffocate. Returns null if no valid spot is found in MAX_PLACEMENT_ATTEMPTS tries.
     */
    private Location findFreeSpawnLocation(Location origin, int range) {
        World world = origin.getWorld();
        if (world == null) return null;

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            // The difference of two uniform values lies in (-range, range) and clusters near 0, so
            // mobs land mostly close to the spawner.
            double dx = (rng.nextDouble() - rng.nextDouble()) * range;
            double dy = rng.nextInt(3) - 1;     // try at spawner height, ±1
            double dz = (rng.nextDouble() - rng.nextDouble()) * range;

            // The +0.5 offsets centre the mob in its block. The feet end up between the spawner's
            // Y and two blocks above it.
            Location candidate = origin.clone().add(dx + 0.5, dy + 1.0, dz + 0.5);
            Block feet = candidate.getBlock();
            Block head = feet.getRelative(0, 1, 0);

            if (isPassable(feet) && isPassable(head)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isPassable(Block block) {
        Material type = block.getType();
        if (type == Material.AIR
                || type == Material.CAVE_AIR
                || type == Material.VOID_AIR) {
            return true;
        }
        // Water is allowed explicitly; any other non-solid block counts as passable.
        if (type == Material.WATER) return true;
        // Any non-solid material, such as plants or torches, lets a mob stand in that block.
        return !type.isSolid();
    }

    /**
     * Counts how many entities of the given type are within `radius`
     * blocks of `center` in all axes. Used to enforce the mob cap so the
     * spawner does not endlessly add mobs to an already-full area.
     */
    private int countNearbyEntitiesOfType(World world, Location center, int radius, EntityType type) {
        int count = 0;
        // Same radius on X/Y/Z.
        for (Entity e : world.getNearbyEntities(center, radius, radius, radius)) {
            if (e.getType() == type) count++;
        }
        return count;
    }
}

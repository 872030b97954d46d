/*
 * Keeps every custom spawner in a map keyed by its location id, loads the map from spawners.yml
 * when constructed, and writes the whole map back on each registerSpawner, removeSpawner or
 * removeAllSpawnersOf call. Each loaded or registered entry is pushed onto its world block by
 * applySpawnerSettings. For typed spawners it raises the vanilla delays to Integer.MAX_VALUE and
 * stores the visual range and per-cycle mob count. The cached config values feed the interval, mob
 * and range formulas that other code queries. The permission-based limit methods decide whether a
 * player may place another spawner, and removeAllSpawnersOf also clears holograms and virtual
 * storage through the plugin's other managers.
 */
package com.bridabex.managers;

import com.bridabex.BridaBex;
import com.bridabex.models.SpawnerData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class SpawnerManager {

    private final BridaBex plugin;
    /**
     * Lookups go through SpawnerData.generateId(location) while inserts use data.getId(), so both
     * must produce the same string for the same block.
     */
    private final Map<String, SpawnerData> spawners; // locationId -> SpawnerData
    private File dataFile;
    /**
     * Reused by every saveData call, which wipes its spawners section before refilling it, so the
     * in-memory map alone decides what gets written.
     */
    private FileConfiguration dataConfig;
    // Async save support: versioned snapshots written under a single save lock
    private final Object saveLock = new Object();
    /**
     * Each saveData call takes the next number, and a write task whose number is not above
     * lastWrittenVersion is dropped, so a snapshot that reaches the lock after a newer one has
     * been written cannot overwrite it.
     */
    private final AtomicLong saveVersion = new AtomicLong();
    /**
     * Only read and written while holding saveLock.
     */
    private long lastWrittenVersion = 0;

    // Cached config values
    private int cfgBaseDelay;
    private int cfgSpeedReduction;
    private int cfgBaseMobs;
    private int cfgExtraMobs;
    private int cfgBaseRange;
    private int cfgRangeIncrease;

    public SpawnerManager(BridaBex plugin) {
        this.plugin = plugin;
        this.spawners = new HashMap<>();
        cacheSettings();
        loadData();
    }

    /**
     * Copies the six formula settings into fields so getSpawnInterval, getMobsPerCycle and
     * getSpawnRange skip config lookups; applySpawnerSettings reads the config itself, so after a
     * config reload these getters only change once this is called again.
     */
    public void cacheSettings() {
        this.cfgBaseDelay = plugin.getConfig().getInt("settings.base-spawn-delay", 400);
        this.cfgSpeedReduction = plugin.getConfig().getInt("settings.speed-reduction-per-level", 50);
        this.cfgBaseMobs = plugin.getConfig().getInt("settings.base-mob-count", 1);
        this.cfgExtraMobs = plugin.getConfig().getInt("settings.extra-mobs-per-level", 1);
        this.cfgBaseRange = plugin.getConfig().getInt("settings.base-spawn-range", 4);
        this.cfgRangeIncrease = plugin.getConfig().getInt("settings.range-increase-per-level", 2);
    }

    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "spawners.yml");
        // If creating the file fails, the error is only logged and loadConfiguration below still
        // runs.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create spawners.yml!");
                e.printStackTrace();
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection section = dataConfig.getConfigurationSection("spawners");
        if (section != null) {
            int corrupted = 0;
            for (String key : section.getKeys(false)) {
                try {
                    ConfigurationSection spawnerSection = section.getConfigurationSection(key);
                    if (spawnerSection == null)
                        continue;

                    String worldName = spawnerSection.getString("world");
                    // Entries whose world is missing or not loaded are skipped without being
                    // counted as corrupted; because saveData rebuilds the section from the map
                    // alone, they disappear from the file at the next save.
                    if (worldName == null || Bukkit.getWorld(worldName) == null)
                        continue;

                    // Missing coordinates read as 0, since getInt defaults to 0.
                    Location loc = new Location(
                            Bukkit.getWorld(worldName),
                            spawnerSection.getInt("x"),
                            spawnerSection.getInt("y"),
                            spawnerSection.getInt("z"));

                    boolean isEmpty = spawnerSection.getBoolean("empty", false);
                    String entityTypeStr = spawnerSection.getString("entity-type", "ZOMBIE");
                    EntityType entityType;
                    // Either the empty flag or the type name EMPTY marks an empty spawner, and
                    // both are set together so saveData writes them consistently; any other
                    // unknown type name falls back to ZOMBIE.
                    if (isEmpty || "EMPTY".equals(entityTypeStr)) {
                        entityType = null;
                        isEmpty = true;
                    } else {
                        try {
                            entityType = EntityType.valueOf(entityTypeStr);
                        } catch (IllegalArgumentException e) {
                            entityType = EntityType.ZOMBIE;
                        }
                    }

                    // Restore owner with null check
                    String ownerStr = spawnerSection.getString("owner");
                    // An owner is required: a missing or unparsable UUID skips the entry and
                    // counts it as corrupted.
                    if (ownerStr == null) {
                        plugin.getLogger().warning("Spawner '" + key + "' has no owner. Skipping.");
                        corrupted++;
                        continue;
                    }
                    UUID ownerUUID;
                    try {
                        ownerUUID = UUID.fromString(ownerStr);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Spawner '" + key + "' has malformed owner UUID. Skipping.");
                        corrupted++;
                        continue;
                    }

                    SpawnerData data = new SpawnerData(
                            ownerUUID,
                            entityType,
                            loc);

                    data.setEmpty(isEmpty);

                    // Restore all levels from config
                    data.setMobCountLevel(spawnerSection.getInt("mob-count-level", 1));
                    // Each missing key takes the default given here: level 1, stack size 1,
                    // toggles off except hologram-visible, and zero stored XP.
                    data.setSpawnRangeLevel(spawnerSection.getInt("spawn-range-level", 1));
                    data.setSpawnSpeedLevel(spawnerSection.getInt("spawn-speed-level", 1));
                    data.setStackSize(spawnerSection.getInt("stack-size", 1));
                    data.setAutoCollect(spawnerSection.getBoolean("auto-collect", false));
                    data.setAutoCollectUnlocked(spawnerSection.getBoolean("auto-collect-unlocked", false));
                    data.setStorageLevel(spawnerSection.getInt("storage-level", 1));
                    data.setXpStorageUnlocked(spawnerSection.getBoolean("xp-storage-unlocked", false));
                    data.setXpStorageActive(spawnerSection.getBoolean("xp-storage-active", false));
                    data.setXpStorageLevel(spawnerSection.getInt("xp-storage-level", 1));
                    data.setXpStored(spawnerSection.getLong("xp-stored", 0));
                    data.setHologramVisible(spawnerSection.getBoolean("hologram-visible", true));

                    // Restore total kills
                    data.setTotalKills(spawnerSection.getLong("total-kills", 0));

                    // Restore trusted players
                    List<String> trustedStrings = spawnerSection.getStringList("trusted-players");
                    // Unparsable trusted UUIDs are dropped one at a time without failing the whole
                    // entry.
                    for (String uuidStr : trustedStrings) {
                        try {
                            data.addTrusted(UUID.fromString(uuidStr));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }

                    // The entry is stored before applySpawnerSettings runs, so a block that is no
                    // longer a spawner only logs a warning and the entry stays loaded.
                    spawners.put(data.getId(), data);

                    // Apply settings to the spawner block right away
                    applySpawnerSettings(data);

                } catch (Exception e) {
                    // Any other failure is logged per key and counted; if it comes from
                    // applySpawnerSettings, the entry is already in the map.
                    plugin.getLogger().warning("Failed to load spawner '" + key + "': " + e.getMessage());
                    corrupted++;
                }
            }
            if (corrupted > 0) {
                plugin.getLogger().warning("Skipped " + corrupted + " corrupted spawner entries.");
            }
        }

        plugin.getLogger().info("Loaded " + spawners.size() + " spawners from data file.");
    }

    /**
     * Rebuilds the whole spawners section from the map on the calling thread and hands only the
     * serialised string to the write task, so later map changes cannot alter a save already
     * queued.
     */
    public void saveData() {
        dataConfig.set("spawners", null);

        for (SpawnerData data : spawners.values()) {
            String path = "spawners." + data.getId();

            dataConfig.set(path + ".world", data.getLocation().getWorld().getName());
            dataConfig.set(path + ".x", data.getLocation().getBlockX());
            dataConfig.set(path + ".y", data.getLocation().getBlockY());
            dataConfig.set(path + ".z", data.getLocation().getBlockZ());
            // Empty spawners and ones without a type are written as EMPTY, the marker loadData
            // turns back into an empty spawner.
            dataConfig.set(path + ".entity-type",
                    (data.isEmpty() || data.getEntityType() == null) ? "EMPTY" : data.getEntityType().name());
            dataConfig.set(path + ".empty", data.isEmpty());
            dataConfig.set(path + ".owner", data.getOwnerUUID().toString());
            dataConfig.set(path + ".mob-count-level", data.getMobCountLevel());
            dataConfig.set(path + ".spawn-range-level", data.getSpawnRangeLevel());
            dataConfig.set(path + ".spawn-speed-level", data.getSpawnSpeedLevel());
            dataConfig.set(path + ".stack-size", data.getStackSize());
            dataConfig.set(path + ".auto-collect", data.isAutoCollect());
            dataConfig.set(path + ".auto-collect-unlocked", data.isAutoCollectUnlocked());
            dataConfig.set(path + ".storage-level", data.getStorageLevel());
            dataConfig.set(path + ".xp-storage-unlocked", data.isXpStorageUnlocked());
            dataConfig.set(path + ".xp-storage-active", data.isXpStorageActive());
            dataConfig.set(path + ".xp-storage-level", data.getXpStorageLevel());
            dataConfig.set(path + ".xp-stored", data.getXpStored());
            dataConfig.set(path + ".hologram-visible", data.isHologramVisible());
            dataConfig.set(path + ".total-kills", data.getTotalKills());

            // Save trusted players
            List<String> trustedStrings = new ArrayList<>();
            for (UUID trusted : data.getTrustedPlayers()) {
                trustedStrings.add(trusted.toString());
            }
            dataConfig.set(path + ".trusted-players", trustedStrings);
        }

        String yamlContent = dataConfig.saveToString();
        // Example: saves 1 and 2 are queued; if task 2 takes the lock first, it writes and sets
        // lastWrittenVersion to 2, and task 1 then sees 1 <= 2 and returns without writing.
        long version = saveVersion.incrementAndGet();
        Runnable writeTask = () -> {
            synchronized (saveLock) {
                if (version <= lastWrittenVersion)
                    return;
                try {
                    Files.writeString(dataFile.toPath(), yamlContent, StandardCharsets.UTF_8);
                    // Advanced only after a successful write, so a failed write leaves older
                    // pending snapshots still able to write.
                    lastWrittenVersion = version;
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save spawners.yml!");
                    e.printStackTrace();
                }
            }
        };
        // Bukkit refuses to schedule tasks for a disabled plugin, such as during shutdown, so the
        // file is written synchronously there instead.
        if (!plugin.isEnabled()) {
            writeTask.run();
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, writeTask);
        }
    }

    /**
     * An id already present is replaced; the block is reconfigured and the full file rewritten on
     * every call.
     */
    public void registerSpawner(SpawnerData data) {
        spawners.put(data.getId(), data);
        applySpawnerSettings(data);
        saveData();
    }

    /**
     * Only drops the map entry and saves; unlike removeAllSpawnersOf, it leaves the block,
     * hologram and virtual storage untouched, and an unknown location still triggers a save.
     */
    public void removeSpawner(Location location) {
        spawners.remove(SpawnerData.generateId(location));
        saveData();
    }

    public SpawnerData getSpawner(Location location) {
        return spawners.get(SpawnerData.generateId(location));
    }

    public boolean isCustomSpawner(Location location) {
        return spawners.containsKey(SpawnerData.generateId(location));
    }

    /**
     * Writes the data onto the block through its CreatureSpawner state; nothing changes in the
     * world until update writes that state back.
     */
    public void applySpawnerSettings(SpawnerData data) {
        Block block = data.getLocation().getBlock();
        if (block.getState() instanceof CreatureSpawner spawner) {
            if (data.isEmpty() || data.getEntityType() == null) {
                // Empty spawner: no spawned type
                spawner.setSpawnedType(null);
                // Min first: the max may not go below a min left at Integer.MAX_VALUE by a type.
                spawner.setMinSpawnDelay(800); // Normal interval for empty spawners
                spawner.setMaxSpawnDelay(800);
                spawner.setRequiredPlayerRange(0);
                spawner.update(true, true);
                return;
            }

            spawner.setSpawnedType(data.getEntityType());

            // Absorb spawn timing so the plugin controls mob generation.
            spawner.setMaxSpawnDelay(Integer.MAX_VALUE);
            // Max is raised first because the min delay may not exceed the max; with the countdown
            // also at Integer.MAX_VALUE, the vanilla spawn cycle is not reached in practice.
            spawner.setMinSpawnDelay(Integer.MAX_VALUE);
            spawner.setDelay(Integer.MAX_VALUE);
            spawner.setRequiredPlayerRange(0); // Plugin controls when spawning happens

            int baseRange = plugin.getConfig().getInt("settings.base-spawn-range", 4);
            int rangeIncrease = plugin.getConfig().getInt("settings.range-increase-per-level", 2);
            // Same formula as getSpawnRange but read fresh from config; with defaults and range
            // level 3 it gives 4 + 2 * 2 = 8 blocks.
            int visualRange = baseRange + (data.getSpawnRangeLevel() - 1) * rangeIncrease;
            spawner.setSpawnRange(visualRange);

            int baseMobs = plugin.getConfig().getInt("settings.base-mob-count", 1);
            int extraMobs = plugin.getConfig().getInt("settings.extra-mobs-per-level", 1);
            // Example: base 1, extra 1, mob level 3 and stack size 2 give (1 + 2 * 1) * 2 = 6,
            // matching getMobsPerCycle while the cache is current; the nearby cap is then max(16,
            // 24) = 24.
            int mobsPerCycle = (baseMobs + (data.getMobCountLevel() - 1) * extraMobs) * data.getStackSize();
            spawner.setSpawnCount(mobsPerCycle);

            // Prevent Minecraft's built-in overcrowding check from blocking plugin spawns.
            spawner.setMaxNearbyEntities(Math.max(16, mobsPerCycle * 4));

            // Reset the plugin-controlled spawn schedule so the new entity type
            // starts its first spawn interval fresh
            data.setNextSpawnTick(0);

            // force true writes the state even if the block type changed in the meantime, and
            // applyPhysics true lets neighbouring blocks react.
            spawner.update(true, true);
        } else {
            // The entry is not removed from the map; only a warning is logged.
            plugin.getLogger().warning("Block at " + data.getId() + " is not a spawner! Cannot apply settings.");
        }
    }

    // Calculate spawn interval based on spawn speed upgrade (cached values)
    public int getSpawnInterval(SpawnerData data) {
        // Each speed level above 1 subtracts the reduction, floored at 100 ticks; the defaults 400
        // and 50 give 300 at level 3 and reach the floor from level 7 (400 - 6 * 50 = 100) onward.
        return Math.max(100, cfgBaseDelay - ((data.getSpawnSpeedLevel() - 1) * cfgSpeedReduction));
    }

    // Calculate mobs per spawn cycle (cached values)
    public int getMobsPerCycle(SpawnerData data) {
        // Stack size multiplies the whole upgraded count, so stacking also scales the mob-count
        // upgrade.
        return (cfgBaseMobs + ((data.getMobCountLevel() - 1) * cfgExtraMobs)) * data.getStackSize();
    }

    // Calculate spawn range (cached values)
    public int getSpawnRange(SpawnerData data) {
        // Grows linearly with no cap; with defaults at level 4 it gives 4 + 3 * 2 = 10.
        return cfgBaseRange + ((data.getSpawnRangeLevel() - 1) * cfgRangeIncrease);
    }

    // Get upgrade cost
    public double getUpgradeCost(String upgradeType, int currentLevel) {
        double baseCost = plugin.getConfig().getDouble("upgrades." + upgradeType + ".base-cost", 3000);
        double multiplier = plugin.getConfig().getDouble("upgrades." + upgradeType + ".cost-multiplier", 1.5);
        // Grows geometrically: with defaults, level 3 costs 3000 * 1.5^2 = 6750 and level 1 costs
        // the base price; an upgradeType missing from config uses those defaults.
        return baseCost * Math.pow(multiplier, currentLevel - 1);
    }

    // Get all spawners
    public Collection<SpawnerData> getAllSpawners() {
        // Copies the values into a new list so callers can iterate while spawners are added or
        // removed; the SpawnerData objects themselves are shared.
        return new ArrayList<>(spawners.values());
    }

    // Count spawners owned by a player
    public int getPlayerSpawnerCount(UUID playerUUID) {
        // Linear scan over all spawners, run by canPlace on every placement check.
        int count = 0;
        for (SpawnerData data : spawners.values()) {
            if (data.getOwnerUUID().equals(playerUUID)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns all SpawnerData entries owned by a specific player.
     */
    public List<SpawnerData> getPlayerSpawners(UUID playerUUID) {
        List<SpawnerData> result = new ArrayList<>();
        for (SpawnerData data : spawners.values()) {
            if (data.getOwnerUUID().equals(playerUUID))
                result.add(data);
        }
        return result;
    }

    /**
     * Remove every spawner owned by the given player. Clears storage and
     * holograms, sets the block to AIR only when the chunk is already loaded,
     * then removes the data entry and saves.
     *
     * @return the number of spawners removed
     */
    public int removeAllSpawnersOf(UUID playerUUID) {
        // Iterates a separate list, so removing entries from the map inside the loop does not
        // disturb the iteration.
        List<SpawnerData> owned = getPlayerSpawners(playerUUID);
        for (SpawnerData data : owned) {
            plugin.getHologramManager().remove(data.getId());
            plugin.getVirtualStorageManager().clearStorage(data.getId());

            // The chunk check below shifts block coordinates right by 4, which floors for
            // negatives: x 37 is chunk 2 and x -1 is chunk -1.
            Location loc = data.getLocation();
            // Only modify the block if its chunk is already in memory; setting it to AIR
            // in an unloaded chunk would force the chunk to load for no reason.
            if (loc.getWorld() != null
                    && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                Block block = loc.getBlock();
                // Only a block still of type SPAWNER is cleared, so a block that has since been
                // replaced is left alone.
                if (block.getType() == Material.SPAWNER) {
                    block.setType(Material.AIR);
                }
            }
            // Removed whether or not the block was reachable, so spawners in unloaded chunks lose
            // their data but keep their block.
            spawners.remove(data.getId());
        }
        // Both files are written once after the loop rather than once per spawner, and nothing is
        // written when the player owned none.
        if (!owned.isEmpty()) {
            saveData();
            plugin.getVirtualStorageManager().saveStorage();
        }
        return owned.size();
    }

    // ======== Leaderboard ========

    /**
     * Returns a list of the top spawner owners sorted by spawner count descending.
     * Each entry is [UUID, spawnerCount].
     */
    public List<Map.Entry<UUID, Integer>> getTopOwners(int limit) {
        Map<UUID, Integer> counts = new HashMap<>();
        for (SpawnerData data : spawners.values()) {
            // Adds one per spawner to its owner's running count.
            counts.merge(data.getOwnerUUID(), 1, Integer::sum);
        }
        List<Map.Entry<UUID, Integer>> sorted = new ArrayList<>(counts.entrySet());
        // Sorts by count, highest first; owners with equal counts keep whatever order the HashMap
        // gave them.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // The sublist is copied so the result does not depend on the full list; a negative limit
        // makes subList throw.
        if (sorted.size() > limit)
            return new ArrayList<>(sorted.subList(0, limit));
        return sorted;
    }

    public int getPlayerLimit(Player player) {
        // The bypass permission wins over every configured tier.
        if (player.hasPermission("bridabex.limit.bypass")) {
            return Integer.MAX_VALUE;
        }

        ConfigurationSection limits = plugin.getConfig().getConfigurationSection("spawner-limits.permissions");
        if (limits != null) {
            // Picks the largest limit among tiers whose non-empty permission the player holds,
            // e.g. holding tiers of 20 and 50 gives 50; a best of 0, or no matching tier, falls
            // through to the default.
            int highest = -1;
            for (String key : limits.getKeys(false)) {
                String perm = limits.getString(key + ".permission", "");
                int limit = limits.getInt(key + ".limit", 0);
                if (!perm.isEmpty() && player.hasPermission(perm) && limit > highest) {
                    highest = limit;
                }
            }
            if (highest > 0)
                return highest;
        }

        return plugin.getConfig().getInt("spawner-limits.default-limit", 10);
    }

    public boolean canPlace(Player player) {
        if (!plugin.getConfig().getBoolean("spawner-limits.enabled", true)) {
            return true;
        }
        // The comparison is strict, so a player at 10 of 10 cannot place another, while the bypass
        // value Integer.MAX_VALUE never blocks.
        return getPlayerSpawnerCount(player.getUniqueId()) < getPlayerLimit(player);
    }
}

/*
 * Holds per-spawner item counts in memory as a material-to-amount map under each spawner id,
 * loaded once from storage.yml and written back only when saveStorage is called, because none of
 * the mutating methods save. Space is measured in slots of 64 of any material, and the
 * three-argument addItems clamps additions to a slot limit. Saves serialise the whole map on the
 * calling thread and write that string on an asynchronous task, ordered by a version counter
 * checked under a lock.
 */
package com.bridabex.managers;

import com.bridabex.BridaBex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class VirtualStorageManager {

    private final BridaBex plugin;
    // spawnerId -> (Material -> Amount)
    private final Map<String, Map<Material, Integer>> storage;
    private File storageFile;
    private FileConfiguration storageConfig;
    // Async save support: versioned snapshots written under a single save lock
    private final Object saveLock = new Object();
    private final AtomicLong saveVersion = new AtomicLong();
    /**
     * A write task runs only if its version is above this value, which is guarded by saveLock, so
     * an older snapshot finishing late cannot overwrite a newer file.
     */
    private long lastWrittenVersion = 0;

    public VirtualStorageManager(BridaBex plugin) {
        this.plugin = plugin;
        this.storage = new HashMap<>();
        loadStorage();
    }

    private void loadStorage() {
        storageFile = new File(plugin.getDataFolder(), "storage.yml");
        if (!storageFile.exists()) {
            try {
                storageFile.createNewFile();
            } catch (IOException e) {
                // Failure is only logged, and loading continues with whatever loadConfiguration
                // returns.
                plugin.getLogger().severe("Could not create storage.yml!");
            }
        }

        storageConfig = YamlConfiguration.loadConfiguration(storageFile);

        ConfigurationSection section = storageConfig.getConfigurationSection("storage");
        if (section != null) {
            for (String spawnerId : section.getKeys(false)) {
                ConfigurationSection items = section.getConfigurationSection(spawnerId);
                if (items == null)
                    continue;

                Map<Material, Integer> itemMap = new HashMap<>();
                for (String matKey : items.getKeys(false)) {
                    try {
                        // Keys are upper-cased before lookup, and names that are not Material
                        // constants are skipped silently.
                        Material mat = Material.valueOf(matKey.toUpperCase());
                        int amount = items.getInt(matKey, 0);
                        // Zero or negative amounts are dropped, and a spawner left with no items
                        // gets no entry at all.
                        if (amount > 0) {
                            itemMap.put(mat, amount);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                if (!itemMap.isEmpty()) {
                    storage.put(spawnerId, itemMap);
                }
            }
        }

        plugin.getLogger().info("Loaded virtual storage for " + storage.size() + " spawners.");
    }

    public void saveStorage() {
        // Clearing the section first means spawners removed from the map also disappear from the
        // file.
        storageConfig.set("storage", null);

        for (Map.Entry<String, Map<Material, Integer>> entry : storage.entrySet()) {
            String path = "storage." + entry.getKey();
            for (Map.Entry<Material, Integer> itemEntry : entry.getValue().entrySet()) {
                if (itemEntry.getValue() > 0) {
                    storageConfig.set(path + "." + itemEntry.getKey().name(), itemEntry.getValue());
                }
            }
        }

        String yamlContent = storageConfig.saveToString();
        long version = saveVersion.incrementAndGet();
        Runnable writeTask = () -> {
            synchronized (saveLock) {
                if (version <= lastWrittenVersion)
                    return;
                try {
                    Files.writeString(storageFile.toPath(), yamlContent, StandardCharsets.UTF_8);
                    lastWrittenVersion = version;
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save storage.yml!");
                    e.printStackTrace();
                }
            }
        };
        // Bukkit refuses to schedule tasks for a disabled plugin, so the write runs synchronously
        // then.
        if (!plugin.isEnabled()) {
            writeTask.run();
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, writeTask);
        }
    }

    public void addItems(String spawnerId, Map<Material, Integer> items) {
        addItems(spawnerId, items, Integer.MAX_VALUE);
    }

    /**
     * Adds materials one by one, checking slots against the running total, so earlier materials in
     * the same call use up space for later ones; amounts beyond the limit are discarded and not
     * reported to the caller.
     */
    public void addItems(String spawnerId, Map<Material, Integer> items, int maxSlots) {
        Map<Material, Integer> current = storage.computeIfAbsent(spawnerId, k -> new HashMap<>());

        for (Map.Entry<Material, Integer> entry : items.entrySet()) {
            Material mat = entry.getKey();
            int toAdd = entry.getValue();
            int currentAmount = current.getOrDefault(mat, 0);

            // Recomputed for each material because the previous iteration may have changed
            // current.
            int currentTotalSlots = calculateSlots(current);
            int currentMatSlots = slotsForAmount(currentAmount);
            int newMatSlots = slotsForAmount(currentAmount + toAdd);
            int extraSlots = newMatSlots - currentMatSlots;

            // Only the slots this material would gain are checked, so topping up a partly filled
            // slot always fits.
            if (currentTotalSlots + extraSlots <= maxSlots) {
                // We have slots, add everything
                current.merge(mat, toAdd, Integer::sum);
            } else {
                // Calculate how much we can add
                int availableSlots = maxSlots - currentTotalSlots + currentMatSlots;
                // Gives the material every slot not used by other materials and fills them
                // completely. Example: maxSlots 3, STONE at 100 (2 slots) alone, adding 150: 2 + 2
                // > 3, so available = 3 - 2 + 2 = 3, STONE becomes 192, and 158 of the 150 + 100
                // are lost.
                int maxAmount = availableSlots * 64;
                // If other materials already fill the limit, maxAmount is not above the current
                // amount and nothing changes.
                if (maxAmount > currentAmount) {
                    current.put(mat, maxAmount);
                }
            }
        }
    }

    public int calculateSlots(Map<Material, Integer> items) {
        int slots = 0;
        for (int amount : items.values()) {
            slots += slotsForAmount(amount);
        }
        return slots;
    }

    public int getSlotCount(String spawnerId) {
        Map<Material, Integer> items = storage.get(spawnerId);
        if (items == null || items.isEmpty())
            return 0;
        return calculateSlots(items);
    }

    private int slotsForAmount(int amount) {
        if (amount <= 0)
            return 0;
        // Example: 1 to 64 items take one slot, 65 take two.
        return (amount + 63) / 64; // ceil division
    }

    public Map<Material, Integer> getItems(String spawnerId) {
        Map<Material, Integer> items = storage.get(spawnerId);
        // Returns a copy, so editing it does not change storage; withdraw and withdrawAll remove
        // items.
        return items == null ? new HashMap<>() : new HashMap<>(items);
    }

    // Withdraw a specific amount of a material from storage
    public int withdraw(String spawnerId, Material material, int amount) {
        Map<Material, Integer> items = storage.get(spawnerId);
        if (items == null)
            return 0;

        int available = items.getOrDefault(material, 0);
        // Clamped to what is stored; a zero or negative request withdraws nothing.
        int toWithdraw = Math.min(amount, available);

        if (toWithdraw <= 0)
            return 0;

        int remaining = available - toWithdraw;
        if (remaining <= 0) {
            items.remove(material);
        } else {
            items.put(material, remaining);
        }

        // Clean up empty map
        if (items.isEmpty()) {
            // Empty inner maps are removed so hasItems and getSlotCount report no storage.
            storage.remove(spawnerId);
        }

        return toWithdraw;
    }

    // Withdraw all of a material from storage
    public int withdrawAll(String spawnerId, Material material) {
        Map<Material, Integer> items = storage.get(spawnerId);
        if (items == null)
            return 0;

        int amount = items.getOrDefault(material, 0);
        // Returns 0 when the material is absent, yet still drops the spawner entry if its map is
        // empty.
        items.remove(material);

        // Clean up empty map
        if (items.isEmpty()) {
            storage.remove(spawnerId);
        }

        return amount;
    }

    // Get total items count (sum of all material amounts)
    public int getTotalItems(String spawnerId) {
        Map<Material, Integer> items = storage.get(spawnerId);
        if (items == null)
            return 0;

        // Sums raw item amounts, not slots.
        return items.values().stream().mapToInt(Integer::intValue).sum();
    }

    public void clearStorage(String spawnerId) {
        // Only the in-memory map changes; saveStorage must run for the file to match.
        storage.remove(spawnerId);
    }

    public boolean hasItems(String spawnerId) {
        Map<Material, Integer> items = storage.get(spawnerId);
        return items != null && !items.isEmpty();
    }
}

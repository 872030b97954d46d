/*
 * Holds, for each entity type, a list of possible item drops and a per-mob XP value, and rolls
 * both for a batch of kills. The constructor and reload fill two maps from the plugin config.
 * Config loot tables are stored first, and the built-in defaults are then added only for types the
 * config left out. Configured xp-per-mob values take precedence over the fixed switch in
 * getDefaultXp. generateLoot rolls every entry of a type once per mob and sums the amounts by
 * material into a new map.
 */
package com.bridabex.managers;

import com.bridabex.BridaBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/**
 * Resolves loot drops and XP for a given entity type and mob count.
 *
 * <p>Custom loot tables are loaded from {@code config.yml → loot-tables}.
 * Anything not in config falls back to a built-in default table.
 * XP comes either from an {@code xp-per-mob} override or a per-type default.
 *
 * <p>All randomness goes through {@link ThreadLocalRandom}.
 */
public class LootManager {

    /**
     * One row in a loot table — material, drop amount range and chance %.
     */
    public record LootEntry(Material material, int min, int max, double chance) {}

    private final BridaBex plugin;
    /**
     * Once loading finishes, each type has one list. A config list is an ArrayList and replaces
     * that type's default entirely rather than merging with it. A default list is an immutable
     * List.of.
     */
    private final Map<EntityType, List<LootEntry>> lootTables = new HashMap<>();
    /**
     * Per-mob XP keyed by parsed entity type. A type with no key here falls through to
     * getDefaultXp.
     */
    private final Map<EntityType, Integer>         xpOverrides = new HashMap<>();

    public LootManager(BridaBex plugin) {
        this.plugin = plugin;
        // loadLootTables also adds the defaults and logs the total count, so tables are usable
        // right after construction.
        loadLootTables();
        cacheXpOverrides();
    }

    /** Wipes caches and re-reads config. */
    public void reload() {
        // Clearing first matters because config tables are written with put and defaults with
        // putIfAbsent. Without it, a type removed from config would keep its old config table
        // instead of falling back to the default.
        lootTables.clear();
        xpOverrides.clear();
        loadLootTables();
        cacheXpOverrides();
    }

    // ── Config caching ────────────────────────────────────────────

    private void cacheXpOverrides() {
        // Bukkit returns null when the path is absent or is not a section, so a missing xp-per-mob
        // block leaves every type on its default.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("xp-per-mob");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                // The key is upper-cased, so "zombie" matches ZOMBIE. An unknown name makes
                // valueOf throw and is skipped. Bukkit's getInt yields 0 for a non-integer value,
                // and a stored 0 still counts as an override, so that type gives no XP.
                xpOverrides.put(EntityType.valueOf(key.toUpperCase()), section.getInt(key));
            } catch (IllegalArgumentException ignored) {
                // unknown entity type — skipped
            }
        }
    }

    private void loadLootTables() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("loot-tables");
        if (section != null) {
            for (String typeKey : section.getKeys(false)) {
                EntityType type;
                try {
                    // An unparseable type key skips its whole list, so no partial table is stored
                    // for it.
                    type = EntityType.valueOf(typeKey.toUpperCase());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                List<LootEntry> entries = new ArrayList<>();
                // Each map in the type's list describes one candidate drop with the keys material,
                // min, max and chance.
                List<Map<?, ?>> dropList = section.getMapList(typeKey);
                for (Map<?, ?> dropMap : dropList) {
                    try {
                        // A missing material key becomes the text "null", which upper-cases to
                        // "NULL". valueOf then throws, so the entry is skipped like any unknown
                        // material name.
                        Material mat    = Material.valueOf(String.valueOf(dropMap.get("material")).toUpperCase());
                        Object   minObj = dropMap.get("min");
                        Object   maxObj = dropMap.get("max");
                        Object   chanceObj = dropMap.get("chance");

                        // Absent or non-numeric fields (for example a quoted "2") fall back to min
                        // 1, max 1 and chance 100. Decimal values are truncated by intValue, so a
                        // min of 2.7 becomes 2.
                        int    min    = minObj    instanceof Number n ? n.intValue() : 1;
                        int    max    = maxObj    instanceof Number n ? n.intValue() : 1;
                        double chance = chanceObj instanceof Number n ? n.doubleValue() : 100.0;
                        entries.add(new LootEntry(mat, min, max, chance));
                    } catch (Exception ignored) {
                        // skip malformed entry
                    }
                }
                // If every entry of a type failed to parse, nothing is stored for it, so the
                // built-in default for that type still applies.
                if (!entries.isEmpty()) lootTables.put(type, entries);
            }
        }
        // Defaults must come after the config pass, because putIfAbsent only fills types that
        // config did not set.
        registerDefaults();
        // The count includes the default types, so it never reflects only the config entries.
        plugin.getLogger().info("Loaded loot tables for " + lootTables.size() + " entity types.");
    }

    // ── Default loot tables ───────────────────────────────────────

    private void registerDefaults() {
        // Chance is a percentage on a 0–100 scale. Here a zombie always drops 1–3 rotten flesh and
        // has about a 3% chance per mob of one iron ingot.
        addDefault(EntityType.ZOMBIE,          List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 3, 100), new LootEntry(Material.IRON_INGOT, 1, 1, 3)));
        addDefault(EntityType.SKELETON,        List.of(new LootEntry(Material.BONE, 1, 3, 100),         new LootEntry(Material.ARROW, 1, 3, 100)));
        addDefault(EntityType.SPIDER,          List.of(new LootEntry(Material.STRING, 1, 3, 100),       new LootEntry(Material.SPIDER_EYE, 1, 1, 35)));
        addDefault(EntityType.CAVE_SPIDER,     List.of(new LootEntry(Material.STRING, 1, 2, 100),       new LootEntry(Material.SPIDER_EYE, 1, 1, 35)));
        addDefault(EntityType.CREEPER,         List.of(new LootEntry(Material.GUNPOWDER, 1, 3, 100)));
        addDefault(EntityType.ENDERMAN,        List.of(new LootEntry(Material.ENDER_PEARL, 1, 1, 50)));
        addDefault(EntityType.BLAZE,           List.of(new LootEntry(Material.BLAZE_ROD, 1, 2, 100)));
        // Each of the six witch entries is rolled on its own at 30%, so one witch can drop any
        // number of these items, from none to all six.
        addDefault(EntityType.WITCH,           List.of(
                new LootEntry(Material.GLASS_BOTTLE, 1, 3, 30),
                new LootEntry(Material.GLOWSTONE_DUST, 1, 3, 30),
                new LootEntry(Material.GUNPOWDER, 1, 3, 30),
                new LootEntry(Material.REDSTONE, 1, 3, 30),
                new LootEntry(Material.SUGAR, 1, 3, 30),
                new LootEntry(Material.STICK, 1, 3, 30)));
        addDefault(EntityType.IRON_GOLEM,      List.of(new LootEntry(Material.IRON_INGOT, 3, 5, 100),   new LootEntry(Material.POPPY, 1, 2, 50)));
        addDefault(EntityType.CHICKEN,         List.of(new LootEntry(Material.CHICKEN, 1, 1, 100),      new LootEntry(Material.FEATHER, 1, 2, 100)));
        addDefault(EntityType.COW,             List.of(new LootEntry(Material.BEEF, 1, 3, 100),         new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.PIG,             List.of(new LootEntry(Material.PORKCHOP, 1, 3, 100)));
        addDefault(EntityType.SHEEP,           List.of(new LootEntry(Material.MUTTON, 1, 2, 100),       new LootEntry(Material.WHITE_WOOL, 1, 1, 100)));
        addDefault(EntityType.RABBIT,          List.of(new LootEntry(Material.RABBIT, 1, 1, 100),
                                                        new LootEntry(Material.RABBIT_HIDE, 1, 1, 50),
                                                        new LootEntry(Material.RABBIT_FOOT, 1, 1, 10)));
        addDefault(EntityType.GUARDIAN,        List.of(new LootEntry(Material.PRISMARINE_SHARD, 1, 3, 100),
                                                        new LootEntry(Material.COD, 1, 1, 40)));
        addDefault(EntityType.ELDER_GUARDIAN,  List.of(new LootEntry(Material.PRISMARINE_SHARD, 2, 5, 100),
                                                        new LootEntry(Material.SPONGE, 1, 1, 50)));
        addDefault(EntityType.SLIME,           List.of(new LootEntry(Material.SLIME_BALL, 1, 3, 100)));
        addDefault(EntityType.MAGMA_CUBE,      List.of(new LootEntry(Material.MAGMA_CREAM, 1, 2, 100)));
        addDefault(EntityType.GHAST,           List.of(new LootEntry(Material.GHAST_TEAR, 1, 1, 50),    new LootEntry(Material.GUNPOWDER, 1, 2, 100)));
        addDefault(EntityType.WITHER_SKELETON, List.of(new LootEntry(Material.BONE, 1, 2, 100),         new LootEntry(Material.COAL, 1, 1, 50),
                                                        new LootEntry(Material.WITHER_SKELETON_SKULL, 1, 1, 3)));
        addDefault(EntityType.DROWNED,         List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 2, 100), new LootEntry(Material.COPPER_INGOT, 1, 1, 11)));
        addDefault(EntityType.HUSK,            List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 3, 100)));
        addDefault(EntityType.STRAY,           List.of(new LootEntry(Material.BONE, 1, 2, 100),         new LootEntry(Material.ARROW, 1, 2, 100)));
        addDefault(EntityType.PHANTOM,         List.of(new LootEntry(Material.PHANTOM_MEMBRANE, 1, 2, 100)));
        addDefault(EntityType.PILLAGER,        List.of(new LootEntry(Material.ARROW, 1, 3, 100),        new LootEntry(Material.CROSSBOW, 1, 1, 10)));
        addDefault(EntityType.VINDICATOR,      List.of(new LootEntry(Material.EMERALD, 1, 1, 20),       new LootEntry(Material.IRON_AXE, 1, 1, 10)));
        addDefault(EntityType.EVOKER,          List.of(new LootEntry(Material.TOTEM_OF_UNDYING, 1, 1, 100), new LootEntry(Material.EMERALD, 1, 1, 30)));
        addDefault(EntityType.SHULKER,         List.of(new LootEntry(Material.SHULKER_SHELL, 1, 1, 50)));
        addDefault(EntityType.HOGLIN,          List.of(new LootEntry(Material.PORKCHOP, 2, 4, 100),     new LootEntry(Material.LEATHER, 1, 3, 100)));
        addDefault(EntityType.PIGLIN,          List.of(new LootEntry(Material.GOLD_INGOT, 1, 1, 25)));
        addDefault(EntityType.ZOMBIFIED_PIGLIN,List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 2, 100),
                                                        new LootEntry(Material.GOLD_NUGGET, 1, 3, 100),
                                                        new LootEntry(Material.GOLD_INGOT, 1, 1, 5)));
        addDefault(EntityType.SQUID,           List.of(new LootEntry(Material.INK_SAC, 1, 3, 100)));
        addDefault(EntityType.GLOW_SQUID,      List.of(new LootEntry(Material.GLOW_INK_SAC, 1, 3, 100)));
        addDefault(EntityType.COD,             List.of(new LootEntry(Material.COD, 1, 1, 100)));
        addDefault(EntityType.SALMON,          List.of(new LootEntry(Material.SALMON, 1, 1, 100)));
        addDefault(EntityType.WOLF,            List.of(new LootEntry(Material.BONE, 1, 1, 50)));
        addDefault(EntityType.BEE,             List.of(new LootEntry(Material.HONEYCOMB, 1, 2, 50)));
        addDefault(EntityType.SILVERFISH,      List.of(new LootEntry(Material.IRON_NUGGET, 1, 2, 30)));
        addDefault(EntityType.ENDERMITE,       List.of(new LootEntry(Material.ENDER_PEARL, 1, 1, 10)));
        addDefault(EntityType.WARDEN,          List.of(new LootEntry(Material.SCULK_CATALYST, 1, 1, 100)));
        addDefault(EntityType.WITHER,          List.of(new LootEntry(Material.NETHER_STAR, 1, 1, 100)));
        addDefault(EntityType.RAVAGER,         List.of(new LootEntry(Material.SADDLE, 1, 1, 100)));
        addDefault(EntityType.PIGLIN_BRUTE,    List.of(new LootEntry(Material.GOLDEN_AXE, 1, 1, 8)));
        addDefault(EntityType.BREEZE,          List.of(new LootEntry(Material.BREEZE_ROD, 1, 2, 100)));
        addDefault(EntityType.BOGGED,          List.of(new LootEntry(Material.BONE, 1, 2, 100),         new LootEntry(Material.ARROW, 1, 2, 100)));
        addDefault(EntityType.MOOSHROOM,       List.of(new LootEntry(Material.BEEF, 1, 3, 100),         new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.PANDA,           List.of(new LootEntry(Material.BAMBOO, 1, 1, 100)));
        addDefault(EntityType.PARROT,          List.of(new LootEntry(Material.FEATHER, 1, 2, 100)));
        addDefault(EntityType.CAT,             List.of(new LootEntry(Material.STRING, 1, 2, 100)));
        addDefault(EntityType.DOLPHIN,         List.of(new LootEntry(Material.COD, 1, 1, 70)));
        addDefault(EntityType.POLAR_BEAR,      List.of(new LootEntry(Material.COD, 1, 2, 60),           new LootEntry(Material.SALMON, 1, 2, 25)));
        addDefault(EntityType.HORSE,           List.of(new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.DONKEY,          List.of(new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.MULE,            List.of(new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.LLAMA,           List.of(new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.TRADER_LLAMA,    List.of(new LootEntry(Material.LEATHER, 1, 2, 100)));
        addDefault(EntityType.SKELETON_HORSE,  List.of(new LootEntry(Material.BONE, 1, 2, 100)));
        addDefault(EntityType.ZOMBIE_HORSE,    List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 2, 100)));
        addDefault(EntityType.ZOMBIE_VILLAGER, List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 3, 100),
                                                        new LootEntry(Material.IRON_INGOT, 1, 1, 3)));
        addDefault(EntityType.ZOGLIN,          List.of(new LootEntry(Material.ROTTEN_FLESH, 1, 3, 100)));
        addDefault(EntityType.PUFFERFISH,      List.of(new LootEntry(Material.PUFFERFISH, 1, 1, 100)));
        addDefault(EntityType.TROPICAL_FISH,   List.of(new LootEntry(Material.TROPICAL_FISH, 1, 1, 100)));
        addDefault(EntityType.SNOW_GOLEM,      List.of(new LootEntry(Material.SNOWBALL, 3, 8, 100)));
        addDefault(EntityType.STRIDER,         List.of(new LootEntry(Material.STRING, 2, 5, 100)));
        addDefault(EntityType.TURTLE,          List.of(new LootEntry(Material.SEAGRASS, 1, 2, 100)));
    }

    /** Only adds the entry if the type isn't already set by config. */
    private void addDefault(EntityType type, List<LootEntry> entries) {
        // Leaves an existing config table in place, so a default never overwrites it.
        lootTables.putIfAbsent(type, entries);
    }

    // ── Generation ────────────────────────────────────────────────

    public boolean hasLoot(EntityType type) {
        // A null type has no table.
        if (type == null) return false;
        List<LootEntry> entries = lootTables.get(type);
        // Config never stores an empty list and every default has entries, so in practice this
        // tests whether the type has a table at all.
        return entries != null && !entries.isEmpty();
    }

    /**
     * Roll {@code mobCount} kills' worth of drops. Each entry is rolled per
     * mob. {@code max <= min} gives exactly {@code min} (no random range).
     */
    public Map<Material, Integer> generateLoot(EntityType type, int mobCount) {
        Map<Material, Integer> result = new HashMap<>();
        // Null and unknown types both return an empty map rather than null, so callers can iterate
        // the result directly.
        if (type == null) return result;
        List<LootEntry> entries = lootTables.get(type);
        if (entries == null) return result;

        // ThreadLocalRandom.current() gives the calling thread's own generator, so there is no
        // contention when several threads roll loot.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // A mobCount of zero or less skips the loop and yields an empty map.
        for (int m = 0; m < mobCount; m++) {
            for (LootEntry entry : entries) {
                // nextDouble is in [0,1), so the product is in [0,100). A chance of 100 or more
                // always passes, and a chance of 30 passes about 30% of the time. A chance of 0
                // passes only on an exact 0.0 draw.
                if (random.nextDouble() * 100.0 <= entry.chance) {
                    // The upper bound of nextInt is exclusive, hence the +1. With min 1 and max 3
                    // the amount is 1, 2 or 3. When max is not above min the amount is just min,
                    // clamped so a negative min gives 0.
                    int amount = entry.max > entry.min
                        ? random.nextInt(entry.min, entry.max + 1)
                        : Math.max(0, entry.min);
                    // Zero amounts are not merged, so no material ends up mapped to 0. merge adds
                    // to earlier rolls: two zombies dropping 2 and 3 flesh give ROTTEN_FLESH=5.
                    if (amount > 0) result.merge(entry.material, amount, Integer::sum);
                }
            }
        }
        // Each call returns a new mutable HashMap that shares nothing with the manager's tables.
        return result;
    }

    /** XP value per mob × mob count. {@code 0} when the type is null. */
    public int generateXp(EntityType type, int mobCount) {
        if (type == null) return 0;
        Integer override = xpOverrides.get(type);
        // Any stored override wins, even 0. Otherwise the value comes from the switch.
        int perMob = override != null ? override : getDefaultXp(type);
        // For example, 5 XP per mob times 12 mobs gives 60. A zero or negative mobCount gives a
        // result of zero or below.
        return perMob * mobCount;
    }

    /**
     * Per-type XP defaults, used when {@code config.yml} has no override for
     * the type.
     */
    private int getDefaultXp(EntityType type) {
        // An exhaustive enum switch with a default arm, so every non-null type gets a value. XP
        // does not depend on loot: ENDER_DRAGON has no loot table, so hasLoot is false, yet it
        // still yields 500 XP per mob.
        return switch (type) {
            case ENDER_DRAGON                          -> 500;
            case WITHER                                -> 50;
            case ELDER_GUARDIAN                        -> 10;
            case RAVAGER, EVOKER, WARDEN               -> 10;
            case IRON_GOLEM, BLAZE, GUARDIAN,
                 WITHER_SKELETON, PIGLIN_BRUTE         -> 5;
            case ENDERMAN, WITCH, VINDICATOR,
                 SHULKER, HOGLIN, GHAST                -> 5;
            case ZOMBIE, SKELETON, SPIDER,
                 CREEPER, CAVE_SPIDER                  -> 5;
            case DROWNED, HUSK, STRAY, PHANTOM,
                 ZOMBIE_VILLAGER, PILLAGER              -> 5;
            case SLIME, MAGMA_CUBE                     -> 4;
            case ZOMBIFIED_PIGLIN, PIGLIN,
                 BREEZE, VEX, BOGGED, ZOGLIN           -> 5;
            case SILVERFISH, ENDERMITE                 -> 3;
            case CHICKEN, COW, PIG, SHEEP, RABBIT      -> 3;
            case SQUID, GLOW_SQUID, COD, SALMON,
                 TROPICAL_FISH, PUFFERFISH             -> 3;
            case WOLF, FOX, BEE, GOAT, FROG, AXOLOTL   -> 3;
            case BAT, CAT, OCELOT, PARROT              -> 1;
            // Types without a case, such as HORSE or LLAMA, fall here and get 3, the same as the
            // listed passive mobs.
            default                                    -> 3;
        };
    }
}

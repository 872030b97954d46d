/*
 * Places zombie spawners, advances server ticks and then counts zombies or reads the stored loot
 * and XP. The first spawn lands on tick 401, so every test advances at least that far before
 * checking; with auto-collect unlocked, a spawn becomes storage.yml counts and spawners.yml XP
 * instead of a mob.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Job 9: spawning, auto-collected loot and XP, loot overrides and the storage slot cap. */
class SpawningTest extends ServerTestBase {
    /**
     * Path in storage.yml under which this spawner's items are counted by material name.
     */
    static final String STORED = "storage." + id(X, Y, Z);

    List<Entity> zombies() {
        return s.world().getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).toList();
    }

    @Test
    void spawnerSpawnsMobsEachIntervalNearAPlayerWithinRangeUpToTheNearbyCap() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        placeZombie("Steve", 40, 64, 0); // no player within 24 blocks of it
        s.tick(400); // the first pass (tick 1) sets the deadline at tick 401
        assertEquals(0, zombies().size());
        // Tick 401 is reached and there is exactly one zombie, so the far spawner produced none.
        s.tick(1);
        assertEquals(1, zombies().size());
        Location at = zombies().get(0).getLocation();
        // The mob lands within 4 blocks of the spawner's centre on each horizontal axis and 0 to 2
        // blocks above its base.
        assertTrue(Math.abs(at.getX() - X - 0.5) < 4 && Math.abs(at.getZ() - Z - 0.5) < 4
                && at.getY() >= Y && at.getY() <= Y + 2, at.toString());

        // 15 extra zombies plus the spawned one make 16, the nearby cap; a further full 400-tick
        // interval then adds none.
        for (int i = 0; i < 15; i++) s.world().spawnEntity(new Location(s.world(), X + 0.5, Y + 1, Z + 0.5), EntityType.ZOMBIE);
        s.tick(400);
        assertEquals(16, zombies().size(), "no spawn once 16 are near");
    }

    @Test
    void autoCollectStoresRolledDefaultLootAndXpInsteadOfSpawning() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        unlockAutoCollect("Steve", true);
        s.tick(401);
        assertEquals(0, zombies().size());
        s.stop();
        FileConfiguration storage = yml("storage.yml");
        int flesh = storage.getInt(STORED + ".ROTTEN_FLESH");
        // Default zombie loot is 1 to 3 rotten flesh and at most one iron ingot; 5 XP and one kill
        // are recorded per collected mob.
        assertTrue(flesh >= 1 && flesh <= 3, "rotten flesh " + flesh);
        assertTrue(Set.of("ROTTEN_FLESH", "IRON_INGOT").containsAll(storage.getConfigurationSection(STORED).getKeys(false)));
        assertTrue(storage.getInt(STORED + ".IRON_INGOT") <= 1);
        assertEquals(5, yml("spawners.yml").getInt(entry("xp-stored")));
        assertEquals(1, yml("spawners.yml").getInt(entry("total-kills")));
    }

    @Test
    void configLootTableAndXpPerMobReplaceTheDefaults() throws Exception {
        // BONE with min and max 2 at chance 100 fixes the roll, so exactly 2 bones and 7 XP
        // replace the defaults.
        configure("", "loot-tables:\n  ZOMBIE:\n    - {material: BONE, min: 2, max: 2, chance: 100}\nxp-per-mob:\n  ZOMBIE: 7");
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        unlockAutoCollect("Steve", true);
        s.tick(401);
        s.stop();
        FileConfiguration storage = yml("storage.yml");
        assertEquals(Set.of("BONE"), storage.getConfigurationSection(STORED).getKeys(false));
        assertEquals(2, storage.getInt(STORED + ".BONE"));
        assertEquals(7, yml("spawners.yml").getInt(entry("xp-stored")));
    }

    @Test
    void storageKeepsOnlyWhatFitsItsSlots() throws Exception {
        // With one slot and 100 bones per spawn, only one 64 stack fits and the other 36 are not
        // kept.
        configure("base-slots: 5", "base-slots: 1",
                "", "loot-tables:\n  ZOMBIE:\n    - {material: BONE, min: 100, max: 100, chance: 100}");
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        unlockAutoCollect("Steve", false);
        s.tick(401);
        s.use("Steve", X, Y, Z);
        // Slot 39 of the spawner menu opens the storage view.
        click("Steve", 39);
        String menu = s.view("Steve");
        assertTrue(menu.contains(" 10: BONE x64") && menu.contains("Total: 64") && menu.contains("Slots: 1/1"), menu);
    }
}

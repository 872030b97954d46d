/*
 * Tests the plugin across start, stop and restart. Starting writes the default files, and a
 * restart sweeps stray holograms and rebuilds the real ones. Stopping saves storage and removes
 * every hologram. Levels, trust, XP and stored items survive a restart. The last two tests check
 * how hand-written spawners.yml entries are loaded or dropped.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridabex.models.SpawnerData;

import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Jobs 1 (start and stop) and 20 (restart), and how spawners.yml entries load. */
class PersistenceTest extends ServerTestBase {

    @Test
    void startWritesDefaultsAndRebuildsHologramsWhileStopSavesAndRemovesThem() throws Exception {
        // All five files exist right after start, before anything is placed.
        for (String f : new String[]{"config.yml", "messages.yml", "gui.yml", "spawners.yml", "storage.yml"}) {
            assertTrue(Files.exists(file(f)), f);
        }
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        // This stand gets the plugin's hologram tag, but the plugin never made it, so the restart
        // is expected to remove it.
        Entity stray = s.world().spawnEntity(new Location(s.world(), 9.5, 70, 9.5), EntityType.ARMOR_STAND);
        stray.addScoreboardTag("bridabex_hologram");
        plugin().getVirtualStorageManager().addItems(id(X, Y, Z), Map.of(Material.BONE, 5));

        s.restart();
        assertTrue(stray.isDead(), "stray stand swept");
        // After the restart the one placed spawner accounts for seven stands, and the stray is not
        // among them.
        assertEquals(7, entities(EntityType.ARMOR_STAND));
        assertEquals(5, yml("storage.yml").getInt("storage." + id(X, Y, Z) + ".BONE"), "saved on disable");
        s.stop();
        // onDisable's removeAll leaves no armor stands behind.
        assertEquals(0, entities(EntityType.ARMOR_STAND));
    }

    @Test
    void levelsTrustXpAndStoredItemsSurviveARestart() throws Exception {
        s.join("Steve", false);
        s.join("Alex", false);
        placeZombie("Steve", X, Y, Z);
        s.money("Steve", 3000);
        s.use("Steve", X, Y, Z);
        click("Steve", 20);
        s.close("Steve");
        trust("Steve", "Alex");
        SpawnerData data = spawner(X, Y, Z);
        // XP is set straight on the live SpawnerData, so the restart's save is what writes it.
        data.setXpStorageUnlocked(true);
        data.setXpStored(321);
        plugin().getVirtualStorageManager().addItems(id(X, Y, Z), Map.of(Material.BONE, 70));

        s.restart();
        s.use("Steve", X, Y, Z);
        String menu = s.view("Steve");
        assertTrue(menu.contains("Mob Count: 2/10") && menu.contains("XP Stored: 321") && menu.contains("Items: 70"), menu);
        // Alex opening the upgrade menu shows that the trust list was reloaded.
        s.use("Alex", X, Y, Z);
        assertEquals("✦ Upgrade Spawner ✦", title("Alex"));
    }

    @Test
    void aTypedSpawnerLoadedAsEmptyIsSetUpAsAnEmptySpawner() throws Exception {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.stop();
        // A Zombie spawner saved with empty: true loads as empty: no spawned type and a delay of
        // Integer.MAX_VALUE.
        edit("spawners.yml", "empty: false", "empty: true");
        s.start();
        assertTrue(s.describeBlock(X, Y, Z).contains("spawnedType=null delay=2147483647 minDelay=800 maxDelay=800"),
                s.describeBlock(X, Y, Z));
    }

    @Test
    void entriesWithoutOwnerWithAMalformedOwnerOrInAnUnknownWorldAreDropped() throws Exception {
        s.join("Steve", false);
        s.stop();
        String steve = player("Steve").getUniqueId().toString();
        // Four entries: one with an unknown mob name and level 3, one with no owner, one whose
        // owner is not a UUID, and one in a world the server does not have.
        Files.writeString(file("spawners.yml"), """
                spawners:
                  kept: {world: world, x: 1, y: 64, z: 1, owner: %s, entity-type: NO_SUCH_MOB, mob-count-level: 3}
                  no-owner: {world: world, x: 2, y: 64, z: 2, entity-type: PIG}
                  bad-owner: {world: world, x: 3, y: 64, z: 3, owner: not-a-uuid, entity-type: PIG}
                  elsewhere: {world: nether, x: 4, y: 64, z: 4, owner: %s, entity-type: PIG}
                """.formatted(steve, steve));
        // Spawner blocks stand at x 1 to 3, so the only difference between them is whether the
        // entry loaded.
        for (int x = 1; x <= 3; x++) s.setblock(x, 64, x, Material.SPAWNER, null);
        s.start();

        s.use("Steve", 1, 64, 1);
        String menu = s.view("Steve");
        // The unknown type loads as Zombie and keeps level 3.
        assertTrue(menu.contains("Type: Zombie") && menu.contains("Mob Count: 3/10"), menu);
        s.close("Steve");
        for (int x = 2; x <= 3; x++) {
            s.use("Steve", x, 64, x);
            assertNull(title("Steve"), "spawner " + x + " is not registered");
        }
        s.stop();
        FileConfiguration saved = yml("spawners.yml");
        // After the next save only the kept entry is left, and its type is written back as ZOMBIE.
        assertEquals(Set.of(id(1, 64, 1)), saved.getConfigurationSection("spawners").getKeys(false));
        assertEquals("ZOMBIE", saved.getString("spawners." + id(1, 64, 1) + ".entity-type"));
    }
}

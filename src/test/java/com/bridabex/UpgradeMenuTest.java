/*
 * Places a zombie spawner and drives its upgrade menu by using the block and clicking slots, then
 * checks money, chat replies, block settings, hologram armor stands and spawners.yml. Slots 20, 22
 * and 24 buy mob count, spawn range and speed levels; 37 is auto-collect, 48 is pick up and 50
 * toggles the hologram.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Jobs 6 (open), 7 (upgrades), 8 (auto-collect), 13 (holograms) and 15 (pick up). */
class UpgradeMenuTest extends ServerTestBase {

    @Test
    void rightClickOpensTheMenuForTheOwnerOrAnAdminOnly() {
        s.join("Steve", false);
        s.join("Alex", false);
        // Admin joins with true as its second argument and, unlike Alex, gets the menu on a
        // spawner it does not own.
        s.join("Admin", true);
        placeZombie("Steve", X, Y, Z);
        s.use("Steve", X, Y, Z);
        assertEquals("✦ Upgrade Spawner ✦", title("Steve"));
        s.use("Admin", X, Y, Z);
        assertEquals("✦ Upgrade Spawner ✦", title("Admin"));

        s.use("Alex", X, Y, Z);
        assertNull(title("Alex"));
        assertLast("Alex", "You are not trusted on this spawner.");

        // Closing first matters: otherwise the earlier menu would still give a title, and the null
        // check would not prove the refusal.
        s.close("Steve");
        s.perm("Steve", "bridabex.upgrade", false);
        s.use("Steve", X, Y, Z);
        assertNull(title("Steve"));
        assertLast("Steve", "You don't have permission to do that.");
    }

    @Test
    void upgradingMobCountChargesRaisesTheLevelAndReappliesTheSettings() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.money("Steve", 3000);
        s.use("Steve", X, Y, Z);
        click("Steve", 20);
        assertEquals(0.0, balance("Steve"));
        assertLast("Steve", "Mob Count upgraded to level 2 for $3,000.");
        String menu = s.view("Steve");
        assertTrue(menu.contains("Mob Count: 2/10") && menu.contains("Mobs per spawn: 2"), menu);
        // The next cost of 4500 is the first cost of 3000 times 1.5.
        assertTrue(menu.contains("Cost: $4,500"), menu);
        assertTrue(s.describeBlock(X, Y, Z).contains("count=2"), s.describeBlock(X, Y, Z));
        // The first hologram figure follows mob count to level 2; the other two stay at 1.
        assertTrue(s.entities().contains("\"⬆2 ┃ ⬆1 ┃ ⬆1\""), s.entities());
        assertEquals(2, yml("spawners.yml").getInt(entry("mob-count-level")));
    }

    @Test
    void upgradeCostGrowsByTheMultiplierUntilTheMaxLevelIsRefused() throws Exception {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.money("Steve", 30000);
        s.use("Steve", X, Y, Z);
        // The sum of 24375 leaves 30000 − 24375 = 5625, and the four steps take range from level 1
        // to the max of 5.
        for (int i = 0; i < 4; i++) click("Steve", 22); // 3000 + 4500 + 6750 + 10125
        assertEquals(5625.0, balance("Steve"));
        assertLast("Steve", "Spawn Range upgraded to level 5 for $10,125.");
        assertTrue(s.describeBlock(X, Y, Z).contains("range=12"), s.describeBlock(X, Y, Z));
        assertTrue(s.view("Steve").contains("MAX LEVEL"));

        // At max level the click is refused without charging, so the balance stays 5625.
        click("Steve", 22);
        assertLast("Steve", "This upgrade is already at max level.");
        assertEquals(5625.0, balance("Steve"));

        pause();
        s.money("Steve", 2999);
        // Speed's first level costs 3000, so 2999 is refused and nothing changes.
        click("Steve", 24);
        assertLast("Steve", "You need $3,000 for that.");
        assertEquals(2999.0, balance("Steve"));
        assertTrue(s.view("Steve").contains("Speed: 1/5"));
    }

    @Test
    void autoCollectIsUnlockedOnceThenToggledForFree() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.money("Steve", 25000);
        s.use("Steve", X, Y, Z);
        // Unlocking takes all 25000 and switches auto-collect on.
        click("Steve", 37);
        assertLast("Steve", "Auto-Collect unlocked and turned on!");
        assertEquals(0.0, balance("Steve"));
        assertTrue(s.view("Steve").contains("\"⚡ Auto-Collect: ON\""));

        // Later clicks only toggle; spawners.yml keeps the unlocked flag true while auto-collect
        // goes false.
        click("Steve", 37);
        assertLast("Steve", "Auto-Collect turned off.");
        assertTrue(s.view("Steve").contains("\"⚡ Auto-Collect: OFF\""));
        assertFalse(yml("spawners.yml").getBoolean(entry("auto-collect")));
        assertTrue(yml("spawners.yml").getBoolean(entry("auto-collect-unlocked")));
    }

    @Test
    void ownerTogglesTheHologramAndItIsRebuiltWhenItsChunkLoads() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        // Each hologram is made of 7 armor stands.
        assertEquals(7, entities(EntityType.ARMOR_STAND));
        s.use("Steve", X, Y, Z);
        click("Steve", 50);
        assertLast("Steve", "Hologram hidden.");
        assertEquals(0, entities(EntityType.ARMOR_STAND));
        click("Steve", 50);
        assertLast("Steve", "Hologram shown.");
        assertEquals(7, entities(EntityType.ARMOR_STAND));

        // Unloading and reloading chunk 0,0 rebuilds the same 7 stands, not a duplicate set.
        s.unload(0, 0);
        s.load(0, 0);
        assertEquals(7, entities(EntityType.ARMOR_STAND));
        assertTrue(s.entities().contains("\"✦ Zombie Spawner ✦\""), s.entities());

        // A second spawner directly above gets its own 7 stands, and reloading keeps 14, so
        // neither hologram replaces the other.
        placeZombie("Steve", X, Y + 1, Z);
        assertEquals(14, entities(EntityType.ARMOR_STAND), "a stacked spawner keeps its neighbour's hologram");
        s.unload(0, 0);
        s.load(0, 0);
        assertEquals(14, entities(EntityType.ARMOR_STAND));
    }

    @Test
    void pickUpButtonGivesTheSpawnerBackAndClosesTheMenu() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.use("Steve", X, Y, Z);
        // Slot 48 removes the block, returns the tagged item, deletes the saved entry and removes
        // the hologram in one click.
        click("Steve", 48);
        assertNull(title("Steve"));
        assertEquals(Material.AIR, type(X, Y, Z));
        assertLast("Steve", "You picked up your Zombie Spawner.");
        assertTrue(s.inv("Steve").contains("SPAWNER x1 \"Zombie Spawner\" {bridabex:spawner_type=ZOMBIE"), s.inv("Steve"));
        assertFalse(yml("spawners.yml").contains("spawners." + id(X, Y, Z)));
        assertEquals(0, entities(EntityType.ARMOR_STAND));
    }
}

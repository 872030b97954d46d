/*
 * Fills a spawner's storage or XP tank, opens its menus by using the block and clicking slots, and
 * checks what reaches the player, what stays behind and what is charged. Slot 39 of the spawner
 * menu opens storage and slot 43 opens the XP menu; both lead back to the spawner menu and close
 * from their own buttons.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Jobs 10 (virtual storage) and 11 (XP storage), with withdrawal and capacity limits. */
class StorageAndXpTest extends ServerTestBase {

    /**
     * Adds items straight through the plugin's storage manager, so tests set exact amounts without
     * spawning.
     */
    void store(Material m, int amount) {
        plugin().getVirtualStorageManager().addItems(id(X, Y, Z), Map.of(m, amount));
    }

    @Test
    void storageMenuWithdrawsStacksAndAllAndUpgradesItsSlots() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        store(Material.ROTTEN_FLESH, 100);
        store(Material.IRON_INGOT, 10);
        s.use("Steve", X, Y, Z);
        click("Steve", 39);
        String menu = s.view("Steve");
        assertTrue(menu.startsWith("== ✦ Virtual Storage ✦"), menu);
        // 100 flesh is split into a 64 stack and a 36 stack in separate slots.
        assertTrue(menu.contains(" 10: IRON_INGOT x10") && menu.contains(" 11: ROTTEN_FLESH x64")
                && menu.contains(" 12: ROTTEN_FLESH x36"), menu);

        // A left click takes one whole stack, and the 36 left behind moves up into slot 11.
        click("Steve", 11);
        assertEquals(64, count("Steve", Material.ROTTEN_FLESH));
        assertTrue(s.view("Steve").contains(" 11: ROTTEN_FLESH x36"));
        // Right-click takes the remaining 36, bringing the player to 64 + 36 = 100.
        rightClick("Steve", 11);
        assertEquals(100, count("Steve", Material.ROTTEN_FLESH));
        // Slot 48 withdraws everything left, here the 10 iron ingots.
        click("Steve", 48);
        assertEquals(10, count("Steve", Material.IRON_INGOT));
        assertLast("Steve", "Withdrew 10 items.");
        assertTrue(s.view("Steve").contains("Items: 0"));

        s.money("Steve", 3000);
        // The slot upgrade costs the full 3000 and raises storage to 10 slots, with 15 shown as
        // the next step.
        click("Steve", 47);
        assertLast("Steve", "Storage now holds 10 slots.");
        assertEquals(0.0, balance("Steve"));
        assertTrue(s.view("Steve").contains("Slots: 10 ➜ 15"), s.view("Steve"));
        click("Steve", 49);
        assertEquals("✦ Upgrade Spawner ✦", title("Steve"));
        click("Steve", 39);
        click("Steve", 50);
        assertNull(title("Steve"));
    }

    @Test
    void withdrawalsLeaveInStorageWhatTheInventoryCouldNotTake() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        store(Material.BONE, 200);
        // 35 stacks of stone plus 40 bones fill all 36 main slots, leaving room for only 24 more
        // bones.
        s.give("Steve", Material.STONE, 64 * 35, false);
        s.give("Steve", Material.BONE, 40, false); // the last slot, 24 short of a stack
        s.use("Steve", X, Y, Z);
        click("Steve", 39);

        click("Steve", 10); // a stack of 64: only 24 fit
        assertEquals(64, count("Steve", Material.BONE));
        // 200 − 24 = 176 remain stored.
        assertTrue(s.view("Steve").contains("Total: 176"), s.view("Steve"));

        player("Steve").getInventory().setItem(0, null); // the player drops a stack of stone
        // Clearing slot 0 frees one stack, so withdraw-all moves 64 more: 128 held and 176 − 64 =
        // 112 left.
        click("Steve", 48);
        assertEquals(128, count("Steve", Material.BONE));
        assertLast("Steve", "Withdrew 64 items.");
        assertTrue(s.view("Steve").contains("Total: 112"), s.view("Steve"));
    }

    @Test
    void xpMenuUnlocksTogglesUpgradesCapacityAndNavigates() throws Exception {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        unlockAutoCollect("Steve", false);
        s.money("Steve", 18000);
        s.use("Steve", X, Y, Z);
        click("Steve", 43);
        assertEquals("✧ XP Storage ✧", title("Steve"));
        // Unlocking XP storage costs 15000 of the 18000, and a second click on slot 20 pauses it.
        click("Steve", 20);
        assertLast("Steve", "XP storage unlocked and collecting!");
        assertEquals(3000.0, balance("Steve"));
        click("Steve", 20);
        assertLast("Steve", "XP collection paused.");
        assertTrue(s.view("Steve").contains("Status: ✘ Paused"));

        click("Steve", 22);
        assertLast("Steve", "There is no XP stored.");
        pause();
        // Slot 24 raises capacity to 2,000 for the remaining 3000.
        click("Steve", 24);
        assertLast("Steve", "XP capacity is now 2,000.");
        assertEquals(0.0, balance("Steve"));
        assertTrue(s.view("Steve").contains("Stored: 0/2,000 XP"));

        click("Steve", 39);
        assertEquals("✦ Upgrade Spawner ✦", title("Steve"));
        click("Steve", 43);
        // Slot 40 closes the XP menu.
        click("Steve", 40);
        assertNull(title("Steve"));
    }

    @Test
    void xpTankStopsAtCapacityAndRightClickWithdrawsAtMost1395EvenForTrustedPlayers() throws Exception {
        configure("base-capacity: 1000", "base-capacity: 2500", "", "xp-per-mob:\n  ZOMBIE: 2000");
        s.join("Steve", false);
        s.join("Alex", false);
        placeZombie("Steve", X, Y, Z);
        unlockAutoCollect("Steve", true);
        trust("Steve", "Alex");
        // The tank stops at its 2500 capacity rather than reaching 4000.
        s.tick(801); // two cycles of 2000 XP; only 500 of the second fit
        s.use("Alex", X, Y, Z);
        click("Alex", 43);
        assertTrue(s.view("Alex").contains("Stored: 2,500/2,500 XP"), s.view("Alex"));

        click("Alex", 20); // not the owner: no toggle
        assertTrue(s.view("Alex").contains("Status: ✔ Collecting"));
        pause();
        // Right-click gives 1395 of the 2500, leaving 1105.
        rightClick("Alex", 22);
        assertEquals(1395, player("Alex").getTotalExperience());
        assertTrue(s.view("Alex").contains("Stored: 1,105/2,500 XP"));
        // Left-click takes the rest: 1395 + 1105 = 2500.
        click("Alex", 22);
        assertEquals(2500, player("Alex").getTotalExperience());
        assertTrue(s.view("Alex").contains("Stored: 0/2,500 XP"));
    }
}

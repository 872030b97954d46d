/*
 * Tests breaking spawners on a server started fresh for each test. When the owner breaks a
 * spawner, they get an item whose tags keep the upgrades. Trusted players are refused, and an
 * admin break warns that stored items and XP are lost. Silk touch on unregistered spawners needs a
 * bridabex.silkspawner.<percent> permission and a Silk Touch pickaxe. A break cancelled by another
 * listener changes nothing.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Jobs 4 (break) and 5 (silk touch), with who may break and the silk-touch refusals. */
class BreakingTest extends ServerTestBase {

    @Test
    void ownerBreakingGetsAnItemKeepingLevelsAndUnlocks() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.money("Steve", 3000);
        s.use("Steve", X, Y, Z);
        // Slot 20 of the upgrade menu buys a mob count level; the menu after re-placing shows "Mob
        // Count: 2/10".
        click("Steve", 20);
        s.close("Steve");
        unlockAutoCollect("Steve", false);

        // Breaking removes the block and the spawners.yml entry, and gives an item tagged with
        // mob_count_level=2 and ac_unlocked=1.
        s.breakBlock("Steve", X, Y, Z);
        assertEquals(Material.AIR, type(X, Y, Z));
        assertLast("Steve", "You picked up your Zombie Spawner.");
        assertFalse(yml("spawners.yml").contains("spawners." + id(X, Y, Z)));
        String inv = s.inv("Steve");
        assertTrue(inv.contains("bridabex:mob_count_level=2") && inv.contains("bridabex:ac_unlocked=1"), inv);
        assertTrue(inv.contains("⚡ Auto-Collect: Unlocked"), inv);

        holdSpawner("Steve");
        s.place("Steve", 6, 64, 6);
        s.use("Steve", 6, 64, 6);
        String menu = s.view("Steve");
        // The unlock comes back with the item, but auto-collect shows OFF after placing, so the
        // unlock carries over while the on state does not.
        assertTrue(menu.contains("Mob Count: 2/10") && menu.contains("\"⚡ Auto-Collect: OFF\""), menu);
    }

    @Test
    void othersAreRefusedAndAnAdminBreakWarnsThatStoredLootIsLost() {
        s.join("Steve", false);
        s.join("Alex", false);
        s.join("Admin", true);
        placeZombie("Steve", X, Y, Z);
        trust("Steve", "Alex");
        // Alex is trusted, yet breaking still belongs only to the owner; trust only opens the
        // menus.
        s.breakBlock("Alex", X, Y, Z);
        assertLast("Alex", "Only the owner can break this spawner.");
        assertEquals(Material.SPAWNER, type(X, Y, Z));
        assertEquals(0, count("Alex", Material.SPAWNER));

        // 1234 bones and 50 XP are stored directly, and the warning shows them as "1,234 items and
        // 50 XP".
        plugin().getVirtualStorageManager().addItems(id(X, Y, Z), Map.of(Material.BONE, 1234));
        spawner(X, Y, Z).setXpStored(50);
        s.breakBlock("Admin", X, Y, Z);
        assertTrue(told("Admin").contains("Stored 1,234 items and 50 XP were lost."), told("Admin"));
        assertEquals(1, count("Admin", Material.SPAWNER));
        assertEquals(Material.AIR, type(X, Y, Z));
        // Stopping runs onDisable's saveStorage, so an empty storage section proves the admin
        // break deleted the entry instead of leaving it to be saved.
        s.stop();
        assertNull(yml("storage.yml").getConfigurationSection("storage"), "the lost items are not saved");
    }

    @Test
    void silkTouchWithFullChanceGivesAnEmptySpawner() {
        s.join("Steve", false);
        // setblock makes a spawner the plugin never registered; silk touch works on these and
        // gives an empty spawner tagged empty_spawner=1.
        s.setblock(5, 64, 5, Material.SPAWNER, EntityType.SKELETON);
        s.perm("Steve", "bridabex.silkspawner.100", true);
        // The last argument gives the tool Silk Touch, as the refusals in the next test show for
        // the iron pickaxe (false) and the sword (true).
        s.give("Steve", Material.DIAMOND_PICKAXE, 1, true);
        s.breakBlock("Steve", 5, 64, 5);
        assertEquals(Material.AIR, type(5, 64, 5));
        assertTrue(s.inv("Steve").contains("1: SPAWNER x1 \"✦ Empty Spawner ✦\" {bridabex:empty_spawner=1}"), s.inv("Steve"));
        assertTrue(told("Steve").contains("You mined the spawner! (100% chance)"), told("Steve"));
    }

    @Test
    void silkTouchNeedsAChancePermissionAndASilkPickaxeAndALowChanceStillTakesTheBlock() {
        s.join("Steve", false);
        s.setblock(5, 64, 5, Material.SPAWNER, EntityType.SKELETON);
        s.give("Steve", Material.DIAMOND_PICKAXE, 1, true);
        // With no chance permission the break is refused even with a Silk Touch pickaxe, and the
        // block stays.
        s.breakBlock("Steve", 5, 64, 5);
        assertLast("Steve", "You can't silk-touch spawners.");
        assertEquals(Material.SPAWNER, type(5, 64, 5));

        s.perm("Steve", "bridabex.silkspawner.100", true);
        s.give("Steve", Material.IRON_PICKAXE, 1, false);
        s.give("Steve", Material.DIAMOND_SWORD, 1, true);
        // Slot 1 holds a pickaxe without Silk Touch and slot 2 a Silk Touch sword, and both are
        // refused. Slot 0 keeps the Silk Touch diamond pickaxe used last.
        for (int slot = 1; slot <= 2; slot++) {
            s.hold("Steve", slot);
            s.breakBlock("Steve", 5, 64, 5);
            assertLast("Steve", "Use a Silk Touch pickaxe to mine spawners.");
            assertEquals(Material.SPAWNER, type(5, 64, 5));
        }

        // 5%: the roll may go either way, but the block is gone and the message matches the drop.
        s.perm("Steve", "bridabex.silkspawner.100", false);
        s.perm("Steve", "bridabex.silkspawner.5", true);
        s.hold("Steve", 0);
        s.breakBlock("Steve", 5, 64, 5);
        assertEquals(Material.AIR, type(5, 64, 5));
        boolean mined = count("Steve", Material.SPAWNER) == 1;
        assertTrue(mined ? told("Steve").contains("You mined the spawner! (5% chance)")
                : told("Steve").endsWith("The spawner broke! (5% chance)"), told("Steve"));
    }

    @Test
    void aBreakThatAProtectionPluginCancelledIsLeftAlone() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        s.setblock(5, 64, 5, Material.SPAWNER, EntityType.SKELETON);
        s.perm("Steve", "bridabex.silkspawner.100", true);
        s.give("Steve", Material.DIAMOND_PICKAXE, 1, true);
        // This listener is registered under the plugin and cancels the breaks. The registered and
        // the vanilla spawner both stay, no item is given and the saved entry remains.
        s.server.getPluginManager().registerEvents(new ShopAndPlacementTest.Protection(), plugin());
        s.breakBlock("Steve", X, Y, Z);
        s.breakBlock("Steve", 5, 64, 5);
        assertEquals(Material.SPAWNER, type(X, Y, Z));
        assertEquals(Material.SPAWNER, type(5, 64, 5));
        assertEquals(0, count("Steve", Material.SPAWNER));
        assertTrue(yml("spawners.yml").contains("spawners." + id(X, Y, Z)));
    }
}

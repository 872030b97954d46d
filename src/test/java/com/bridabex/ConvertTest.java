/*
 * Tests turning an empty spawner into a typed one through the convert menu. placeEmpty uses silk
 * touch on an unregistered spawner and places the empty spawner it gives. The price is the type's
 * shop price times price-percent, and a percent above 100 is charged at the full price. Money and
 * type permission are checked before the charge.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Job 14: converting an empty spawner, and the price percent. */
class ConvertTest extends ServerTestBase {

    /** Silk-touches a vanilla spawner and places the empty spawner it gives at X Y Z. */
    void placeEmpty() {
        // The vanilla spawner stands at 5 64 5, apart from X Y Z, so breaking it leaves the target
        // spot free.
        s.setblock(5, 64, 5, Material.SPAWNER, EntityType.SKELETON);
        s.perm("Steve", "bridabex.silkspawner.100", true);
        s.give("Steve", Material.DIAMOND_PICKAXE, 1, true);
        s.breakBlock("Steve", 5, 64, 5);
        holdSpawner("Steve");
        assertTrue(s.place("Steve", X, Y, Z));
    }

    @Test
    void emptySpawnerBecomesTheChosenTypeForHalfItsShopPrice() {
        s.join("Steve", false);
        placeEmpty();
        assertLast("Steve", "Empty spawner placed! Right-click it to choose a mob type.");
        assertTrue(s.entities().contains("\"✦ Empty Spawner ✦\""), s.entities());
        s.money("Steve", 2500);
        s.use("Steve", X, Y, Z);
        assertEquals("✦ Convert Spawner ✦", title("Steve"));
        // Zombie costs 5000 in the shop and price-percent is 50, giving 2500.
        assertTrue(s.view("Steve").contains("Convert price: $2,500"));

        // Slot 10 is Zombie here, the same slot the shop uses.
        click("Steve", 10);
        assertLast("Steve", "Spawner converted to Zombie for $2,500.");
        assertEquals(0.0, balance("Steve"));
        // The menu closes after converting. The block, the saved entry and the hologram then show
        // Zombie, and using the spawner again opens the upgrade menu.
        assertNull(title("Steve"));
        assertTrue(s.describeBlock(X, Y, Z).contains("spawnedType=ZOMBIE"));
        assertEquals("ZOMBIE", yml("spawners.yml").getString(entry("entity-type")));
        assertFalse(yml("spawners.yml").getBoolean(entry("empty")));
        assertTrue(s.entities().contains("\"✦ Zombie Spawner ✦\""), s.entities());
        s.use("Steve", X, Y, Z);
        assertEquals("✦ Upgrade Spawner ✦", title("Steve"));
    }

    @Test
    void convertPercentAbove100IsChargedAsTheFullPriceAfterPermissionAndMoneyChecks() throws Exception {
        configure("price-percent: 50", "price-percent: 150");
        s.join("Steve", false);
        placeEmpty();
        s.money("Steve", 4999);
        s.use("Steve", X, Y, Z);
        String menu = s.view("Steve");
        // At 150 percent the price shows 5000, not 7500, and the discount shows 0% off.
        assertTrue(menu.contains("Convert price: $5,000") && menu.contains("Discount: 0% off"), menu);
        click("Steve", 10);
        assertLast("Steve", "You need $5,000 for that.");

        // The failed click reopened no menu, so the test waits out the 250 ms click throttle
        // before clicking again.
        pause();
        s.money("Steve", 5000);
        // The checks go in order: money first (4999 is short of 5000), then the permission, and
        // only then the charge.
        s.perm("Steve", "bridabex.spawner.zombie", false);
        click("Steve", 10);
        assertLast("Steve", "You don't have permission for this spawner type.");

        pause();
        s.perm("Steve", "bridabex.spawner.zombie", true);
        click("Steve", 10);
        assertLast("Steve", "Spawner converted to Zombie for $5,000.");
        assertEquals(0.0, balance("Steve"));
    }

    @Test
    void aLowerCaseConfigKeyKeepsItsPriceAndNameInConvertAndShop() throws Exception {
        // With the key in lower case, convert still costs 2500 and the shop still sells "Zombie
        // Spawner" for 5000.
        configure("\n  ZOMBIE:", "\n  zombie:");
        s.join("Steve", false);
        placeEmpty();
        s.money("Steve", 5000);
        s.use("Steve", X, Y, Z);
        click("Steve", 10);
        assertLast("Steve", "Spawner converted to Zombie for $2,500.");

        s.money("Steve", 5000);
        s.cmd("Steve", "bridabex", "shop");
        click("Steve", 10);
        assertLast("Steve", "You bought a Zombie Spawner for $5,000.");
        assertTrue(s.inv("Steve").contains("SPAWNER x1 \"Zombie Spawner\""), s.inv("Steve"));
    }
}

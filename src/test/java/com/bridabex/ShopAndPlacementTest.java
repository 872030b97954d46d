/*
 * Buys spawners through the shop command and menu clicks, places them, and checks balances,
 * inventory text, the last chat message, block state, hologram names and spawners.yml. Each test
 * builds its state in order: a joined player, then money, then the shop, then a click on slot 10
 * (the zombie spawner), and only then placement.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;

/** Jobs 2 (shop) and 3 (place), with the purchase refusals and the placement limit. */
public class ShopAndPlacementTest extends ServerTestBase {

    /** Another plugin's protection refusing every placement and break before BridaBex sees it. */
    public static class Protection implements Listener {
        /**
         * Bukkit calls LOW after LOWEST and before NORMAL, HIGH, HIGHEST and MONITOR, so handlers
         * at those priorities see isCancelled() already true unless they clear it.
         */
        @EventHandler(priority = EventPriority.LOW)
        public void onPlace(BlockPlaceEvent event) { event.setCancelled(true); }

        @EventHandler(priority = EventPriority.LOW)
        public void onBreak(BlockBreakEvent event) { event.setCancelled(true); }
    }

    @Test
    void shopSellsATaggedSpawnerForItsPrice() {
        s.join("Steve", false);
        s.money("Steve", 12000);
        s.cmd("Steve", "bridabex", "shop");
        String shop = s.view("Steve");
        assertTrue(shop.startsWith("== ✦ Spawner Shop ✦"), shop);
        // The zombie head is only the shop icon; the item actually received is a SPAWNER, as the
        // inventory check after the click shows.
        assertTrue(shop.contains(" 10: ZOMBIE_HEAD x1 \"Zombie Spawner\" (glint)"), shop);
        assertTrue(shop.contains("Spawners: 12"), shop);

        click("Steve", 10);
        assertEquals(7000.0, balance("Steve"));
        assertTrue(s.inv("Steve").contains("0: SPAWNER x1 \"Zombie Spawner\" {bridabex:spawner_type=ZOMBIE}"), s.inv("Steve"));
        assertLast("Steve", "You bought a Zombie Spawner for $5,000.");
        assertTrue(s.view("Steve").contains("Balance: $7,000"), "the shop reopens with the new balance");
    }

    @Test
    void shopRefusesWithoutMoneyOrPermissionAndClosesByItsButton() throws Exception {
        s.join("Steve", false);
        // 4999 is exactly $1 short of the $5,000 price, and the menu reports this before any
        // click.
        s.money("Steve", 4999);
        s.cmd("Steve", "bridabex", "shop");
        assertTrue(s.view("Steve").contains("You need $1 more."));
        click("Steve", 10);
        assertLast("Steve", "You need $5,000 for that.");

        pause();
        s.money("Steve", 5000);
        // With the money now enough, only the removed permission blocks the purchase; the balance
        // staying at 5000 and no spawner in the inventory show nothing was charged or given.
        s.perm("Steve", "bridabex.spawner.zombie", false);
        click("Steve", 10);
        assertLast("Steve", "You don't have permission for this spawner type.");
        assertEquals(5000.0, balance("Steve"));
        assertEquals(0, count("Steve", Material.SPAWNER));

        pause();
        click("Steve", 50);
        assertNull(title("Steve"));
    }

    @Test
    void placingABoughtSpawnerRegistersItForThePlayer() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        assertLast("Steve", "Spawner placed! Right-click it to upgrade.");
        // The block's own spawn delay is set to 2147483647, Integer.MAX_VALUE, rather than a
        // vanilla countdown.
        assertTrue(s.describeBlock(X, Y, Z).contains("spawnedType=ZOMBIE delay=2147483647"), s.describeBlock(X, Y, Z));
        // The saved entry is keyed by the block position and stores the owner's UUID string and
        // the mob type name.
        ConfigurationSection saved = yml("spawners.yml").getConfigurationSection("spawners." + id(X, Y, Z));
        assertEquals(player("Steve").getUniqueId().toString(), saved.getString("owner"));
        assertEquals("ZOMBIE", saved.getString("entity-type"));
        // Placement also spawns the hologram, whose entity names include the title and the owner's
        // name.
        assertTrue(s.entities().contains("\"✦ Zombie Spawner ✦\""), s.entities());
        assertTrue(s.entities().contains("\"⛏ Steve\""), s.entities());
    }

    @Test
    void placementLimitTakesTheHighestTierElseTheDefaultAndBypassLiftsIt() throws Exception {
        // The assertions below expect a default cap of 1 and a vip tier cap of 2, the values set
        // here.
        configure("default-limit: 10", "default-limit: 1", "limit: 25", "limit: 2");
        s.join("Steve", false);
        s.money("Steve", 15000);
        s.cmd("Steve", "bridabex", "shop");
        for (int i = 0; i < 3; i++) click("Steve", 10);
        s.close("Steve");

        assertTrue(s.place("Steve", 2, 64, 2));
        // The second placement is refused at 1/1 and the block stays air, so a refused spawner is
        // not left in the world.
        assertFalse(s.place("Steve", 3, 64, 2));
        assertLast("Steve", "You have reached your spawner limit (1/1).");
        assertEquals(Material.AIR, type(3, 64, 2));

        // Granting the vip tier lifts the cap to 2, so the spot refused before now succeeds.
        s.perm("Steve", "bridabex.limit.vip", true);
        assertTrue(s.place("Steve", 3, 64, 2));
        assertFalse(s.place("Steve", 4, 64, 2));
        assertLast("Steve", "You have reached your spawner limit (2/2).");

        s.perm("Steve", "bridabex.limit.bypass", true);
        assertTrue(s.place("Steve", 4, 64, 2));
        assertEquals(3, yml("spawners.yml").getConfigurationSection("spawners").getKeys(false).size());
    }

    @Test
    void forcePlacementOverridesAnEarlierCancelUnlessSwitchedOff() throws Exception {
        s.join("Steve", false);
        s.server.getPluginManager().registerEvents(new Protection(), plugin());
        // Protection cancels at LOW, yet placement still succeeds, so with force-placement at its
        // default of true the plugin overrides the earlier cancel.
        placeZombie("Steve", X, Y, Z);
        assertLast("Steve", "Spawner placed! Right-click it to upgrade.");

        configure("force-placement: true", "force-placement: false");
        s.server.getPluginManager().registerEvents(new Protection(), plugin());
        s.money("Steve", 5000);
        s.cmd("Steve", "bridabex", "shop");
        click("Steve", 10);
        s.close("Steve");
        // With force-placement false the cancel stands: place reports failure, the block stays air
        // and nothing is saved for that spot.
        assertFalse(s.place("Steve", 5, 64, 5));
        assertEquals(Material.AIR, type(5, 64, 5));
        assertFalse(yml("spawners.yml").contains("spawners." + id(5, 64, 5)));
    }
}

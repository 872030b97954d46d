/*
 * Runs /bridabex top, removeall and reload as players and checks the replies, the blocks in the
 * world and the saved files.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Jobs 17 (top), 18 (removeall) and 19 (reload). */
class CommandTest extends ServerTestBase {

    @Test
    void topListsOwnersByTheirSpawnerCount() {
        s.join("Steve", false);
        s.join("Alex", false);
        // With nothing placed yet, top gives the empty reply instead of a header.
        s.cmd("Steve", "bridabex", "top");
        assertLast("Steve", "No spawners have been placed yet.");
        placeZombie("Alex", 2, 64, 2);
        placeZombie("Steve", 3, 64, 3);
        placeZombie("Steve", 4, 64, 4);
        s.cmd("Steve", "bridabex", "top");
        // The amount is filled in as it is, so a single spawner reads "1 spawners".
        assertTrue(told("Steve").endsWith("Top spawner owners\n#1 Steve - 2 spawners\n#2 Alex - 1 spawners"), told("Steve"));
    }

    @Test
    void removeAllTakesEveryBlockOfANamedPlayerForAdminsOnly() {
        s.join("Steve", false);
        s.join("Admin", true);
        placeZombie("Steve", 2, 64, 2);
        placeZombie("Steve", 3, 64, 3);
        // The permission check comes before the argument check: Steve is refused, and the admin
        // without a name gets the usage line.
        s.cmd("Steve", "bridabex", "removeall", "Steve");
        assertLast("Steve", "You don't have permission to do that.");
        s.cmd("Admin", "bridabex", "removeall");
        assertLast("Admin", "Usage: /bridabex <shop|top|removeall <player>|reload>");

        s.cmd("Admin", "bridabex", "removeall", "Steve");
        assertLast("Admin", "Removed 2 spawners of Steve.");
        assertEquals(Material.AIR, type(2, 64, 2));
        assertEquals(Material.AIR, type(3, 64, 3));
        assertNull(yml("spawners.yml").getConfigurationSection("spawners"));
        assertEquals(0, entities(EntityType.ARMOR_STAND));
    }

    @Test
    void reloadRereadsConfigMessagesMenusAndSpawnerSettings() throws Exception {
        s.join("Steve", false);
        s.join("Admin", true);
        placeZombie("Steve", X, Y, Z);
        // The files are edited on disk before either reload. The refused attempt by Steve rereads
        // nothing, and the admin's reload applies all four edits.
        edit("config.yml", "base-spawn-delay: 400", "base-spawn-delay: 100");
        edit("config.yml", "price: 5000\n    icon: ZOMBIE_HEAD", "price: 1000\n    icon: ZOMBIE_HEAD");
        edit("messages.yml", "Configuration reloaded.", "All files read again.");
        edit("gui.yml", "shop: \"&8&l✦ Spawner Shop ✦\"", "shop: \"&8Spawner Market\"");
        s.cmd("Steve", "bridabex", "reload");
        assertLast("Steve", "You don't have permission to do that.");
        s.cmd("Admin", "bridabex", "reload");
        assertLast("Admin", "All files read again.");

        s.tick(101); // the first pass now sets a deadline 100 ticks ahead
        assertEquals(1, entities(EntityType.ZOMBIE));
        // The Zombie price is now 1000, so paying exactly 1000 leaves a balance of 0.0. The shop
        // title comes from the reloaded gui.yml with its colours stripped.
        s.money("Steve", 1000);
        s.cmd("Steve", "bridabex", "shop");
        assertEquals("Spawner Market", title("Steve"));
        click("Steve", 10);
        assertEquals(0.0, balance("Steve"));
        assertEquals(1, count("Steve", Material.SPAWNER));
    }
}

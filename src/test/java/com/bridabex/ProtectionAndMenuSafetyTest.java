/*
 * Checks that explosions and pistons leave registered spawners in place while other blocks still
 * break or move. Also checks that clicks and drags in plugin menus move no items.
 */
package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Jobs 16 (explosions and pistons) and 21 (menus never move items). */
class ProtectionAndMenuSafetyTest extends ServerTestBase {

    @Test
    void explosionsAndPistonsSpareRegisteredSpawnersOnly() {
        s.join("Steve", false);
        placeZombie("Steve", X, Y, Z);
        // A registered spawner, an unregistered one and stone sit side by side, so only
        // registration differs.
        s.setblock(X + 1, Y, Z, Material.SPAWNER, EntityType.SKELETON); // vanilla
        s.setblock(X, Y, Z + 1, Material.STONE, null);
        // The explosion destroys two blocks, the vanilla spawner and the stone, and the registered
        // one stays.
        assertEquals(2, s.explode(X, Y, Z, 1));
        assertEquals(Material.SPAWNER, type(X, Y, Z));
        assertEquals(Material.AIR, type(X + 1, Y, Z));

        s.setblock(X, Y, Z + 1, Material.STONE, null);
        Block ours = s.world().getBlockAt(X, Y, Z), stone = s.world().getBlockAt(X, Y, Z + 1);
        // A block explosion event is fired directly with a mutable list. Afterwards only the stone
        // is left in it, so the registered spawner was taken out.
        BlockExplodeEvent bed = new BlockExplodeEvent(s.world().getBlockAt(X - 1, Y, Z), new ArrayList<>(List.of(ours, stone)));
        s.server.getPluginManager().callEvent(bed);
        assertEquals(List.of(stone), bed.blockList());

        assertFalse(s.piston(X, Y, Z));
        assertEquals(Material.SPAWNER, type(X, Y, Z));
        // The piston cannot push the registered spawner, but it still pushes the stone next to it.
        assertTrue(s.piston(X, Y, Z + 1), "other blocks still move");
    }

    @Test
    void clicksAndDragsInAMenuMoveNothing() {
        s.join("Steve", false);
        s.give("Steve", Material.STONE, 10, false);
        s.cmd("Steve", "bridabex", "shop");
        String shop = s.view("Steve");
        // The shop has 54 slots, so raw slots 54 to 80 are the player's main inventory and 81 is
        // hotbar slot 0.
        assertFalse(s.click("Steve", 54 + 27, ClickType.SHIFT_RIGHT), "own hotbar slot 0 under the shop");
        assertFalse(s.click("Steve", 0, ClickType.LEFT), "a pane of the shop");
        // A drag that touches shop slot 20 is refused even though it also covers a player slot; at
        // the end, a drag over player slot 82 alone passes.
        assertFalse(s.drag("Steve", Set.of(20, 54 + 28)));
        assertEquals(10, count("Steve", Material.STONE));
        assertEquals(0, count("Steve", Material.BLACK_STAINED_GLASS_PANE));
        assertEquals(shop, s.view("Steve"));
        assertTrue(s.drag("Steve", Set.of(54 + 28)), "a drag wholly in the player's inventory passes");
    }
}

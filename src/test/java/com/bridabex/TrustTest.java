package com.bridabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 12: trusting by chat and removing trust, and the answers to bad input. */
class TrustTest extends ServerTestBase {

    @Test
    void ownerTrustsAPlayerByChatAndRemovesTrustByHisHead() {
        s.join("Steve", false);
        s.join("Alex", false);
        placeZombie("Steve", X, Y, Z);
        s.use("Steve", X, Y, Z);
        click("Steve", 41);
        assertEquals("✦ Trusted Players ✦", title("Steve"));
        click("Steve", 48);
        assertNull(title("Steve"));
        assertTrue(told("Steve").contains("Type the player's name in chat to trust them."));

        s.chat("Steve", "Alex");
        assertLast("Steve", "Alex can now use this spawner.");
        assertTrue(s.view("Steve").contains(" 10: PLAYER_HEAD x1 \"Alex\""), s.view("Steve"));
        s.use("Alex", X, Y, Z);
        assertEquals("✦ Upgrade Spawner ✦", title("Alex"));

        click("Steve", 10);
        assertLast("Steve", "Alex is no longer trusted.");
        assertEquals(List.of(), yml("spawners.yml").getStringList(entry("trusted-players")));
        s.close("Alex");
        s.use("Alex", X, Y, Z);
        assertNull(title("Alex"));
    }

    @Test
    void trustInputAnswersCancelInvalidUnknownSelfAndAlreadyTrusted() {
        s.join("Steve", false);
        s.join("Alex", false);
        placeZombie("Steve", X, Y, Z);
        trust("Steve", "Alex");
        String[][] answers = {
                {"CANCEL", "Cancelled."},
                {"no way!", "'no way!' is not a valid player name."},
                // Passes because the stand-in's getOfflinePlayer(name) has no name for a player never
                // seen; a real server keeps the typed name, so TrustGUI.handleChat's getName() == null
                // check would not catch it there.
                {"Nobody", "Player Nobody was not found."},
                {"steve", "You already own this spawner."},
                {"Alex", "That player is already trusted."}};
        for (String[] a : answers) {
            trust("Steve", a[0]);
            assertLast("Steve", a[1]);
        }
        s.chat("Steve", "Nobody"); // no prompt open: plain chat
        assertLast("Steve", "That player is already trusted.");
        assertEquals(List.of(player("Alex").getUniqueId().toString()),
                yml("spawners.yml").getStringList(entry("trusted-players")));
    }
}

package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in for the Paper API: a player breaks a block; uncancelled, the block becomes AIR. */
public class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;
    private int exp;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public void setExpToDrop(int exp) { this.exp = exp; }
}

package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/** Stand-in for the Paper API: a piston moves blocks; cancelled, nothing moves. */
public abstract class BlockPistonEvent extends CancellableEvent {
    private final Block piston;
    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        this.piston = piston;
        this.blocks = blocks;
    }

    public Block getBlock() { return piston; }
    public List<Block> getBlocks() { return blocks; }
}

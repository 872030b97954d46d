package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for the Paper API: a snapshot of a block, written back by update. */
public class BlockState {
    protected final Block block;
    protected final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }

    /** Writes the snapshot back; without force, only while the block is still of the same type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        return true;
    }
}

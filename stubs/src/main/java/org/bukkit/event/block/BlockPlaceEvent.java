package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Paper API: a player placed a block (already set; put back if cancelled). */
public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean canBuild;

    /**
     * Paper's constructor also takes the replaced block state, the block placed against and the
     * hand, each with a getter.
     */
    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player, boolean canBuild) {
        this.placed = placed;
        this.itemInHand = itemInHand;
        this.player = player;
        this.canBuild = canBuild;
    }

    public Block getBlockPlaced() { return placed; }
    public Block getBlock() { return placed; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
    public void setBuild(boolean canBuild) { this.canBuild = canBuild; }
}

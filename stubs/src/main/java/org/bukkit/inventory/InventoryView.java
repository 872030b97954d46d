package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Stand-in for the Paper API: an open menu over the player's inventory. Raw slots count the menu
 * first, then the player's slots 9-35 and last the hotbar 0-8, as on the server.
 */
public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }

    /** The player's inventory slot behind a raw slot below the menu. */
    public int convertSlot(int rawSlot) {
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) return null;
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : bottom.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) top.setItem(rawSlot, item);
        else bottom.setItem(convertSlot(rawSlot), item);
    }
}

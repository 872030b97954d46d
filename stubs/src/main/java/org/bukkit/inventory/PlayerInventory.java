package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/** Stand-in for the Paper API: a player's 36 slots, the hotbar being 0-8, the hand one of them. */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() { super(36, "Inventory"); }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }
    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
}

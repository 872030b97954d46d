package org.bukkit.inventory;

import java.util.HashMap;

/** Stand-in for the Paper API: a fixed number of item slots (a chest menu carries its title). */
public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null ? null : item.clone(); }
    public ItemStack[] getContents() { return items.clone(); }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    /**
     * Fills stacks of the same item up to the material's max stack size, then empty slots; what
     * does not fit comes back, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack add = stacks[i];
            int left = add.getAmount();
            int max = add.getType().getMaxStackSize();
            for (int s = 0; s < items.length && left > 0; s++) {
                if (items[s] != null && items[s].isSimilar(add) && items[s].getAmount() < max) {
                    int put = Math.min(left, max - items[s].getAmount());
                    items[s].setAmount(items[s].getAmount() + put);
                    left -= put;
                }
            }
            for (int s = 0; s < items.length && left > 0; s++) {
                if (items[s] == null) {
                    int put = Math.min(left, max);
                    items[s] = add.clone();
                    items[s].setAmount(put);
                    left -= put;
                }
            }
            if (left > 0) {
                ItemStack rest = add.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}

package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Paper API: an item lying in the world. */
public class Item extends Entity {
    private final ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(EntityType.ITEM, location);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() { return stack.clone(); }
}

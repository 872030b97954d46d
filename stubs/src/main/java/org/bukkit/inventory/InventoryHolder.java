package org.bukkit.inventory;

/** Stand-in for the Paper API: what owns an inventory (menus here have none). */
public interface InventoryHolder {
    Inventory getInventory();
}

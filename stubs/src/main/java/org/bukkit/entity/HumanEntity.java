package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for the Paper API: a human with an inventory and at most one open menu. Opening a menu
 * over another, and closing one, fire InventoryCloseEvent first, as the server does.
 */
public class HumanEntity extends Entity {
    protected final Server server;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;

    protected HumanEntity(Server server, UUID uuid, Location location) {
        super(uuid, EntityType.PLAYER, location);
        this.server = server;
    }

    public PlayerInventory getInventory() { return inventory; }

    /** The open menu's view, or null when none is open. */
    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        openView = new InventoryView(inv, inventory, this);
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView = null;
    }
}

package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Stand-in for the Paper API: a player head's meta, naming whose head it is. */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() { return owner; }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }
}

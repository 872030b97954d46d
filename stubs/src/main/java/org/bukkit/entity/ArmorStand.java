package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for the Paper API: an armor stand, the entity holograms are built from. */
public class ArmorStand extends Entity {
    private boolean visible = true, gravity = true, marker, small, canPickupItems;

    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    public void setVisible(boolean v) { visible = v; }
    public void setGravity(boolean g) { gravity = g; }
    public void setMarker(boolean m) { marker = m; }
    public void setSmall(boolean s) { small = s; }
    public void setCanPickupItems(boolean c) { canPickupItems = c; }
}

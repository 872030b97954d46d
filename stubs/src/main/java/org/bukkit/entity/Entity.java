/*
 * Tags have no cap here, unlike the server, where addScoreboardTag returns false once an entity
 * has 1024 tags.
 */
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for the Paper API: an entity at a place in a world; remove() takes it out. */
public class Entity {
    private final UUID uuid;
    private final EntityType type;
    protected Location location;
    private boolean dead, persistent = true, invulnerable, customNameVisible;
    private String customName;
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public void remove() { dead = true; }
    public boolean isDead() { return dead; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean p) { persistent = p; }
    public void setInvulnerable(boolean i) { invulnerable = i; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
}

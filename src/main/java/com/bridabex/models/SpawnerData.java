/*
 * Holds the mutable state of one placed spawner: its identity, position, upgrade levels, feature
 * flags, stored XP, trusted players, kill total and next spawn tick. The constructor derives the
 * id from the location, marks the spawner empty when no mob type is given, starts every level at 1
 * and every feature switched off. Almost everything else is a plain accessor; the only logic is in
 * the XP withdraw and capacity math and in the owner and trust checks. getTrustedPlayers hands out
 * the field itself, so callers change the live set.
 */
package com.bridabex.models;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class SpawnerData {

    // ── Identity ──────────────────────────────────────────────────────────
    private final String id;           // "world_x_y_z"
    private final UUID   ownerUUID;    // owning player (never changes)
    private EntityType   entityType;
    private boolean      empty;        // true when stripped of mob

    // ── Location ──────────────────────────────────────────────────────────
    private Location location;

    // ── Upgrade levels (all start at 1) ──────────────────────────────────
    private int  mobCountLevel;
    private int  spawnRangeLevel;
    private int  spawnSpeedLevel;
    private int  stackSize;

    // ── Auto-collect ──────────────────────────────────────────────────────
    private boolean autoCollect;       // auto-collect switched on
    /**
     * Unlocking and switching on are separate flags, and nothing in this class stops autoCollect
     * from being true while autoCollectUnlocked is false.
     */
    private boolean autoCollectUnlocked;

    // ── Virtual storage ───────────────────────────────────────────────────
    private int storageLevel;          // adds slots for each level above 1

    // ── XP storage ────────────────────────────────────────────────────────
    private boolean xpStorageUnlocked; // player has unlocked
    /**
     * The spawn task stores generated XP only when both this flag and xpStorageUnlocked are true.
     */
    private boolean xpStorageActive;   // player manually activated it
    private int     xpStorageLevel;    // adds capacity for each level above 1
    private long    xpStored;          // currently stored XP points

    // ── Hologram ──────────────────────────────────────────────────────────
    private boolean hologramVisible;

    // ── Trusted players ───────────────────────────────────────────────────
    private final Set<UUID> trustedPlayers;

    // ── Kill tracker ──────────────────────────────────────────────────────
    private long totalKills;

    // ── Spawn timing ──────────────────────────────────────────────────────
    private long nextSpawnTick;

    // ─────────────────────────────────────────────────────────────────────
    // Constructor for a brand-new spawner
    // ─────────────────────────────────────────────────────────────────────
    public SpawnerData(UUID ownerUUID, EntityType entityType, Location location) {
        // The id is fixed at construction, so a later setLocation leaves it pointing at the
        // original block.
        this.id          = generateId(location);
        this.ownerUUID   = ownerUUID;
        this.entityType  = entityType;
        // From here on, empty is kept only through setEmpty; setEntityType does not update it.
        this.empty       = (entityType == null);
        this.location    = location;

        // Start all upgrades at level 1
        this.mobCountLevel   = 1;
        this.spawnRangeLevel = 1;
        this.spawnSpeedLevel = 1;
        this.stackSize       = 1;

        // Features start locked
        this.autoCollect         = false;
        this.autoCollectUnlocked = false;
        // Levels start at 1 so the (level - 1) term in the capacity math is zero and a new spawner
        // gets exactly the base slots or base XP capacity.
        this.storageLevel        = 1;
        this.xpStorageUnlocked   = false;
        this.xpStorageActive     = false;
        this.xpStorageLevel      = 1;
        this.xpStored            = 0;

        this.hologramVisible = true;
        this.trustedPlayers  = new HashSet<>();
        this.totalKills      = 0;
        // Zero means "not scheduled yet"; on its first eligible pass the spawn task sets a real
        // tick here and skips spawning.
        this.nextSpawnTick   = 0;
    }

    // ── Static ID helper ──────────────────────────────────────────────────
    public static String generateId(Location loc) {
        // Uses whole block coordinates, so any point inside a block gives the same id, e.g. world
        // "world" at x = -0.3, y = 64.9, z = 10 gives "world_-1_64_10". The location must have a
        // world set.
        return loc.getWorld().getName() + "_"
                + loc.getBlockX() + "_"
                + loc.getBlockY() + "_"
                + loc.getBlockZ();
    }

    // ── Core getters / setters ────────────────────────────────────────────
    public String     getId()          { return id; }
    public UUID       getOwnerUUID()   { return ownerUUID; }
    public EntityType getEntityType()  { return entityType; }
    public void       setEntityType(EntityType t) { this.entityType = t; }
    public boolean    isEmpty()        { return empty; }
    public void       setEmpty(boolean e) { this.empty = e; }
    public Location   getLocation()    { return location; }
    public void       setLocation(Location l) { this.location = l; }

    // ── Upgrade level accessors ───────────────────────────────────────────
    public int  getMobCountLevel()   { return mobCountLevel; }
    public void setMobCountLevel(int l) { this.mobCountLevel = l; }

    public int  getSpawnRangeLevel() { return spawnRangeLevel; }
    public void setSpawnRangeLevel(int l) { this.spawnRangeLevel = l; }

    public int  getSpawnSpeedLevel() { return spawnSpeedLevel; }
    public void setSpawnSpeedLevel(int l) { this.spawnSpeedLevel = l; }

    public int  getStackSize()       { return stackSize; }
    public void setStackSize(int s)  { this.stackSize = s; }

    // ── Auto-collect ──────────────────────────────────────────────────────
    public boolean isAutoCollect()          { return autoCollect; }
    public void    setAutoCollect(boolean a){ this.autoCollect = a; }
    public boolean isAutoCollectUnlocked()  { return autoCollectUnlocked; }
    public void    setAutoCollectUnlocked(boolean u) { this.autoCollectUnlocked = u; }

    // ── Virtual storage ───────────────────────────────────────────────────
    public int  getStorageLevel()  { return storageLevel; }
    public void setStorageLevel(int l) { this.storageLevel = l; }

    // ── XP storage ───────────────────────────────────────────────────────
    public boolean isXpStorageUnlocked()            { return xpStorageUnlocked; }
    public void    setXpStorageUnlocked(boolean u)  { this.xpStorageUnlocked = u; }
    public boolean isXpStorageActive()              { return xpStorageActive; }
    public void    setXpStorageActive(boolean a)    { this.xpStorageActive = a; }
    public int     getXpStorageLevel()              { return xpStorageLevel; }
    public void    setXpStorageLevel(int l)         { this.xpStorageLevel = l; }
    public long    getXpStored()                    { return xpStored; }
    public void    setXpStored(long x)              { this.xpStored = x; }
    /**
     * No capacity check happens here; the spawn task clamps the amount to the remaining capacity
     * before calling this.
     */
    public void    addXp(long amount)               { this.xpStored += amount; }
    /**
     * Takes at most what is stored: with 50 stored, a request for 80 returns 50 and leaves 0.
     */
    public long    withdrawXp(long amount) {
        long taken = Math.min(amount, xpStored);
        this.xpStored -= taken;
        return taken;
    }

    /** Max XP this spawner can store (scales with level). */
    public long getXpCapacity(int baseCap, int perLevel) {
        // The long casts make the multiply and add run in 64 bits, so large config values cannot
        // wrap an int. Example: base 1000, 1000 per level, level 3 gives 1000 + 2 * 1000 = 3000.
        return (long) baseCap + (long)(xpStorageLevel - 1) * perLevel;
    }

    // ── Hologram ──────────────────────────────────────────────────────────
    public boolean isHologramVisible()        { return hologramVisible; }
    public void    setHologramVisible(boolean h){ this.hologramVisible = h; }

    // ── Trusted players ───────────────────────────────────────────────────
    public Set<UUID> getTrustedPlayers()      { return trustedPlayers; }
    /**
     * The owner always counts as trusted without being in the set; a null id fails the owner check
     * and is then looked up in the set.
     */
    public boolean   isTrusted(UUID uuid)     { return ownerUUID.equals(uuid) || trustedPlayers.contains(uuid); }
    /**
     * Adding an id that is already present, or removing one that is absent, leaves the set
     * unchanged.
     */
    public void      addTrusted(UUID uuid)    { trustedPlayers.add(uuid); }
    public void      removeTrusted(UUID uuid) { trustedPlayers.remove(uuid); }
    public boolean   isOwner(UUID uuid)       { return ownerUUID.equals(uuid); }

    // ── Kill tracker ──────────────────────────────────────────────────────
    public long getTotalKills()           { return totalKills; }
    public void setTotalKills(long t)     { this.totalKills = t; }
    /**
     * Kills add up over the spawner's life: auto-collect adds every generated mob, while world
     * spawning adds only the mobs actually placed.
     */
    public void addKills(long k)          { this.totalKills += k; }

    // ── Spawn timing ──────────────────────────────────────────────────────
    public long getNextSpawnTick()        { return nextSpawnTick; }
    public void setNextSpawnTick(long t)  { this.nextSpawnTick = t; }
}

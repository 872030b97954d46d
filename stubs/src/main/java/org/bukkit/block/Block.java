package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for the Paper API: one block position of a world, with a spawner's settings. */
public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    // The live spawner settings, used while the block is a SPAWNER
    CreatureSpawner spawner = new CreatureSpawner(this);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** A new type resets the spawner settings, as a new block entity would. */
    public void setType(Material type) {
        this.type = type;
        spawner = new CreatureSpawner(this);
    }

    /** A snapshot: a CreatureSpawner for a spawner block, else a plain BlockState. */
    public BlockState getState() {
        return type == Material.SPAWNER ? spawner.snapshot() : new BlockState(this);
    }

    @Override public String toString() {
        return type + " at " + x + " " + y + " " + z + (type == Material.SPAWNER ? " " + spawner : "");
    }
}

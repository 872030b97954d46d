package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** Stand-in for the Paper API: a chunk was loaded. */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;

    public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }
}

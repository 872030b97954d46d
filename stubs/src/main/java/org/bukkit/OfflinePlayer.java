package org.bukkit;

import java.util.UUID;

/** Stand-in for the Paper API: a player the server knows, online or not (name null if never seen). */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
}

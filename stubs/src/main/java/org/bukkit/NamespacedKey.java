/*
 * Keys are lowercased but their characters are never checked here; Bukkit throws on an invalid
 * key.
 */
package org.bukkit;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Paper API: a plugin-scoped key, "namespace:key" in lower case. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase();
        this.key = key.toLowerCase();
    }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}

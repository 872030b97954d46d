package org.bukkit.enchantments;

/** Stand-in for the Paper API: the enchantments the plugin and the server use. */
public final class Enchantment {
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override public String toString() { return key; }
}

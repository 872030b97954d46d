package com.bridabex.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared helpers for colours, menu items and number and name formatting.
 */
public final class Utils {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    // Legacy wool/glass colour numbers 0-15
    private static final String[] PANE_COLOURS = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME",
            "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};

    private Utils() {}

    /** Turns '&' colour codes and '&#RRGGBB' hex colours into section-sign codes. */
    public static String colorize(String text) {
        if (text == null) return "";
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // &#RRGGBB becomes §x§R§R§G§G§B§B
            StringBuilder hex = new StringBuilder("§x");
            for (char c : m.group(1).toCharArray()) hex.append('§').append(c);
            m.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public static ItemStack createItem(Material material, String name, List<String> lore) {
        return createItem(material, name, lore, false);
    }

    public static ItemStack createItem(Material material, String name, List<String> lore, boolean glow) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(name));
            if (lore != null) meta.setLore(lore.stream().map(Utils::colorize).toList());
            if (glow) meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** A stained glass pane with a blank name; colour is the legacy number (15 black, 7 grey, 4 yellow). */
    public static ItemStack createGlassPane(int colour) {
        return createItem(Material.valueOf(PANE_COLOURS[colour] + "_STAINED_GLASS_PANE"), " ", null);
    }

    /** Example: 3 of 10 with length 10 gives three green bars and seven grey ones. */
    public static String createProgressBar(int current, int max, int length) {
        int filled = max <= 0 ? 0 : (int) Math.round((double) Math.min(current, max) / max * length);
        filled = Math.max(0, filled);
        return colorize("&a" + "|".repeat(filled) + "&7" + "|".repeat(length - filled));
    }

    /** Example: 5000 gives "5,000" and 1234.5 gives "1,234.50". */
    public static String formatMoney(double amount) {
        return amount == Math.floor(amount) ? String.format("%,.0f", amount) : String.format("%,.2f", amount);
    }

    public static String formatMaterialName(Material material) {
        return formatName(material.name());
    }

    /** A null type is an empty spawner. */
    public static String formatEntityName(EntityType type) {
        return type == null ? "Empty" : formatName(type.name());
    }

    /** The item callers tag with the spawner's type. */
    public static ItemStack createSpawnerItem(EntityType type, String name) {
        return createItem(Material.SPAWNER, name, null);
    }

    // "ROTTEN_FLESH" -> "Rotten Flesh"
    private static String formatName(String enumName) {
        StringBuilder sb = new StringBuilder();
        for (String word : enumName.toLowerCase().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}

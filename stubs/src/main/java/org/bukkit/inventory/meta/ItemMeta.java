package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for the Paper API: an item's name, lore, enchantments, glint and persistent data. */
public class ItemMeta implements Cloneable {
    /**
     * Paper's ItemMeta is an interface backed by the server, whereas this is a concrete class
     * holding its own fields.
     */
    private String displayName;
    private List<String> lore;
    private Boolean glint;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }

    /**
     * The restriction flag is ignored here, whereas Paper, given false, refuses a level outside
     * the enchantment's range and returns false.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(ench, level), level);
    }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = getLore();
            c.enchants = new LinkedHashMap<>(enchants);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(glint, m.glint)
                && enchants.equals(m.enchants) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants); }

    @Override
    public String toString() {
        return "name=" + displayName + (enchants.isEmpty() ? "" : " enchants=" + enchants)
                + (Boolean.TRUE.equals(glint) ? " glint" : "") + (pdc.isEmpty() ? "" : " data=" + pdc);
    }
}

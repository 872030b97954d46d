/*
 * Dotted paths walk nested sections, and only the no-default getters read the root's defaults. So
 * contains here ignores the defaults, unlike Bukkit, where contains(path) also finds a value
 * present only in the defaults.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Paper API: a section of a configuration, keys in file order, dotted paths
 * reaching into child sections. A getter given no default falls back to the root's defaults.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The section whose missing values the no-default getters read instead (null: none). */
    protected ConfigurationSection getDefaultSection() { return null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public Object get(String path) {
        ConfigurationSection defaults = root.getDefaultSection();
        return get(path, defaults == null ? null : defaults.get(this.path + path, null));
    }

    /**
     * An empty path looks up the key "" in this stub, while Bukkit returns the section itself.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public boolean contains(String path) { return get(path, null) != null; }

    /** Sets a value, making the sections on the way; null removes it, a Map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
            if (child == null) {
                if (value == null) return;
                child = createSection(path.substring(0, dot));
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = createSection(path);
            for (Map.Entry<?, ?> e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
            if (child == null) child = createSection(path.substring(0, dot));
            return child.createSection(path.substring(dot + 1));
        }
        ConfigurationSection s = new ConfigurationSection(root, this.path + path + ".");
        map.put(path, s);
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) { return getString(path, stringOf(get(path))); }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, get(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, get(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    /** Strings and plain values of the list, as text; an empty list when there is none. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** The values as nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    private static String stringOf(Object o) { return o == null ? null : o.toString(); }
}

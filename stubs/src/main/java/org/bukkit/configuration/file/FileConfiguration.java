/*
 * setDefaults accepts null here and so clears the defaults; Bukkit rejects null.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for the Paper API: a configuration read from a file (saveToString writes it out). */
public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
    @Override protected ConfigurationSection getDefaultSection() { return defaults; }

    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws Exception;

    public void load(File file) throws Exception {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}

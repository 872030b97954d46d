/*
 * YAML syntax errors come out as SnakeYAML exceptions here, not as Bukkit's
 * InvalidConfigurationException.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Stand-in for the Paper API: a configuration in YAML, parsed and written by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** Loads the file; a missing or broken file gives an empty configuration, as on the server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            if (file.exists()) System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            config.loadFromString(sb.toString());
        } catch (Exception e) {
            System.err.println("Cannot load configuration from stream: " + e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // A top level that is not a mapping leaves the configuration empty without an error;
        // Bukkit throws InvalidConfigurationException for it.
        if (data instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toMap();
        if (data.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(data);
    }
}

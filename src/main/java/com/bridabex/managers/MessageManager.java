package com.bridabex.managers;

import com.bridabex.BridaBex;
import com.bridabex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Two-file resource loader.
 *
 * <p>{@code messages.yml} holds chat strings (prefix + per-key command
 * messages); {@code gui.yml} holds GUI titles, item names, lore, and
 * navigation labels. Both files are copied from the JAR when missing.
 *
 * <p>Missing chat message keys render as
 * {@code &cMissing message: <key>} instead of throwing.
 */
public class MessageManager {

    private final BridaBex        plugin;
    private       File              messagesFile;
    private       FileConfiguration messagesConfig;
    private       File              guiFile;
    private       FileConfiguration guiConfig;

    public MessageManager(BridaBex plugin) {
        this.plugin = plugin;
        // Loads both files here, so every getter has a config to read from the start.
        reload();
    }

    public void reload() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // Copies the bundled file only when none exists. Without replace, an existing file is
        // never overwritten, so user edits survive a reload.
        if (!messagesFile.exists()) plugin.saveResource("messages.yml", false);
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        guiFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!guiFile.exists()) plugin.saveResource("gui.yml", false);
        guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    // ── Chat messages ─────────────────────────────────────────────

    /** Same as {@link #msgNoPrefix}, but prepends the configured chat prefix. */
    public String msg(String key, String... replacements) {
        String raw = messagesConfig.getString(key);
        // A missing key still goes through placeholders and coloring, so the fallback text shows
        // in chat instead of an error.
        if (raw == null) raw = "&cMissing message: " + key;
        raw = applyReplacements(raw, replacements);
        // The prefix is colorized on its own and never receives placeholder replacements.
        return getPrefix() + Utils.colorize(raw);
    }

    /** Returns the colored message with placeholders substituted. */
    public String msgNoPrefix(String key, String... replacements) {
        String raw = messagesConfig.getString(key);
        if (raw == null) raw = "&cMissing message: " + key;
        return Utils.colorize(applyReplacements(raw, replacements));
    }

    /** Reads an arbitrary key with a fallback. */
    public String raw(String key, String def, String... replacements) {
        // def may be null. applyReplacements turns null into "", so callers get an empty string,
        // not null.
        String value = messagesConfig.getString(key, def);
        return Utils.colorize(applyReplacements(value, replacements));
    }

    /** Configured chat prefix, colorized. */
    public String getPrefix() {
        // With no prefix key, messages are sent without a prefix.
        return Utils.colorize(messagesConfig.getString("prefix", ""));
    }

    // ── GUI values ────────────────────────────────────────────────

    public String guiTitle(String key, String def) {
        return Utils.colorize(guiConfig.getString("titles." + key, def));
    }

    /** Reads {@code items.<path>.name} and applies the placeholder replacements. */
    public String guiName(String path, String def, String... replacements) {
        String value = guiConfig.getString("items." + path + ".name", def);
        return Utils.colorize(applyReplacements(value, replacements));
    }

    public List<String> guiLore(String path, List<String> def, String... replacements) {
        List<String> lines = guiConfig.getStringList("items." + path + ".lore");
        // An empty configured list is treated the same as a missing one and falls back to def. A
        // null def gives an empty list.
        if (lines.isEmpty()) lines = def != null ? def : new ArrayList<>();
        // A new list is returned, so def is never modified.
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) result.add(Utils.colorize(applyReplacements(line, replacements)));
        return result;
    }

    public List<String> navLore(String key, List<String> def, String... replacements) {
        List<String> lines = guiConfig.getStringList("nav." + key + ".lore");
        if (lines.isEmpty()) lines = def != null ? def : new ArrayList<>();
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) result.add(Utils.colorize(applyReplacements(line, replacements)));
        return result;
    }

    /** Generic single-value GUI lookup with placeholder substitution. */
    public String guiString(String path, String def, String... replacements) {
        String value = guiConfig.getString(path, def);
        return Utils.colorize(applyReplacements(value, replacements));
    }

    public FileConfiguration getGuiConfig()      { return guiConfig; }
    public FileConfiguration getMessagesConfig() { return messagesConfig; }

    // ── Internal ──────────────────────────────────────────────────

    /**
     * Walks the {@code target -> value} pairs and replaces every occurrence
     * of each target literally. A trailing unpaired entry is ignored.
     */
    private String applyReplacements(String text, String... replacements) {
        // This turns a null lookup result into "" so callers never get null.
        if (text == null) return "";
        if (replacements.length == 0) return text;
        // Pairs apply in order, and each one works on the result of the previous one. For ("%a%",
        // "%b%", "%b%", "x"), "%a%" ends up as "x".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return text;
    }
}

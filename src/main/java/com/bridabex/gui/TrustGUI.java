/*
 * Shows a spawner's trusted players as heads in a 54-slot chest and lets the owner remove one with
 * a click or add one by typing a name in chat. open() takes a per-player snapshot of the trust
 * list, and handleClick() resolves a clicked head through that snapshot, so each cell maps to the
 * UUID it shows. Pressing the add button records the spawner in awaitingInput and closes the view.
 * The next message passed to handleChat() consumes that entry, checks the name, saves the trust
 * and reopens the view.
 */
package com.bridabex.gui;

import com.bridabex.BridaBex;
import com.bridabex.managers.MessageManager;
import com.bridabex.models.SpawnerData;
import com.bridabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Trust Management GUI.
 * <p>
 * Shows trusted players in a grid. Click "Add Player" to enter chat mode
 * for typing a username. Click a trusted player to remove them.
 * Only the owner can manage trust.
 */
public class TrustGUI {

    private final BridaBex plugin;

    public static final String TITLE_PREFIX = "✦ Trusted Players";

    /**
     * Per-player records from the last open(). The refreshing set protects them from cleanup()
     * while open() replaces the view.
     */
    private final Map<UUID, SpawnerData> playerSpawnerMap = new HashMap<>();
    private final Map<UUID, List<UUID>> playerTrustList = new HashMap<>();
    private final Set<UUID> refreshing = new HashSet<>();

    // Players currently in chat input mode
    private final Map<UUID, SpawnerData> awaitingInput = new HashMap<>();

    public TrustGUI(BridaBex plugin) {
        this.plugin = plugin;
    }

    public String getTitle() {
        return plugin.getMessages().guiTitle("trust", "&8&l✦ Trusted Players ✦");
    }

    public void open(Player player, SpawnerData data) {
        Inventory inv = Bukkit.createInventory(null, 54, getTitle());
        refreshing.add(player.getUniqueId());

        // Fill background
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, Utils.createGlassPane(15));
        }

        // This copy is taken at render time. Clicks index into the snapshot rather than the live
        // list, so a head always maps to the UUID it displays.
        List<UUID> trusted = new ArrayList<>(data.getTrustedPlayers());
        playerTrustList.put(player.getUniqueId(), trusted);

        // Display trusted players in center grid
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

        MessageManager msg = plugin.getMessages();
        // Only the first 21 trusted players get a head; later entries stay in the list but have no
        // cell to click.
        for (int i = 0; i < Math.min(trusted.size(), slots.length); i++) {
            UUID trustedUUID = trusted.get(i);
            // Players the server has no name for are shown as Unknown, but the skull owner is
            // still set from the UUID.
            String name = Bukkit.getOfflinePlayer(trustedUUID).getName();
            if (name == null) name = "Unknown";

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(trustedUUID));
                meta.setDisplayName(msg.guiName("trust-head", "&a&l{name}", "{name}", name));
                meta.setLore(msg.guiLore("trust-head", List.of(
                        "",
                        "&7This player can access",
                        "&7your spawner and its storage.",
                        "",
                        "&c&l▶ Click to remove trust"
                )));
                head.setItemMeta(meta);
            }
            inv.setItem(slots[i], head);
        }

        // Info item
        inv.setItem(4, Utils.createItem(Material.BOOK,
                msg.guiName("trust-info", "&e&lTrust Info"),
                msg.guiLore("trust-info", List.of(
                        "&7Trusted Players: &e{count}",
                        "",
                        "&7Trusted players can:",
                        "&7- View spawner upgrades",
                        "&7- Collect from virtual storage",
                        "",
                        "&7Only the owner can upgrade",
                        "&7and manage trust settings."
                ), "{count}", String.valueOf(trusted.size()))));

        // Add Player button (owner only)
        if (data.isOwner(player.getUniqueId())) {
            // Shown only to the owner; handleClick() repeats the owner check for slot 48.
            inv.setItem(48, Utils.createItem(Material.LIME_DYE,
                    msg.guiName("trust-add", "&a&l+ Add Player"),
                    msg.guiLore("trust-add", List.of(
                            "&7Click, then type the player's",
                            "&7name in chat to add them."
                    ))));
        }

        // Navigation
        inv.setItem(49, Utils.createItem(Material.SPECTRAL_ARROW,
                msg.guiName("trust-back", "&e&lBack to Upgrades"),
                msg.guiLore("trust-back", List.of("&7Return to the upgrade menu."))));
        inv.setItem(50, Utils.createItem(Material.BARRIER,
                msg.guiString("nav.close.name", "&c&lClose"),
                msg.navLore("close", List.of("&7Click to close."))));

        player.openInventory(inv);
        playerSpawnerMap.put(player.getUniqueId(), data);
        refreshing.remove(player.getUniqueId());
    }

    public void handleClick(Player player, int slot) {
        SpawnerData data = playerSpawnerMap.get(player.getUniqueId());
        if (data == null) return;

        // Add player button
        if (slot == 48 && data.isOwner(player.getUniqueId())) {
            // Recorded before the inventory closes, and cleanup() never touches awaitingInput, so
            // the prompt survives the close. A non-owner clicking 48 falls through to the owner
            // check below and is ignored.
            awaitingInput.put(player.getUniqueId(), data);
            player.closeInventory();
            player.sendMessage(plugin.getMessages().msg("trust-prompt-line1"));
            player.sendMessage(plugin.getMessages().msg("trust-prompt-line2"));
            return;
        }

        // Back button
        if (slot == 49) {
            plugin.getUpgradeGUI().open(player, data);
            return;
        }

        // Close button
        if (slot == 50) {
            player.closeInventory();
            return;
        }

        // Check if clicked on a trusted player head (remove them)
        if (!data.isOwner(player.getUniqueId())) return;

        List<UUID> trusted = playerTrustList.get(player.getUniqueId());
        if (trusted == null) return;

        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                index = i;
                break;
            }
        }

        // The index < trusted.size() check ignores empty grid cells past the listed players.
        if (index != -1 && index < trusted.size()) {
            UUID toRemove = trusted.get(index);
            String name = Bukkit.getOfflinePlayer(toRemove).getName();
            data.removeTrusted(toRemove);
            plugin.getSpawnerManager().saveData();
            player.sendMessage(plugin.getMessages().msg("trust-removed", "{name}", name != null ? name : "Unknown"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            // Reopening takes a fresh snapshot, so the remaining heads shift left into the freed
            // cell.
            open(player, data);
        }
    }

    /**
     * Handle chat input when player is adding a trusted player by name.
     *
     * @return true if this chat message was consumed by the trust system
     */
    public boolean handleChat(Player player, String message) {
        // remove() both reads and clears the pending state, so any single message ends input mode,
        // including an invalid name. To retry, the player must click the button again.
        SpawnerData data = awaitingInput.remove(player.getUniqueId());
        if (data == null) return false;

        MessageManager msg = plugin.getMessages();

        // "cancel" in any letter case aborts; without this check it would pass the name pattern.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(msg.msg("trust-cancelled"));
            return true;
        }

        // Validate Minecraft username (3-16 chars, alphanumeric + underscore)
        if (!message.matches("^[a-zA-Z0-9_]{3,16}$")) {
            // Reached for names that are not 3 to 16 letters, digits or underscores. For example,
            // "ab" or "x-y" land here, but "Steve_1" does not.
            player.sendMessage(msg.msg("trust-invalid-name", "{name}", message));
            return true;
        }

        // The name is resolved through Bukkit's offline-player lookup. A null name is treated as a
        // player the server cannot identify.
        OfflinePlayer target = Bukkit.getOfflinePlayer(message);
        if (target == null || target.getName() == null) {
            player.sendMessage(msg.msg("trust-player-not-found", "{name}", message));
            return true;
        }

        // Can't trust yourself
        if (target.getUniqueId().equals(data.getOwnerUUID())) {
            // The check compares against the spawner's stored owner UUID.
            player.sendMessage(msg.msg("trust-self"));
            return true;
        }

        // Duplicates are rejected before addTrusted, so this path never adds the same UUID twice.
        if (data.isTrusted(target.getUniqueId())) {
            player.sendMessage(msg.msg("trust-already"));
            return true;
        }

        // Saved through saveData() right away, in the same way as the removal path.
        data.addTrusted(target.getUniqueId());
        plugin.getSpawnerManager().saveData();
        player.sendMessage(msg.msg("trust-added", "{name}", target.getName()));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f);

        // Re-open trust GUI
        open(player, data);
        return true;
    }

    /**
     * Check if a player is currently awaiting chat input for trust.
     */
    public boolean isAwaitingInput(UUID uuid) {
        // True from the add-button click until the next handleChat() call for this player, or
        // until cleanupOnQuit().
        return awaitingInput.containsKey(uuid);
    }

    public boolean isTrustGUI(String title) {
        return title.equals(getTitle());
    }

    public void cleanup(Player player) {
        // Leaves awaitingInput alone, because the add button closes the inventory on purpose and
        // the prompt must outlive that close.
        if (refreshing.contains(player.getUniqueId())) return;
        playerSpawnerMap.remove(player.getUniqueId());
        playerTrustList.remove(player.getUniqueId());
    }

    /**
     * On quit every record goes, including a pending prompt, so the player's next chat message
     * after rejoining is not taken as a name.
     */
    public void cleanupOnQuit(Player player) {
        playerSpawnerMap.remove(player.getUniqueId());
        playerTrustList.remove(player.getUniqueId());
        awaitingInput.remove(player.getUniqueId());
    }
}

/*
 * Builds a 45-slot chest menu for one spawner's stored experience and handles clicks in it. The
 * menu shows the tank's fill, capacity level and collection status. The owner can unlock storage,
 * toggle collection and buy capacity levels, and any viewer can withdraw XP. open draws every
 * slot, then records in playerSpawnerMap which SpawnerData the player is viewing. handleClick
 * looks that entry up and routes by slot to handlers that charge money, change the data, save it
 * and call open again to redraw. The refreshing set keeps that mapping alive while open replaces
 * the player's current view.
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
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class XpStorageGUI {

    private final BridaBex plugin;
    public static final String TITLE_PREFIX = "✧ XP Storage";

    /**
     * The title comes from the message config with a built-in default; isXpGUI matches inventories
     * against this exact string, so both must read the same key.
     */
    public String getTitle() {
        return plugin.getMessages().guiTitle("xp-storage", "&8&l✧ XP Storage ✧");
    }

    /**
     * Player UUID to the spawner whose XP menu that player last opened; written at the end of open
     * and removed by cleanup.
     */
    private final Map<UUID, SpawnerData> playerSpawnerMap;
    /**
     * Players whose menu is being rebuilt inside open; cleanup leaves their mapping alone while
     * they are in this set.
     */
    private final Set<UUID> refreshing;

    public XpStorageGUI(BridaBex plugin) {
        this.plugin = plugin;
        this.playerSpawnerMap = new HashMap<>();
        this.refreshing = new HashSet<>();
    }

    public void open(Player player, SpawnerData data) {
        Inventory inv = Bukkit.createInventory(null, 45, getTitle());
        // Added before openInventory, because replacing a view the player already has open fires a
        // close for the old one; without this mark, cleanup would drop the mapping mid-redraw.
        refreshing.add(player.getUniqueId());

        // Every slot gets a background pane first so no slot is empty; the setItem calls below
        // overwrite the slots that carry controls.
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, Utils.createGlassPane(15));
        }

        boolean isOwner = data.isOwner(player.getUniqueId());

        long baseCap = plugin.getConfig().getLong("upgrades.xp-storage.base-capacity", 1000);
        long capPerLevel = plugin.getConfig().getLong("upgrades.xp-storage.capacity-per-level", 1000);
        // The config longs are narrowed to int here, so values above Integer.MAX_VALUE wrap before
        // capacity is computed.
        long xpCapacity = data.getXpCapacity((int) baseCap, (int) capPerLevel);
        int maxXpLevel = plugin.getConfig().getInt("upgrades.xp-storage.max-level", 10);
        long xpStored = data.getXpStored();

        MessageManager m = plugin.getMessages();

        // Slots 9 to 17 are repainted with a different pane to separate the tank item in slot 4
        // from the control row.
        for (int i = 9; i <= 17; i++) inv.setItem(i, Utils.createGlassPane(7));

        // Locked is checked first, so a locked tank shows Locked whatever its active flag holds;
        // the tank's progress bar clamps stored XP to capacity and uses at least 1 as the maximum
        // so a zero capacity is not passed.
        String statusInfo;
        if (!data.isXpStorageUnlocked()) {
            statusInfo = m.guiString("items.xp-status-locked", "&8✘ Locked");
        } else if (data.isXpStorageActive()) {
            statusInfo = m.guiString("items.xp-status-collecting", "&a✔ Collecting");
        } else {
            statusInfo = m.guiString("items.xp-status-paused", "&c✘ Paused");
        }

        // ===== TANK INFO =====
        inv.setItem(4, Utils.createItem(
                Material.EXPERIENCE_BOTTLE,
                m.guiName("xp-tank-info", "&b&l✧ XP Tank ✧"),
                m.guiLore("xp-tank-info", null,
                        "{xp}", String.format("%,d", xpStored),
                        "{capacity}", String.format("%,d", xpCapacity),
                        "{progress}", Utils.createProgressBar(
                                (int) Math.min(xpStored, xpCapacity),
                                (int) Math.max(1, xpCapacity), 15),
                        "{status}", statusInfo,
                        "{level}", String.valueOf(data.getXpStorageLevel()),
                        "{maxlevel}", String.valueOf(maxXpLevel),
                        "{xp_per_mob}", String.valueOf(
                                plugin.getLootManager().generateXp(data.getEntityType(), 1))),
                xpStored > 0));

        // ===== ROW 2: MAIN CONTROLS =====

        // Slot 20: Toggle (ON/OFF) or Unlock
        if (isOwner) {
            // Owner view of slot 20: a locked tank shows an unlock offer with its price, and an
            // unlocked one shows an ON or OFF dye matching the active flag.
            if (!data.isXpStorageUnlocked()) {
                double unlockCost = plugin.getConfig().getDouble("upgrades.xp-storage.unlock-cost", 15000);
                List<String> unlockLore = new ArrayList<>(m.guiLore("xp-unlock", null,
                        "{cost}", "$" + Utils.formatMoney(unlockCost)));
                // Affordability is only evaluated when the menu is drawn; handleToggle checks the
                // balance again on click, since it may have changed.
                unlockLore.add(plugin.getEconomyManager().hasEnough(player, unlockCost)
                        ? m.guiString("items.xp-unlock-click", "  &a&l▶ Click to unlock!")
                        : m.guiString("items.xp-unlock-nomoney", "  &c&l✘ Not enough money!"));

                inv.setItem(20, Utils.createItem(Material.ENDER_EYE,
                        m.guiName("xp-unlock", "&c&l✧ Unlock XP Storage"),
                        unlockLore));
            } else if (data.isXpStorageActive()) {
                inv.setItem(20, Utils.createItem(Material.LIME_DYE,
                        m.guiName("xp-toggle-on", "&a&l✧ XP Collection: ON"),
                        m.guiLore("xp-toggle-on", null), true));
            } else {
                inv.setItem(20, Utils.createItem(Material.GRAY_DYE,
                        m.guiName("xp-toggle-off", "&c&l✧ XP Collection: OFF"),
                        m.guiLore("xp-toggle-off", null)));
            }
        } else {
            // Non-owners get a read-only status item here, and handleClick ignores their clicks on
            // slot 20.
            String st = data.isXpStorageActive()
                    ? m.guiString("items.status-on", "&a✔ ON")
                    : m.guiString("items.status-off", "&c✘ OFF");
            inv.setItem(20, Utils.createItem(Material.EXPERIENCE_BOTTLE,
                    m.guiName("xp-toggle-nonowner", "&7✧ XP Collection: {status}", "{status}", st),
                    m.guiLore("xp-toggle-nonowner", null)));
        }

        // Slot 22: Withdraw XP (center of controls)
        List<String> withdrawLore = new ArrayList<>(m.guiLore("xp-withdraw", null,
                "{xp}", String.format("%,d", xpStored)));
        // The withdraw lore has a second part chosen by whether anything is stored, so an empty
        // tank shows the empty text instead of click hints.
        if (xpStored > 0) {
            withdrawLore.addAll(m.guiLore("xp-withdraw-has", null));
        } else {
            withdrawLore.addAll(m.guiLore("xp-withdraw-empty", null));
        }

        inv.setItem(22, Utils.createItem(Material.ENCHANTING_TABLE,
                m.guiName("xp-withdraw", "&a&l✧ Withdraw XP"),
                withdrawLore, xpStored > 0));

        // Slot 24: Capacity upgrade
        if (isOwner && data.isXpStorageUnlocked()) {
            // At or above the configured max level the upgrade offer is replaced by a maxed
            // display; handleCapacityUpgrade applies the same check on click.
            if (data.getXpStorageLevel() >= maxXpLevel) {
                inv.setItem(24, Utils.createItem(Material.BOOKSHELF,
                        m.guiName("xp-capacity-max", "&b&l✧ XP Capacity Lv.{level}",
                                "{level}", String.valueOf(data.getXpStorageLevel())),
                        m.guiLore("xp-capacity-max", null,
                                "{capacity}", String.format("%,d", xpCapacity),
                                "{progress}", Utils.createProgressBar(data.getXpStorageLevel(), maxXpLevel, 10)),
                        true));
            } else {
                // The price is looked up by the current level, so the cost shown is for moving
                // from that level to the next.
                double upgCost = plugin.getSpawnerManager().getUpgradeCost("xp-storage", data.getXpStorageLevel());
                // The next capacity is shown as the current capacity plus one level's increase,
                // e.g. 3,000 with 1,000 per level shows 4,000.
                long nextCap = xpCapacity + capPerLevel;
                boolean canAfford = plugin.getEconomyManager().hasEnough(player, upgCost);
                List<String> upgLore = new ArrayList<>(m.guiLore("xp-capacity-upgrade", null,
                        "{current}", String.format("%,d", xpCapacity),
                        "{next}", String.format("%,d", nextCap),
                        "{level}", String.valueOf(data.getXpStorageLevel()),
                        "{maxlevel}", String.valueOf(maxXpLevel),
                        "{progress}", Utils.createProgressBar(data.getXpStorageLevel(), maxXpLevel, 10),
                        "{cost}", "$" + Utils.formatMoney(upgCost)));
                upgLore.add(canAfford
                        ? m.guiString("items.xp-capacity-click", "  &a&l▶ Click to upgrade!")
                        : m.guiString("items.xp-capacity-nomoney", "  &c&l✘ Not enough money!"));
                inv.setItem(24, Utils.createItem(Material.BOOKSHELF,
                        m.guiName("xp-capacity-upgrade", "&b&l⬆ Upgrade XP Capacity"),
                        upgLore, canAfford));
            }
        } else if (isOwner) {
            // An owner whose storage is still locked sees a locked capacity item that describes
            // nothing about cost.
            inv.setItem(24, Utils.createItem(Material.BOOKSHELF,
                    m.guiName("xp-capacity-locked", "&8&l⬆ XP Capacity"),
                    m.guiLore("xp-capacity-locked", null)));
        } else {
            // Non-owners only see the current level and capacity; handleClick ignores their clicks
            // on slot 24.
            inv.setItem(24, Utils.createItem(Material.BOOKSHELF,
                    m.guiName("xp-capacity-nonowner", "&b&lXP Capacity Lv.{level}", "{level}", String.valueOf(data.getXpStorageLevel())),
                    m.guiLore("xp-capacity-nonowner", null,  "{capacity}", String.format("%,d", xpCapacity))));
        }

        // Slots 19, 21, 23, 25: Separators
        inv.setItem(19, Utils.createGlassPane(4));
        // These panes sit between the three controls in slots 20, 22 and 24 so the controls stand
        // apart.
        inv.setItem(21, Utils.createGlassPane(4));
        inv.setItem(23, Utils.createGlassPane(4));
        inv.setItem(25, Utils.createGlassPane(4));

        // Navigation
        for (int i = 27; i <= 35; i++) inv.setItem(i, Utils.createGlassPane(7));

        // Slots 39 and 40 must match the back and close cases in handleClick.
        inv.setItem(39, Utils.createItem(Material.SPECTRAL_ARROW,
                m.guiName("xp-back", "&e&lBack to Upgrades"),
                m.guiLore("xp-back", null)));

        inv.setItem(40, Utils.createItem(Material.BARRIER,
                m.guiString("nav.close.name", "&c&lClose"),
                m.navLore("close", List.of("&7Click to close."))));

        player.openInventory(inv);
        // The mapping is written only after openInventory, so clicks are routed to this data from
        // now on.
        playerSpawnerMap.put(player.getUniqueId(), data);
        refreshing.remove(player.getUniqueId());
    }

    /**
     * Clicks from a player with no mapping are ignored. Slots 20 and 24 act only for the owner,
     * slot 22 acts for any viewer, and unlisted slots do nothing.
     */
    public void handleClick(Player player, int slot, boolean rightClick) {
        SpawnerData data = playerSpawnerMap.get(player.getUniqueId());
        if (data == null) return;

        boolean isOwner = data.isOwner(player.getUniqueId());

        switch (slot) {
            case 20 -> {
                if (isOwner) handleToggle(player, data);
            }
            case 22 -> handleWithdraw(player, data, rightClick);
            case 24 -> {
                if (isOwner) handleCapacityUpgrade(player, data);
            }
            // Returns to the upgrade menu for the same spawner, which replaces this menu and its
            // title.
            case 39 -> plugin.getUpgradeGUI().open(player, data);
            case 40 -> player.closeInventory();
        }
    }

    /**
     * On a locked tank a click buys the unlock: balance check, then withdraw. If the withdraw
     * returns false nothing changes and no message is sent. A successful unlock also switches
     * collection on, saves, and updates the spawner's hologram.
     */
    private void handleToggle(Player player, SpawnerData data) {
        MessageManager msg = plugin.getMessages();

        if (!data.isXpStorageUnlocked()) {
            double cost = plugin.getConfig().getDouble("upgrades.xp-storage.unlock-cost", 15000);
            if (!plugin.getEconomyManager().hasEnough(player, cost)) {
                player.sendMessage(msg.msg("not-enough-money", "{price}", "$" + Utils.formatMoney(cost)));
                return;
            }
            if (plugin.getEconomyManager().withdraw(player, cost)) {
                data.setXpStorageUnlocked(true);
                data.setXpStorageActive(true);
                plugin.getSpawnerManager().saveData();
                plugin.getHologramManager().update(data);
                player.sendMessage(msg.msg("xp-storage-unlocked"));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f);
                open(player, data);
            }
        } else {
            // Once unlocked, each click flips the active flag and saves before the message and
            // sound reflect the new state.
            data.setXpStorageActive(!data.isXpStorageActive());
            plugin.getSpawnerManager().saveData();
            if (data.isXpStorageActive()) {
                player.sendMessage(msg.msg("xp-collection-enabled"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
            } else {
                player.sendMessage(msg.msg("xp-collection-disabled"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            }
            open(player, data);
        }
    }

    /**
     * Nothing happens beyond a message when the tank is empty.
     */
    private void handleWithdraw(Player player, SpawnerData data, boolean rightClick) {
        MessageManager msg = plugin.getMessages();
        long xpStored = data.getXpStored();
        if (xpStored <= 0) {
            player.sendMessage(msg.msg("xp-none-stored"));
            return;
        }

        long toWithdraw;
        // A right click takes at most 1395 points and a left click takes everything, e.g. with
        // 5,000 stored a right click asks for 1,395 and a left click for 5,000.
        if (rightClick) {
            toWithdraw = Math.min(1395, xpStored);
        } else {
            toWithdraw = xpStored;
        }

        // withdrawXp returns the amount actually removed; the player is paid, data saved and the
        // menu redrawn only when that amount is positive.
        long actual = data.withdrawXp(toWithdraw);
        if (actual > 0) {
            // The long amount is narrowed to int for giveExp.
            player.giveExp((int) actual);
            plugin.getSpawnerManager().saveData();
            player.sendMessage(msg.msg("xp-withdrew", "{amount}", String.format("%,d", actual)));
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            open(player, data);
        }
    }

    /**
     * Unlock state and max level are checked again here because the menu may be stale by the time
     * the player clicks.
     */
    private void handleCapacityUpgrade(Player player, SpawnerData data) {
        MessageManager msg = plugin.getMessages();

        if (!data.isXpStorageUnlocked()) {
            player.sendMessage(msg.msg("xp-storage-not-unlocked"));
            return;
        }

        int maxXpLevel = plugin.getConfig().getInt("upgrades.xp-storage.max-level", 10);
        int currentLevel = data.getXpStorageLevel();

        if (currentLevel >= maxXpLevel) {
            player.sendMessage(msg.msg("max-level"));
            return;
        }

        double cost = plugin.getSpawnerManager().getUpgradeCost("xp-storage", currentLevel);
        if (!plugin.getEconomyManager().hasEnough(player, cost)) {
            player.sendMessage(msg.msg("not-enough-money", "{price}", "$" + Utils.formatMoney(cost)));
            return;
        }

        // The level rises only if the money withdrawal succeeds; a false result leaves level and
        // balance untouched with no message.
        if (plugin.getEconomyManager().withdraw(player, cost)) {
            data.setXpStorageLevel(currentLevel + 1);
            plugin.getSpawnerManager().saveData();
            long baseCap = plugin.getConfig().getLong("upgrades.xp-storage.base-capacity", 1000);
            long capPerLevel = plugin.getConfig().getLong("upgrades.xp-storage.capacity-per-level", 1000);
            // Capacity is recomputed after the level change so the message reports the new value.
            long newCap = data.getXpCapacity((int) baseCap, (int) capPerLevel);
            player.sendMessage(msg.msg("upgrade-success", "{upgrade}", "XP Capacity", "{level}", String.valueOf(currentLevel + 1), "{price}", "$" + Utils.formatMoney(cost)));
            player.sendMessage(msg.msg("xp-capacity-updated", "{amount}", String.format("%,d", newCap)));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
            open(player, data);
        }
    }

    /**
     * An exact string match, colour codes included, so a changed title in the message config also
     * changes which inventories are recognised.
     */
    public boolean isXpGUI(String title) {
        return title.equals(getTitle());
    }

    /**
     * Skipped while open is rebuilding the view, so the mapping is removed only on a real close.
     */
    public void cleanup(Player player) {
        if (refreshing.contains(player.getUniqueId())) return;
        playerSpawnerMap.remove(player.getUniqueId());
    }
}

/*
 * Builds and runs a 54-slot chest menu for upgrading one spawner and switching its features on and
 * off. `open` lays out the menu from the spawner's levels and the plugin config, shows it, and
 * records which spawner the player is viewing. `handleClick` looks that spawner up and acts on the
 * clicked slot: it buys upgrades, toggles features, picks up the spawner or opens a sub-menu. Each
 * handler that changes data saves it, refreshes the hologram and rebuilds the menu through `open`.
 * The refreshing set keeps `cleanup` from dropping a player's spawner while their menu is being
 * rebuilt.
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
import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Keeps per-player view state keyed by UUID. The slot numbers placed in `open` must match the
 * cases in `handleClick`, or clicks will trigger the wrong action.
 */
public class UpgradeGUI {

    private final BridaBex plugin;
    /**
     * Spawner each player is currently viewing. It is written only at the end of `open`, read by
     * `handleClick` and `getSpawnerForPlayer`, and removed by `cleanup`.
     */
    private final Map<UUID, SpawnerData> playerSpawnerMap = new HashMap<>();
    /**
     * Players whose menu `open` is building. The UUID goes in before `openInventory` and comes out
     * after the map is updated. A `cleanup` call that arrives while the old inventory is being
     * replaced therefore returns early and keeps the entry.
     */
    private final Set<UUID> refreshing = new HashSet<>();

    public UpgradeGUI(BridaBex plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds the whole menu from scratch on each call, so the handlers below call it again to
     * show fresh levels, prices and toggle states.
     */
    public void open(Player player, SpawnerData data) {
        MessageManager m = plugin.getMessages();
        String title = m.guiTitle("upgrade", "&8&l\u2726 Upgrade Spawner \u2726");
        // A null holder with 54 slots gives a plain six-row chest; slots 0 to 53 are filled below.
        Inventory inv = Bukkit.createInventory(null, 54, title);
        // Marked before anything is opened, so the close of a previously shown menu during
        // `openInventory` cannot clear this player's spawner entry.
        refreshing.add(player.getUniqueId());

        // Fill all slots with glass
        for (int i = 0; i < 54; i++) inv.setItem(i, Utils.createGlassPane(15));

        // Owner status decides whether upgrade, toggle, trust-management and pickup buttons are
        // drawn as actions or as read-only info.
        boolean isOwner = data.isOwner(player.getUniqueId());
        // These three level caps are read again in `handleClick` with the same keys and defaults,
        // so the menu and the purchase check agree.
        int maxLevel = plugin.getConfig().getInt("settings.max-level", 10);
        int maxRange = plugin.getConfig().getInt("settings.max-range-level", 5);
        int maxSpeed = plugin.getConfig().getInt("settings.max-speed-level", 5);

        // Info item (slot 4)
        String ownerName = Bukkit.getOfflinePlayer(data.getOwnerUUID()).getName();
        // An offline-player lookup can return no name, so a fallback keeps the placeholder from
        // becoming null.
        if (ownerName == null) ownerName = "Unknown";

        int baseMobs = plugin.getConfig().getInt("settings.base-mob-count", 1);
        int extraMobs = plugin.getConfig().getInt("settings.extra-mobs-per-level", 1);
        // Level 1 gives the base count, and each extra level adds `extraMobs`, multiplied by the
        // stack. For example, base 1, extra 1, level 3 and stack 2 give (1 + 2 × 1) × 2 = 6.
        int totalMobs = (baseMobs + (data.getMobCountLevel() - 1) * extraMobs) * data.getStackSize();

        int baseRange = plugin.getConfig().getInt("settings.base-spawn-range", 4);
        int rangeInc = plugin.getConfig().getInt("settings.range-increase-per-level", 2);
        // Same shape as the mob count but without stacking. With base 4, +2 per level and level 3,
        // the result is 4 + 2 × 2 = 8 blocks.
        int rangeBlocks = baseRange + (data.getSpawnRangeLevel() - 1) * rangeInc;

        int baseDelay = plugin.getConfig().getInt("settings.base-spawn-delay", 400);
        int speedRed = plugin.getConfig().getInt("settings.speed-reduction-per-level", 50);
        // The delay shrinks per level but never goes below 100. With the defaults, level 5 gives
        // 400 - 4 × 50 = 200 and shows as 10.0 seconds after the division by 20. Level 8 would
        // compute 50, which is raised to 100 and shows as 5.0.
        int delay = Math.max(100, baseDelay - (data.getSpawnSpeedLevel() - 1) * speedRed);

        // Three-way status: locked wins over the on/off flag, so an unlocked check comes first.
        String acStatus = !data.isAutoCollectUnlocked()
                ? m.guiString("items.status-locked", "&8\u2718 Locked")
                : (data.isAutoCollect()
                ? m.guiString("items.status-on", "&a\u2714 ON")
                : m.guiString("items.status-off", "&c\u2718 OFF"));
        String xpStatus = !data.isXpStorageUnlocked()
                ? m.guiString("items.status-locked", "&8\u2718 Locked")
                : (data.isXpStorageActive()
                ? m.guiString("items.status-on", "&a\u2714 ON")
                : m.guiString("items.status-off", "&c\u2718 OFF"));

        // Empty when the stack is 1. The lore loop then drops any line that ends up empty after
        // substitution, so a template line holding only this placeholder disappears.
        String stackLine = data.getStackSize() > 1
                ? m.guiString("items.upgrade-info-stack", "&7  Stack: &f{stack}",
                "{stack}", String.valueOf(data.getStackSize()))
                : "";
        // Only spawners with XP storage unlocked get the stored-XP line. The number is grouped
        // with the locale separator, for example 12,345.
        String xpStoredLine = data.isXpStorageUnlocked()
                ? m.guiString("items.upgrade-info-xp-stored", "&7  \u2727 XP Stored: &a{xp_stored}",
                "{xp_stored}", String.format("%,d", data.getXpStored()))
                : "";

        // Alternating placeholder and value pairs passed to the lore lookup. Order within each
        // pair matters; order between pairs does not.
        String[] infoRepl = new String[]{
                "{owner}", ownerName,
                "{type}", Utils.formatEntityName(data.getEntityType()),
                "{stack_line}", stackLine,
                "{xp_stored_line}", xpStoredLine,
                "{mobcount_lvl}", String.valueOf(data.getMobCountLevel()),
                "{maxlevel}", String.valueOf(maxLevel),
                "{range_lvl}", String.valueOf(data.getSpawnRangeLevel()),
                "{maxrange}", String.valueOf(maxRange),
                "{speed_lvl}", String.valueOf(data.getSpawnSpeedLevel()),
                "{maxspeed}", String.valueOf(maxSpeed),
                "{ac_status}", acStatus,
                "{xp_status}", xpStatus,
                "{mobs_per_spawn}", String.valueOf(totalMobs),
                "{range_blocks}", String.valueOf(rangeBlocks),
                "{delay_seconds}", String.format("%.1f", delay / 20.0),
                "{total_kills}", String.format("%,d", data.getTotalKills())
        };
        List<String> infoLore = new ArrayList<>();
        for (String line : m.guiLore("upgrade-info", null, infoRepl)) {
            // A line with only whitespace is kept; only a truly empty string is skipped.
            if (line.isEmpty()) continue; // skip empty lines
            infoLore.add(line);
        }
        inv.setItem(4, Utils.createItem(Material.SPAWNER,
                m.guiName("upgrade-info", "&b&l\u2726 {type} Spawner \u2726",
                        "{type}", Utils.formatEntityName(data.getEntityType())),
                infoLore, true));

        // Separator row (row 2: 9-17)
        for (int i = 9; i <= 17; i++) inv.setItem(i, Utils.createGlassPane(7));

        // Main upgrade buttons (row 3: 18-26)
        if (isOwner) {
            // Owner buttons show the cost and affordability of the next level. The slots 20, 22
            // and 24 and the type keys must match the `handleUpgrade` calls in `handleClick`.
            buildUpgradeItem(inv, 20, player, data, "mob-count",
                    Material.DIAMOND_SWORD, "upgrade-mobcount",
                    data.getMobCountLevel(), maxLevel);

            buildUpgradeItem(inv, 22, player, data, "spawn-range",
                    Material.ENDER_EYE, "upgrade-range",
                    data.getSpawnRangeLevel(), maxRange);

            buildUpgradeItem(inv, 24, player, data, "spawn-speed",
                    Material.CLOCK, "upgrade-speed",
                    data.getSpawnSpeedLevel(), maxSpeed);
        } else {
            // Non-owners get the same icons with an owner-only lore showing level and cap. No
            // price is looked up for them.
            inv.setItem(20, Utils.createItem(Material.DIAMOND_SWORD,
                    m.guiName("upgrade-mobcount", "&a&lMob Count"),
                    m.guiLore("upgrade-owner-only", null,
                            "{level}", String.valueOf(data.getMobCountLevel()),
                            "{maxlevel}", String.valueOf(maxLevel))));
            inv.setItem(22, Utils.createItem(Material.ENDER_EYE,
                    m.guiName("upgrade-range", "&d&lSpawn Range"),
                    m.guiLore("upgrade-owner-only", null,
                            "{level}", String.valueOf(data.getSpawnRangeLevel()),
                            "{maxlevel}", String.valueOf(maxRange))));
            inv.setItem(24, Utils.createItem(Material.CLOCK,
                    m.guiName("upgrade-speed", "&e&lSpawn Speed"),
                    m.guiLore("upgrade-owner-only", null,
                            "{level}", String.valueOf(data.getSpawnSpeedLevel()),
                            "{maxlevel}", String.valueOf(maxSpeed))));
        }

        // Spacers between the upgrade buttons
        inv.setItem(19, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(21, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(23, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(25, Utils.createGlassPane(4)); // Small spacer

        // Small separator row (row 4: 27-35)
        for (int i = 27; i <= 35; i++) inv.setItem(i, Utils.createGlassPane(7));

        // Row 5 buttons (Auto-Collect, Storage, Trust, XP Storage)
        // Auto-collect toggle (slot 37)
        if (isOwner) {
            // Affordability is only checked here for display. `handleAutoCollect` checks the
            // balance again when the button is clicked, because it may have changed since the menu
            // was drawn.
            if (!data.isAutoCollectUnlocked()) {
                double acCost = plugin.getConfig().getDouble("auto-collect.unlock-cost", 25000);
                List<String> acLore = new ArrayList<>(m.guiLore("ac-locked", null,
                        "{cost}", "$" + Utils.formatMoney(acCost)));
                if (plugin.getEconomyManager().hasEnough(player, acCost)) {
                    acLore.add(m.guiString("items.ac-locked-canbuy",
                            "  &a&l\u25b6 Click to unlock!"));
                } else {
                    acLore.add(m.guiString("items.ac-locked-nomoney",
                            "  &c&l\u2718 Not enough money!"));
                }
                inv.setItem(37, Utils.createItem(Material.HOPPER,
                        m.guiName("ac-locked", "&c&l\u26a1 Auto-Collect &8(Locked)"), acLore));
            } else {
                if (data.isAutoCollect()) {
                    inv.setItem(37, Utils.createItem(Material.HOPPER,
                            m.guiName("ac-on", "&a&l\u26a1 Auto-Collect: ON"),
                            m.guiLore("ac-on", null), true));
                } else {
                    inv.setItem(37, Utils.createItem(Material.HOPPER,
                            m.guiName("ac-off", "&c&l\u26a1 Auto-Collect: OFF"),
                            m.guiLore("ac-off", null)));
                }
            }
        } else {
            // Non-owners see only the current on/off flag, without the locked state.
            String status = data.isAutoCollect()
                    ? m.guiString("items.status-on", "&a\u2714 ON")
                    : m.guiString("items.status-off", "&c\u2718 OFF");
            inv.setItem(37, Utils.createItem(Material.HOPPER,
                    m.guiName("ac-not-owner", "&7\u26a1 Auto-Collect: {status}",
                            "{status}", status),
                    m.guiLore("ac-not-owner", null)));
        }

        // Storage button (slot 39) - Show message if no loot
        boolean hasLoot = plugin.getLootManager().hasLoot(data.getEntityType());
        // Spawners whose mob type has no loot get a barrier instead, and `handleClick` ignores
        // slot 39 for them.
        if (hasLoot) {
            int totalItems = plugin.getVirtualStorageManager().getTotalItems(data.getId());
            int baseSlots = plugin.getConfig().getInt("upgrades.storage.base-slots", 5);
            int slotsPerLevel = plugin.getConfig().getInt("upgrades.storage.slots-per-level", 5);
            int maxStorageLevel = plugin.getConfig().getInt("upgrades.storage.max-level", 10);
            // Capacity grows linearly. With 5 base slots, 5 per level and storage level 3, it is 5
            // + 2 × 5 = 15.
            int storageSlots = baseSlots + (data.getStorageLevel() - 1) * slotsPerLevel;
            int usedSlots = plugin.getVirtualStorageManager().getSlotCount(data.getId());

            // `Math.max(1, …)` keeps the progress bar's maximum positive even if config values
            // give zero or fewer slots.
            inv.setItem(39, Utils.createItem(Material.CHEST,
                    m.guiName("storage-button", "&6&l\u2726 Virtual Storage \u2726"),
                    m.guiLore("storage-button", null,
                            "{items}", String.format("%,d", totalItems),
                            "{used}", String.valueOf(usedSlots),
                            "{total}", String.valueOf(storageSlots),
                            "{progress}", Utils.createProgressBar(usedSlots, Math.max(1, storageSlots), 10),
                            "{level}", String.valueOf(data.getStorageLevel()),
                            "{maxlevel}", String.valueOf(maxStorageLevel)),
                    true));
        } else {
            inv.setItem(39, Utils.createItem(Material.BARRIER,
                    m.guiName("storage-noloot", "&8&l\u2726 No Item Drops \u2726"),
                    m.guiLore("storage-noloot", null,
                            "{type}", Utils.formatEntityName(data.getEntityType()))));
        }

        // Trusted people button (slot 41)
        int trustedCount = data.getTrustedPlayers().size();
        // Owners and other viewers see different lore for the trust button. Only owners can open
        // the trust menu from `handleClick`.
        if (isOwner) {
            inv.setItem(41, Utils.createItem(Material.PLAYER_HEAD,
                    m.guiName("trust-button-owner", "&b&l\u2726 Trusted Players \u2726"),
                    m.guiLore("trust-button-owner", null,
                            "{count}", String.valueOf(trustedCount)),
                    true));
        } else {
            inv.setItem(41, Utils.createItem(Material.PLAYER_HEAD,
                    m.guiName("trust-button-member", "&b&l\u2726 Trusted Players \u2726"),
                    m.guiLore("trust-button-member", null,
                            "{count}", String.valueOf(trustedCount))));
        }

        // XP Storage button (slot 43)
        // Only show XP Storage if Auto-Collect is unlocked AND active
        long baseCap = plugin.getConfig().getLong("upgrades.xp-storage.base-capacity", 1000);
        long capPerLevel = plugin.getConfig().getLong("upgrades.xp-storage.capacity-per-level", 1000);
        // Capacity is computed even when the button ends up locked; it is only used in the last
        // branch.
        long xpCapacity = data.getXpCapacity((int) baseCap, (int) capPerLevel);
        // Same condition `handleClick` uses for slot 43. XP storage needs auto-collect both
        // unlocked and currently on, whatever the XP storage flags say.
        if (!data.isAutoCollectUnlocked() || !data.isAutoCollect()) {
            // Show locked message if Auto-Collect not unlocked OR not active
            inv.setItem(43, Utils.createItem(Material.EXPERIENCE_BOTTLE,
                    m.guiName("xp-button-locked", "&8&l\u2727 XP Storage &8(Locked)"),
                    m.guiLore("xp-button-locked", null)));
        } else if (!data.isXpStorageUnlocked()) {
            inv.setItem(43, Utils.createItem(Material.EXPERIENCE_BOTTLE,
                    m.guiName("xp-button-notbought", "&c&l\u2727 XP Storage &8(Not Purchased)"),
                    m.guiLore("xp-button-notbought", null)));
        } else {
            // The progress bar gets stored XP capped at capacity, so an overfull store shows a
            // full bar rather than overrunning. Its maximum is at least 1.
            long xpStored = data.getXpStored();
            String activeStr = data.isXpStorageActive()
                    ? m.guiString("items.status-on", "&a\u2714 ON")
                    : m.guiString("items.status-off", "&c\u2718 OFF");
            inv.setItem(43, Utils.createItem(Material.EXPERIENCE_BOTTLE,
                    m.guiName("xp-button-unlocked", "&b&l\u2727 XP Storage \u2727"),
                    m.guiLore("xp-button-unlocked", null,
                            "{xp}", String.format("%,d", xpStored),
                            "{capacity}", String.format("%,d", xpCapacity),
                            "{progress}", Utils.createProgressBar(
                                    (int) Math.min(xpStored, xpCapacity),
                                    (int) Math.max(1, xpCapacity), 10),
                            "{status}", activeStr,
                            "{level}", String.valueOf(data.getXpStorageLevel())),
                    true));
        }

        // Small separators for row 5
        inv.setItem(36, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(38, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(40, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(42, Utils.createGlassPane(4)); // Small spacer
        inv.setItem(44, Utils.createGlassPane(4)); // Small spacer

        // Hologram toggle (slot 50) - Right side bottom
        if (isOwner) {
            // Hologram and pickup buttons are drawn only for owners; for others slots 50 and 48
            // keep the black glass from the initial fill.
            if (data.isHologramVisible()) {
                inv.setItem(50, Utils.createItem(Material.GLOW_INK_SAC,
                        m.guiName("hologram-on", "&b&l\u2726 Hologram: ON"),
                        m.guiLore("hologram-on", null), true));
            } else {
                inv.setItem(50, Utils.createItem(Material.INK_SAC,
                        m.guiName("hologram-off", "&7&l\u2726 Hologram: OFF"),
                        m.guiLore("hologram-off", null)));
            }
        }

        // Pickup button (slot 48) - Left side bottom
        if (isOwner) {
            inv.setItem(48, Utils.createItem(Material.CHEST_MINECART,
                    m.guiName("pickup-button", "&6&lPick Up Spawner"),
                    m.guiLore("pickup-button", null)));
        }

        // Close button (slot 49) - Bottom center
        inv.setItem(49, Utils.createItem(Material.BARRIER,
                m.guiString("nav.close.name", "&c&lClose"),
                m.navLore("close", List.of("&7Click to close."))));

        // Order matters: open first, then record the spawner, then clear the refreshing mark. The
        // entry then survives any close fired by the swap and points at the new data.
        player.openInventory(inv);
        playerSpawnerMap.put(player.getUniqueId(), data);
        refreshing.remove(player.getUniqueId());
    }

    /**
     * Builds one owner upgrade button. The lore is a config template with the description
     * inserted, then either a max-level note or the price and an afford/can't-afford line.
     */
    private void buildUpgradeItem(Inventory inv, int slot, Player player,
                                  SpawnerData data, String upgradeType,
                                  Material icon, String key,
                                  int currentLevel, int maxLevel) {
        MessageManager m = plugin.getMessages();
        String name = m.guiName(key, "&f" + key);
        // The description lines come straight from the GUI config under the button's key. A
        // missing list gives no description lines.
        List<String> desc = m.getGuiConfig().getStringList("items." + key + ".desc");
        boolean maxed = currentLevel >= maxLevel;
        // No price is looked up at max level, so the cost table is never asked for a level past
        // the cap.
        double cost = maxed ? 0 : plugin.getSpawnerManager().getUpgradeCost(upgradeType, currentLevel);
        boolean canAfford = !maxed && plugin.getEconomyManager().hasEnough(player, cost);

        List<String> bodyTemplate = m.getGuiConfig().getStringList("items.upgrade-button-body.lore");
        // The built-in box layout is used only when the config has no body lines.
        if (bodyTemplate.isEmpty()) {
            bodyTemplate = List.of("&8\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510",
                    "{desc}",
                    "&8\u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2524",
                    "&7  Level: &a{level}&7/&f{maxlevel}",
                    "  {progress}",
                    "&8\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");
        }

        List<String> lore = new ArrayList<>();
        for (String line : bodyTemplate) {
            // A line that is just `{desc}`, allowing surrounding spaces, is replaced by all
            // description lines instead of being substituted.
            if (line.trim().equals("{desc}")) {
                for (String d : desc) lore.add(Utils.colorize(d));
                continue;
            }
            // Level 3 of 10 gives "3", "10" and a ten-segment bar built from those two values.
            lore.add(Utils.colorize(line
                    .replace("{level}", String.valueOf(currentLevel))
                    .replace("{maxlevel}", String.valueOf(maxLevel))
                    .replace("{progress}", Utils.createProgressBar(currentLevel, maxLevel, 10))));
        }

        if (maxed) {
            lore.add("");
            lore.add(m.guiString("items.upgrade-button-maxed", "  &6&l\u2605 MAX LEVEL"));
        } else {
            lore.add("");
            lore.add(m.guiString("items.upgrade-button-cost", "  &7Cost: &e{cost}",
                    "{cost}", "$" + Utils.formatMoney(cost)));
            lore.add("");
            if (canAfford) {
                lore.add(m.guiString("items.upgrade-button-click",
                        "  &a&l\u25b6 Click to upgrade!"));
            } else {
                lore.add(m.guiString("items.upgrade-button-nomoney",
                        "  &c&l\u2718 Not enough money!"));
            }
        }

        // The final flag is true when the button is maxed or affordable, and false only when the
        // player can't pay.
        inv.setItem(slot, Utils.createItem(icon, name, lore, maxed || canAfford));
    }

    /**
     * Entry point for clicks in this menu. Slots with no case, such as the glass spacers, fall
     * through and do nothing.
     */
    public void handleClick(Player player, int slot, boolean rightClick) {
        SpawnerData data = playerSpawnerMap.get(player.getUniqueId());
        // No recorded spawner means no menu from `open` is active for this player, so the click is
        // ignored.
        if (data == null) return;
        boolean isOwner = data.isOwner(player.getUniqueId());
        int maxLevel = plugin.getConfig().getInt("settings.max-level", 10);
        int maxRange = plugin.getConfig().getInt("settings.max-range-level", 5);
        int maxSpeed = plugin.getConfig().getInt("settings.max-speed-level", 5);

        // Levels are read from the data at click time, not from what the menu showed, so a stale
        // menu still upgrades from the real current level.
        switch (slot) {
            case 20 -> { // Mob count upgrade
                if (isOwner) handleUpgrade(player, data, "mob-count",
                        data.getMobCountLevel(), maxLevel,
                        level -> data.setMobCountLevel(level), "Mob Count");
            }
            case 22 -> { // Spawn range upgrade
                if (isOwner) handleUpgrade(player, data, "spawn-range",
                        data.getSpawnRangeLevel(), maxRange,
                        level -> data.setSpawnRangeLevel(level), "Spawn Range");
            }
            case 24 -> { // Spawn speed upgrade
                if (isOwner) handleUpgrade(player, data, "spawn-speed",
                        data.getSpawnSpeedLevel(), maxSpeed,
                        level -> data.setSpawnSpeedLevel(level), "Spawn Speed");
            }
            case 37 -> { // Auto-collect toggle
                if (isOwner) handleAutoCollect(player, data);
            }
            // Not limited to owners: any viewer can open storage, but only for mob types that drop
            // loot.
            case 39 -> { // Storage - check loot first
                if (plugin.getLootManager().hasLoot(data.getEntityType())) {
                    plugin.getStorageGUI().open(player, data);
                }
                // If no loot, do nothing (slot shows barrier)
            }
            case 41 -> { // Trust button
                if (isOwner) plugin.getTrustGUI().open(player, data);
            }
            // Also open to non-owners. When auto-collect is locked or off, the player gets a
            // message instead of the sub-menu.
            case 43 -> { // XP Storage - only if Auto-Collect unlocked AND active
                if (data.isAutoCollectUnlocked() && data.isAutoCollect()) {
                    plugin.getXpStorageGUI().open(player, data);
                } else {
                    player.sendMessage(plugin.getMessages().msg("xp-storage-locked-need-autocollect"));
                }
            }
            case 48 -> { // Pickup button
                if (isOwner) handlePickup(player, data);
            }
            case 49 -> player.closeInventory(); // Close button
            case 50 -> { // Hologram toggle
                if (isOwner) handleHologramToggle(player, data);
            }
            // Slots 19, 21, 23, 25, 36, 38, 40, 42, 44 are spacers - do nothing
        }
    }

    /**
     * Saves before touching the hologram. Turning it on creates the hologram; turning it off only
     * updates it with the new visibility. The menu is redrawn afterwards so the button flips.
     */
    private void handleHologramToggle(Player player, SpawnerData data) {
        MessageManager msg = plugin.getMessages();
        boolean newState = !data.isHologramVisible();
        data.setHologramVisible(newState);
        plugin.getSpawnerManager().saveData();
        if (newState) {
            plugin.getHologramManager().create(data);
            player.sendMessage(msg.msg("hologram-enabled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
        } else {
            plugin.getHologramManager().update(data);
            player.sendMessage(msg.msg("hologram-disabled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
        }
        open(player, data);
    }

    /**
     * The first click buys the unlock and also switches auto-collect on. Later clicks only flip it
     * on or off. Each path saves, updates the hologram and redraws the menu.
     */
    private void handleAutoCollect(Player player, SpawnerData data) {
        MessageManager msg = plugin.getMessages();
        if (!data.isAutoCollectUnlocked()) {
            double cost = plugin.getConfig().getDouble("auto-collect.unlock-cost", 25000);
            if (!plugin.getEconomyManager().hasEnough(player, cost)) {
                player.sendMessage(msg.msg("not-enough-money", "{price}",
                        "$" + Utils.formatMoney(cost)));
                return;
            }
            // If the withdrawal reports failure, nothing changes and the menu is not redrawn; only
            // the earlier low-balance case sends a message.
            if (plugin.getEconomyManager().withdraw(player, cost)) {
                data.setAutoCollectUnlocked(true);
                data.setAutoCollect(true);
                plugin.getSpawnerManager().saveData();
                plugin.getHologramManager().update(data);
                player.sendMessage(msg.msg("autocollect-unlocked"));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
                open(player, data);
            }
        } else {
            // The toggle is saved before the hologram update so both read the same new state.
            data.setAutoCollect(!data.isAutoCollect());
            plugin.getSpawnerManager().saveData();
            plugin.getHologramManager().update(data);
            if (data.isAutoCollect()) {
                player.sendMessage(msg.msg("autocollect-enabled"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
            } else {
                player.sendMessage(msg.msg("autocollect-disabled"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
            }
            open(player, data);
        }
    }

    /**
     * Buys one level for the given upgrade. The setter writes the new level into the matching
     * field of the data, so one method serves all three upgrade types.
     */
    private void handleUpgrade(Player player, SpawnerData data, String upgradeType,
                               int currentLevel, int maxLevel,
                               IntConsumer setter, String upgradeName) {
        MessageManager msg = plugin.getMessages();
        // At or above the cap nothing is charged. Example: level 5 with max 5 is refused.
        if (currentLevel >= maxLevel) {
            player.sendMessage(msg.msg("max-level"));
            return;
        }
        // The price depends on the level being left. Level 2 to 3 asks `getUpgradeCost(type, 2)`,
        // which matches what `buildUpgradeItem` showed.
        double cost = plugin.getSpawnerManager().getUpgradeCost(upgradeType, currentLevel);
        if (!plugin.getEconomyManager().hasEnough(player, cost)) {
            player.sendMessage(msg.msg("not-enough-money", "{price}",
                    "$" + Utils.formatMoney(cost)));
            return;
        }
        // The level only rises if the withdrawal succeeds. The live spawner settings are applied
        // before saving, so the world and the stored data move together.
        if (plugin.getEconomyManager().withdraw(player, cost)) {
            setter.accept(currentLevel + 1);
            plugin.getSpawnerManager().applySpawnerSettings(data);
            plugin.getSpawnerManager().saveData();
            plugin.getHologramManager().update(data);
            player.sendMessage(msg.msg("upgrade-success",
                    "{upgrade}", upgradeName,
                    "{level}", String.valueOf(currentLevel + 1),
                    "{price}", "$" + Utils.formatMoney(cost)));
            player.playSound(player.getLocation(),
                    Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
            // Redrawn so the button shows the next price or the max-level note.
            open(player, data);
        }
    }

    /**
     * Pickup itself is done by the listener. The menu is closed afterwards because the spawner it
     * showed is no longer placed.
     */
    private void handlePickup(Player player, SpawnerData data) {
        plugin.getSpawnerListener().pickupSpawner(player, data);
        player.closeInventory();
    }

    /**
     * Returns null for players with no recorded spawner.
     */
    public SpawnerData getSpawnerForPlayer(UUID uuid) {
        return playerSpawnerMap.get(uuid);
    }

    /**
     * Ignored while `open` is rebuilding this player's menu, so swapping inventories does not lose
     * the spawner that the next clicks need.
     */
    public void cleanup(Player player) {
        if (refreshing.contains(player.getUniqueId())) return;
        playerSpawnerMap.remove(player.getUniqueId());
    }
}

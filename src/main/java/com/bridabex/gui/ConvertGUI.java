/*
 * Builds a paged 54-slot chest menu that lets a player turn an empty spawner into a chosen mob
 * type for a configured fraction of its shop price. It also handles clicks in that menu. open
 * reads the enabled types from config and lays out up to 28 entries per page. It then stores
 * per-player state keyed by UUID: the spawner being converted, which slot holds which type, the
 * current page and the type list it used. handleClick reads that state to change page, close the
 * menu or convert. cleanup drops the state, but not while open is in progress, which the
 * refreshing set marks.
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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConvertGUI {

    private final BridaBex plugin;

    /**
     * Equal to ITEM_SLOTS.length (28), so the slotIndex guard in open only matters if the two
     * drift apart.
     */
    private static final int ITEMS_PER_PAGE = 28;
    private static final int INV_SIZE = 54;
    /**
     * A 7-wide, 4-high block inside the 9-wide grid, starting at row 1, column 1 (slot 10). This
     * leaves the border and the bottom row for panes and navigation.
     */
    private static final int[] ITEM_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Bottom-row slots (45–53). They must stay outside ITEM_SLOTS, because handleClick tests them
     * before it looks at the slot map.
     */
    private static final int PREV_PAGE_SLOT = 45;
    private static final int INFO_SLOT = 49;
    private static final int CLOSE_SLOT = 50;
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * Per-player state, written together at the end of open and removed together by cleanup.
     */
    private final Map<UUID, SpawnerData> playerSpawnerMap = new HashMap<>();
    private final Map<UUID, Map<Integer, EntityType>> playerSlotMappings = new HashMap<>();
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    private final Map<UUID, List<String>> playerEnabledTypes = new HashMap<>();
    /**
     * Holds the UUIDs of players whose menu open is replacing. Opening a new inventory closes the
     * current one, and cleanup ignores these players so that state is not wiped during a page
     * switch.
     */
    private final Set<UUID> refreshing = new HashSet<>();

    public ConvertGUI(BridaBex plugin) {
        this.plugin = plugin;
    }

    public String getTitle() {
        return plugin.getMessages().guiTitle("convert", "&8&l✦ Convert Spawner ✦");
    }

    /**
     * Clamps convert.price-percent to 0..100 and turns it into a fraction. For example, the
     * default 50 gives 0.5, 150 gives 1.0 and -10 gives 0.0.
     */
    private double getPriceMultiplier() {
        double pct = plugin.getConfig().getDouble("convert.price-percent", 50);
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        return pct / 100.0;
    }

    /**
     * Keeps the keys of the spawners section that are enabled (default true) and match an
     * EntityType ignoring case. Invalid keys are dropped without a message. The original key
     * spelling is kept because later config paths are built from it.
     */
    private List<String> getEnabledTypes() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("spawners");
        if (section == null) return List.of();

        List<String> types = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            if (section.getBoolean(key + ".enabled", true)) {
                try {
                    EntityType.valueOf(key.toUpperCase());
                    types.add(key);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return types;
    }

    public void open(Player player, SpawnerData data) {
        open(player, data, 0);
    }

    public void open(Player player, SpawnerData data, int page) {
        List<String> enabledTypes = getEnabledTypes();
        if (enabledTypes.isEmpty()) {
            player.sendMessage(Utils.colorize("&cNo spawners configured!"));
            return;
        }

        MessageManager m = plugin.getMessages();

        // The list is non-empty here, so totalPages is at least 1. With 30 types, ceil(30/28) = 2,
        // and a requested page of 5 clamps to 1 while -1 clamps to 0.
        int totalPages = (int) Math.ceil((double) enabledTypes.size() / ITEMS_PER_PAGE);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Inventory inv = Bukkit.createInventory(null, INV_SIZE, getTitle());

        // Fills every slot with a background pane first. Slots without an entry or button keep it,
        // and clicks on them find no slot mapping.
        for (int i = 0; i < INV_SIZE; i++) {
            inv.setItem(i, Utils.createGlassPane(15));
        }

        double priceMultiplier = getPriceMultiplier();
        // Example: page 1 of 30 types gives start 28 and end min(56, 30) = 30. Only two entries
        // are shown, in slots 10 and 11.
        int startIndex = page * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, enabledTypes.size());

        // Not null here, because a non-empty enabledTypes could only come from this section.
        ConfigurationSection spawnersSection = plugin.getConfig().getConfigurationSection("spawners");
        Map<Integer, EntityType> slotMap = new HashMap<>();

        for (int i = startIndex; i < endIndex; i++) {
            int slotIndex = i - startIndex;
            if (slotIndex >= ITEM_SLOTS.length) break;
            int slot = ITEM_SLOTS[slotIndex];
            String typeKey = enabledTypes.get(i);
            EntityType entityType;

            // The keys were already validated, so this is a guard. A skipped key would leave its
            // slot as a pane.
            try {
                entityType = EntityType.valueOf(typeKey.toUpperCase());
            } catch (IllegalArgumentException e) {
                continue;
            }

            String displayName = spawnersSection.getString(typeKey + ".display-name", "&f" + typeKey);
            double fullPrice = spawnersSection.getDouble(typeKey + ".price", 1000);
            // Example: a price of 1000 with a multiplier of 0.5 gives a convert price of 500.
            double convertPrice = fullPrice * priceMultiplier;
            String iconName = spawnersSection.getString(typeKey + ".icon", "SPAWNER");

            Material icon;
            // An unknown icon name falls back to the spawner block.
            try {
                icon = Material.valueOf(iconName.toUpperCase());
            } catch (IllegalArgumentException e) {
                icon = Material.SPAWNER;
            }

            // With no permission set, the node is bridabex.spawner. followed by the key in lower
            // case.
            String permission = spawnersSection.getString(typeKey + ".permission",
                    "bridabex.spawner." + typeKey.toLowerCase());

            boolean hasPermission = player.hasPermission(permission);
            double balance = plugin.getEconomyManager().getBalance(player);

            List<String> lore = new ArrayList<>(m.guiLore("convert-entry-header", List.of(
                    "&7Convert your empty spawner",
                    "&7into a &f{type} Spawner&7.",
                    "",
                    "&7Shop price: &c&m{full_price}",
                    "&7Convert price: &a{convert_price}",
                    ""
            ), "{type}", Utils.formatEntityName(entityType),
                    "{full_price}", "$" + Utils.formatMoney(fullPrice),
                    "{convert_price}", "$" + Utils.formatMoney(convertPrice)));

            // The permission check comes first, so a player without it sees only the permission
            // lines whatever their balance. The shortfall example: a balance of 200 against a
            // price of 500 shows $300 more.
            if (!hasPermission) {
                lore.add(m.guiString("items.convert-entry-no-perm", "&c&l✘ No Permission!"));
                lore.add(m.guiString("items.convert-entry-no-perm-req", "&7Required: &f{permission}", "{permission}", permission));
            } else if (balance >= convertPrice) {
                lore.add(m.guiString("items.convert-entry-can-buy", "&a&l▶ Click to convert!"));
            } else {
                lore.add(m.guiString("items.convert-entry-no-money", "&c&l✘ Not enough money!"));
                lore.add(m.guiString("items.convert-entry-no-money-need", "&7You need &e{amount} &7more.", "{amount}", "$" + Utils.formatMoney(convertPrice - balance)));
            }

            // The final flag is true only when the entry is actually convertible: permission held
            // and balance enough.
            ItemStack item = Utils.createItem(icon, Utils.colorize(displayName), lore, hasPermission && balance >= convertPrice);
            inv.setItem(slot, item);
            slotMap.put(slot, entityType);
        }

        // page is 0-based, so it equals the 1-based number of the previous page. On index 2 (shown
        // as page 3) the arrow reads page 2.
        if (page > 0) {
            inv.setItem(PREV_PAGE_SLOT, Utils.createItem(Material.ARROW,
                    m.guiString("nav.prev-page.name", "&e&l◀ Previous Page"),
                    m.navLore("prev-page", List.of("&7Click to go to page &e{page}&7."), "{page}", String.valueOf(page))));
        } else {
            inv.setItem(PREV_PAGE_SLOT, Utils.createGlassPane(7));
        }

        // The discount shown is (1 − multiplier)·100 with no decimals, so 0.5 shows 50.
        inv.setItem(INFO_SLOT, Utils.createItem(Material.BOOK,
                m.guiName("convert-info", "&e&lConvert Info"),
                m.guiLore("convert-info", List.of(
                        "&7Balance: &a{balance}",
                        "&7Discount: &e{discount}% off",
                        "",
                        "&7Page &e{page}&7/&e{total}"),
                        "{balance}", "$" + Utils.formatMoney(plugin.getEconomyManager().getBalance(player)),
                        "{discount}", String.format("%.0f", (1.0 - priceMultiplier) * 100),
                        "{page}", String.valueOf(page + 1),
                        "{total}", String.valueOf(totalPages))));

        inv.setItem(CLOSE_SLOT, Utils.createItem(Material.BARRIER,
                m.guiString("nav.close.name", "&c&lClose"),
                m.navLore("close", List.of("&7Click to close."))));

        // page + 2 is the 1-based number of the next page.
        if (page < totalPages - 1) {
            inv.setItem(NEXT_PAGE_SLOT, Utils.createItem(Material.ARROW,
                    m.guiString("nav.next-page.name", "&e&lNext Page ▶"),
                    m.navLore("next-page", List.of("&7Click to go to page &e{page}&7."), "{page}", String.valueOf(page + 2))));
        } else {
            inv.setItem(NEXT_PAGE_SLOT, Utils.createGlassPane(7));
        }

        // The UUID stays in refreshing across openInventory so a cleanup caused by the switch is
        // ignored. The new state then overwrites the old.
        refreshing.add(player.getUniqueId());
        player.openInventory(inv);
        playerSpawnerMap.put(player.getUniqueId(), data);
        playerSlotMappings.put(player.getUniqueId(), slotMap);
        playerPages.put(player.getUniqueId(), page);
        playerEnabledTypes.put(player.getUniqueId(), enabledTypes);
        refreshing.remove(player.getUniqueId());
    }

    /**
     * Each click is resolved against the state stored by the most recent open for this player.
     * Without that state the click does nothing.
     */
    public void handleClick(Player player, int slot) {
        UUID uuid = player.getUniqueId();
        SpawnerData data = playerSpawnerMap.get(uuid);
        if (data == null) return;

        // If the stored spawner is no longer marked empty, the menu is closed instead of acting on
        // the click.
        if (!data.isEmpty()) {
            player.closeInventory();
            return;
        }

        if (slot == PREV_PAGE_SLOT) {
            Integer currentPage = playerPages.get(uuid);
            if (currentPage != null && currentPage > 0) {
                open(player, data, currentPage - 1);
            }
            return;
        }

        if (slot == NEXT_PAGE_SLOT) {
            Integer currentPage = playerPages.get(uuid);
            List<String> types = playerEnabledTypes.get(uuid);
            if (currentPage != null && types != null) {
                // Uses the type list saved at open time, so the page count matches what the player
                // is looking at. open itself re-reads config.
                int totalPages = (int) Math.ceil((double) types.size() / ITEMS_PER_PAGE);
                if (currentPage < totalPages - 1) {
                    open(player, data, currentPage + 1);
                }
            }
            return;
        }

        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }

        // Background and unused slots have no mapping and are ignored here.
        Map<Integer, EntityType> slotMap = playerSlotMappings.get(uuid);
        if (slotMap == null) return;

        EntityType type = slotMap.get(slot);
        if (type == null) return;

        String typeKey = type.name();
        // getEnabledTypes() accepts keys in any case, so the key is read as config writes it.
        for (String key : playerEnabledTypes.getOrDefault(uuid, List.of())) if (key.equalsIgnoreCase(typeKey)) typeKey = key;
        MessageManager msg = plugin.getMessages();

        // Permission and price are re-read from config at click time, not taken from the lore that
        // was displayed.
        String permission = plugin.getConfig().getString("spawners." + typeKey + ".permission",
                "bridabex.spawner." + typeKey.toLowerCase());
        if (!player.hasPermission(permission)) {
            player.sendMessage(msg.msg("no-spawner-permission"));
            return;
        }

        double fullPrice = plugin.getConfig().getDouble("spawners." + typeKey + ".price", 1000);
        double convertPrice = fullPrice * getPriceMultiplier();

        if (!plugin.getEconomyManager().hasEnough(player, convertPrice)) {
            player.sendMessage(msg.msg("not-enough-money", "{price}", "$" + Utils.formatMoney(convertPrice)));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
            return;
        }

        // Looks up the current spawner at the stored location. If it has been removed or is no
        // longer empty, the conversion aborts before any money is taken.
        SpawnerData live = plugin.getSpawnerManager().getSpawner(data.getLocation());
        if (live == null || !live.isEmpty()) {
            player.sendMessage(msg.msg("convert-unavailable"));
            player.closeInventory();
            return;
        }

        // Nothing changes unless the withdrawal succeeds. A failed withdrawal sends no message and
        // leaves the menu open.
        if (plugin.getEconomyManager().withdraw(player, convertPrice)) {
            live.setEntityType(type);
            live.setEmpty(false);
            // The new type and empty flag are set before the settings are applied. The data is
            // then saved and the hologram refreshed.
            plugin.getSpawnerManager().applySpawnerSettings(live);
            plugin.getSpawnerManager().saveData();
            plugin.getHologramManager().update(live);

            player.sendMessage(msg.msg("converted",
                    "{type}", Utils.formatEntityName(type),
                    "{price}", "$" + Utils.formatMoney(convertPrice)));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);
            player.closeInventory();
        }
    }

    /**
     * Recognises the menu by comparing its title with the configured title.
     */
    public boolean isConvertGUI(String title) {
        return title.equals(getTitle());
    }

    /**
     * Runs for any player, but does nothing while open is mid-switch for them.
     */
    public void cleanup(Player player) {
        UUID uuid = player.getUniqueId();
        if (refreshing.contains(uuid)) return;
        playerSpawnerMap.remove(uuid);
        playerSlotMappings.remove(uuid);
        playerPages.remove(uuid);
        playerEnabledTypes.remove(uuid);
    }
}

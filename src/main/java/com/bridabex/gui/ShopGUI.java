/*
 * Builds a paged 54-slot menu listing enabled spawner types for purchase at their full configured
 * price, and gives the bought spawner as an item. It uses the same slot layout and paging as the
 * convert menu. open stores per-player state keyed by UUID: the slot-to-type map, the page and the
 * type list. handleClick uses that state to change page, close the menu or buy. After a purchase
 * it reopens the same page so the lore reflects the new balance. cleanup drops the state except
 * while open is in progress.
 */
package com.bridabex.gui;

import com.bridabex.BridaBex;
import com.bridabex.managers.MessageManager;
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
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ShopGUI {

    private final BridaBex plugin;

    /**
     * Matches the 28 entries of ITEM_SLOTS, one page per full block.
     */
    private static final int ITEMS_PER_PAGE = 28;
    private static final int INV_SIZE = 54;
    /**
     * A 7-by-4 block starting at slot 10, leaving the border and bottom row free.
     */
    private static final int[] ITEM_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Navigation slots in the bottom row. handleClick tests them before the slot map, so they must
     * not overlap ITEM_SLOTS.
     */
    private static final int PREV_PAGE_SLOT = 45;
    private static final int INFO_SLOT = 49;
    private static final int CLOSE_SLOT = 50;
    private static final int NEXT_PAGE_SLOT = 53;

    private final Map<UUID, Map<Integer, EntityType>> playerSlotMappings = new HashMap<>();
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    private final Map<UUID, List<String>> playerEnabledTypes = new HashMap<>();
    /**
     * Holds the UUIDs being re-opened by open, so a cleanup triggered by the inventory switch
     * leaves their state in place.
     */
    private final Set<UUID> refreshing = new HashSet<>();

    public ShopGUI(BridaBex plugin) {
        this.plugin = plugin;
    }

    /**
     * Keeps enabled keys (default true) that match an EntityType ignoring case, and logs a warning
     * for the rest. The key spelling is kept for building config paths.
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
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid entity type in config: " + key);
                }
            }
        }
        return types;
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        MessageManager msg = plugin.getMessages();
        String title = msg.guiTitle("shop", "&8&l✦ Spawner Shop ✦");

        List<String> enabledTypes = getEnabledTypes();
        if (enabledTypes.isEmpty()) {
            player.sendMessage(Utils.colorize("&cNo spawners configured!"));
            return;
        }

        // Example: 57 types give ceil(57/28) = 3 pages, and any requested page is clamped to 0..2.
        int totalPages = (int) Math.ceil((double) enabledTypes.size() / ITEMS_PER_PAGE);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Inventory inv = Bukkit.createInventory(null, INV_SIZE, title);

        // Every slot starts as a background pane, so slots without a mapping are just filler.
        for (int i = 0; i < INV_SIZE; i++) {
            inv.setItem(i, Utils.createGlassPane(15));
        }

        // Example: page 2 of 57 types covers indices 56 up to but not including 57, a single entry
        // in slot 10.
        int startIndex = page * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, enabledTypes.size());

        // Not null here, because a non-empty type list could only come from this section.
        ConfigurationSection spawnersSection = plugin.getConfig().getConfigurationSection("spawners");
        Map<Integer, EntityType> slotMap = new HashMap<>();

        for (int i = startIndex; i < endIndex; i++) {
            int slotIndex = i - startIndex;
            if (slotIndex >= ITEM_SLOTS.length) break;
            int slot = ITEM_SLOTS[slotIndex];
            String typeKey = enabledTypes.get(i);
            EntityType entityType;

            try {
                entityType = EntityType.valueOf(typeKey.toUpperCase());
            } catch (IllegalArgumentException e) {
                continue;
            }

            String displayName = spawnersSection.getString(typeKey + ".display-name", "&f" + typeKey);
            double price = spawnersSection.getDouble(typeKey + ".price", 1000);
            String iconName = spawnersSection.getString(typeKey + ".icon", "SPAWNER");
            // The description is a list from config and is empty when the key is missing. Each
            // line is colourised into the lore.
            List<String> description = spawnersSection.getStringList(typeKey + ".description");

            Material icon;
            try {
                icon = Material.valueOf(iconName.toUpperCase());
            } catch (IllegalArgumentException e) {
                icon = Material.SPAWNER;
            }

            List<String> lore = new ArrayList<>();
            for (String line : description) {
                lore.add(Utils.colorize(line));
            }

            String permission = spawnersSection.getString(typeKey + ".permission",
                    "bridabex.spawner." + typeKey.toLowerCase());

            boolean hasPermission = player.hasPermission(permission);
            double balance = plugin.getEconomyManager().getBalance(player);

            // A blank line separates the description from the status lines.
            lore.add("");
            // The permission lines take precedence over the money lines. With a balance of 300 and
            // a price of 1000 the lore says $700 more.
            if (!hasPermission) {
                lore.add(msg.guiString("items.shop-entry-no-perm", "&c&l✘ No Permission!"));
                lore.add(msg.guiString("items.shop-entry-no-perm-req", "&7Required: &f{permission}", "{permission}", permission));
            } else if (balance >= price) {
                lore.add(msg.guiString("items.shop-entry-can-buy", "&a&l▶ Click to purchase!"));
            } else {
                lore.add(msg.guiString("items.shop-entry-no-money", "&c&l✘ Not enough money!"));
                lore.add(msg.guiString("items.shop-entry-no-money-need", "&7You need &e{amount} &7more.", "{amount}", "$" + Utils.formatMoney(price - balance)));
            }

            // The last flag is true only when the player both has permission and can afford the
            // price.
            ItemStack item = Utils.createItem(icon, Utils.colorize(displayName), lore, hasPermission && balance >= price);
            inv.setItem(slot, item);
            slotMap.put(slot, entityType);
        }

        // The 0-based page equals the 1-based number of the previous page.
        if (page > 0) {
            inv.setItem(PREV_PAGE_SLOT, Utils.createItem(Material.ARROW,
                    msg.guiString("nav.prev-page.name", "&e&l◀ Previous Page"),
                    msg.navLore("prev-page", List.of("&7Click to go to page &e{page}&7."), "{page}", String.valueOf(page))));
        } else {
            inv.setItem(PREV_PAGE_SLOT, Utils.createGlassPane(7));
        }

        // {count} is the total number of enabled types across all pages, not just this page.
        inv.setItem(INFO_SLOT, Utils.createItem(Material.BOOK,
                msg.guiName("shop-info", "&e&lShop Info"),
                msg.guiLore("shop-info", List.of(
                        "&7Balance: &a{balance}",
                        "&7Spawners: &f{count}",
                        "",
                        "&7Page &e{page}&7/&e{total}"),
                        "{balance}", "$" + Utils.formatMoney(plugin.getEconomyManager().getBalance(player)),
                        "{count}", String.valueOf(enabledTypes.size()),
                        "{page}", String.valueOf(page + 1),
                        "{total}", String.valueOf(totalPages))));

        inv.setItem(CLOSE_SLOT, Utils.createItem(Material.BARRIER,
                msg.guiString("nav.close.name", "&c&lClose"),
                msg.navLore("close", List.of("&7Click to close."))));

        // page + 2 is the 1-based number of the next page.
        if (page < totalPages - 1) {
            inv.setItem(NEXT_PAGE_SLOT, Utils.createItem(Material.ARROW,
                    msg.guiString("nav.next-page.name", "&e&lNext Page ▶"),
                    msg.navLore("next-page", List.of("&7Click to go to page &e{page}&7."), "{page}", String.valueOf(page + 2))));
        } else {
            inv.setItem(NEXT_PAGE_SLOT, Utils.createGlassPane(7));
        }

        // Marks the player as refreshing across openInventory so the close of the old menu does
        // not clear state. The new state then replaces the old.
        refreshing.add(player.getUniqueId());
        player.openInventory(inv);
        playerSlotMappings.put(player.getUniqueId(), slotMap);
        playerPages.put(player.getUniqueId(), page);
        playerEnabledTypes.put(player.getUniqueId(), enabledTypes);
        refreshing.remove(player.getUniqueId());
    }

    /**
     * Returns null when the player has no stored menu or the slot holds no entry.
     */
    public EntityType getSpawnerTypeForSlot(Player player, int slot) {
        Map<Integer, EntityType> slotMap = playerSlotMappings.get(player.getUniqueId());
        if (slotMap == null) return null;
        return slotMap.get(slot);
    }

    public void handleClick(Player player, int slot) {
        UUID uuid = player.getUniqueId();

        // Paging uses the stored page and type list, so the bounds match the menu that was
        // clicked.
        if (slot == PREV_PAGE_SLOT) {
            Integer currentPage = playerPages.get(uuid);
            if (currentPage != null && currentPage > 0) {
                open(player, currentPage - 1);
            }
            return;
        }

        if (slot == NEXT_PAGE_SLOT) {
            Integer currentPage = playerPages.get(uuid);
            List<String> types = playerEnabledTypes.get(uuid);
            if (currentPage != null && types != null) {
                int totalPages = (int) Math.ceil((double) types.size() / ITEMS_PER_PAGE);
                if (currentPage < totalPages - 1) {
                    open(player, currentPage + 1);
                }
            }
            return;
        }

        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }

        // Any slot that is not a navigation button or a mapped entry ends the click here.
        EntityType type = getSpawnerTypeForSlot(player, slot);
        if (type == null) return;

        String typeKey = type.name();
        // getEnabledTypes() accepts keys in any case, so the key is read as config writes it.
        for (String key : playerEnabledTypes.getOrDefault(uuid, List.of())) if (key.equalsIgnoreCase(typeKey)) typeKey = key;
        // Price and name are re-read from config at click time, so they may differ from what the
        // lore showed.
        double price = plugin.getConfig().getDouble("spawners." + typeKey + ".price", 1000);
        String displayName = plugin.getConfig().getString("spawners." + typeKey + ".display-name", "&f" + typeKey);

        MessageManager msg = plugin.getMessages();

        String permission = plugin.getConfig().getString("spawners." + typeKey + ".permission",
                "bridabex.spawner." + typeKey.toLowerCase());
        if (!player.hasPermission(permission)) {
            player.sendMessage(msg.msg("no-spawner-permission"));
            return;
        }

        // Checks funds first so a short balance gives a message and a sound. The withdrawal result
        // still decides whether the item is given.
        if (!plugin.getEconomyManager().hasEnough(player, price)) {
            player.sendMessage(msg.msg("not-enough-money", "{price}", "$" + Utils.formatMoney(price)));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
            return;
        }

        if (plugin.getEconomyManager().withdraw(player, price)) {
            ItemStack spawnerItem = Utils.createSpawnerItem(type, Utils.colorize(displayName));

            // Tags the item with the key spawner_type holding the enum name in upper case,
            // whatever case the config key uses.
            ItemMeta meta = spawnerItem.getItemMeta();
            if (meta != null) {
                NamespacedKey key = new NamespacedKey(plugin, "spawner_type");
                meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, type.name());
                spawnerItem.setItemMeta(meta);
            }

            // When no slot is empty (firstEmpty returns -1), the item is dropped at the player's
            // feet instead of being added.
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItemNaturally(player.getLocation(), spawnerItem);
            } else {
                player.getInventory().addItem(spawnerItem);
            }

            player.sendMessage(msg.msg("purchased",
                    "{type}", Utils.formatEntityName(type),
                    "{price}", "$" + Utils.formatMoney(price)));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);

            // Reopens the page the player was on so the balance and can-buy lines update. The
            // reopen goes through refreshing, so the state survives.
            Integer currentPage = playerPages.get(uuid);
            open(player, currentPage != null ? currentPage : 0);
        }
    }

    /**
     * Does nothing while open is switching this player's menu. Otherwise it removes all three
     * per-player entries.
     */
    public void cleanup(Player player) {
        UUID uuid = player.getUniqueId();
        if (refreshing.contains(uuid)) return;
        playerSlotMappings.remove(uuid);
        playerPages.remove(uuid);
        playerEnabledTypes.remove(uuid);
    }
}

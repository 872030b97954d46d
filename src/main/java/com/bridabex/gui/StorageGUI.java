/*
 * Builds a 54-slot chest view of one spawner's virtual storage and turns clicks in it into
 * withdrawals, a storage upgrade purchase or navigation. open() reads the stored material counts
 * and splits each one into display stacks of at most 64. It pages them 28 at a time and records,
 * per player, the spawner, the clamped page and that stack list. handleClick() reads those records
 * back to map a clicked cell to a stack, acts on the storage and economy managers, and then calls
 * open() again so the view shows the new counts. The refreshing set keeps cleanup() from erasing
 * the records while open() replaces the inventory.
 */
package com.bridabex.gui;

import com.bridabex.BridaBex;
import com.bridabex.managers.MessageManager;
import com.bridabex.models.SpawnerData;
import com.bridabex.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Virtual Storage GUI — paginated view of all stored items.
 * <p>
 * Dynamic capacity: number of slots depends on storage upgrade level.
 * Withdraw All uses inventory-aware partial stacking.
 * Visual items track total counts; actual withdrawal removes from VirtualStorageManager.
 */
public class StorageGUI {

    private final BridaBex plugin;

    public static final String TITLE_PREFIX = "✦ Virtual Storage";

    /**
     * Equal to ITEM_SLOTS.length. The page arithmetic in both open() and handleClick() depends on
     * this value, so the two must change together.
     */
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * These are the inventory indices of four inner rows of seven, which leave the outer border of
     * the 9-wide chest free; row 1, column 1 is 9 + 1 = 10. A cell's position in this array, not
     * its raw slot number, indexes into a page of visual stacks.
     */
    private static final int[] ITEM_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * One displayed stack: a material and the amount this cell shows. open() caps the amount at 64
     * whatever the material's real stack limit is.
     */
    private record VisualSlot(Material material, int displayAmount) {}

    /**
     * Per-player state written at the end of open() and read by handleClick(). Entries are keyed
     * by player UUID and dropped by cleanup().
     */
    private final Map<UUID, SpawnerData> playerSpawnerMap = new HashMap<>();
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    private final Map<UUID, List<VisualSlot>> playerVisualSlots = new HashMap<>();
    /**
     * Holds a player's UUID only while open() rebuilds their view, so a cleanup() call made during
     * that time leaves the player's records alone.
     */
    private final Set<UUID> refreshing = new HashSet<>();

    public StorageGUI(BridaBex plugin) {
        this.plugin = plugin;
    }

    public String getTitle() {
        return plugin.getMessages().guiTitle("storage", "&8&l✦ Virtual Storage ✦");
    }

    /**
     * Opens on the first page.
     */
    public void open(Player player, SpawnerData data) {
        open(player, data, 0);
    }

    public void open(Player player, SpawnerData data, int page) {
        Inventory inv = Bukkit.createInventory(null, 54, getTitle());
        // Set before the inventory is replaced and cleared at the very end of this method, so
        // cleanup() does not wipe state that this call is about to rewrite.
        refreshing.add(player.getUniqueId());

        // Every slot gets a pane first so unused cells are covered; the grid and the buttons then
        // overwrite specific indices.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, Utils.createGlassPane(15));
        }

        Map<Material, Integer> items = plugin.getVirtualStorageManager().getItems(data.getId());

        List<Material> sortedMaterials = new ArrayList<>(items.keySet());
        // Sorting by enum name gives the same order on every reopen. handleClick() needs this
        // because it maps a clicked cell back to the recorded list by index.
        sortedMaterials.sort(Comparator.comparing(Enum::name));

        List<VisualSlot> visualSlots = new ArrayList<>();
        for (Material mat : sortedMaterials) {
            int amount = items.get(mat);
            // Splits each total into chunks of at most 64. For example, 150 cobblestone becomes
            // 64, 64 and 22, which is three visual stacks.
            while (amount > 0) {
                int stackSize = Math.min(amount, 64);
                visualSlots.add(new VisualSlot(mat, stackSize));
                amount -= stackSize;
            }
        }

        int storageLevel = data.getStorageLevel();
        int baseSlots = plugin.getConfig().getInt("upgrades.storage.base-slots", 5);
        int slotsPerLevel = plugin.getConfig().getInt("upgrades.storage.slots-per-level", 5);
        // Capacity grows linearly from level 1. With the defaults of 5 and 5, level 3 gives 5 + 2
        // * 5 = 15 slots. This method only displays the number and does not limit the stacks to
        // it.
        int maxSlots = baseSlots + ((storageLevel - 1) * slotsPerLevel);

        // There is always at least one page, even when storage is empty. With 30 visual stacks
        // there are ceil(30 / 28) = 2 pages, and a requested page of 5 is clamped to index 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) visualSlots.size() / ITEMS_PER_PAGE));
        page = Math.max(0, Math.min(page, totalPages - 1));

        int startIndex = page * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, visualSlots.size());

        MessageManager m = plugin.getMessages();

        for (int i = startIndex; i < endIndex; i++) {
            int slotIndex = i - startIndex;
            // endIndex - startIndex never exceeds ITEMS_PER_PAGE, which equals the array length.
            if (slotIndex >= ITEM_SLOTS.length) break;

            VisualSlot vs = visualSlots.get(i);
            // The lore shows the material's full stored total, not this stack's amount, so every
            // stack of one material shows the same figure.
            int totalOfType = items.getOrDefault(vs.material, 0);

            ItemStack item = new ItemStack(vs.material, vs.displayAmount);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(m.guiName("storage-item", "&f&l{material}",
                        "{material}", Utils.formatMaterialName(vs.material)));
                meta.setLore(m.guiLore("storage-item", List.of(
                        "&8  Total: &e{total}",
                        "",
                        "  &a▶ Left-click: &7Withdraw this stack",
                        "  &a▶ Right-click: &7Withdraw all {material}"
                ), "{material}", Utils.formatMaterialName(vs.material),
                        "{total}", String.format("%,d", totalOfType)));
                item.setItemMeta(meta);
            }
            inv.setItem(ITEM_SLOTS[slotIndex], item);
        }

        int totalItems = plugin.getVirtualStorageManager().getTotalItems(data.getId());
        // Counts visual stacks of up to 64; the progress bar compares this count with maxSlots.
        int usedSlots = visualSlots.size();

        // The info chest's lore comes only from the message configuration (its default is null)
        // with placeholders filled in. maxSlots is passed to the progress bar as at least 1.
        inv.setItem(4, Utils.createItem(Material.CHEST,
                m.guiName("storage-info", "&6&l✦ Virtual Storage ✦"),
                m.guiLore("storage-info", null,
                        "{items}", String.format("%,d", totalItems),
                        "{used}", String.valueOf(usedSlots),
                        "{max}", String.valueOf(maxSlots),
                        "{progress}", Utils.createProgressBar(usedSlots, Math.max(1, maxSlots), 10),
                        "{level}", String.valueOf(storageLevel),
                        "{kills}", String.format("%,d", data.getTotalKills()),
                        "{page}", String.valueOf(page + 1),
                        "{total}", String.valueOf(totalPages)
                ), true));

        // Arrows appear only when a neighbouring page exists. Their lore uses 1-based page
        // numbers, so on index 0 the next arrow says page 2.
        if (page > 0) {
            inv.setItem(45, Utils.createItem(Material.ARROW,
                    m.guiString("nav.prev-page.name", "&e&l◀ Previous Page"),
                    m.navLore("prev-page", List.of("&7Click to go to page &e{page}&7."), "{page}", String.valueOf(page))));
        }
        if (page < totalPages - 1) {
            inv.setItem(53, Utils.createItem(Material.ARROW,
                    m.guiString("nav.next-page.name", "&e&lNext Page ▶"),
                    m.navLore("next-page", List.of("&7Click to go to page &e{page}&7."), "{page}", String.valueOf(page + 2))));
        }

        // Withdraw All is offered only when the storage holds something.
        if (!items.isEmpty()) {
            inv.setItem(48, Utils.createItem(Material.HOPPER,
                    m.guiName("storage-withdraw-all", "&a&lWithdraw All"),
                    m.guiLore("storage-withdraw-all", null)));
        }

        int maxStorageLevel = plugin.getConfig().getInt("upgrades.storage.max-level", 10);
        boolean isOwner = data.isOwner(player.getUniqueId());

        // Slot 47 shows one of three variants: a maxed banner, a purchasable upgrade for the
        // owner, or a read-only level for anyone else.
        if (isOwner) {
            if (storageLevel >= maxStorageLevel) {
                inv.setItem(47, Utils.createItem(Material.BARREL,
                        m.guiName("storage-upgrade-max", "&d&l✦ Storage Lv.{level} ✦", "{level}", String.valueOf(storageLevel)),
                        m.guiLore("storage-upgrade-max", null,
                                "{slots}", String.valueOf(maxSlots),
                                "{progress}", Utils.createProgressBar(storageLevel, maxStorageLevel, 10)), true));
            } else {
                double cost = plugin.getSpawnerManager().getUpgradeCost("storage", storageLevel);
                // This is the capacity after one more level; at level 3 with the defaults it is 5
                // + 3 * 5 = 20.
                int nextSlots = baseSlots + ((storageLevel) * slotsPerLevel);
                // Here affordability only picks the lore line and the highlight. handleClick()
                // checks the balance again before charging.
                boolean canAfford = plugin.getEconomyManager().hasEnough(player, cost);

                List<String> upgLore = new ArrayList<>(m.guiLore("storage-upgrade", null,
                        "{current}", String.valueOf(maxSlots),
                        "{next}", String.valueOf(nextSlots),
                        "{level}", String.valueOf(storageLevel),
                        "{maxlevel}", String.valueOf(maxStorageLevel),
                        "{progress}", Utils.createProgressBar(storageLevel, maxStorageLevel, 10),
                        "{cost}", "$" + Utils.formatMoney(cost)));
                if (canAfford) {
                    upgLore.add(m.guiString("items.storage-upgrade-click", "  &a&l▶ Click to upgrade!"));
                } else {
                    upgLore.add(m.guiString("items.storage-upgrade-nomoney", "  &c&l✘ Not enough money!"));
                }

                inv.setItem(47, Utils.createItem(Material.BARREL,
                        m.guiName("storage-upgrade", "&d&l⬆ Upgrade Storage"),
                        upgLore,
                        canAfford));
            }
        } else {
            inv.setItem(47, Utils.createItem(Material.BARREL,
                    m.guiName("storage-upgrade-nonowner", "&d&lStorage Lv.{level}", "{level}", String.valueOf(storageLevel)),
                    m.guiLore("storage-upgrade-nonowner", null,
                            "{slots}", String.valueOf(maxSlots))));
        }

        inv.setItem(49, Utils.createItem(Material.SPECTRAL_ARROW,
                m.guiName("storage-back", "&e&lBack to Upgrades"),
                m.guiLore("storage-back", null)));

        inv.setItem(50, Utils.createItem(Material.BARRIER,
                m.guiString("nav.close.name", "&c&lClose"),
                m.navLore("close", List.of("&7Click to close."))));

        // The records are stored after openInventory, so they describe the view just shown, and
        // handleClick() resolves slots against them.
        player.openInventory(inv);
        playerSpawnerMap.put(player.getUniqueId(), data);
        playerPages.put(player.getUniqueId(), page);
        playerVisualSlots.put(player.getUniqueId(), visualSlots);

        refreshing.remove(player.getUniqueId());
    }

    /**
     * Dispatches by raw slot, handling navigation and button slots first and grid cells after.
     * Every path that changes storage or level ends by reopening, so the counts and the recorded
     * visual list stay in step.
     */
    public void handleClick(Player player, int slot, boolean rightClick) {
        SpawnerData data = playerSpawnerMap.get(player.getUniqueId());
        if (data == null) return;
        UUID uuid = player.getUniqueId();

        if (slot == 45) {
            Integer page = playerPages.get(uuid);
            if (page != null && page > 0) open(player, data, page - 1);
            return;
        }
        if (slot == 53) {
            Integer page = playerPages.get(uuid);
            // There is no upper bound check here; open() clamps an oversized page to the last one.
            if (page != null) open(player, data, page + 1);
            return;
        }

        if (slot == 48) {
            Map<Material, Integer> items = plugin.getVirtualStorageManager().getItems(data.getId());
            if (items.isEmpty()) return;

            int withdrawn = 0;
            // Iterates over a copy, so withdrawals made inside the loop cannot disturb the
            // iteration. Materials come in the copy's hash order, not the sorted display order.
            for (Map.Entry<Material, Integer> entry : new HashMap<>(items).entrySet()) {
                Material mat = entry.getKey();
                int amount = entry.getValue();

                // Keeps adding while the inventory has an empty slot or a non-full stack of this
                // material. Storage is debited only by the amount addItem accepted, and added <= 0
                // ends the loop when a partial stack exists but nothing fits. Example: 100 iron
                // with one empty slot and no partial iron moves 64, then stops with 36 left in
                // storage.
                while (amount > 0 && (player.getInventory().firstEmpty() != -1 || hasPartialStack(player, mat))) {
                    int stack = Math.min(amount, mat.getMaxStackSize());
                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(
                            new ItemStack(mat, stack));
                    int notAdded = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                    int added = stack - notAdded;
                    if (added <= 0) break;
                    plugin.getVirtualStorageManager().withdraw(data.getId(), mat, added);
                    amount -= added;
                    withdrawn += added;
                }
            }

            if (withdrawn > 0) {
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
                player.sendMessage(plugin.getMessages().msg("withdrew-items",
                        "{amount}", String.format("%,d", withdrawn)));
            }

            // Reopens on the same page even if nothing moved; open() clamps the page if the number
            // of stacks dropped.
            Integer page = playerPages.get(uuid);
            open(player, data, page != null ? page : 0);
            return;
        }

        // The owner and max-level checks repeat those in open(), because the click is handled
        // without regard to what the button showed.
        if (slot == 47) {
            if (!data.isOwner(player.getUniqueId())) return;

            MessageManager msg = plugin.getMessages();
            int maxStorageLevel = plugin.getConfig().getInt("upgrades.storage.max-level", 10);
            int currentLevel = data.getStorageLevel();
            if (currentLevel >= maxStorageLevel) {
                player.sendMessage(msg.msg("max-level"));
                return;
            }
            double cost = plugin.getSpawnerManager().getUpgradeCost("storage", currentLevel);
            if (!plugin.getEconomyManager().hasEnough(player, cost)) {
                player.sendMessage(msg.msg("not-enough-money", "{price}", "$" + Utils.formatMoney(cost)));
                return;
            }
            // The level changes and the data is saved only when the charge succeeds. A failed
            // withdrawal ends silently, without a reopen.
            if (plugin.getEconomyManager().withdraw(player, cost)) {
                data.setStorageLevel(currentLevel + 1);
                plugin.getSpawnerManager().saveData();
                int baseSlots = plugin.getConfig().getInt("upgrades.storage.base-slots", 5);
                int slotsPerLevel = plugin.getConfig().getInt("upgrades.storage.slots-per-level", 5);
                // currentLevel is the level before the upgrade, which is the new level minus one,
                // so this matches open()'s formula: going from level 3 to 4 yields 5 + 3 * 5 = 20.
                int newSlots = baseSlots + (currentLevel * slotsPerLevel);
                player.sendMessage(msg.msg("upgrade-success",
                        "{upgrade}", "Storage", "{level}", String.valueOf(currentLevel + 1),
                        "{price}", "$" + Utils.formatMoney(cost)));
                player.sendMessage(msg.msg("storage-updated", "{amount}", String.valueOf(newSlots)));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
                Integer page = playerPages.get(uuid);
                open(player, data, page != null ? page : 0);
            }
            return;
        }

        if (slot == 49) {
            plugin.getUpgradeGUI().open(player, data);
            return;
        }
        if (slot == 50) {
            player.closeInventory();
            return;
        }

        // The remaining slots are grid cells. The list recorded by the last open() resolves them,
        // so it has to match what that call drew.
        List<VisualSlot> visualSlots = playerVisualSlots.get(uuid);
        Integer page = playerPages.get(uuid);
        if (visualSlots == null || page == null) return;

        int slotIndex = -1;
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            if (ITEM_SLOTS[i] == slot) {
                slotIndex = i;
                break;
            }
        }

        if (slotIndex == -1) return;

        // This is the position across all pages; on page index 1 the fourth grid cell maps to 28 +
        // 3 = 31. Clicks on empty cells past the end of the list are ignored.
        int visualIndex = page * ITEMS_PER_PAGE + slotIndex;
        if (visualIndex >= visualSlots.size()) return;

        VisualSlot vs = visualSlots.get(visualIndex);
        Material mat = vs.material;

        // Right-click moves as much of the material as fits, in chunks of its max stack size, and
        // debits only what addItem accepted. It continues only while an empty slot exists.
        if (rightClick) {
            Map<Material, Integer> items = plugin.getVirtualStorageManager().getItems(data.getId());
            int available = items.getOrDefault(mat, 0);
            int actualWithdrawn = 0;

            while (available > 0 && player.getInventory().firstEmpty() != -1) {
                int stack = Math.min(available, mat.getMaxStackSize());
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(
                        new ItemStack(mat, stack));
                int notAdded = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                int added = stack - notAdded;
                if (added <= 0) break;
                plugin.getVirtualStorageManager().withdraw(data.getId(), mat, added);
                available -= added;
                actualWithdrawn += added;
            }

            if (actualWithdrawn > 0) {
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
            }
        } else {
            // Left-click moves the amount this visual stack shows. Storage is debited first, and
            // any part that addItem rejects is put back through addItems.
            int toWithdraw = vs.displayAmount;

            if (player.getInventory().firstEmpty() != -1 || hasPartialStack(player, mat)) {
                int removed = plugin.getVirtualStorageManager().withdraw(data.getId(), mat, toWithdraw);
                if (removed > 0) {
                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(
                            new ItemStack(mat, removed));
                    int notAdded = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                    if (notAdded > 0) {
                        plugin.getVirtualStorageManager().addItems(data.getId(), Map.of(mat, notAdded), Integer.MAX_VALUE);
                    }
                    if (removed - notAdded > 0) {
                        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
                    }
                }
            }
        }

        // Clamps the current page using the storage manager's slot count, since a withdrawal may
        // have removed the last stack on this page.
        int newSlotCount = plugin.getVirtualStorageManager().getSlotCount(data.getId());
        int newTotalPages = Math.max(1, (int) Math.ceil((double) newSlotCount / ITEMS_PER_PAGE));
        int safePage = Math.min(page, newTotalPages - 1);
        open(player, data, Math.max(0, safePage));
    }

    public boolean isStorageGUI(String title) {
        return title.equals(getTitle());
    }

    /**
     * Returns true if any main-inventory stack of the material is below its max stack size.
     * getStorageContents does not include armor or offhand slots.
     */
    private boolean hasPartialStack(Player player, Material mat) {
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == mat && item.getAmount() < mat.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped while open() is rebuilding this player's view, so replacing the view never erases
     * the records that the new view needs.
     */
    public void cleanup(Player player) {
        if (refreshing.contains(player.getUniqueId())) return;
        playerSpawnerMap.remove(player.getUniqueId());
        playerPages.remove(player.getUniqueId());
        playerVisualSlots.remove(player.getUniqueId());
    }
}

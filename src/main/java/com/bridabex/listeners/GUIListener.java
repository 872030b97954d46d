/*
 * Routes inventory, chat and quit events to the plugin's menus, which are recognised only by the
 * view title matched against each menu's title check. Clicks in a recognised menu are always
 * cancelled and then forwarded to one handler with the raw slot and, for some menus, a right-click
 * flag. A per-player timestamp map, shared by the click and close handlers, throttles clicks.
 * Closing any inventory runs the matching menu's cleanup and clears that player's throttle. Chat
 * is intercepted only while the trust menu waits for a typed name.
 */
package com.bridabex.listeners;

import com.bridabex.BridaBex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GUIListener implements Listener {
    private final BridaBex plugin;
    /**
     * Last accepted click time in milliseconds per player; an entry is removed whenever that
     * player closes an inventory.
     */
    private final Map<UUID, Long> clickCooldown = new HashMap<>();
    private static final long COOLDOWN_MS = 250L;

    public GUIListener(BridaBex plugin) {
        this.plugin = plugin;
    }

    /**
     * Titles are looked up on each call with a default string beside the key, and are compared by
     * exact equality with the view title.
     */
    private String getShopTitle() { return plugin.getMessages().guiTitle("shop", "&8&l✦ Spawner Shop ✦"); }
    private String getUpgradeTitle() { return plugin.getMessages().guiTitle("upgrade", "&8&l✦ Upgrade Spawner ✦"); }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String title = event.getView().getTitle();

        boolean isShop = title.equals(getShopTitle());
        boolean isUpgrade = title.equals(getUpgradeTitle());
        boolean isStorage = plugin.getStorageGUI().isStorageGUI(title);
        boolean isTrust = plugin.getTrustGUI().isTrustGUI(title);
        boolean isXp = plugin.getXpStorageGUI().isXpGUI(title);
        boolean isConvert = plugin.getConvertGUI().isConvertGUI(title);

        // Inventories that no menu check recognises return here untouched, so vanilla and other
        // plugins' inventories keep their normal behaviour.
        if (!isShop && !isUpgrade && !isStorage && !isTrust && !isXp && !isConvert) return;

        // Cancelling comes before the null and slot checks, so clicks in the player's own
        // inventory while a menu is open are cancelled too; this blocks shift-clicking items into
        // the menu.
        event.setCancelled(true);

        if (event.getCurrentItem() == null) return;

        // GUI slots vs player inventory slots
        if (event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;

        // Cooldown anti-spam
        long now = System.currentTimeMillis();
        Long lastClick = clickCooldown.get(player.getUniqueId());
        // For example, a click accepted at 1000 ms makes one at 1200 ms (200 < 250) be ignored.
        // The timestamp is stored only for accepted clicks, so ignored clicks do not extend the
        // wait.
        if (lastClick != null && (now - lastClick) < COOLDOWN_MS) return;
        clickCooldown.put(player.getUniqueId(), now);

        if (isShop) {
            // A barrier in any shop slot closes the menu instead of reaching the shop handler.
            if (event.getCurrentItem().getType() == Material.BARRIER) {
                player.closeInventory();
                return;
            }
            plugin.getShopGUI().handleClick(player, event.getRawSlot());

        } else if (isUpgrade) {
            // Right and shift-right count as right-click; left, shift-left, middle and every other
            // click type give false.
            boolean rightClick = event.getClick() == ClickType.RIGHT
                               || event.getClick() == ClickType.SHIFT_RIGHT;
            plugin.getUpgradeGUI().handleClick(player, event.getRawSlot(), rightClick);

        } else if (isStorage) {
            boolean rightClick = event.getClick() == ClickType.RIGHT
                               || event.getClick() == ClickType.SHIFT_RIGHT;
            plugin.getStorageGUI().handleClick(player, event.getRawSlot(), rightClick);

        } else if (isTrust) {
            plugin.getTrustGUI().handleClick(player, event.getRawSlot());

        } else if (isXp) {
            boolean rightClick = event.getClick() == ClickType.RIGHT
                               || event.getClick() == ClickType.SHIFT_RIGHT;
            plugin.getXpStorageGUI().handleClick(player, event.getRawSlot(), rightClick);

        } else if (isConvert) {
            plugin.getConvertGUI().handleClick(player, event.getRawSlot());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        String title = event.getView().getTitle();
        if (!isOurGUI(title)) return;

        // Cancelar drag si toca la GUI (inventario superior), permitir en inventario del jugador
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top inventory's size belong to the menu. With a 27-slot menu, slots
        // 0–26 are the menu and 27 and up are the player's inventory; one menu slot in the drag
        // cancels the whole drag.
        for (int slot : event.getRawSlots()) {
            if (slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Must recognise the same set of menus as the checks in onInventoryClick, or drags and clicks
     * would be treated differently.
     */
    private boolean isOurGUI(String title) {
        return title.equals(getShopTitle())
                || title.equals(getUpgradeTitle())
                || plugin.getStorageGUI().isStorageGUI(title)
                || plugin.getTrustGUI().isTrustGUI(title)
                || plugin.getXpStorageGUI().isXpGUI(title)
                || plugin.getConvertGUI().isConvertGUI(title);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        String title = event.getView().getTitle();

        if (title.equals(getShopTitle())) {
            plugin.getShopGUI().cleanup(player);
        } else if (title.equals(getUpgradeTitle())) {
            plugin.getUpgradeGUI().cleanup(player);
        } else if (plugin.getStorageGUI().isStorageGUI(title)) {
            plugin.getStorageGUI().cleanup(player);
        } else if (plugin.getTrustGUI().isTrustGUI(title)) {
            plugin.getTrustGUI().cleanup(player);
        } else if (plugin.getXpStorageGUI().isXpGUI(title)) {
            plugin.getXpStorageGUI().cleanup(player);
        } else if (plugin.getConvertGUI().isConvertGUI(title)) {
            plugin.getConvertGUI().cleanup(player);
        }

        // Runs for every closed inventory, recognised or not, so reopening a menu never starts
        // under an old cooldown.
        clickCooldown.remove(player.getUniqueId());
    }

    // Trust input: the name typed after Add Player is not broadcast.
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Chat from players not awaiting trust input passes through unchanged.
        if (!plugin.getTrustGUI().isAwaitingInput(player.getUniqueId())) return;
        event.setCancelled(true);
        // The message is read here on the chat thread and captured in the task, which runs later
        // on the main server thread.
        String message = event.getMessage();
        // Chat arrives off the main thread, and handleChat opens a menu.
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getTrustGUI().handleChat(player, message));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears any pending trust-input state for the leaving player.
        plugin.getTrustGUI().cleanupOnQuit(event.getPlayer());
    }
}

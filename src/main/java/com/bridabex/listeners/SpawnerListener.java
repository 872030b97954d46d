/*
 * Manages the life of the plugin's spawners, which are tracked as SpawnerData records keyed by
 * block location. A spawner item tagged with a type or empty flag is registered on placement and
 * gets a hologram. Breaking a registered spawner gives the owner or an admin an item that carries
 * its levels. Vanilla spawners can be mined with a silk-touch pickaxe, on a permission-based
 * chance, as empty spawners. Right-clicking opens the convert or upgrade menu, and explosions and
 * pistons cannot move or destroy registered spawners. createSpawnerItemFromData writes the same
 * data keys that onBlockPlace reads back, so a spawner's levels survive the trip from block to
 * item to block.
 */
package com.bridabex.listeners;

import com.bridabex.BridaBex;
import com.bridabex.managers.MessageManager;
import com.bridabex.models.SpawnerData;
import com.bridabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class SpawnerListener implements Listener {

    private final BridaBex plugin;
    /**
     * Keys are namespaced to the plugin; their string names must stay the same, or items made
     * earlier will no longer be read as plugin spawners.
     */
    private final NamespacedKey typeKey, mobKey, rangeKey, speedKey, stackKey;
    private final NamespacedKey acUnlockedKey, storageLvlKey, xpUnlockedKey, xpLvlKey, emptyKey;

    public SpawnerListener(BridaBex plugin) {
        this.plugin = plugin;
        this.typeKey      = new NamespacedKey(plugin, "spawner_type");
        this.mobKey       = new NamespacedKey(plugin, "mob_count_level");
        this.rangeKey     = new NamespacedKey(plugin, "range_level");
        this.speedKey     = new NamespacedKey(plugin, "speed_level");
        this.stackKey     = new NamespacedKey(plugin, "stack_size");
        this.acUnlockedKey  = new NamespacedKey(plugin, "ac_unlocked");
        this.storageLvlKey  = new NamespacedKey(plugin, "storage_level");
        this.xpUnlockedKey  = new NamespacedKey(plugin, "xp_unlocked");
        this.xpLvlKey       = new NamespacedKey(plugin, "xp_level");
        this.emptyKey       = new NamespacedKey(plugin, "empty_spawner");
    }

    public NamespacedKey getEmptyKey() { return emptyKey; }
    public NamespacedKey getTypeKey() { return typeKey; }

    // ── Colocación ──────────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Runs at HIGHEST priority and also for cancelled events, so it sees earlier handlers'
        // decisions and can override them when force placement is on.
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        Block block = event.getBlockPlaced();

        if (item.getType() != Material.SPAWNER) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        boolean isEmpty = pdc.getOrDefault(emptyKey, PersistentDataType.BYTE, (byte) 0) == 1;
        // Plain spawner items with neither tag are left to vanilla placement.
        if (!pdc.has(typeKey, PersistentDataType.STRING) && !isEmpty) return;

        MessageManager msg = plugin.getMessages();

        if (!player.hasPermission("bridabex.place")) {
            event.setCancelled(true);
            player.sendMessage(msg.msg("no-permission"));
            return;
        }

        // Permission and the per-player limit are checked before force placement, so force
        // placement never bypasses them.
        if (!plugin.getSpawnerManager().canPlace(player)) {
            event.setCancelled(true);
            int limit   = plugin.getSpawnerManager().getPlayerLimit(player);
            int current = plugin.getSpawnerManager().getPlayerSpawnerCount(player.getUniqueId());
            player.sendMessage(msg.msg("limit-reached", "{current}", String.valueOf(current), "{limit}", String.valueOf(limit)));
            return;
        }

        // With force placement on (the default), the build is allowed and any cancellation by
        // another handler is undone. With it off, a denied placement returns without registering
        // anything.
        if (plugin.getConfig().getBoolean("settings.force-placement", true)) {
            event.setBuild(true);
            if (event.isCancelled()) event.setCancelled(false);
        } else {
            if (event.isCancelled() || !event.canBuild()) return;
        }

        // Determinar tipo de entidad (null si está vacío)
        EntityType entityType = null;
        if (!isEmpty) {
            try {
                // A stored name that is not an EntityType constant makes valueOf throw, and the
                // spawner then falls back to ZOMBIE.
                entityType = EntityType.valueOf(pdc.get(typeKey, PersistentDataType.STRING));
            } catch (Exception e) {
                entityType = EntityType.ZOMBIE;
            }
        }

        SpawnerData data = new SpawnerData(player.getUniqueId(), entityType, block.getLocation());
        data.setEmpty(isEmpty);
        // A missing key defaults each level to 1 and each unlock flag to false, so an item without
        // them places as a base spawner.
        data.setMobCountLevel(pdc.getOrDefault(mobKey, PersistentDataType.INTEGER, 1));
        data.setSpawnRangeLevel(pdc.getOrDefault(rangeKey, PersistentDataType.INTEGER, 1));
        data.setSpawnSpeedLevel(pdc.getOrDefault(speedKey, PersistentDataType.INTEGER, 1));
        data.setStackSize(pdc.getOrDefault(stackKey, PersistentDataType.INTEGER, 1));
        data.setAutoCollectUnlocked(pdc.getOrDefault(acUnlockedKey, PersistentDataType.BYTE, (byte) 0) == 1);
        data.setStorageLevel(pdc.getOrDefault(storageLvlKey, PersistentDataType.INTEGER, 1));
        data.setXpStorageUnlocked(pdc.getOrDefault(xpUnlockedKey, PersistentDataType.BYTE, (byte) 0) == 1);
        data.setXpStorageLevel(pdc.getOrDefault(xpLvlKey, PersistentDataType.INTEGER, 1));

        // The record is registered before the hologram is created from it.
        plugin.getSpawnerManager().registerSpawner(data);
        plugin.getHologramManager().create(data);

        if (isEmpty) {
            player.sendMessage(msg.msg("empty-spawner-placed"));
        } else {
            player.sendMessage(msg.msg("spawner-placed"));
        }
        player.playSound(player.getLocation(), Sound.BLOCK_METAL_PLACE, 1.0f, 1.0f);
    }

    // ── Rotura ──────────────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The handler ignores breaks that were already cancelled. Registered spawners take the
        // pickup path; any other spawner block goes to the silk-touch path.
        Block block = event.getBlock();
        Player player = event.getPlayer();

        if (block.getType() != Material.SPAWNER) return;

        if (plugin.getSpawnerManager().isCustomSpawner(block.getLocation())) {
            handleCustomSpawnerBreak(event, block, player);
            return;
        }

        handleSilkTouchBreak(event, block, player);
    }

    private void handleCustomSpawnerBreak(BlockBreakEvent event, Block block, Player player) {
        // The vanilla break is cancelled first, so every early return below leaves the block in
        // place; only pickupSpawner removes it.
        event.setCancelled(true);
        MessageManager msg = plugin.getMessages();

        if (!player.hasPermission("bridabex.break")) {
            player.sendMessage(msg.msg("no-permission"));
            return;
        }

        SpawnerData data = plugin.getSpawnerManager().getSpawner(block.getLocation());
        if (data == null) return;

        // Breaking requires ownership or the admin permission, which is stricter than the trust
        // check for opening menus.
        if (!data.isOwner(player.getUniqueId()) && !player.hasPermission("bridabex.admin")) {
            player.sendMessage(msg.msg("not-owner-break"));
            return;
        }

        pickupSpawner(player, data);
    }

    /** Recoge el spawner: avisa del storage, lo limpia, entrega el spawner y elimina el registro */
    public void pickupSpawner(Player player, SpawnerData data) {
        // The order of steps matters: the stored-items warning is built before clearStorage
        // empties the storage, and the item is built from data before the record is removed.
        MessageManager msg = plugin.getMessages();

        // Avisar si hay items o XP guardados
        boolean hasItems = plugin.getVirtualStorageManager().hasItems(data.getId());
        long xpStored = data.getXpStored();

        // For example, 1234 items and 50 XP give "&e1,234 items &cand &e50 XP"; %,d adds grouping
        // separators.
        if (hasItems || xpStored > 0) {
            int totalItems = plugin.getVirtualStorageManager().getTotalItems(data.getId());
            List<String> warnings = new ArrayList<>();
            if (hasItems) warnings.add("&e" + String.format("%,d", totalItems) + " items");
            if (xpStored > 0) warnings.add("&e" + String.format("%,d", xpStored) + " XP");
            player.sendMessage(msg.msg("storage-warning", "{items}", String.join(" &cand ", warnings)));
        }

        // Limpiar holograma
        plugin.getHologramManager().remove(data.getId());

        // Limpiar virtual storage
        plugin.getVirtualStorageManager().clearStorage(data.getId());
        // The storage is saved straight after clearing, so the removed items stay gone after a
        // reload.
        plugin.getVirtualStorageManager().saveStorage();

        // Crear item del spawner con los niveles almacenados
        ItemStack spawnerItem = createSpawnerItemFromData(data);

        // Eliminar bloque y registro
        data.getLocation().getBlock().setType(Material.AIR);
        // The block is set to air directly because the break event was cancelled.
        plugin.getSpawnerManager().removeSpawner(data.getLocation());

        // Entregar spawner al jugador
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), spawnerItem);
        } else {
            player.getInventory().addItem(spawnerItem);
        }

        player.sendMessage(msg.msg("spawner-broken", "{type}", Utils.formatEntityName(data.getEntityType())));
        player.playSound(player.getLocation(), Sound.BLOCK_METAL_BREAK, 1.0f, 1.0f);
    }

    // ── Silk Touch para vanilla ──────────────────────────────────────────────
    private void handleSilkTouchBreak(BlockBreakEvent event, Block block, Player player) {
        // When silk touch is disabled the event is left alone and the spawner breaks as in
        // vanilla.
        if (!plugin.getConfig().getBoolean("silk-touch.enabled", true)) return;

        // From here on the vanilla break and its experience drop are suppressed. Failed checks
        // keep the block, and the roll decides whether the block yields an item or is simply
        // removed.
        event.setCancelled(true);
        event.setExpToDrop(0);
        MessageManager msg = plugin.getMessages();

        ItemStack tool = player.getInventory().getItemInMainHand();
        // Any material whose name ends in _PICKAXE counts, as long as it has Silk Touch.
        if (tool.getType() == Material.AIR || !tool.getType().name().endsWith("_PICKAXE") || !tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            player.sendMessage(msg.msg("silk-need-pickaxe"));
            return;
        }

        int chance = getSilkTouchChance(player);
        if (chance <= 0) {
            player.sendMessage(msg.msg("silk-no-permission"));
            return;
        }

        // The roll falls in 1–100 and fails when it is above chance. With chance 80, rolls 81–100
        // fail, so 20 of 100 values lose the spawner.
        int roll = ThreadLocalRandom.current().nextInt(100) + 1;
        if (roll > chance) {
            block.setType(Material.AIR);
            player.sendMessage(msg.msg("silk-failed", "{chance}", String.valueOf(chance)));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
            return;
        }

        // A successful roll always gives an empty spawner; the mob type of the broken block is not
        // kept.
        ItemStack spawnerItem = createEmptySpawnerItem();
        block.setType(Material.AIR);

        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), spawnerItem);
        } else {
            player.getInventory().addItem(spawnerItem);
        }

        player.sendMessage(msg.msg("silk-success", "{chance}", String.valueOf(chance)));
        player.sendMessage(msg.msg("silk-success-hint"));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f);
    }

    /**
     * Crea un ItemStack de spawner vacío.
     */
    public ItemStack createEmptySpawnerItem() {
        // The empty flag set below, with no type key, is what onBlockPlace reads to register the
        // spawner as empty. If meta is null, a plain untagged spawner is returned, and
        // onBlockPlace ignores that item.
        MessageManager msg = plugin.getMessages();
        ItemStack item = new ItemStack(Material.SPAWNER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(msg.guiName("empty-spawner-item", "&7&l✦ Empty Spawner ✦"));
            meta.setLore(msg.guiLore("empty-spawner-item", List.of(
                    "&8\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510",
                    "&7  An empty spawner with",
                    "&7  no mob type set.",
                    "&8\u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2524",
                    "&7  Place and right-click",
                    "&7  to convert it to any mob",
                    "&7  type at a discounted price.",
                    "&8\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518"
            )));
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(emptyKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    private int getSilkTouchChance(Player player) {
        // Tiers are checked from highest to lowest and the first granted one wins; holding both
        // .60 and .20 gives 60. No tier gives 0, which the caller treats as no permission.
        int[] chances = {100, 80, 60, 40, 20, 10, 5};
        for (int c : chances) {
            if (player.hasPermission("bridabex.silkspawner." + c)) return c;
        }
        return 0;
    }

    // ── Click para mejorar / convertir ───────────────────────────────────────
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.SPAWNER) return;

        Player player = event.getPlayer();
        // Vanilla spawners keep their normal interaction.
        if (!plugin.getSpawnerManager().isCustomSpawner(block.getLocation())) return;

        // The event is cancelled once the block is known to be a registered spawner, so vanilla
        // use, such as applying a spawn egg, does not change it even when the permission checks
        // fail.
        event.setCancelled(true);

        if (!player.hasPermission("bridabex.upgrade")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }

        SpawnerData data = plugin.getSpawnerManager().getSpawner(block.getLocation());
        if (data == null) return;

        if (!data.isTrusted(player.getUniqueId()) && !player.hasPermission("bridabex.admin")) {
            player.sendMessage(plugin.getMessages().msg("not-trusted"));
            return;
        }

        // Si está vacío → convertir, si no → upgrade
        if (data.isEmpty()) {
            // An empty spawner has no mob type to upgrade, so it opens the convert menu instead.
            plugin.getConvertGUI().open(player, data);
        } else {
            plugin.getUpgradeGUI().open(player, data);
        }
    }

    // ── Protección de explosiones ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Registered spawners are taken out of the blast list so they survive while the other
        // blocks still break; unregistered spawners are not protected.
        event.blockList().removeIf(block ->
            block.getType() == Material.SPAWNER &&
            plugin.getSpawnerManager().isCustomSpawner(block.getLocation())
        );
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block ->
            block.getType() == Material.SPAWNER &&
            plugin.getSpawnerManager().isCustomSpawner(block.getLocation())
        );
    }

    // ── Protección de pistones ───────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // One registered spawner among the blocks being pushed cancels the whole piston move.
        for (Block block : event.getBlocks()) {
            if (block.getType() == Material.SPAWNER && plugin.getSpawnerManager().isCustomSpawner(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // The same rule applies to blocks pulled by a retracting piston.
        for (Block block : event.getBlocks()) {
            if (block.getType() == Material.SPAWNER && plugin.getSpawnerManager().isCustomSpawner(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ── Hologramas al cargar el chunk ────────────────────────────────────────
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Hologram stands are not saved with the chunk, so they are rebuilt when it loads.
        plugin.getHologramManager().onChunkLoad(event.getChunk().getX(), event.getChunk().getZ(),
                event.getChunk().getWorld().getName());
    }

    // ── Creación de items ────────────────────────────────────────────────────
    public ItemStack createSpawnerItemFromData(SpawnerData data) {
        // Si está vacío, devolver spawner vacío
        if (data.isEmpty() || data.getEntityType() == null) {
            // An empty spawner, or one with no type, gives a plain empty item, so its levels and
            // unlocks are not written to the item.
            return createEmptySpawnerItem();
        }

        ItemStack item = Utils.createSpawnerItem(data.getEntityType(),
            Utils.colorize("&b" + Utils.formatEntityName(data.getEntityType()) + " Spawner"));

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Each value written here is read back under the same key in onBlockPlace. For
            // example, speed Lv.3 becomes speed_level 3 on the item and speed level 3 on the next
            // placement.
            pdc.set(typeKey,        PersistentDataType.STRING,  data.getEntityType().name());
            pdc.set(mobKey,         PersistentDataType.INTEGER, data.getMobCountLevel());
            pdc.set(rangeKey,       PersistentDataType.INTEGER, data.getSpawnRangeLevel());
            pdc.set(speedKey,       PersistentDataType.INTEGER, data.getSpawnSpeedLevel());
            pdc.set(stackKey,       PersistentDataType.INTEGER, data.getStackSize());
            // Flags are stored as bytes 1 or 0, to match the == 1 checks used on placement.
            pdc.set(acUnlockedKey,  PersistentDataType.BYTE,    (byte)(data.isAutoCollectUnlocked() ? 1 : 0));
            pdc.set(storageLvlKey,  PersistentDataType.INTEGER, data.getStorageLevel());
            pdc.set(xpUnlockedKey,  PersistentDataType.BYTE,    (byte)(data.isXpStorageUnlocked() ? 1 : 0));
            pdc.set(xpLvlKey,       PersistentDataType.INTEGER, data.getXpStorageLevel());

            List<String> lore = new ArrayList<>();
            lore.add(Utils.colorize("&8\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510"));
            lore.add(Utils.colorize("&7  Type: &f" + Utils.formatEntityName(data.getEntityType())));
            lore.add(Utils.colorize("&8\u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2524"));
            lore.add(Utils.colorize("&a  ⬆ Mob Count: &fLv." + data.getMobCountLevel()));
            lore.add(Utils.colorize("&d  ⬆ Range: &fLv." + data.getSpawnRangeLevel()));
            lore.add(Utils.colorize("&e  ⬆ Speed: &fLv." + data.getSpawnSpeedLevel()));

            // The storage level is always stored in the item's data but shown in the lore only
            // when auto-collect is unlocked.
            if (data.isAutoCollectUnlocked()) {
                lore.add(Utils.colorize("&a  ⚡ Auto-Collect: &fUnlocked"));
                lore.add(Utils.colorize("&6  ⬆ Storage: &fLv." + data.getStorageLevel()));
            }
            if (data.isXpStorageUnlocked()) {
                lore.add(Utils.colorize("&b  ✧ XP Storage: &fLv." + data.getXpStorageLevel()));
            }

            lore.add(Utils.colorize("&8\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518"));
            lore.add("");
            lore.add(Utils.colorize("&ePlace and right-click to upgrade!"));

            meta.setLore(lore);
            // Changes to the meta take effect only when it is set back on the item.
            item.setItemMeta(meta);
        }
        return item;
    }
}

/*
 * Sets up the plugin when the server enables it. It saves the default config and stops early when
 * no Vault economy is found. Otherwise it builds the managers, then the menus, registers the
 * listeners, rebuilds the holograms and starts a task that runs every tick. onDisable saves
 * spawner and storage data and removes the holograms. onCommand handles shop, top, removeall and
 * reload, and only admins may use the last two. The getters hand the single instances made in
 * onEnable to the other classes.
 */
package com.bridabex;

import com.bridabex.gui.ConvertGUI;
import com.bridabex.gui.ShopGUI;
import com.bridabex.gui.StorageGUI;
import com.bridabex.gui.TrustGUI;
import com.bridabex.gui.UpgradeGUI;
import com.bridabex.gui.XpStorageGUI;
import com.bridabex.listeners.GUIListener;
import com.bridabex.listeners.SpawnerListener;
import com.bridabex.managers.EconomyManager;
import com.bridabex.managers.HologramManager;
import com.bridabex.managers.LootManager;
import com.bridabex.managers.MessageManager;
import com.bridabex.managers.SpawnerManager;
import com.bridabex.managers.VirtualStorageManager;
import com.bridabex.tasks.SpawnTickTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: builds the managers, menus and listeners, starts the spawn task, and
 * handles the /bridabex command.
 */
public class BridaBex extends JavaPlugin {

    /**
     * Each of these is assigned only in onEnable. When the economy check fails they all stay null
     * except economyManager, and onDisable relies on that through spawnerManager.
     */
    private MessageManager        messages;
    private LootManager           lootManager;
    private SpawnerManager        spawnerManager;
    private VirtualStorageManager virtualStorageManager;
    private HologramManager       hologramManager;
    private EconomyManager        economyManager;
    private ShopGUI      shopGUI;
    private UpgradeGUI   upgradeGUI;
    private StorageGUI   storageGUI;
    private TrustGUI     trustGUI;
    private XpStorageGUI xpStorageGUI;
    private ConvertGUI   convertGUI;
    private SpawnerListener spawnerListener;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes config.yml only when the data folder has none, so an edited
        // config is kept across restarts.
        saveDefaultConfig();

        // Every purchase goes through Vault, so nothing runs without an economy provider.
        economyManager = new EconomyManager(this);
        if (!economyManager.isHooked()) {
            getLogger().severe("No Vault economy provider found. Disabling BridaBex.");
            // disablePlugin runs onDisable straight away, before any manager exists; the return
            // stops the rest of setup from running on a disabled plugin.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Messages and loot first: SpawnerManager applies block settings while loading.
        messages              = new MessageManager(this);
        lootManager           = new LootManager(this);
        spawnerManager        = new SpawnerManager(this);
        virtualStorageManager = new VirtualStorageManager(this);
        hologramManager       = new HologramManager(this);

        shopGUI      = new ShopGUI(this);
        upgradeGUI   = new UpgradeGUI(this);
        storageGUI   = new StorageGUI(this);
        trustGUI     = new TrustGUI(this);
        xpStorageGUI = new XpStorageGUI(this);
        convertGUI   = new ConvertGUI(this);

        // The listener is kept in a field so getSpawnerListener returns the registered instance;
        // the GUIListener is registered without being stored.
        spawnerListener = new SpawnerListener(this);
        getServer().getPluginManager().registerEvents(spawnerListener, this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);

        // Orphans are swept before createAll, so armor stands tagged as holograms that are left in
        // the world from an earlier run are removed rather than doubled; PersistenceTest expects a
        // stray tagged stand to be dead after a restart.
        hologramManager.cleanupOrphans();
        hologramManager.createAll();

        // A 1-tick delay and a 1-tick period run the task once per server tick, starting on the
        // tick after enable.
        new SpawnTickTask(this).runTaskTimer(this, 1L, 1L);
    }

    @Override
    public void onDisable() {
        // Nothing was loaded when the economy check disabled the plugin.
        if (spawnerManager == null) return;
        // isEnabled() is false here, so both saves write synchronously.
        spawnerManager.saveData();
        virtualStorageManager.saveStorage();
        hologramManager.removeAll();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is "", which falls to the usage reply. Lower-casing makes "SHOP"
        // and "shop" the same.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "shop" -> {
                // The console gets the players-only message because the menu needs a Player; shop
                // checks no permission here.
                if (sender instanceof Player player) shopGUI.open(player);
                else sender.sendMessage(messages.msg("players-only"));
            }
            case "top" -> {
                // CommandTest expects the highest count first: Steve with 2, then Alex with 1.
                List<Map.Entry<UUID, Integer>> top = spawnerManager.getTopOwners(10);
                if (top.isEmpty()) {
                    sender.sendMessage(messages.msg("top-empty"));
                    // Returning here skips the header when there is nothing to rank.
                    return true;
                }
                sender.sendMessage(messages.msg("top-header"));
                for (int i = 0; i < top.size(); i++) {
                    // getName can be null for a UUID the server has no name for, hence the
                    // "Unknown" fallback. Rank is i + 1, so index 0 prints as "#1".
                    String name = Bukkit.getOfflinePlayer(top.get(i).getKey()).getName();
                    sender.sendMessage(messages.msgNoPrefix("top-entry", "{rank}", String.valueOf(i + 1),
                            "{name}", name != null ? name : "Unknown", "{amount}", String.valueOf(top.get(i).getValue())));
                }
            }
            case "removeall" -> {
                if (!sender.hasPermission("bridabex.admin")) {
                    sender.sendMessage(messages.msg("no-permission"));
                } else if (args.length < 2) {
                    sender.sendMessage(messages.msg("usage"));
                } else {
                    // The reply repeats the name as typed in args[1], not a name looked up from
                    // the UUID.
                    UUID target = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
                    // CommandTest places two spawners for Steve and expects "Removed 2 spawners of
                    // Steve." along with both blocks, their saved entries and every armor stand
                    // gone.
                    int removed = spawnerManager.removeAllSpawnersOf(target);
                    sender.sendMessage(messages.msg("removeall-done", "{amount}", String.valueOf(removed), "{name}", args[1]));
                }
            }
            case "reload" -> {
                if (!sender.hasPermission("bridabex.admin")) {
                    sender.sendMessage(messages.msg("no-permission"));
                    return true;
                }
                // reloadConfig must come first so the reloads below read the new file.
                // cacheSettings updates spawners that are already loaded: after base-spawn-delay
                // goes from 400 to 100, CommandTest sees a zombie at tick 101. The reply is sent
                // after messages.reload, so it already uses the new text.
                reloadConfig();
                messages.reload();
                lootManager.reload();
                spawnerManager.cacheSettings();
                sender.sendMessage(messages.msg("reloaded"));
            }
            default -> sender.sendMessage(messages.msg("usage"));
        }
        // Returning true on every path means Bukkit never adds the plugin.yml usage line to these
        // replies.
        return true;
    }

    /**
     * Apart from getEconomyManager, these return null if onEnable stopped at the economy check.
     */
    public MessageManager        getMessages()              { return messages; }
    public LootManager           getLootManager()           { return lootManager; }
    public SpawnerManager        getSpawnerManager()        { return spawnerManager; }
    public VirtualStorageManager getVirtualStorageManager() { return virtualStorageManager; }
    public HologramManager       getHologramManager()       { return hologramManager; }
    public EconomyManager        getEconomyManager()        { return economyManager; }
    public ShopGUI               getShopGUI()               { return shopGUI; }
    public UpgradeGUI            getUpgradeGUI()            { return upgradeGUI; }
    public StorageGUI            getStorageGUI()            { return storageGUI; }
    public TrustGUI              getTrustGUI()              { return trustGUI; }
    public XpStorageGUI          getXpStorageGUI()          { return xpStorageGUI; }
    public ConvertGUI            getConvertGUI()            { return convertGUI; }
    public SpawnerListener       getSpawnerListener()       { return spawnerListener; }
}

package com.bridabex.managers;

import com.bridabex.BridaBex;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money through the Vault Economy provider that the server registers. Without one, isHooked() is
 * false and BridaBex disables itself.
 */
public class EconomyManager {

    private final Economy economy;

    public EconomyManager(BridaBex plugin) {
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        this.economy = rsp != null ? rsp.getProvider() : null;
    }

    public boolean isHooked() { return economy != null; }

    public double getBalance(Player player) { return economy.getBalance(player); }

    public boolean hasEnough(Player player, double amount) { return economy.has(player, amount); }

    /** True only when the money was taken. */
    public boolean withdraw(Player player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }
}

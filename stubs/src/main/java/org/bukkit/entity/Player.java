package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Paper API: a player. Permissions are set ones first, then every permission for
 * an op, then plugin.yml's defaults. What the player is told goes to the server's console.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private boolean op, online = true;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private int totalExperience;
    private Sound lastSound;

    public Player(Server server, String name, UUID uuid, Location location) {
        super(server, uuid, location);
        this.name = name;
    }

    @Override public String getName() { return name; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    /** Sets (true/false) a permission for this player, as a permissions plugin would. */
    public void setPermission(String perm, boolean value) { permissions.put(perm.toLowerCase(), value); }

    @Override
    public boolean hasPermission(String perm) {
        Boolean set = permissions.get(perm.toLowerCase());
        if (set != null) return set;
        if (op) return true;
        String def = server.getPermissionDefault(perm);
        return switch (def) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.tell(this, message);
    }

    /** Every message this player was sent, in order. */
    public List<String> getMessages() { return messages; }

    public void playSound(Location loc, Sound sound, float volume, float pitch) { lastSound = sound; }
    public Sound getLastSound() { return lastSound; }

    public void giveExp(int amount) { totalExperience += amount; }
    public int getTotalExperience() { return totalExperience; }
}

package org.bukkit.command;

/** Stand-in for the Paper API: whoever runs a command. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}

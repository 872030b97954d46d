package org.bukkit.command;

/** Stand-in for the Paper API: a command declared in plugin.yml. */
public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}

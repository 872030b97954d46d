package org.bukkit.event.inventory;

/** Stand-in for the Paper API: the kind of click in an inventory. */
public enum ClickType { LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DROP }

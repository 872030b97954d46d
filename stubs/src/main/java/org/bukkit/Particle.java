package org.bukkit;

/** Stand-in for the Paper API: the particle the plugin shows. */
public enum Particle { HAPPY_VILLAGER }

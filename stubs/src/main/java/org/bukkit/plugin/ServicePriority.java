package org.bukkit.plugin;

/** Stand-in for the Paper API: which of several providers of a service wins. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }

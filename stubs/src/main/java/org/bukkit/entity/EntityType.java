package org.bukkit.entity;

/** Stand-in for the Paper API: the entity types the plugin names, and the few the server needs. */
public enum EntityType {
    PLAYER(false), ITEM(false), ARMOR_STAND, TNT,
    AXOLOTL, BAT, BEE, BLAZE, BOGGED, BREEZE, CAT, CAVE_SPIDER, CHICKEN, COD, COW, CREEPER, DOLPHIN,
    DONKEY, DROWNED, ELDER_GUARDIAN, ENDER_DRAGON, ENDERMAN, ENDERMITE, EVOKER, FOX, FROG, GHAST,
    GLOW_SQUID, GOAT, GUARDIAN, HOGLIN, HORSE, HUSK, IRON_GOLEM, LLAMA, MAGMA_CUBE, MOOSHROOM, MULE,
    OCELOT, PANDA, PARROT, PHANTOM, PIG, PIGLIN, PIGLIN_BRUTE, PILLAGER, POLAR_BEAR, PUFFERFISH, RABBIT,
    RAVAGER, SALMON, SHEEP, SHULKER, SILVERFISH, SKELETON, SKELETON_HORSE, SLIME, SNOW_GOLEM, SPIDER,
    SQUID, STRAY, STRIDER, TRADER_LLAMA, TROPICAL_FISH, TURTLE, VEX, VINDICATOR, WARDEN, WITCH, WITHER,
    WITHER_SKELETON, WOLF, ZOGLIN, ZOMBIE, ZOMBIE_HORSE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN;

    private final boolean spawnable;

    EntityType() { this(true); }
    EntityType(boolean spawnable) { this.spawnable = spawnable; }

    /** Whether World.spawnEntity can create it. */
    public boolean isSpawnable() { return spawnable; }
}

/*
 * Any name not listed throws from valueOf here, though Bukkit defines far more materials.
 */
package org.bukkit;

/**
 * Stand-in for the Paper API: the materials the plugin and its configuration name, and a few
 * blocks and tools to play with. Each knows whether it is a (solid) block and its max stack size.
 */
public enum Material {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), WATER(false), STONE(true), DIRT(true), GRASS_BLOCK(true),
    SPAWNER(true), CHEST(true), BARREL(true), BOOKSHELF(true), HOPPER(true), ENCHANTING_TABLE(true),
    SPONGE(true), WHITE_WOOL(true), SCULK_CATALYST(true), PISTON(true), TNT(true), POPPY(false), SEAGRASS(false),
    /**
     * The panes, BAMBOO and the heads and skulls get isBlock false here, while Bukkit counts all
     * of them as blocks.
     */
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    WOODEN_PICKAXE(1), STONE_PICKAXE(1), IRON_PICKAXE(1), GOLDEN_PICKAXE(1), DIAMOND_PICKAXE(1),
    NETHERITE_PICKAXE(1), DIAMOND_SWORD(1), IRON_AXE(1), GOLDEN_AXE(1), CROSSBOW(1), SADDLE(1),
    TOTEM_OF_UNDYING(1), ENDER_PEARL(16), SNOWBALL(16),
    ARROW, SPECTRAL_ARROW, BAMBOO, BARRIER, BEEF, BLAZE_ROD, BONE, BOOK, BREEZE_ROD, CHEST_MINECART(1),
    CHICKEN, CLOCK, COAL, COD, COPPER_INGOT, EMERALD, ENDER_EYE, EXPERIENCE_BOTTLE, FEATHER,
    GHAST_TEAR, GLASS_BOTTLE, GLOWSTONE_DUST, GLOW_INK_SAC, GOLD_INGOT, GOLD_NUGGET, GRAY_DYE,
    GUNPOWDER, HONEYCOMB, INK_SAC, IRON_INGOT, IRON_NUGGET, LEATHER, LIME_DYE, MAGMA_CREAM, MUTTON,
    NETHER_STAR, PHANTOM_MEMBRANE, PLAYER_HEAD, PORKCHOP, PRISMARINE_SHARD, PUFFERFISH, RABBIT,
    RABBIT_FOOT, RABBIT_HIDE, REDSTONE, ROTTEN_FLESH, SALMON, SHULKER_SHELL, SLIME_BALL, SPIDER_EYE,
    FERMENTED_SPIDER_EYE, STICK, STRING, SUGAR, TROPICAL_FISH, WITHER_SKELETON_SKULL, ZOMBIE_HEAD,
    SKELETON_SKULL, CREEPER_HEAD;

    private final boolean block;
    private final boolean solid;
    private final int maxStack;

    Material() { this(false, false, 64); }
    Material(boolean solid) { this(true, solid, 64); }
    Material(int maxStack) { this(false, false, maxStack); }
    Material(boolean block, boolean solid, int maxStack) {
        this.block = block;
        this.solid = solid;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStack; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
}
